/*
 * Connects the game engine to the U8 channel SDK through AFSDK: globalInit and androidOnCreate
 * register this class's static methods under engine function keys, and results go back to the
 * engine as Const messages. The login path runs SDK_Login, then U8User.login, then the listener's
 * onAuthResult, which stores the token and user id, then doTryLogin, which checks the token at
 * Client_Url/check_token and posts login success or failure. Payment and role reports read the
 * role, server and money values that the game has stored in AFSDK. androidOnCreate has to run
 * first, because it sets mContext and installs the listener that the other calls depend on.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Const;
import com.zenvenor.library.GameMiniData;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.UToken;

import org.apache.http.Header;
import org.json.JSONObject;

public class SDK
{
    private static Context mContext = null;           //全局变量-activity.this
    private static boolean mLogined = false;
    /**
     * Set only by SDK_OnRoleLevelUp and sent with every role report; it stays 0 until the first
     * level-up.
     */
    private static Long roleLvlUpTime = 0L;//角色升级时间
    /**
     * Empty means no channel session. onAuthResult fills it, SDK_SwitchAccount clears it, and
     * SDK_CheckSession and onSwitchAccount test it.
     */
    private static String mUserId = "";               //渠道的用户标志ID
    private static String mToken = "";                //渠道提供的令牌
    private static String mChannelKey = "";           //渠道的cpKey
    private static String sdkChannelId = "";          //标记渠道的编号信息
    /**
     * Set only by a successful onAuthResult and passed to every payment, so it stays null before
     * the first authentication.
     */
    private static UToken mUToken = null;             //mUToken
    /**
     * Builds the channel payment from values the game stored in AFSDK. Rate, charge money, role
     * money and role level go straight to Integer.parseInt, with no fallback to zero as in
     * sendUserInfo, so an empty or non-numeric value throws.
     */
    public static void SDK_ChargeCoin()              //充值接口实现
    {
        if (U8User.getInstance().isSupport("showAccountCenter")) { //如果支持就显示帐户中心
            U8User.getInstance().showAccountCenter();
        }
        //充值回调 需要提供的参数
        //游戏服务器端url: Pay_Callback_Url
        //服务器ID: Game_Server_Id
        //游戏币数量: Game_Role_Money_NUM
           //游戏币名字: Game_Money_Name
        //充值额度金额: Game_Charge_Money
           //充值额度比例: Rate
        //角色ID: Game_Role_Identityid
		//角色昵称: Game_Role_Name
		//角色等级: Game_Role_Level
		//角色VIP等级: Game_Role_Vip_Level
		//充值回调 需要游戏返回的参数
		//角色ID: Game_Role_Identityid
		//游戏内CPid: Game_Charge_Cpid
		//金额: Game_Charge_Money
		//比例: Rate
		int gamemoneynum = Integer.parseInt(AFSDK.getInstance()
				.getValue(GameMiniData.ROLE_MONEY_NUM));

		int rate = Integer.parseInt(AFSDK.getInstance().getValue("Rate"));
		int money = Integer.parseInt(AFSDK.getInstance().getValue(
				GameMiniData.CHARGE_MONEY));
		// With money 6 and rate 10 the name is "60" followed by Game_Money_Name.
		String goodsname = money * rate + AFSDK.getInstance().getValue("Game_Money_Name");
		String serverid = AFSDK.getInstance()
				.getValue(GameMiniData.SERVER_ID);
		String servername = AFSDK.getInstance().getValue(GameMiniData.SERVER_NAME);
		String roleid = AFSDK.getInstance().getValue(GameMiniData.ROLE_Identityid);
		String rolename = AFSDK.getInstance().getValue(GameMiniData.ROLE_NAME);
		int rolelvl = Integer.parseInt(AFSDK.getInstance().getValue(
				GameMiniData.ROLE_LEVEL));
		String viplvl = AFSDK.getInstance().getValue(
				GameMiniData.ROLE_VIP_LEVEL);

		String paycallback = AFSDK.getInstance().getValue("Pay_Callback_Url");
		String cpid = AFSDK.getInstance().getValue(GameMiniData.CHARGE_CPID);
		String paytype = AFSDK.getInstance().getValue("Game_Charge_Type");
		if (TextUtils.isEmpty(paytype)) {
			paytype = "1";
		}
		String productID = AFSDK.getInstance().getValue("ProductId");
		//未配置商品ID时按金额生成
		if (productID.equals("")) {
			// Continuing that example with Game_Charge_Type unset, paytype is "1" and the
			// generated id is "ws60zs1".
			productID = "ws" + money * rate + "zs" + paytype;
		}
        PayParams payParams = new PayParams();
        payParams.setProductId(productID); // 用于充值渠道参数配置
        payParams.setProductName(goodsname);
        payParams.setProductDesc(goodsname);
        // The charge amount is passed multiplied by 100, so 6 becomes 600.
        payParams.setMoney(money * 100);
        payParams.setRatio(rate);
        payParams.setBuyNum(1);
        payParams.setCoinNum(gamemoneynum);
        payParams.setServerId(serverid);
		payParams.setServerName(servername);
        payParams.setRoleId(roleid);
        payParams.setRoleName(rolename);
        payParams.setRoleLevel(rolelvl);
        payParams.setVip(viplvl);
        payParams.setGamePayNotifyUrl(paycallback);	// 支付回调地址
        // The game's cpid is sent both as the order id and as the extension data.
        payParams.setOrderID(cpid);                 // 订单号
        payParams.setExtension(cpid);               // 扩展数据，一般和前面一样

        // Uses the token saved by onAuthResult, which ties the payment to the authenticated
        // channel user.
        U8Pay.getInstance().pay(mUToken, payParams);
    }

    public static void SDK_CheckSession()            //检查会话接口
    {
        // The session counts as valid exactly when a channel user id is stored.
        AFSDK.getInstance().sendEmptyMessage(mUserId.equals("") ? Const.CALLBACK_SESSION_INVALID : Const.CALLBACK_SESSION_VALID);
    }

    public static void SDK_EnterGame()               //进入游戏接口
    {
        // Two reports in order: type 1 (role info) first, then type 3 (entered the game server).
        sendUserInfo(1);                            //进入游戏上传数据
        sendUserInfo(3);                            //进入游戏服务器上传数据
    }

    public static void SDK_EnterUserCenter()         //进入渠道用户中心接口
	{
		AFSDK.getInstance().ToastMessage("请通过浮标进行操作");
	}

    public static void SDK_Login()           //登录接口
    {
        // doInit sets this flag to true; it is lowered here before each channel login.
        AFSDK.getInstance().setValue("isRequestServerList","false");
        U8User.getInstance().login();        //调用渠道登录接口
    }

    public static void SDK_OnRoleCreate()    //角色创建角色上传信息
    {
        sendUserInfo(2);
    }

    public static void SDK_OnRoleLevelUp()   //角色等级提升上传信息
    {
        // The timestamp is stored before the report so that the type 4 report carries it.
        roleLvlUpTime = System.currentTimeMillis();
        sendUserInfo(4);
    }

    public static void SDK_QuitDialog()      //退出界面
    {
        // A channel with its own exit flow handles quitting; otherwise a local confirm dialog is
        // shown.
        if (U8User.getInstance().isSupport("exit")){     //通过返回的判断接口是否支持的结果
            U8User.getInstance().exit();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("退出？");
            builder.setMessage("是否退出游戏？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dia, int which) {
                    // The exit report (type 5) must go out before finish and System.exit end the
                    // process.
                    sendUserInfo(5);
                    ((Activity) mContext).finish();
                    System.exit(0);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dia, int whichButton) {
                    dia.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();                                                      //新建一个AlertDialog按钮
            // Only the two buttons can close the dialog.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    public static void SDK_SwitchAccount()   //注销登录接口
    {
        // Because the id is cleared before switchLogin, onSwitchAccount does not post a relogin
        // message for a switch the game started itself, but does post one when the channel UI
        // switches while the id is still set.
        mUserId = "";
        U8User.getInstance().switchLogin();  //调用渠道切换账号接口
    }

    public static void androidOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void androidOnCreate()
    {
		Log.d("Cocos2dx", "!!! androidOnCreate");
		// Must be set before doInit, which casts it to Activity for U8 init.
		mContext = AFSDK.getInstance().getContext();
		// 初始化
		doInit();
		// Each string matches a static method name in this class, including the spelling
		// androidOnDestory, so renaming a method also means changing its string here.
		AFSDK.getInstance().registerFunction("Fun_Android_On_Start",
				"androidOnStart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Pause",
				"androidOnPause");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Resume",
				"androidOnResume");
		AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent",
				"androidOnNewIntent");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result",
				"androidOnActivityResult");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Stop",
				"androidOnStop");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy",
				"androidOnDestory");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Restart",
				"androidOnRestart");

        // Fun_OnEnterGame is mapped to the same method again; globalInit already registers it.
        AFSDK.getInstance().registerFunction("Fun_OnEnterGame","SDK_EnterGame");        //进入游戏接口
        AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp","SDK_OnRoleLevelUp");  //角色升级接口
        AFSDK.getInstance().registerFunction("Fun_OnRoleCreate","SDK_OnRoleCreate");    //角色创建接口
	}

    public static void androidOnDestory()
    {
        // The exit report is sent before U8 is told the activity is being destroyed.
        sendUserInfo(5);
        U8SDK.getInstance().onDestroy();
    }

    public static void androidOnNewIntent(Intent intent)
    {
        U8SDK.getInstance().onNewIntent(intent);
    }
    public static void androidOnPause()
    {
        U8SDK.getInstance().onPause();
    }
    public static void androidOnRestart()
    {
        U8SDK.getInstance().onRestart();
    }
    public static void androidOnResume()
    {
        U8SDK.getInstance().onResume();
    }
    public static void androidOnStart()
    {
        U8SDK.getInstance().onStart();
    }
    public static void androidOnStop()
    {
        U8SDK.getInstance().onStop();
    }

    public static void doInit() {
		U8SDK.getInstance().setSDKListener(new IU8SDKListener() {
			public void onAuthResult(UToken uToken) {		//检查用户Token的接口回调
				// A failed token is dropped without any message to the engine.
				if (uToken.isSuc()) {						//检查用户Token的标志(判断Token的成功与否)
					mUToken = uToken;						// 客户端 uToken 验证
					mToken = uToken.getToken();				//渠道的用户令牌
					// Concatenating with an empty string turns the numeric user id into text.
					mUserId = uToken.getUserID() + "";		//用户ID转为String类型
					// doTryLogin reads mToken and mUserId, so they must be assigned before this
					// call.
					doTryLogin();
				}
			}

			public void onInitResult(InitResult result) {	//接口初始化后的回调
			}

			public void onLoginResult(String sessionId) {	//接口登陆后的回调
			}

			public void onLogout() { 						//接口注销后的回调
				AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_BACK_TO_RELOGIN);
			}

			public void onPayResult(PayResult payResult) {	//接口支付后的回调
			}

			public void onResult(int code, String msg) {		//接口返回结果后的回调
				// Code 1 is forwarded as init success and code 5 as login failure; all other codes
				// are ignored.
				switch (code) {								//传入code码数据,此处判断使用
				case 1:										//渠道用户登陆成功
					AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_INIT_SUCCESS);
					break;
				case 5:										//渠道用户登陆失败
					AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_FAILED);
					break;
				default:
					break;
				}
			}

			public void onSwitchAccount() {					//接口注销返回的回调
				// Posts a relogin request only while a user id is stored; see SDK_SwitchAccount.
				if (!mUserId.equals("")) {					//判断用户标志不为空,是注销,返回一个1009错误码的消息体给引擎
					AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_BACK_TO_RELOGIN);
				}
			}
			//接口切换返回结果的回调
			public void onSwitchAccount(String result) {
				System.out
						.println("!!! onSwitchAccount(String result)==" + result);
			}
		});
		// The listener is installed before init so that callbacks raised during init are caught.
		U8SDK.getInstance().init((Activity) mContext);
		U8SDK.getInstance().onCreate();

		// Sent as the channel parameter of the check_token request.
		mChannelKey = U8SDK.getInstance().getSDKParams().getString("U8_ChannelKey");
		String sdk = AFSDK.getInstance().getValue("Sdk");
        // For example, an Sdk value of "u8" and channel 3 give "u8-3", which is passed to the
        // engine as SDK_LOGIN_EXTRA.
        sdkChannelId = sdk + "-" + U8SDK.getInstance().getCurrChannel();

		AFSDK.getInstance().setValue("isRequestServerList","true");
        AFSDK.getInstance().setValue("SDK_LOGIN_EXTRA",sdkChannelId);
        // Startup and init success are posted straight away, without waiting for onInitResult.
        AFSDK.getInstance().sendEmptyMessage(Const.TOGAMESTARTUP);
		AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_INIT_SUCCESS);
	}

    private static void doTryLogin()
    {
        String checkTokenUrl = AFSDK.getInstance().getValue("Client_Url")+"/check_token";

        RequestParams params = new RequestParams();
        params.put("token",mToken);
        params.put("userID",mUserId);
        params.put("channel",mChannelKey);

        // The request runs asynchronously, and every outcome posts exactly one login result to the
        // engine.
        HttpUtil.get(checkTokenUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("Cocos2dx", "!!! onFailure response = " + errorResponse);
                AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_FAILED);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Cocos2dx", "!!! onSuccess response = " + response);
                try
				{
					int status = response.getInt("status");
                    // Only status 1 counts as a valid token.
                    if (status == 1 )
                    {
                        // The user id is stored before success is posted, so the engine can read
                        // SDK_UID when it handles that message.
                        AFSDK.getInstance().setValue(GameMiniData.SDK_UID, mUserId);
                        AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_SUCCESS);
                    }
                    else
                    {
                        AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_FAILED);
                    }
                }
				catch (Exception e)
				{
					e.printStackTrace();
					AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_FAILED);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("Cocos2dx", "!!! onFailure response = " + responseString);
                AFSDK.getInstance().sendEmptyMessage(Const.CALLBACK_LOGIN_FAILED);
            }
        });
    }

	/**
	 * Registers the engine entry points for account, quit, user center and payment;
	 * androidOnCreate adds the lifecycle hooks.
	 */
	public static void globalInit()   //全局初始化的调用接口
	{
		Log.d("Cocos2dx", "!!! globalInit");
		AFSDK.getInstance().registerFunction("Fun_Login",
				"SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession",
				"SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount",
				"SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog",
				"SDK_QuitDialog");
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter",
				"SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame",
				"SDK_EnterGame");
		AFSDK.getInstance().registerFunction("Fun_Charge",
				"SDK_ChargeCoin");
	}

	/**
	 * An unset value becomes "0", so an empty server id parses as 0; a non-numeric value still
	 * makes the caller's parse throw.
	 */
	private static String getNumber(String key)         //未选区服或角色时数值为空,按0上传
	{
		String value = AFSDK.getInstance().getValue(key);
		return TextUtils.isEmpty(value) ? "0" : value;
	}

	/**
	 * Reports role data for event type 1 to 5. The numeric fields fall back to 0 through
	 * getNumber, while the text fields are passed exactly as AFSDK returns them.
	 */
	public static void sendUserInfo(int type)           //上传用户信息
	{
		int serverID = Integer.parseInt(getNumber(GameMiniData.SERVER_ID));
		String serverName = AFSDK.getInstance().getValue(GameMiniData.SERVER_NAME);

		String roleID = AFSDK.getInstance().getValue(GameMiniData.ROLE_Identityid);
		String roleName = AFSDK.getInstance().getValue(GameMiniData.ROLE_NAME);
		String roleLevel = AFSDK.getInstance().getValue(GameMiniData.ROLE_LEVEL);
		int gameMoneyNum = Integer.parseInt(getNumber(GameMiniData.ROLE_MONEY_NUM));
		Long roleCreateTime = Long.parseLong(getNumber(GameMiniData.ROLE_CREATE_TIME));
		String vipLevel = AFSDK.getInstance().getValue(GameMiniData.ROLE_VIP_LEVEL);

		UserExtraData data = new UserExtraData();

		//类型 1、上传角色信息，2、创建角色，3、登入游戏服务器，4、角色升级，5、退出游戏
		data.setDataType(type);

		data.setServerID(serverID);                 //角色登录的区服id
		data.setServerName(serverName);             //角色登录的区服名称

		data.setRoleID(roleID);                     //角色ID
		data.setRoleName(roleName);                 //角色名称
		data.setRoleLevel(roleLevel);               //角色等级
		data.setMoneyNum(gameMoneyNum);             //角色游戏内现有货币
		data.setRoleCreateTime(roleCreateTime);     //角色创建时间的时间戳
		data.setRoleLevelUpTime(roleLvlUpTime);     //角色升级时间的时间戳（单位为ms）
		data.setVip(vipLevel);                      //角色VIP等级

		U8User.getInstance().submitExtraData(data); //通过渠道接口上传角色信息
	}
}
