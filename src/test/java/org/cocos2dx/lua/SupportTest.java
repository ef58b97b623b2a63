/*
 * Checks the support screens and services the game opens through Cocos2dxSupportClass: local push
 * alarms and their notifications, the update prompt, APK download and install, and the web page
 * screen. Under Robolectric, started activities and services are only recorded, so each test takes
 * the intent from the shadow application and builds the component itself. openScreen() does this
 * for Cocos2dxSupportActivity.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.mivivan.castlewar.aligames.R;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.Cocos2dxSupportService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void attachSdk() {
		AFSDK.isAttachSDK = true;
	}

	private static void idle() {
		// Runs the main looper tasks due now, so posted dialogs and bridge messages exist before
		// they are asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Cocos2dxSupportActivity openScreen() {
		// Takes the next recorded start intent off the queue, so each call uses up one screen
		// request.
		return Robolectric.buildActivity(Cocos2dxSupportActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void pushAlarmsShowNotificationsThatOpenTheGame() throws Exception {
		GameRun.start();
		long now = System.currentTimeMillis();
		Cocos2dxSupportClass.supportSetCountPush("60", "Troops ready");
		Cocos2dxSupportClass.supportSetOnTimePush("3600", "Weekly war");
		// Reads the AlarmManager that Cocos2dxSupportClass keeps in its static mAlarm field, so
		// the shadow inspected is the one the alarms were set on.
		Field used = Cocos2dxSupportClass.class.getDeclaredField("mAlarm");
		used.setAccessible(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) used.get(null));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		ShadowAlarmManager.ScheduledAlarm once = set.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, once.type);
		// The 60-second count push is a one-shot RTC_WAKEUP alarm due about 60000 ms from now,
		// allowing one second of slack.
		assertTrue(Math.abs(once.triggerAtTime - now - 60000) < 1000);
		assertEquals(0, once.interval);
		// The on-time push repeats weekly, INTERVAL_DAY * 7.
		assertEquals(AlarmManager.INTERVAL_DAY * 7, set.get(1).interval);

		// Fires the first alarm by hand: its PendingIntent's saved intent starts the service,
		// which must post a notification that opens AppActivity and then stop itself.
		Intent fired = shadowOf(once.operation).getSavedIntent();
		Robolectric.buildService(Cocos2dxSupportService.class, fired).create().startCommand(0, 1);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals("Troops ready", shadowOf(shown).getContentText());
		assertEquals(R.drawable.icon, shown.icon);
		assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Cocos2dxSupportService.ACTION, shadowOf(app).getNextStoppedService().getAction());

		// Stopping removes both alarms. Starting asks Lua for its local notification data through
		// the bridge.
		Cocos2dxSupportClass.supportStopPush();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Cocos2dxSupportClass.supportStartPush();
		idle();
		assertTrue(GameRun.bridge().contains("ToGame_GetLocalNotificationData"));
		Cocos2dxSupportService.createPushService(app);
		// createPushService starts the service with TYPE_PUSH in its type extra.
		assertEquals(Cocos2dxSupportService.TYPE_PUSH, shadowOf(app).getNextStartedService().getIntExtra("type", 0));
	}

	@Test
	public void updateScreenAsksForTheUpdate() {
		GameRun.start();
		Cocos2dxSupportClass.supportUpdate("1.2.0", "", "http://127.0.0.1/info.html");
		// With an empty APK URL, no update screen is opened.
		assertNull(shadowOf(app).getNextStartedActivity());
		Cocos2dxSupportClass.supportUpdate("1.2.0", "http://127.0.0.1/castlewar.apk", "http://127.0.0.1/info.html");
		openScreen();
		assertEquals("版本升级: 1.2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Without the SDK, a DEBUG dialog comes first. Its OK button leads to the update dialog,
		// whose view is a WebView loading the info URL.
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportUpdate("1.2.0", "http://127.0.0.1/castlewar.apk", "http://127.0.0.1/info.html");
		openScreen();
		AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DEBUG", shadowOf(debug).getTitle());
		debug.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级: 1.2.0", shadowOf(info).getTitle());
		assertEquals("http://127.0.0.1/info.html", shadowOf((WebView) shadowOf(info).getView()).getLastLoadedUrl());

		Cocos2dxSupportClass.supportUpdate("1.2.0", "http://127.0.0.1/castlewar.apk", "http://127.0.0.1/info.html");
		Cocos2dxSupportActivity screen = openScreen();
		// The negative button on the update dialog finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
 	public void downloadServiceInstallsItsOwnDownload() {
		// Asking for a download first opens the system downloads view, then starts the service.
		Cocos2dxSupportService.createDownloadService(GameRun.start().get(), "http://127.0.0.1/game/castlewar.apk");
		assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(app).getNextStartedActivity().getAction());
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Cocos2dxSupportService.class, service).create().startCommand(0, 1);
		// The service stores its DownloadManager id under DownloadId in the user preferences;
		// completion broadcasts are matched against it.
		long id = app.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("DownloadId", 0);
		DownloadManager downloads = app.getSystemService(DownloadManager.class);
		DownloadManager.Request request = shadowOf(downloads).getRequest(id);
		assertEquals("castlewar.apk", shadowOf(request).getTitle());
		assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());

		// A completion broadcast for another id, here id + 1, starts nothing.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// a failed download is not offered for install
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// A failed download still stops the service.
		assertEquals(Cocos2dxSupportService.ACTION, shadowOf(app).getNextStoppedService().getAction());

		// A second run enqueues a new request and overwrites DownloadId, so the id is read again.
		Robolectric.buildService(Cocos2dxSupportService.class, service).create().startCommand(0, 1);
		id = app.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("DownloadId", 0);
		request = shadowOf(downloads).getRequest(id);
		request.setDestinationUri(Uri.parse("file:///sdcard/Download/castlewar.apk")); // where the download lands
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		// On success, the install intent carries the APK MIME type and the download's destination
		// URI, and the service stops.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file:///sdcard/Download/castlewar.apk", install.getData().toString());
		assertEquals(Cocos2dxSupportService.ACTION, shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void webPageScreenShowsTheUrlAndGoesBack() {
		GameRun.start();
		Cocos2dxSupportClass.supportWebviewActivity("assets/help.html");
		Cocos2dxSupportActivity screen = openScreen();
		// The web screen's root layout holds a bar with the back button first and the WebView
		// second. The test finds them by position, so reordering that layout breaks it.
		ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Button back = (Button) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		assertEquals("返回", back.getText().toString());
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
		// Pressing back finishes the screen.
		back.performClick();
		assertTrue(screen.isFinishing());
	}
}
