/* Stand-in for the U8 SDK's listener (com.u8.sdk.IU8SDKListener): the calls the U8 stand-in makes. */
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public interface IU8SDKListener {

	void onAuthResult(UToken token);

	void onLogout();

	void onResult(int code, String msg);
}
