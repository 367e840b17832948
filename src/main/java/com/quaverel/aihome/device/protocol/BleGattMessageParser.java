/*
 * Checks a received frame and turns it into a typed message, returning null for a frame under 6
 * bytes, an unknown head byte, a wrong size or a failed CRC-16 check. A normal frame must be
 * exactly 6 bytes plus its length byte; an ack frame exactly 6 bytes with length byte 1.
 */
package com.quaverel.aihome.device.protocol;

import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattBaseMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;

public class BleGattMessageParser {
    public static BleGattBaseMessage parse(byte[] data){
        if(data.length < 6)
            return null;
        switch (data[0]){
            case BleGattConstants.NormalMessage_Head:
                // Masked so 128 to 235 are not negative: 0xEB gives 235, so the frame must be 241
                // bytes.
                int length = data[3] & 0xff;
                /**
                 *  head  sequence num  fragment  data length  data crc16
                 *     1      1           1           1         length  2
                 */
                if(data.length < 6 || data.length != 6 + length || !CRC16Util.checkCrc16(data))
                    return null;
                else
                    return new BleGattNormalMessage(data);

            case BleGattConstants.AckMessage_Head:
                // Ack frames have no fragmentation byte, so their length sits at index 2.
                byte ackLength = data[2];
                if(data.length != 6 || ackLength != 1 || !CRC16Util.checkCrc16(data))
                    return null;
                else
                    return new BleGattAckMessage(data);

            default:
                return null;
        }
    }
}
