package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.U8SDK;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensTheFlashScreenAndInitialisesTheChannelSdk() {
		ActivityController<AppActivity> app = GameRun.start();
		assertEquals("aligames", AFSDK.globalGetValue("Sdk"));
		assertEquals("1.0.1", AFSDK.globalGetValue("Version"));
		assertTrue(GameRun.bridge().contains("ToGame_StartUp/"));
		assertTrue(GameRun.logs(U8SDK.TAG).contains("onCreate"));
		assertEquals("androidOnPause", AFSDK.globalGetValue("Fun_Android_On_Pause"));
		System.out.println(GameRun.logs("runFlashScreen"));
	}
}
