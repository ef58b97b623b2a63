/*
 * Connects a game engine layer to the SDK class by name. Keys such as "Fun_Login" map to static
 * SDK method names in a shared key/value table, and those methods are looked up and invoked by
 * reflection. AF_ calls post a message with the key to a main-looper Handler, so the SDK method
 * runs on the main thread. SDK results come back to the same Handler as Const codes and reach the
 * game as "STATE/detail" strings tagged with functionID. mainActivityContext must run first, since
 * it stores the context and loads the AppInfo.properties configuration. Activity lifecycle hooks
 * invoke their mapped methods directly on the caller's thread.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AFSDK 
{
	public static final String TAG = "Cocos2dx";
	/**
	 * Message code for queued reflective calls, kept apart from the Const callback codes handled
	 * in the same switch.
	 */
	private static final int CALL_FUN = 99999999;
	private static final String mPlatform = "cocos2dx";
	
	/**
	 * Shared by every method and cast to Activity for UI work, so the context passed to
	 * mainActivityContext must be an Activity.
	 */
	static Context mContext = null;
	private static AFSDK mInstance = null;
	/**
	 * Holds both configuration values read from the asset file and registered key to SDK method
	 * name pairs.
	 */
	private HashMap<String, String> mMaps = null;
	/**
	 * Passed back with every result sent to the game; set by globalInit.
	 */
	public static int functionID = 0;
	/**
	 * Set when the quit dialog is shown and cleared by either button, so repeated quit requests do
	 * not stack dialogs.
	 */
	public static boolean DialogShowing = false;
	/**
	 * When false, quitting and switching account use the built-in dialog and login view instead of
	 * the SDK functions.
	 */
	public static boolean isAttachSDK = true;
	
	
	private AFSDK()
	{
		mMaps = new HashMap<String, String>();
	}
	
	public static AFSDK getInstance()
	{
		if (mInstance == null) 
		{
			mInstance = new AFSDK();
		}
		return mInstance;
	}
	
	public static void AF_Init() 
	{
		// The on-create hook runs synchronously here, before Fun_Init, which is only queued.
		AFSDK.getInstance().Android_OnCreate(mContext);
		callStaticMethod("Fun_Init");
	}
	
	public static void AF_EnterUserCenter() 
	{
		callStaticMethod("Fun_EnterUserCenter");
	}
	
	public static void AF_Login() 
	{
		callStaticMethod("Fun_Login");
	}
	
	public static void AF_Charge() 
	{
		callStaticMethod("Fun_Charge");
	}
	
	public static void AF_CheckSessionValid() 
	{
		callStaticMethod("Fun_CheckSession");
	}
	
	public static void AF_CheckAuthenticate() 
	{
		callStaticMethod("Fun_CheckAuthenticate");
	}

	public static void AF_OnEnterGame() 
	{
		callStaticMethod("Fun_OnEnterGame");
	}
	
	public static void AF_OnRoleCreate() 
	{
		callStaticMethod("Fun_OnRoleCreate");
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static void AF_QuitDialog() 
	{
		if (isAttachSDK) 
		{
			callStaticMethod("Fun_QuitDialog");
		}
		else
		{
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					if (!DialogShowing) 
					{
						int theme = 0;
						// Above Honeycomb (API 11) the holo dark theme is used; otherwise the
						// device default dark theme.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) 
						{
							theme = AlertDialog.THEME_HOLO_DARK;
						}
						else
						{
							theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext, theme);
						
						builder.setMessage("退出游戏 ?").setCancelable(false);
						
						builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								DialogShowing = false;
								dialog.dismiss();
								((Activity) mContext).finish();
								// The activity is finished first, then the whole process is ended.
								System.exit(0);	
							}
						});
						
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								DialogShowing = false;
								dialog.dismiss();
							}
						});
						DialogShowing = true;
						builder.show();
					}
				}
			});
		}
	}

	public static void AF_OnRoleLevelUp() 
	{
		callStaticMethod("Fun_OnRoleLevelUp");
	}
	
	public static void AF_SwitchAccount() 
	{
		if (isAttachSDK) 
		{
			// Both uids are cleared so the next login callback rebuilds Game_Used_Uid from the new
			// SDK uid.
			AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
			AFSDK.getInstance().setValue("Game_Used_Uid", "");
			callStaticMethod("Fun_SwitchAccount");
		}
		else
		{
        	Cocos2dxSupportClass.supportLoginView();
		}
	}
	
	/**
	 * Does not invoke anything directly: the key travels in a Bundle to the Handler, and
	 * doCallStaticMethod resolves it later on the main looper. Keys never registered are ignored
	 * there.
	 */
	public static void callStaticMethod(String key)
	{
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		AFSDK.getInstance().sendMessage(CALL_FUN, bundle);
	}
	
	
	/**
	 * Channel is derived from the loaded Sdk value: Sdk "abc" gives "Android_abc", and a missing
	 * Sdk gives "Android_". Fun_GlobalInit is registered before it is queued so the lookup finds
	 * it.
	 */
	public static void globalInit(String platform, int functionID)
	{
		AFSDK.functionID = functionID;
		AFSDK.getInstance().setValue("Platform", platform);
		
		String sdk = AFSDK.getInstance().getValue("Sdk");
		AFSDK.getInstance().setValue("Channel", "Android_"+sdk);
		
		AFSDK.getInstance().registerFunction("Fun_GlobalInit", "globalInit");
		
		// call globalInit
		callStaticMethod("Fun_GlobalInit");
	}

	
	public static void globalSetValue(String key, String value)
	{
		AFSDK.getInstance().setValue(key, value);
	}
	
	public static String globalGetValue(String key)
	{
		return AFSDK.getInstance().getValue(key);
	}
	
	
	public void sendEmptyMessage(int what)
	{
		handler.sendEmptyMessage(what);
	}	
	
	public void sendEmptyMessageDelayed(int what, long delayMillis)
	{
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}	
	
 	public void sendMessage(int what, Bundle bundle)
 	{
 		Message message = new Message();
 		message.what = what;
 		message.setData(bundle);
 		handler.sendMessage(message);
	}	
 	
	public void sendMessageDelayed(int what, Bundle bundle, long delayMillis)
 	{
 		Message message = new Message();
 		message.what = what;
 		message.setData(bundle);
 		handler.sendMessageDelayed(message, delayMillis);
	}	

	/**
	 * For example, state "PAYRESULT" and des "true" reach the game as "PAYRESULT/true" with the
	 * current functionID.
	 */
	private static void sendToGame(String state, String des)
	{
		Cocos2dxSupportClass.supportReturnResult(functionID, state + "/" + des);
	}
	
	
	/**
	 * Bound to the main looper, so messages posted from any thread are handled on the main thread
	 * in posting order.
	 */
	private Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(android.os.Message msg) 
		{
			int what = msg.what;
			Bundle data = msg.getData();
			
			switch (what) 
			{
			case CALL_FUN:
				String key = data.getString("key");
				doCallStaticMethod(key);
				break;

			case Const.CALLBACK_INIT_SUCCESS:
				sendToGame("INITRESULT", "true");
				break;
				
			case Const.CALLBACK_INIT_FAILED:
				sendToGame("INITRESULT", "false");
				break;
				
			case Const.CALLBACK_LOGIN_SUCCESS:
				
				// On a platform change the user sees a toast and the game receives no LOGINRESULT
				// at all.
				if (MobileInfo.isPlatformChange) 
				{
					ToastMessage("请使用第一次登录游戏的应用登录");
					return;
				}
				String sdk = mMaps.get("Sdk");
				String sdkUid = mMaps.get("Game_Sdk_Uid");
				if (TextUtils.isEmpty(sdk) || TextUtils.isEmpty(sdkUid))
				{
					ToastMessage("!!! sdk 或 sdk_uid 为空，请检查");
					return;
				}
				// For example, Sdk "xy" and uid "123" give "xy_123", which is stored and sent as
				// "LOGINRESULT/xy_123".
				String gameUsedUid = sdk + "_" + sdkUid;
				mMaps.put("Game_Used_Uid", gameUsedUid);
				sendToGame("LOGINRESULT", gameUsedUid);
				break;
				
			case Const.CALLBACK_LOGIN_FAILED:
				// A failed login sends an empty uid, "LOGINRESULT/".
				sendToGame("LOGINRESULT", "");
				break;
				
			case Const.CALLBACK_PAY_SUCCESS:
				sendToGame("PAYRESULT", "true");
				break;
				
			case Const.CALLBACK_PAY_FAILED:
				sendToGame("PAYRESULT", "false");
				break;
				
			case Const.CALLBACK_SESSION_VALID:
				sendToGame("SESSIONRESULT", "true");
				break;
				
			case Const.CALLBACK_SESSION_INVALID:
				sendToGame("SESSIONRESULT", "false");
				break;
				
			case Const.CALLBACK_BACK_TO_LOGIN:
				// Returning to login clears both uids, the same reset AF_SwitchAccount does on the
				// SDK path.
				AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
				AFSDK.getInstance().setValue("Game_Used_Uid", "");
				sendToGame("BACKTOLOGIN", "");
				break;
				
			case Const.CALLBACK_BACK_TO_RELOGIN:
				sendToGame("ToGame_ChangeAccount", "");
				break;
				
			case Const.CALLBACK_BACK_TO_AUTHENTICE:
				sendToGame("ToGame_AuthenticeState", "");
				break;
				
			case Const.TOGAMESTARTUP:
				sendToGame("ToGame_StartUp", "");
				break;
				
			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * Looks up the method name for the key and finds a declared method on SDK with no parameters.
	 * It invokes it with a null receiver, so the target must be static and take no arguments.
	 * Lookup or invocation failures are only logged.
	 */
	private void doCallStaticMethod(String key)
	{
		if (AFSDK.getInstance().containsKey(key)) 
		{
			String method = "";
			try
			{
				Class<SDK> sdkClass = SDK.class;
				method = AFSDK.getInstance().getValue(key);
				Method mtd = sdkClass.getDeclaredMethod(method);
				mtd.invoke(null);
			} catch (Exception e) 
			{
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Order matters. The context is stored before readAppInfo needs its assets. readAppInfo runs
	 * before globalInit so the Sdk value exists when Channel is built. Fun_Android_On_Create is
	 * registered before AF_Init triggers it.
	 */
	public void mainActivityContext(Context context)
	{
		mContext = context;
		
		MobileInfo.getMobileModel();
		
		AFSDK.getInstance().readAppInfo();
		
		AFSDK.globalInit(mPlatform, 0);
		
		AFSDK.getInstance().registerFunction("Fun_Android_On_Create", "androidOnCreate");
	}
	
	
	public Context getContext()
	{
		return mContext;
	}
	
	
	/**
	 * Does nothing when no context has been set. Otherwise the toast is posted to the UI thread,
	 * so this can be called from any thread.
	 */
	public void ToastMessage(final String message)
	{
		if (mContext != null) 
		{
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	
	/**
	 * Registering the same key again replaces the earlier method name.
	 */
	public void registerFunction(String key, String functionName)
	{
		AFSDK.getInstance().setValue(key, functionName);
	}
	
	
	public void setValue(String key, String value)
	{
		mMaps.put(key, value);
	}
	
	
	public String getValue(String key)
	{
		String value = "";
		// Missing keys give "" and a warning instead of null, so callers can concatenate results
		// without null checks.
		if (!mMaps.containsKey(key)) 
		{
			Log.w(TAG, "!!! NOT contains key: " + key);
			value = "";
		}
		else
		{
			value = mMaps.get(key);
		}
		
		return value;
	}
	
	
	public boolean containsKey(String key)
	{
		return mMaps.containsKey(key);
	}
	
	public void deleteKey(String key)
	{
		mMaps.remove(key);
	}
	
	
	public void printAllValue()
	{
		for (Map.Entry<String, String> entry : mMaps.entrySet()) 
		{
			Log.d(TAG, String.format("%s -> %s", entry.getKey(), entry.getValue()));
		}
	}
	
	// Reads the key=value lines inside the "cocos2dx { ... }" block of AppInfo.properties
	private void readAppInfo()
	{
		AssetManager manager = mContext.getAssets();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(manager.open("AppInfo.properties")));
			String line = null;
			
			// Skips lines until the first one containing "cocos2dx".
			while (true)
			{
				line = reader.readLine();
				if (line.contains(mPlatform))
				{
					break;
				}
			}
			
			// Then advances to the line holding "{", which may be the same line.
			while (!line.contains("{"))
			{
				line  = reader.readLine();
			}
			
			// Each following line up to one containing "}" is split at its first "=". For example,
			// " Sdk = abc " stores key "Sdk" with value "abc". A key seen again overwrites the
			// earlier value, and entries read before an exception are kept.
			while (true) 
			{
				line = reader.readLine();
				if (line.contains("}")) 
				{
					break;
				}
				int index = line.indexOf("=");
				String key = line.substring(0, index);
				String value = line.substring(index+1);
				AFSDK.getInstance().setValue(key.trim(), value.trim());
			}
			reader.close();
		} catch (Exception e) 
		{
			Log.e(TAG, "!!! Exception e = " + e.toString());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Sends device and account identifiers as a GET request to the configured Send_Imei_Url.
	 */
	public void sendImei()
	{
		String sdk = AFSDK.getInstance().getValue("Sdk");
		String serverId = AFSDK.getInstance().getValue("Game_Server_Id");
		String sdkUid = AFSDK.getInstance().getValue("Game_Sdk_Uid");
		// For example, Sdk "xy", server "5" and uid "123" give identityId "xy_5_123".
		String identityID = sdk+"_"+serverId+"_"+sdkUid;
		String usedUid = AFSDK.getInstance().getValue("Game_Sdk_Uid");
		String uid = AFSDK.getInstance().getValue("Game_Used_Uid");
		String imei = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String androidId = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
		String qdCode1 = AFSDK.getInstance().getValue("qdCode1");
		String qdCode2 = AFSDK.getInstance().getValue("qdCode2");
		// The sign is the MD5 hex of identityId + uid + imei; for the example above that is the
		// hash of "xy_5_123123" followed by the imei.
		String md5 = AFSDK.getInstance().getMD5(identityID + sdkUid + imei);
		String sendImeiUrl = AFSDK.getInstance().getValue("Send_Imei_Url");
		
		RequestParams params = new RequestParams();
		params.put("identityId", identityID);
		params.put("uid", sdkUid);
		params.put("imei", imei);
		params.put("androidId", androidId);
		params.put("qdCode1", qdCode1);
		params.put("qdCode2", qdCode2);
		params.put("serverid", serverId);
		params.put("sign", md5);
		params.put("os", "android");
		
		HttpUtil.get(sendImeiUrl, params, 
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) 
					{
						try 
						{
							response.getInt("state");
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) 
					{
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
		});
	}
	
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or "" if MD5 is unavailable.
	 */
	public String getMD5(String src)
	{
		String result = "";
		try 
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(src.getBytes());
			byte[] digest = messageDigest.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i];
				// Converts the signed byte to 0..255, for example -1 becomes 255, which gives
				// "ff".
				if (b<0) {
					b += 256;
				}
				// Values below 16 get a leading zero so each byte takes two characters; for
				// example, 10 gives "0a".
				if (b<16) 
				{
					sb.append("0");
				}
				sb.append(Integer.toHexString(b));
				result = sb.toString();
			}
		} catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return result;
	}
	
	//==========================android call back===============================
	
		public void Android_OnCreate(Context context)
		{
			// The context argument is not forwarded, because the mapped method is invoked with no
			// arguments.
			doCallStaticMethod("Fun_Android_On_Create");
		}

		/**
		 * Like the other lifecycle hooks, this runs synchronously on the caller's thread rather
		 * than through the Handler.
		 */
		public void Android_OnResume()
		{
			doCallStaticMethod("Fun_Android_On_Resume");
		}
		
		public void Android_OnPause()
		{
			doCallStaticMethod("Fun_Android_On_Pause");
		}
		
		public void Android_OnStart() 
		{
			doCallStaticMethod("Fun_Android_On_Start");
		}
		
		public void Android_OnStop() 
		{
			doCallStaticMethod("Fun_Android_On_Stop");
		}
		
		public void Android_OnDestroy() 
		{
			doCallStaticMethod("Fun_Android_On_Destroy");
		}
		
		public void Android_OnRestart() 
		{
			doCallStaticMethod("Fun_Android_On_Restart");
		}
		
		public void Android_OnNewIntent(Intent intent)
		{
			if (AFSDK.getInstance().containsKey("Fun_Android_On_New_Intent")) 
			{
				String method = "";
				try
				{
					Class<SDK> sdkClass = SDK.class;
					method = AFSDK.getInstance().getValue("Fun_Android_On_New_Intent");
					// Unlike doCallStaticMethod, the mapped method must be static and take exactly
					// one Intent parameter.
					Method mtd = sdkClass.getDeclaredMethod(method, new Class[]{Intent.class});
					mtd.invoke(null, new Object[] {intent});
				} catch (Exception e) 
				{
					Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
					e.printStackTrace();
				}
			}
		}
		
		
		
		public void Android_OnActivityResult(int requestCode, int resultCode, Intent data)
		{
			if (AFSDK.getInstance().containsKey("Fun_Android_On_Activity_Result")) 
			{
				String method = "";
				try
				{
					Class<SDK> sdkClass = SDK.class;
					method = AFSDK.getInstance().getValue("Fun_Android_On_Activity_Result");
					// The primitive int.class entries match int parameters, and the boxed request
					// and result codes are unboxed by invoke.
					Method mtd = sdkClass.getDeclaredMethod(method, new Class[]{int.class, int.class, Intent.class});
					mtd.invoke(null, new Object[] {requestCode, resultCode, data});
				} catch (Exception e) 
				{
					Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
					e.printStackTrace();
				}
			}
		}
		
		public void Android_OnConfigurationChanged()
		{
			// No configuration object is passed; the mapped method takes no arguments.
			doCallStaticMethod("Fun_Android_On_Configuration_Changed");
		}
		
		public void Android_GetFocus()
		{
			doCallStaticMethod("Fun_Android_Get_Focus");
		}

		public void Android_LostFocus()
		{
			doCallStaticMethod("Fun_Android_Lost_Focus");
		}

}
