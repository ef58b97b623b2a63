/*
 * Checks three device-dependent paths: the machine-code check that can block login after a
 * platform change, the signed IMEI report, and fringe detection from screen size. device() fixes
 * an IMEI and an Android ID and grants READ_PHONE_STATE so they can be read. restore() clears the
 * static platform-change flag after each test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.MobileInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restore() {
		MobileInfo.isPlatformChange = false;
	}

	private void device() {
		// Granting the permission first lets the code under test read the device id set next.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000042");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@Test
	public void machineCodeFromAnotherPlatformRefusesTheLogin() throws Exception {
		device();
		GameRun.startWithServer();
		// The flag is set true first, so the first sendMachineCode must clear it; then, with
		// qdCode1 changed to 2002, the same device must set it again.
		MobileInfo.isPlatformChange = true;
		MobileInfo.sendMachineCode();
		GameRun.await(() -> !MobileInfo.isPlatformChange);
		AFSDK.globalSetValue("qdCode1", "2002");
		MobileInfo.sendMachineCode();
		GameRun.await(() -> MobileInfo.isPlatformChange);
		// With the flag set, login only shows a toast and sends no LOGINRESULT to Lua.
		AFSDK.AF_Login();
		GameRun.await(() -> "请使用第一次登录游戏的应用登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GameRun.bridge().stream().anyMatch(m -> m.startsWith("LOGINRESULT/")));
	}

	@Test
	public void imeiReportIsSigned() throws Exception {
		device();
		GameRun.startWithServer();
		List<String> seen = new ArrayList<String>();
		// Records each raw query and replies with state 1.
		GameRun.server.createContext("/seen_imei", exchange -> {
			seen.add(exchange.getRequestURI().getQuery());
			byte[] body = "{\"state\":1}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		AFSDK.globalSetValue("Send_Imei_Url", AFSDK.globalGetValue("Client_Url") + "/seen_imei");
		AFSDK.globalSetValue("Game_Server_Id", "7");
		AFSDK.globalSetValue("Game_Sdk_Uid", "9001");
		AFSDK.getInstance().sendImei();
		GameRun.await(() -> !seen.isEmpty());
		// identityId joins the Sdk value, the server id and the uid with underscores: aligames, 7
		// and 9001.
		String identity = "aligames_7_9001";
		// Expected sign is the MD5 of identity + uid + imei, that is aligames_7_9001 then 9001
		// then 860000000000042, as 32 lowercase hex digits; %032x keeps leading zeros that
		// BigInteger drops.
		String sign = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest((identity + "9001" + "860000000000042").getBytes(StandardCharsets.UTF_8))));
		String query = seen.get(0);
		for (String part : new String[] {"identityId=" + identity, "uid=9001", "imei=860000000000042", "androidId=a1b2c3",
				"qdCode1=1001", "qdCode2=1", "serverid=7", "sign=" + sign}) {
			assertTrue(query, query.contains(part));
		}
	}

	@Test
	public void tallScreensHaveAFringe() {
		GameRun.start();
		// The default screen reports no fringe.
		assertEquals("false", AFSDK.globalGetValue("GetFringe"));
		// At 360 by 756 dp, a height-to-width ratio of 2.1, a fresh getMobileModel call must
		// report a fringe.
		RuntimeEnvironment.setQualifiers("w360dp-h756dp");
		MobileInfo.getMobileModel();
		assertEquals("true", AFSDK.globalGetValue("GetFringe"));
	}
}
