/*
 * Started service that performs one job per start intent, chosen by the "type" extra. For a
 * download it registers a completion receiver, enqueues the update file with DownloadManager and
 * saves the returned id in the "user" preferences. When the matching download completes
 * successfully it launches the package installer, then unregisters the receiver and stops. For a
 * push it posts a notification that opens AppActivity, then stops itself unless a download
 * receiver is still registered.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import org.cocos2dx.lua.AppActivity;

@SuppressLint("NewApi")
public class Cocos2dxSupportService extends Service {

	public static final String ACTION = "com.zenvenor.library.Cocos2dxSupportService";
	
	public static final int TYPE_DOWNLOAD = 1000 ;
	public static final int TYPE_PUSH     = 1001 ;

	public static final String PUSH_MSG = "info";
	
	public static final String SERVICETYPE = "type" ;
	
	/**
	 * Serves as both the notification id and the PendingIntent request code, and grows by one per
	 * notification, so notifications don't replace each other. Being static, it is shared across
	 * service instances in the process.
	 */
	private static int pendingId = 0 ;
	
	/**
	 * Non-null while a download is awaited. pushShowNotification checks it before stopping the
	 * service.
	 */
	private BroadcastReceiver mDownLoadReceiver ;
	
	private final static String DOWNLOADID = "DownloadId";
	private final static String UPDATEURL = "UpdateUrl";
	
	/**
	 * Opens the system downloads screen, then starts this service for the download. setPackage
	 * keeps the action intent within this app.
	 */
	public static final void createDownloadService(Context context,String url){
		
		Intent downloadIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
		
		context.startActivity(downloadIntent);
		
		Intent service = new Intent(Cocos2dxSupportService.ACTION);
		
		service.putExtra(Cocos2dxSupportService.SERVICETYPE, Cocos2dxSupportService.TYPE_DOWNLOAD);
		
		service.putExtra(UPDATEURL, url);
		
		service.setPackage(context.getPackageName());

		context.startService(service);
	} 
	
	public static final void createPushService(Context context){
		
		Intent service = new Intent(Cocos2dxSupportService.ACTION);
		
		service.putExtra(Cocos2dxSupportService.SERVICETYPE, Cocos2dxSupportService.TYPE_PUSH);
		
		service.setPackage(context.getPackageName());

		context.startService(service);
	}
	
	/**
	 * Installs only if the first row for the id reports STATUS_SUCCESSFUL. The cursor is closed in
	 * finally. The receiver is unregistered and the service stopped whatever the status.
	 */
	private final void downloadAutoInstall(Context context,long mId){
		DownloadManager mDM = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		DownloadManager.Query mQuery = new DownloadManager.Query();
		
		mQuery.setFilterById(mId);

	    Cursor c = mDM.query(mQuery);
	    
	    try {
	    	if(c.moveToNext() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
	    		int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
	    		downloadDoInstall(Uri.parse(c.getString(uriIndex)));
	    	}
	    } finally {
	    	c.close();
	    }
	    
	    downloadServiceDestroy();
	}
	
	/**
	 * The file name is the text after the last '/': ".../game.apk" gives "game.apk". The public
	 * external folder is used only while storage is mounted; otherwise DownloadManager picks its
	 * default location.
	 */
	private final DownloadManager.Request downloadCreateRequest(String uri){

		String filename = uri.substring(uri.lastIndexOf("/") + 1);

		Uri downloadUri = Uri.parse(uri);
		
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|
									   DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		
		request.allowScanningByMediaScanner();

		request.setVisibleInDownloadsUi(true);
		
		request.setTitle(filename);
		request.setDescription("Rome update");
		request.setMimeType(downloadgetMime(uri));
		
		if(downloadgetExStorageState()){
			request.setDestinationInExternalPublicDir("/AFGame_Rome", filename);
		}

		return request ;
	}
	
	private final void downloadDoInstall(Uri uri){
		
		Intent install = new Intent();
		
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		install.setAction(Intent.ACTION_VIEW);
		
		install.setDataAndType(uri,
				"application/vnd.android.package-archive");
		
		startActivity(install);
	}
	
	private final void downloadDoReceive(Context context,Intent intent){
		String mAction = intent.getAction();
		
		if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(mAction)){
			
			// A missing extra reads as 0 and is then compared with the saved id.
			long mId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			
			if(downloadIsTarget(context,mId)){
				downloadAutoInstall(context,mId);
			}
		}
	}
	
	/**
	 * Saving the enqueue id lets the receiver ignore completions of unrelated downloads.
	 */
	private final void downloadDoUpdate(String url){
		DownloadManager mDownLoadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		
		downloadSaveId(this,
				mDownLoadManager.enqueue(downloadCreateRequest(url))
				);
	}
	
	private final boolean downloadIsTarget(Context context,long target){
		return downloadLoadId(context) == target ;
	}
	
	/**
	 * Returns 0 when no id has been saved.
	 */
	private final long downloadLoadId(Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		return mSharedPreferences.getLong(DOWNLOADID, 0);
	}
	
	private final void downloadSaveId(Context context, long id){
		SharedPreferences mSharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		mSharedPreferences.edit().putLong(DOWNLOADID, id).commit();
	}

	/**
	 * Unregisters any previous receiver first, so repeated download starts keep only one
	 * registered. Because only the latest id is saved, earlier downloads no longer trigger an
	 * install.
	 */
	private final void downloadRegisterReceiver(){
		if(mDownLoadReceiver != null) unregisterReceiver(mDownLoadReceiver);
		mDownLoadReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				downloadDoReceive(context, intent);
			}
		};
		
		IntentFilter mIntentFilter = new IntentFilter();
		
		mIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		
		registerReceiver(mDownLoadReceiver, mIntentFilter);
	}
	
	private final void downloadServiceDestroy(){
		unregisterReceiver(mDownLoadReceiver);
		mDownLoadReceiver = null;
		Intent in = new Intent(Cocos2dxSupportService.ACTION);
		in.setPackage(getPackageName());
		stopService(in);
	}
	
	private final boolean downloadgetExStorageState(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@SuppressWarnings("deprecation")
	private final String downloadgetMime(String fileUrl){

		String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	/**
	 * The title, ticker and small icon are resolved by name ("app_name" string, "icon" drawable)
	 * from this package's resources.
	 */
	private final Notification pushCreateNotification(String msg){
		Notification.Builder builder = new Notification.Builder(getApplicationContext());

		Resources mRes = getResources();
		
		int id = mRes.getIdentifier("app_name", "string", getPackageName());
		
		builder.setContentTitle(mRes.getString(id));
		builder.setTicker(mRes.getString(id));
		builder.setContentText(msg);
		builder.setSmallIcon(mRes.getIdentifier("icon", "drawable", getPackageName()));
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);
		builder.setContentIntent(pushCreatePending());

		return builder.build() ;
	}

	/**
	 * Opens AppActivity the way the launcher would. pendingId is used as the request code.
	 */
	private final PendingIntent pushCreatePending(){
		Intent result = new Intent();
		
		result.setClass(this, AppActivity.class);
		result.setAction(Intent.ACTION_MAIN);
		result.addCategory(Intent.CATEGORY_LAUNCHER);

		return PendingIntent.getActivity(this, pendingId, result, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private final void pushShowNotification(String msg){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notify id and the content intent's request code both use pendingId before it is
		// incremented.
		mNotificationManager.notify(pendingId ,pushCreateNotification(msg));
		pendingId++;
		Intent in = new Intent(Cocos2dxSupportService.ACTION);
		in.setPackage(getPackageName());
		if(mDownLoadReceiver == null) stopService(in); // a running download stops the service when it is done
	}

	private final void runAsDownLoadService(Intent intent){
		
		downloadRegisterReceiver();
		
		String url = intent.getStringExtra(UPDATEURL);
		
		downloadDoUpdate(url);
		
	}
	
	private final void runAsPushService(Intent intent){  

		pushShowNotification(intent.getStringExtra(PUSH_MSG));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A null intent, as on a restart, or an unknown type reads as 0 and does nothing.
		int mType = intent == null ? 0 : intent.getIntExtra(SERVICETYPE, 0);
		
		if(mType == TYPE_DOWNLOAD) runAsDownLoadService(intent); 
		
		if(mType == TYPE_PUSH) runAsPushService(intent); 
	}

}
