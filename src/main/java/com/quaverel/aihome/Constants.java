/*
 * Shared integer codes, millisecond timer intervals and Bluetooth GATT UUIDs used across the app.
 * Codes are grouped by purpose, and only the UUIDs are built at class load, by parsing their
 * strings.
 */
package com.quaverel.aihome;

import java.util.UUID;

public class Constants {

    /**
     * Permission requests use codes 1 and 2, but Activity_Code_ENABLE_BT is also 1, so a handler
     * that receives both kinds of result cannot tell them apart by value alone.
     */
    public static final int Permission_Code_FineLocation = 1;
    public static final int Permission_Code_CoarseLocation = 2;
    public static final int Activity_Code_ENABLE_BT = 1;

    public static final String NOTI_OPEN_MESSAGE = "com.perkygroup.xp.OPEN_MESSAGE";

    public static final int UdpBroadcast_Timer_Interval = 10000;
    /**
     * The expression evaluates to 20001, one millisecond past 20 seconds, which keeps it above the
     * 15 second floor.
     */
    public static final int UdpClient_Timeout_Interval = 20*1000+1;//这时钟时间必须大于15秒
    public static final int WifiConnect_Timer_Interval = 10000;


    /**
     * IoManager.switchIoMode dispatches on these two values, and IoManager uses -1 for "no mode".
     */
    public static final int IOMode_Cloud = 1;
    public static final int IOMode_Local = 2;

    /**
     * IoManager treats any value other than SendMsg_OK as a failure and reports it as
     * "send_rescode=" followed by the number.
     */
    public static final int SendMsg_OK = 0;
    public static final int SendMsg_NoConnection = 1;
    public static final int SendMsg_Fail = 2;


    /**
     * Each of these is a 16-bit UUID placed in the standard Bluetooth base UUID.
     */
    public static final UUID uuid_service = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_characteristics_out = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_characteristics_in = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /** The standard client characteristic configuration descriptor that turns notifications on. */
    public static final UUID uuid_client_config = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int Network_STATE_WrongPassword = 11;
    public static final int Network_STATE_Connected = 12;
    public static final int Network_STATE_ConnectFail = 13;


    /**
     * 0 means success and 1 means still in progress; 10 and the 20 to 24 block mean failure.
     */
    public static final int ResCode_connectDeviceAp_OK = 0;
    public static final int ResCode_connectDeviceAp_Progress = 1;
    public static final int ResCode_connectDeviceAp_ParaError = 10;
    public static final int ResCode_connectDeviceAp_CantOpenWifi = 20;
    public static final int ResCode_connectDeviceAp_CantEnableAp = 21;
    public static final int ResCode_connectDeviceAp_CantConnectAp = 22;
    public static final int ResCode_connectDeviceAp_CantSendMsg = 23;
    public static final int ResCode_connectDeviceAp_ConfigFail = 24;

}
