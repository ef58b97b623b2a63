/* Stand-in for the U8 SDK's user plugin (com.u8.sdk.plugin.U8User), a channel sign-in service: it signs in
   a guest account with a fresh token, offers no exit dialog or account centre, and logs role data reports. */
package com.u8.sdk.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.verify.UToken;

import java.util.Random;
import java.util.UUID;

public class U8User {

	public static final String TAG = "U8User";

	private static U8User instance;

	private final String guestId = String.valueOf(100000 + new Random().nextInt(900000));

	public static U8User getInstance() {
		if (instance == null) {
			instance = new U8User();
		}
		return instance;
	}

	// Neither an exit dialog nor an account centre is offered, so exit() and showAccountCenter() are never called.
	public boolean isSupport(String method) {
		return false;
	}

	public void exit() {
	}

	public void showAccountCenter() {
	}

	public void login() {
		Log.d(TAG, "login " + guestId);
		U8SDK.getInstance().getListener().onAuthResult(new UToken(guestId, UUID.randomUUID().toString()));
	}

	// Signs out now; the player signs in again once the channel's login screen is done.
	public void switchLogin() {
		U8SDK.getInstance().getListener().onLogout();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				login();
			}
		});
	}

	public void submitExtraData(UserExtraData data) {
		Log.d(TAG, "submitExtraData " + data);
	}
}
