package com.quaverel.aihome.device.protocol;

/**
 * CRC-16/MODBUS (polynomial 0x8005 reflected as 0xA001, initial value 0xFFFF), sent high byte
 * first at the end of every BLE frame.
 */
public class CRC16Util {
    public static int crc16(byte[] bytes) {
        return crc16(bytes, bytes.length);
    }

    private static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** True when the last two bytes hold the CRC of all the bytes before them. */
    public static boolean checkCrc16(byte[] frame) {
        if (frame.length < 2) {
            return false;
        }
        byte[] crc = {frame[frame.length - 2], frame[frame.length - 1]};
        return (short) crc16(frame, frame.length - 2) == bytes2short(crc);
    }

    public static short bytes2short(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static byte[] short2byte(short s) {
        return new byte[]{(byte) (s >> 8), (byte) s};
    }
}
