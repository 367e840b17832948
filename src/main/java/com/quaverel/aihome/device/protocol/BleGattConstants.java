/*
 * Frame type codes, the largest payload per normal frame, and the head bytes marking normal and
 * ack frames.
 */
package com.quaverel.aihome.device.protocol;

public class BleGattConstants {
    public static final int BleGatt_MessageType_Ack = 0;
    public static final int BleGatt_MessageType_Normal = 1;
    public static final int Max_Message_Length = 235;
    public static final byte AckMessage_Head = (byte)0xAC;
    public static final byte NormalMessage_Head = (byte)0xAB;
}
