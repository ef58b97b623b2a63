/* Stand-in for the U8 SDK's pay result (com.u8.sdk.PayResult); the U8 stand-in never reports one. */
package com.u8.sdk;

public class PayResult {
}
