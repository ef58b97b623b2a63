/*
 * Static bridge between the Cocos2d-x game layer and Android services. supportClassInit must run
 * first: it stores the Activity context, creates the alarm manager and pending-alarm list, and
 * writes the app version and a device id into the AFSDK value store. Charging sets a guard flag
 * and then, on the UI thread, fetches an order id from the server before handing off to
 * AFSDK.AF_Charge. Local pushes are scheduled as AlarmManager alarms that start
 * Cocos2dxSupportService. Login goes either to the attached SDK or to a test dialog that reports
 * the name back to Lua.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Cocos2dxSupportClass {

	/**
	 * Set only through setContext. runOnUiThread casts it to Activity and supportReturnResult
	 * casts it to Cocos2dxActivity, so those paths need an instance of that class.
	 */
	private static Context mContext ;
	private static AlarmManager mAlarm ;
	private static PowerManager.WakeLock mLock ;

	/**
	 * Holds every alarm PendingIntent scheduled so supportStopPush can cancel them. Its size also
	 * supplies the request code for the next alarm.
	 */
	private static List<PendingIntent> mPendingList ;

	private static String VERSION_DEFAULT = "1.0.0" ;
	
	/**
	 * Lets only one order request run at a time. supportGameCharge sets it on the caller's thread,
	 * and the HTTP callbacks clear it, hence volatile.
	 */
	private static volatile boolean isGettingCpid = false ;

	/**
	 * Shows a spinner and sends a GET to the configured client URL plus "/getcpid". On status 1 it
	 * stores the order id and product id, then calls AF_Charge. Any other status only closes the
	 * spinner, with no toast.
	 */
	private static void chargeAction(){
		final ProgressDialog mProgress = new ProgressDialog(mContext);

		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mProgress.setMessage("正在获取订单号");

		mProgress.setIndeterminate(false);

		mProgress.setCancelable(true);

		mProgress.show();
		
		final String cpidUrl = AFSDK.getInstance().getValue(Const.CLIENT_URL) + "/getcpid" ;
		
		HttpUtil.get(cpidUrl, getConfigureParams(),new JsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject response) {
				AFSDK.getInstance().ToastMessage("订单获取失败");
				mProgress.dismiss();
				isGettingCpid = false;
			}
			@Override
			public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
				try {
					if(response.getInt("status") == 1){
						JSONObject data = response.getJSONObject("data");
						String cpid = data.getString("orderid");
						String productId = data.getString("pro_id");
						AFSDK.getInstance().setValue("Game_Charge_Cpid", cpid);
						AFSDK.getInstance().setValue(Const.PRODUCTID, productId);
						AFSDK.AF_Charge();
					}
				} catch (JSONException e) {
					AFSDK.getInstance().ToastMessage("订单获取失败");
				}finally{
					mProgress.dismiss();
					isGettingCpid = false;
				}
			}
		});	
	}
	
	private static void createAlarmManager(){
		if(mAlarm == null){
			mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		}
	}

	private static void createPendingList(){
		if(mPendingList == null){
			mPendingList = new ArrayList<PendingIntent>();
		}
	}

	/**
	 * Acquires the screen-bright lock only when none is held. supportClassDestroy releases it and
	 * nulls the field, so a later call can acquire it again.
	 */
	private static void createWakeLock(){
		if(mLock == null){
			PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

			mLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lock");

			mLock.acquire();
		}
	}

	
	/**
	 * Builds the order query from AFSDK values. amount is the charge money times the rate,
	 * truncated toward zero: "1.5" × "3" gives 4.5 and is sent as "4". A missing or non-numeric
	 * money or rate throws here.
	 */
	private static RequestParams getConfigureParams(){
		RequestParams params = new RequestParams();
		params.add("platform", "android");
		params.add("identityName", AFSDK.getInstance().getValue("Game_Role_Name"));
		params.add("serverid", AFSDK.getInstance().getValue("Game_Server_Id"));
		params.add("identityId", AFSDK.getInstance().getValue("Game_Role_Identityid"));
		String payType = AFSDK.getInstance().getValue(Const.CHARGE_MONEY_TYPE);
		// An unset or empty pay type is sent as "1".
		params.add("payType", TextUtils.isEmpty(payType) ? "1" : payType);
		params.add("amount", String.valueOf((int)(
				Double.valueOf(AFSDK.getInstance().getValue("Game_Charge_Money")) * 
				Double.valueOf(AFSDK.getInstance().getValue(Const.RATE))
				)));
		params.add("qdcode1", AFSDK.getInstance().getValue(Const.QDCODE1));
		params.add("qdcode2", AFSDK.getInstance().getValue(Const.QDCODE2));
		params.add("channel_id", AFSDK.getInstance().getValue(Const.SUBSdkName));
		return params;
	}
	
	/**
	 * The request code is the list size before the new intent is added: the first alarm gets 0,
	 * the next 1, and so on. initInstance must have run so that mPendingList is not null.
	 */
	private static final PendingIntent getPendingIntent(String info){
		Intent intent = new Intent();

		intent.setPackage(mContext.getPackageName());

		intent.setAction(Cocos2dxSupportService.ACTION);

		intent.putExtra(Cocos2dxSupportService.PUSH_MSG, info);

		intent.putExtra(Cocos2dxSupportService.SERVICETYPE, Cocos2dxSupportService.TYPE_PUSH);

		return PendingIntent.getService(mContext.getApplicationContext(), mPendingList.size(), intent , PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void initData(){
		setVersionData();
		setUuidData();
	}

	private static void initInstance(){
		createAlarmManager();
		createPendingList();
	}

	private static void runOnUiThread(Runnable action){
		((Activity) mContext).runOnUiThread(action);
	}

	private static void setContext(Context context){
		if(context == null){
			throw new RuntimeException("context is null");
		}
		mContext = context;
	}

	/**
	 * Tries the Secure android_id first. If that is empty or equals the one listed value, it falls
	 * back to the telephony device id. If both fail, it makes a random UUID; a new one is
	 * generated on each such call.
	 */
	private static void setUuidData(){

		String uuid = null;

		try {
			uuid = Settings.Secure.getString(mContext.getContentResolver(), "android_id");
		} catch (Exception e) {
		}

		if(StringUtil.isEmpty(uuid) || "9774d56d682e549c".equals(uuid)) {
			uuid = null;
			try {
				uuid = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {

			}
		}
		if(StringUtil.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
		}

		AFSDK.getInstance().setValue("uuid", uuid);
		
	}

	/**
	 * Keeps "1.0.0" when the package lookup throws.
	 */
	private final static void setVersionData(){
		String version = VERSION_DEFAULT ;
		try {

			PackageManager pm = mContext.getPackageManager();

			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

			version = pi.versionName;

		} catch (Exception e) {

			e.printStackTrace();
		}

		AFSDK.getInstance().setValue("Version",version);
	}

	public static final void supportClassDestroy(){
		if(mLock != null){
			mLock.release();
			mLock = null ;
		}
	}

	/**
	 * The context is set first because both later steps read mContext.
	 */
	public static void supportClassInit(Context context){
		setContext(context);
		initInstance();
		initData();
	}

	/**
	 * The flag is set before the runnable is posted. A second call made before the request
	 * finishes is therefore dropped, not queued.
	 */
	public final static void supportGameCharge(){
		//切忌发购买.
		if(!isGettingCpid){
			isGettingCpid = true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {	
					chargeAction();
				}
			});
		}
	}

	public final static Context supportGetContext(){

		if(mContext == null){
			throw new RuntimeException("context is null");
		}

		return mContext ;
	}

	public static String supportGetVersion(){
		String version = VERSION_DEFAULT ;
		try {

			PackageManager pm = mContext.getPackageManager();

			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

			version = pi.versionName;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return  version;
	}


	/**
	 * AFSDK.isAttachSDK picks the real SDK login; otherwise the test dialog is shown. Both run on
	 * the UI thread.
	 */
	public static void supportLoginView(){
		if(AFSDK.isAttachSDK){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					AFSDK.AF_Login();
				}
			});
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					testLoginDialog();
				}
			});
		}
	}
	
	/**
	 * Prefills the last name saved in the "user" preferences. An empty name toasts and reopens the
	 * dialog. A non-empty name is stored as Game_Sdk_Uid, sent to Lua as "LOGINRESULT/<name>", and
	 * saved for the next time.
	 */
	private static void testLoginDialog(){
		final SharedPreferences sp = mContext.getSharedPreferences("user",Context.MODE_PRIVATE);
		final EditText editText = new EditText(mContext);
		editText.setText(sp.getString("username", ""));
		int theme = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ?  
              AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext,theme).
									   setTitle("用户名").setView(editText);
		mBuilder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String username = editText.getText().toString().trim();
				if("".equals(username)){
					AFSDK.getInstance().ToastMessage("用户名为空。");
					dialog.dismiss();
					testLoginDialog();
				}else{
					AFSDK.getInstance().setValue("Game_Sdk_Uid", username);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(AFSDK.functionID, "LOGINRESULT/" + username);
					sp.edit().putString("username", username).commit();
					dialog.dismiss();
				}
			}
		});
		mBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mBuilder.show();
	}

	/**
	 * An init success closes the support activity after 500 ms. An init failure toasts and calls
	 * AF_Init again. Every other message goes to the Lua function on the GL thread.
	 */
	public static final void supportReturnResult(final int functionId,final String msg){
		if("INITRESULT/true".equals(msg)){
			Cocos2dxSupportActivity.finishActivityDelay(500L);
		}else if ("INITRESULT/false".equals(msg)){
			AFSDK.getInstance().ToastMessage("SDK初始化失败, 重试");
			AFSDK.AF_Init();
		}else{
			((Cocos2dxActivity)mContext).runOnGLThread(new Runnable(){
				@Override
				public void run() {
					 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId,msg) ;	
				}
			});
		}
	}

	/**
	 * lTime is in seconds from now, so "60" fires at current time plus 60000 ms, once. Cancelling
	 * first removes any alarm with a matching intent and request code. A non-numeric lTime throws.
	 */
	public final static void supportSetCountPush(String lTime,String msg){
		long arriveMills = System.currentTimeMillis() + Long.parseLong(lTime) * 1000L;

		PendingIntent mIntent = getPendingIntent(msg);

		mAlarm.cancel(mIntent);

		mPendingList.add(mIntent);

		mAlarm.set(AlarmManager.RTC_WAKEUP, arriveMills, mIntent);
	}

	
	/**
	 * Only acts above Honeycomb, and only when the current visibility differs from the one
	 * constant checked.
	 */
	public final static void supportSetImmersive(Activity activity){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
			View mContentView = activity.getWindow().getDecorView();
			int mSystemUI = mContentView.getSystemUiVisibility();
			if(mSystemUI != 5894)
			mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE| // 保持布局稳定
											  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| // 布局延伸到NavigationBar下
											  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| // 布局延伸到StatusBar下
											  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| // 隐藏NavigationBar
											  View.SYSTEM_UI_FLAG_FULLSCREEN| // 隐藏StatusBar
											  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);//非弹出Bar
		}
	}
	
	/**
	 * Same as supportSetCountPush, but the alarm repeats every seven days after its first firing.
	 */
	public final static void supportSetOnTimePush(String lTime,String msg){

		long arriveMills = System.currentTimeMillis() + Long.parseLong(lTime) * 1000L;

		PendingIntent mIntent = getPendingIntent(msg);

		mAlarm.cancel(mIntent);

		mPendingList.add(mIntent);

		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, arriveMills, AlarmManager.INTERVAL_DAY * 7, mIntent);
	}
	
	/**
	 * Asks Lua for the local notification data through the same path supportReturnResult uses to
	 * forward messages.
	 */
	public static void supportStartPush(){
		supportReturnResult(AFSDK.functionID,"ToGame_GetLocalNotificationData");
	}

	/**
	 * Cancels every alarm recorded so far. The list is not cleared, so request codes keep counting
	 * up from its size.
	 */
	public static void supportStopPush(){
		for(PendingIntent in : mPendingList){
			mAlarm.cancel(in);
		}
	}

	/**
	 * Does nothing when updateUrl is empty. It checks for a context before opening the update
	 * activity.
	 */
	public final static void supportUpdate(final String version,final String updateUrl,final String updateInfoUrl){
		if(updateUrl.length() != 0)
			Cocos2dxSupportActivity.createUpdateActivity(supportGetContext(), version, updateUrl, updateInfoUrl);
	}

	public final static void supportWebviewActivity(String weburl){
		Cocos2dxSupportActivity.createWebViewActivity(mContext, weburl);
	}
	
	
}
