/* Stand-in for the U8 SDK's init result (com.u8.sdk.InitResult); the U8 stand-in never reports one. */
package com.u8.sdk;

public class InitResult {
}
