/*
 * Detects whether the device has a tall or notched screen and asks a remote endpoint whether the
 * app should move to another platform, keeping both answers in public static flags. getMobileModel
 * measures the display of the Activity that AFSDK holds and also writes its answer into the AFSDK
 * value GetFringe. sendMachineCode builds a signed GET request from the device id and two
 * configured codes, and sets isPlatformChange later, when the JSON reply arrives.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileInfo {
    /**
     * Read once when the class loads, so AFSDK must already hold its context before MobileInfo is
     * first used; getMobileModel casts it to Activity.
     */
    private static Context mContext = AFSDK.getInstance().getContext();
    public static boolean isMobilePSize = false;        //是否刘海屏机型
    public static boolean isPlatformChange = false;     //是否需要跳转新平台

    public static void getMobileModel()
    {
        WindowManager wm = ((Activity)mContext).getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Height over width as reported: 1080x2280 gives about 2.11 and counts as notched,
        // 1080x1920 gives 1.78 and does not, and exactly 2.0 fails the strict test.
        double mobileModel = (double)height/width;
        if (2 < mobileModel && mobileModel < 2.2)
        {
            isMobilePSize  = true;
        }
        //oppo
        if (mContext.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism"))
        {
            isMobilePSize  = true;
        }
        // This method only ever sets the flag to true, so a later call cannot clear it.
        if (isMobilePSize)
        {
            AFSDK.getInstance().setValue("GetFringe", "true");
        }
        else
        {
            AFSDK.getInstance().setValue("GetFringe", "false");
        }
    }

    public static void sendMachineCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        String qdCode1 = AFSDK.getInstance().getValue("qdCode1");
        String qdCode2 = AFSDK.getInstance().getValue("qdCode2");
        String sendMachineUrl = AFSDK.getInstance().getValue("Send_MachineCode_Url");
        String machineCodeSign = AFSDK.getInstance().getValue("MachineCode_Sign");

        // The sign is the MD5 of imei, qdCode1, qdCode2 and MachineCode_Sign joined in that order;
        // MachineCode_Sign itself is never sent, so the receiver has to rebuild the same string.
        StringBuffer sb = new StringBuffer();
        sb.append(imei).append(qdCode1).append(qdCode2).append(machineCodeSign);
        String sendData = sb.toString();
        String sign = AFSDK.getInstance().getMD5(sendData);

        RequestParams reqParams = new RequestParams();
        reqParams.put("imei", imei);
        reqParams.put("qdCode1",qdCode1);
        reqParams.put("qdCode2",qdCode2);
        reqParams.put("os","android");
        reqParams.put("sign",sign);

        HttpUtil.get(sendMachineUrl, reqParams, new JsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    // Status 0 means switch platforms and any other status clears the flag; a
                    // reply without status throws and leaves the flag as it was.
                    int status = response.getInt("status");
                    if (status == 0)
                    {
                        isPlatformChange = true;
                    }
                    else
                    {
                        isPlatformChange = false;
                    }
                }
                catch (JSONException e)
                {

                }
            }
        });
    }
}
