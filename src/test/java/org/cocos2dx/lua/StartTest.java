/*
 * Checks app start-up: values written to the AFSDK store, the first bridge message to Lua, channel
 * SDK initialisation seen in U8SDK log lines, and the splash screen finishing. It also checks that
 * lifecycle calls are passed on to the channel SDK, with a dataType 5 role report on destroy.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.U8SDK;
import com.u8.sdk.plugin.U8User;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void attachSdk() {
		AFSDK.isAttachSDK = true;
	}

	@Test
	public void startOpensTheFlashScreenAndInitialisesTheChannelSdk() {
		GameRun.start();
		// Start-up stores the channel name, the manifest version, a non-empty uuid and the Lua
		// login function name. Lua first receives ToGame_StartUp/.
		assertEquals("aligames", AFSDK.globalGetValue("Sdk"));
		assertEquals("1.0.1", AFSDK.globalGetValue("Version"));
		assertFalse(AFSDK.globalGetValue("uuid").isEmpty());
		assertEquals("SDK_Login", AFSDK.globalGetValue("Fun_Login"));
		assertEquals("ToGame_StartUp/", GameRun.bridge().get(0));
		// The channel SDK is initialised with channel 1 and key aligames, then gets onCreate.
		assertEquals("[init {U8_Channel=1, U8_ChannelKey=aligames}, onCreate]", GameRun.logs(U8SDK.TAG).toString());
		assertEquals("aligames-1", AFSDK.globalGetValue("SDK_LOGIN_EXTRA"));
		assertTrue(GameRun.flash.get().isFinishing());
	}

	@Test
	@Config(qualifiers = "w900dp-h300dp")
	public void aSplashNarrowerThanTheScreenIsShownWhole() {
		GameRun.start();
		// On this 900 by 300 dp screen, the splash bitmap is expected at 720 pixels wide and the
		// splash still finishes.
		assertEquals(720, Cocos2dxSupportActivity.bitmap.getWidth());
		assertTrue(GameRun.flash.get().isFinishing());
	}

	@Test
	public void withoutTheSdkTheFlashScreenClosesWithoutInitialisingIt() {
		AFSDK.isAttachSDK = false;
		GameRun.start();
		// With isAttachSDK off, the channel SDK logs nothing, yet the splash still finishes.
		assertTrue(GameRun.logs(U8SDK.TAG).isEmpty());
		assertTrue(GameRun.flash.get().isFinishing());
	}

	@Test
	public void lifecycleReachesTheChannelSdk() {
		ActivityController<AppActivity> app = GameRun.start();
		// destroyed before a server or role is chosen
		AFSDK.globalSetValue("Game_Server_Id", "");
		AFSDK.globalSetValue("Game_Role_Money_NUM", "");
		AFSDK.globalSetValue("Game_Role_Create_Date", "");
		// With the server id empty, the destroy report is still sent, with serverID=0.
		app.destroy();
		assertTrue(GameRun.logs(U8SDK.TAG).contains("onDestroy"));
		assertTrue(GameRun.logs(U8User.TAG).get(0).startsWith("submitExtraData dataType=5 serverID=0 "));

		app = GameRun.start();
		GameRun.setRole();
		// Clearing the log after start leaves only the lifecycle calls below. The regex strips the
		// Intent text logged with onNewIntent so the list compares as fixed text.
		ShadowLog.clear();
		app.pause().stop().restart().resume().newIntent(app.getIntent()).destroy();
		assertEquals("[onPause, onStop, onRestart, onStart, onResume, onNewIntent, onDestroy]",
				GameRun.logs(U8SDK.TAG).toString().replaceAll(" Intent \\{[^}]*\\}", ""));
		// Destroy again submits dataType 5, now with the server id from setRole.
		assertTrue(GameRun.logs(U8User.TAG).get(0).startsWith("submitExtraData dataType=5 serverID=7"));
	}

	@Test
	public void valuesAreStoredAndReadBack() {
		AFSDK.globalSetValue("Game_Role_Name", "Knight");
		assertEquals("Knight", AFSDK.globalGetValue("Game_Role_Name"));
		// The store works without starting the app, and an unknown key reads as an empty string,
		// not null.
		assertEquals("", AFSDK.globalGetValue("never set"));
	}

	@Test
	public void versionIsTheManifestVersionName() {
		GameRun.start();
		// The version comes from the manifest versionName, the same 1.0.1 stored at start-up.
		assertEquals("1.0.1", Cocos2dxSupportClass.supportGetVersion());
	}
}
