/* Stand-in for the Cocos2d-x engine's Lua-Java bridge: there is no Lua VM here, so what the game would be sent is logged. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static final String TAG = "Cocos2dxLuaJavaBridge";

	/**
	 * The engine's version is a native method that returns an int result from the Lua call; this
	 * one returns nothing.
	 */
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, luaFunctionId + " " + value);
	}
}
