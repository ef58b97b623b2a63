/* Stand-in for the U8 SDK's pay plugin (com.u8.sdk.plugin.U8Pay), a billing service: it logs the order and
   always answers unpaid. */
package com.u8.sdk.plugin;

import android.util.Log;

import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.verify.UToken;

public class U8Pay {

	public static final String TAG = "U8Pay";
	public static final int CODE_PAY_FAIL = 11;

	private static U8Pay instance;

	public static U8Pay getInstance() {
		if (instance == null) {
			instance = new U8Pay();
		}
		return instance;
	}

	public void pay(UToken token, PayParams params) {
		Log.d(TAG, "pay " + params);
		U8SDK.getInstance().getListener().onResult(CODE_PAY_FAIL, "unpaid");
	}
}
