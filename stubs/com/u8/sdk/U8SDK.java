/* Stand-in for the U8 SDK's core (com.u8.sdk.U8SDK), a channel sign-in and billing service: it keeps the
   listener, reads the channel settings from assets/u8_channel.properties and logs each lifecycle call. */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class U8SDK {

	public static final String TAG = "U8SDK";

	private static U8SDK instance;

	private IU8SDKListener listener;
	private SDKParams params;

	public static U8SDK getInstance() {
		if (instance == null) {
			instance = new U8SDK();
		}
		return instance;
	}

	public void setSDKListener(IU8SDKListener listener) {
		this.listener = listener;
	}

	public IU8SDKListener getListener() {
		return listener;
	}

	public void init(Activity activity) {
		Properties properties = new Properties();
		try (InputStream in = activity.getAssets().open("u8_channel.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		params = new SDKParams(properties);
		Log.d(TAG, "init " + properties);
	}

	public SDKParams getSDKParams() {
		return params;
	}

	public int getCurrChannel() {
		return Integer.parseInt(params.getString("U8_Channel"));
	}

	public void onCreate() {
		Log.d(TAG, "onCreate");
	}

	public void onStart() {
		Log.d(TAG, "onStart");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onStop() {
		Log.d(TAG, "onStop");
	}

	public void onRestart() {
		Log.d(TAG, "onRestart");
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent " + intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}
}
