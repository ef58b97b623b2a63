package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.server.GameServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app the way Android does and reads what the game's Lua side and the stand-ins were sent. */
public class GameRun {

	/**
	 * Shared by every test in the JVM; created once and never stopped.
	 */
	public static HttpServer server;
	public static ActivityController<Cocos2dxSupportActivity> flash;

	public static ActivityController<AppActivity> start() {
		// Clears the log so logs() and bridge() see only what happens from this start on.
		ShadowLog.clear();
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		// AppActivity only asks for the next screen; Robolectric does not launch it, so it is
		// built here from that intent.
		Intent flash = shadowOf(app.get()).getNextStartedActivity();
		GameRun.flash = Robolectric.buildActivity(Cocos2dxSupportActivity.class, flash).setup();
		// Five seconds of main-looper time let delayed work run, such as the flash screen
		// finishing, which StartTest checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return app;
	}

	/** Starts the app against a game server stand-in of its own, the URLs pointed at it as the game may. */
	public static ActivityController<AppActivity> startWithServer() throws Exception {
		ActivityController<AppActivity> app = start();
		if (server == null) {
			server = new GameServer().start(0);
		}
		// Set after start(), so every request a test triggers later goes to this server, whose
		// port is read back from its address.
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		AFSDK.globalSetValue("Client_Url", url);
		AFSDK.globalSetValue("Send_Imei_Url", url + "/send_imei");
		AFSDK.globalSetValue("Send_MachineCode_Url", url + "/machine_code");
		return app;
	}

	/** Has the game server stand-in answer this path with this body. */
	public static void answer(String path, String body) {
		// The server is shared and HttpServer refuses a second handler for a path already taken,
		// so each path can be answered only once per JVM.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the game's Lua side was sent through the bridge, function id left out. */
	public static List<String> bridge() {
		List<String> messages = new ArrayList<String>();
		for (String msg : logs(Cocos2dxLuaJavaBridge.TAG)) {
			// Drops everything up to the first space; a message with no space comes back whole,
			// since indexOf gives -1.
			messages.add(msg.substring(msg.indexOf(' ') + 1));
		}
		return messages;
	}

	/** Runs the main looper until the condition holds; network answers arrive on their own time. */
	public static void await(BooleanSupplier condition) {
		// Ten seconds of real time at most; the condition is checked once more afterwards, so a
		// timeout fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Moves the looper on 10 ms per round and yields so network threads can post their
			// results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.yield();
		}
		assertTrue(condition.getAsBoolean());
	}

	public static void setRole() {
		AFSDK.globalSetValue("Game_Server_Id", "7");
		AFSDK.globalSetValue("Game_Server_Name", "S7");
		AFSDK.globalSetValue("Game_Role_Identityid", "r42");
		AFSDK.globalSetValue("Game_Role_Name", "Knight");
		AFSDK.globalSetValue("Game_Role_Level", "12");
		AFSDK.globalSetValue("Game_Role_Vip_Level", "3");
		AFSDK.globalSetValue("Game_Role_Money_NUM", "500");
		AFSDK.globalSetValue("Game_Role_Create_Date", "1700000000");
		AFSDK.globalSetValue("Game_Charge_Money", "6");
	}
}
