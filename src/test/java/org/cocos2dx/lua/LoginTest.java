/*
 * Checks login through the channel SDK and the game server, session checks, account switching, and
 * the name dialog used when no SDK is attached. Results reach Lua as bridge messages of the form
 * LOGINRESULT/ followed by a uid. A failed login sends LOGINRESULT/ with nothing after it, which
 * count() matches exactly.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.MobileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void restore() {
		AFSDK.isAttachSDK = true;
		MobileInfo.isPlatformChange = false;
	}

	private static long count(String message) {
		// Counts exact matches only, so LOGINRESULT/ counts failed logins and not successful ones.
		return GameRun.bridge().stream().filter(message::equals).count();
	}

	private static void login() {
		AFSDK.AF_Login();
		// Returns on the first LOGINRESULT, success or failure; the server's answer arrives off
		// the main thread.
		GameRun.await(() -> GameRun.bridge().stream().anyMatch(m -> m.startsWith("LOGINRESULT/")));
	}

	@Test
	public void loginIsCheckedByTheGameServer() throws Exception {
		GameRun.startWithServer();
		login();
		// A checked login gives aligames_ plus the SDK uid, sent to Lua and stored as
		// Game_Used_Uid.
		String uid = "aligames_" + AFSDK.globalGetValue("Game_Sdk_Uid");
		assertTrue(GameRun.bridge().contains("LOGINRESULT/" + uid));
		assertEquals(uid, AFSDK.globalGetValue("Game_Used_Uid"));

		String url = AFSDK.globalGetValue("Client_Url");
		// With Client_Url pointed at /gone, the token check fails and the first empty LOGINRESULT/
		// is sent.
		AFSDK.globalSetValue("Client_Url", url + "/gone");
		AFSDK.AF_Login();
		GameRun.await(() -> count("LOGINRESULT/") == 1);
		// a refused check and an answer that is no JSON fail the login too
		GameRun.answer("/refused/check_token", "{\"status\":0}");
		AFSDK.globalSetValue("Client_Url", url + "/refused");
		AFSDK.AF_Login();
		GameRun.await(() -> count("LOGINRESULT/") == 2);
		GameRun.answer("/text/check_token", "Bad Gateway");
		AFSDK.globalSetValue("Client_Url", url + "/text");
		AFSDK.AF_Login();
		GameRun.await(() -> count("LOGINRESULT/") == 3);

		// startWithServer restarts the app and restores the URLs, so this login fails only because
		// isPlatformChange is set.
		GameRun.startWithServer();
		MobileInfo.isPlatformChange = true;
		AFSDK.AF_Login();
		GameRun.await(() -> "请使用第一次登录游戏的应用登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GameRun.bridge().stream().anyMatch(m -> m.startsWith("LOGINRESULT/")));
	}

	@Test
	public void sessionIsValidOnlyWhileSignedIn() throws Exception {
		GameRun.startWithServer();
		login();
		AFSDK.AF_CheckSessionValid();
		// AF_SwitchAccount starts a new sign-in, so the second session check runs while signed
		// out.
		AFSDK.AF_SwitchAccount();
		AFSDK.AF_CheckSessionValid();
		// the check runs before the stand-in's new sign-in, which then completes
		GameRun.await(() -> count("SESSIONRESULT/false") == 1 && count("LOGINRESULT/" + AFSDK.globalGetValue("Game_Used_Uid")) == 2);
		// SESSIONRESULT/false must come two messages after SESSIONRESULT/true, so exactly one
		// message lies between them.
		assertEquals(GameRun.bridge().indexOf("SESSIONRESULT/true") + 2, GameRun.bridge().indexOf("SESSIONRESULT/false"));
	}

	@Test
	public void switchAccountClearsTheUidsAndSignsInAgain() throws Exception {
		GameRun.startWithServer();
		login();
		AFSDK.AF_SwitchAccount();
		// Both uids are cleared during AF_SwitchAccount itself, before the new sign-in answers.
		assertEquals("", AFSDK.globalGetValue("Game_Sdk_Uid"));
		assertEquals("", AFSDK.globalGetValue("Game_Used_Uid"));
		// The lambda reads Game_Used_Uid again on each poll. It passes once the new sign-in has
		// stored a uid and a second LOGINRESULT carries that same uid.
		GameRun.await(() -> count("LOGINRESULT/" + AFSDK.globalGetValue("Game_Used_Uid")) == 2);
		assertTrue(GameRun.bridge().contains("ToGame_ChangeAccount/"));
	}

	private static AlertDialog nameDialog(String name) {
		// Types the name into the latest dialog's EditText, presses OK and runs the looper. It
		// returns that dialog so callers can tell whether a new one was shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void withoutTheSdkTheUserNameDialogSignsIn() {
		GameRun.start();
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportLoginView();
		shadowOf(Looper.getMainLooper()).idle();
		// A blank name is refused with a toast.
		AlertDialog empty = nameDialog(" ");
		assertEquals("用户名为空。", ShadowToast.getTextOfLatestToast());
		// A new dialog must have replaced the refused one, so the second call fills a different
		// dialog; "Arthur" then signs in.
		assertFalse(empty == nameDialog("Arthur"));
		assertTrue(GameRun.bridge().contains("LOGINRESULT/Arthur"));
		// Without the SDK, switching account reopens the dialog with the last name filled in.
		AFSDK.AF_SwitchAccount();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Arthur", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}
}
