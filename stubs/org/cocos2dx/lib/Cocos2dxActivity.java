/* Stand-in for the Cocos2d-x engine's Cocos2dxActivity: a plain Activity, without the engine's GL view. */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	// There is no GL thread here: the task runs on the UI thread.
	public void runOnGLThread(Runnable task) {
		runOnUiThread(task);
	}
}
