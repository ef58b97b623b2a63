/*
 * Holds fixed string keys for channel and server user IDs, server zone, charge data and role
 * details; the class stores no values itself and callers use these keys to label their own data.
 * Each key must stay distinct from the others, since two constants sharing one string would make
 * their values overwrite each other.
 */
package com.zenvenor.library;

public class GameMiniData {
    public static final String SDK_UID = "Game_Sdk_Uid";        //渠道的用户标志
    public static final String GAME_UID = "Game_Used_Uid";      //服务端返回用户标志
    public static final String SERVER_ID = "Game_Server_Id";    //选区ID
    public static final String SERVER_NAME = "Game_Server_Name";//区名
    public static final String CHARGE_CPID = "Game_Charge_Cpid";
    public static final String CHARGE_MONEY = "Game_Charge_Money";  //充值额度
    public static final String CHARGE_EXTRA_INFO = "Game_Charge_Extra_Info";
    public static final String ROLE_LEVEL = "Game_Role_Level";  // 角色等级
    public static final String ROLE_NAME = "Game_Role_Name"; // 角色昵称
    /**
     * Unlike the other constants, this name mixes case, while its key string keeps the same
     * underscore form as the rest.
     */
    public static final String ROLE_Identityid = "Game_Role_Identityid"; // 角色id
    public static final String ROLE_GUILD_NAME = "Game_Role_Guild_Name";// 公会名
    public static final String ROLE_GAME_MONEY = "Game_Role_Money"; // 游戏内货币
    public static final String ROLE_VIP_LEVEL = "Game_Role_Vip_Level";  // vip 等级
    public static final String ROLE_IS_CHILD = "Game_Role_Is_Child";  //0:成年人，1：未成年人
    /**
     * The constant says time but its key string says date; any lookup by raw string must use the
     * string.
     */
    public static final String ROLE_CREATE_TIME = "Game_Role_Create_Date";    //角色创建时间
    /**
     * This key differs from the ROLE_GAME_MONEY key only by its "_NUM" suffix, so they are two
     * separate entries.
     */
    public static final String ROLE_MONEY_NUM = "Game_Role_Money_NUM";//玩家角色现有游戏币数量
    public static final String TEST_CHARGE_COINNUM = "Test_Game_Charge_CoinNum";//测试充值所获得游戏币数量
}
