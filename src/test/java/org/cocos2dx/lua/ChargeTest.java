/*
 * Runs the in-game charge flow and other channel calls on a started app. It checks what reaches
 * the channel SDK through log lines under U8Pay.TAG and U8User.TAG, the dialogs and toasts shown,
 * and the messages sent to Lua through the bridge. Tests that need the network start a local game
 * server with GameRun.startWithServer and poll with GameRun.await while main looper tasks run; the
 * rest just idle the looper.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

	@After
	public void attachSdk() {
		// Tests turn the static isAttachSDK off; resetting it after each one keeps the next from
		// starting without the SDK.
		AFSDK.isAttachSDK = true;
	}

	private static void idle() {
		// Runs the main looper tasks that are due now, so dialogs and toasts posted by a call
		// exist before they are asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chargeFetchesAnOrderAndHandsItToTheChannelPay() throws Exception {
		GameRun.startWithServer();
		GameRun.setRole();
		Cocos2dxSupportClass.supportGameCharge();
		// Called twice in a row, yet the second pay log below must be the later AF_Charge one, so
		// the repeated request must not produce a second pay.
		Cocos2dxSupportClass.supportGameCharge();
		idle();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在获取订单号", shadowOf(progress).getMessage());
		// The order number comes back from the server off the main thread, so this polls until
		// U8Pay has logged the pay.
		GameRun.await(() -> !GameRun.logs(U8Pay.TAG).isEmpty());
		String order = AFSDK.globalGetValue("Game_Charge_Cpid");
		assertFalse(order.isEmpty());
		assertEquals("castlewar_60_1", AFSDK.globalGetValue("ProductId"));
		// With Game_Charge_Money at 6 from setRole, the expected line has money=600. orderID and
		// extension both carry the order number stored as Game_Charge_Cpid.
		assertEquals("pay productId=castlewar_60_1 productName=60元宝 productDesc=60元宝 money=600 ratio=10 buyNum=1"
				+ " coinNum=500 serverId=7 serverName=S7 roleId=r42 roleName=Knight roleLevel=12 vip=3"
				+ " payNotifyUrl=http://localhost:8360/pay_callback orderID=" + order + " extension=" + order,
				GameRun.logs(U8Pay.TAG).get(0));
		idle();
		// Once the order is handed over, the progress dialog must be dismissed and no successful
		// pay result may have reached Lua.
		assertFalse(progress.isShowing());
		assertFalse(GameRun.bridge().contains("PAYRESULT/true"));

		// With ProductId cleared, the next charge is expected to pay productId ws60zs1, so the id
		// stored by the first charge is not reused.
		AFSDK.globalSetValue("ProductId", "");
		AFSDK.AF_Charge();
		idle();
		assertTrue(GameRun.logs(U8Pay.TAG).get(1).startsWith("pay productId=ws60zs1 "));
	}

	@Test
	public void aFailedOrderIsToldToThePlayer() throws Exception {
		GameRun.startWithServer();
		GameRun.setRole();
		// Appending /gone to the server URL makes the order request fail. The toast is awaited
		// because the failure arrives off the main thread, and no pay may be logged.
		AFSDK.globalSetValue("Client_Url", AFSDK.globalGetValue("Client_Url") + "/gone");
		Cocos2dxSupportClass.supportGameCharge();
		GameRun.await(() -> "订单获取失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(GameRun.logs(U8Pay.TAG).isEmpty());
	}

	@Test
	public void roleDataIsReportedToTheChannel() {
		GameRun.start();
		GameRun.setRole();
		AFSDK.AF_OnEnterGame();
		AFSDK.AF_OnRoleCreate();
		AFSDK.AF_OnRoleLevelUp();
		idle();
		List<String> reports = GameRun.logs(U8User.TAG);
		String role = " serverID=7 serverName=S7 roleID=r42 roleName=Knight roleLevel=12 moneyNum=500 roleCreateTime=1700000000";
		// Three calls yield four reports, with dataType 1, 3, 2 and 4 in that order, so one call
		// submits two. Each report carries the role fields from setRole.
		assertTrue(reports.get(0).startsWith("submitExtraData dataType=1" + role));
		assertTrue(reports.get(1).startsWith("submitExtraData dataType=3" + role));
		assertTrue(reports.get(2).startsWith("submitExtraData dataType=2" + role));
		assertTrue(reports.get(3).startsWith("submitExtraData dataType=4" + role));
		// The last report also ends with a positive roleLevelUpTime followed by vip=3.
		assertTrue(reports.get(3).matches(".* roleLevelUpTime=[1-9][0-9]* vip=3"));
	}

	@Test
	public void quitDialogsCanBeCancelled() {
		ActivityController<AppActivity> app = GameRun.start();
		// With the SDK attached, the channel's quit dialog is shown; cancelling it must close it.
		AFSDK.AF_QuitDialog();
		idle();
		AlertDialog channel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出？", shadowOf(channel).getTitle());
		channel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(channel.isShowing());

		// With isAttachSDK off, a plain dialog is shown instead. Cancelling it must close it,
		// leave DialogShowing false and not finish the activity.
		AFSDK.isAttachSDK = false;
		AFSDK.AF_QuitDialog();
		idle();
		AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏 ?", shadowOf(plain).getMessage());
		plain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(plain.isShowing() || AFSDK.DialogShowing || app.get().isFinishing());
	}

	@Test
	public void userCentreTellsToUseTheFloatingButton() {
		GameRun.start();
		// Entering the user centre only shows a toast pointing to the floating button.
		AFSDK.AF_EnterUserCenter();
		idle();
		assertEquals("请通过浮标进行操作", ShadowToast.getTextOfLatestToast());
	}
}
