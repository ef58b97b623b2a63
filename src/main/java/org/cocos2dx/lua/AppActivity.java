/*
 * Main Cocos2d-x activity that relays Android lifecycle, intent, activity-result, configuration
 * and focus callbacks to the AFSDK singleton. Each callback runs the engine's own handling first,
 * except onDestroy, which releases the SDK and support class before the engine. onCreate hands
 * this activity to AFSDK, sets up the support class and opens the flash screen.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration precedes the support-class setup and the flash screen, so both start after
		// AFSDK holds this activity.
		AFSDK.getInstance().mainActivityContext(this);
		Cocos2dxSupportClass.supportClassInit(this);
		Cocos2dxSupportActivity.createFlashScreenActivity(this);
	}

	// Opens Cocos2dxSupportActivity as the update screen.
	public static void createUpdateActivity(String version, String updateUrl, String updateInfoUrl) {
		// Being static, this method has no activity instance and takes its Context from AFSDK
		// instead.
		Context context = AFSDK.getInstance().getContext();
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		// Cocos2dxSupportActivity reads these extras by key, so the key strings must match what it
		// expects.
		intent.putExtra("activity_type", 1002);
		intent.putExtra("version", version);
		intent.putExtra("update_url", updateUrl);
		intent.putExtra("update_info_url", updateInfoUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AFSDK.getInstance().Android_OnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AFSDK.getInstance().Android_OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AFSDK.getInstance().Android_OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AFSDK.getInstance().Android_OnStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AFSDK.getInstance().Android_OnRestart();
	}

	@Override
	protected void onDestroy() {
		// Teardown runs in reverse of onCreate's setup: SDK and support class first, engine last.
		AFSDK.getInstance().Android_OnDestroy();
		Cocos2dxSupportClass.supportClassDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AFSDK.getInstance().Android_OnNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AFSDK.getInstance().Android_OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the fact of a change is passed on; newConfig is not forwarded.
		AFSDK.getInstance().Android_OnConfigurationChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The focus flag becomes one of two separate SDK calls rather than a boolean argument.
		if (hasFocus) {
			AFSDK.getInstance().Android_GetFocus();
		} else {
			AFSDK.getInstance().Android_LostFocus();
		}
	}
}
