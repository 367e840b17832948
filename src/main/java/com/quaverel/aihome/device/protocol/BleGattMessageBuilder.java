/*
 * Encodes outgoing BLE GATT frames. buildNormalMessage splits a string's bytes into payloads of at
 * most 235 bytes, gives each a fragmentation byte and a fresh sequence number, and appends a
 * CRC-16 over header and payload; buildAckMessage builds the fixed 6-byte ack frame. The sequence
 * counter is static, shared by every caller and guarded by the class lock.
 */
package com.quaverel.aihome.device.protocol;

import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;

import java.util.ArrayList;
import java.util.List;

public class BleGattMessageBuilder {

    static byte SequenceNumber = 0;

    /**
     * Compares the old value, then returns the new one: the first call returns 1, values run up to
     * 127, and the call after 127 returns 0.
     */
    public static synchronized byte getSequenceNumber(){
        if(SequenceNumber++ >= 127){
            SequenceNumber = 0;
        }
        return SequenceNumber;
    }

    public static List<byte[]> buildNormalMessage(String message){
        List<byte[]> list = new ArrayList<>();
        byte[] bytes = message.getBytes();
        // Rounds up: 500 bytes gives 2 full fragments plus 1, i.e. 235, 235 and 30 bytes.
        int fragments = bytes.length / BleGattConstants.Max_Message_Length;
        if(bytes.length % BleGattConstants.Max_Message_Length != 0){
            fragments++;
        }
        int emit = 0;
        int index = 1;
        // A do-while, so an empty string still yields one frame with an empty payload and a total
        // of 0; fragment indices start at 1.
        do{
            int remain_length = bytes.length - emit;
            int fragment_length = remain_length > BleGattConstants.Max_Message_Length ? BleGattConstants.Max_Message_Length : remain_length;

            byte[] current = new byte[fragment_length];
            System.arraycopy(bytes,emit,current,0,fragment_length);
            byte[] single = buildSingleFrame(current, buildFragmentation(fragments, index));
            list.add(single);
            emit += fragment_length;
            index++;
        }while (emit < bytes.length);

        return  list;
    }

    static byte[] buildSingleFrame(byte[] message,byte fragmentation){
        BleGattNormalMessage normalMessage = new BleGattNormalMessage();
        normalMessage.setSeqNumber(getSequenceNumber());
        normalMessage.setFragmentation(fragmentation);
        // At most 235 fits in a byte but reads as negative above 127, so readers mask it with
        // 0xff.
        normalMessage.setLength((byte)message.length);
        normalMessage.setData(message);
        normalMessage.setCrc16(getCRC16(normalMessage));
        return normalMessage.getMessage();
    }

    public static byte[] buildAckMessage(int code,byte seqNum){
        BleGattAckMessage ackMessage = new BleGattAckMessage();
        ackMessage.setSeqNumber(seqNum);
        ackMessage.setData(code == 0 ? (byte)0 : (byte)1);
        // The CRC covers only the first 4 frame bytes; the CRC field is not part of it.
        ackMessage.setCrc16((short)CRC16Util.crc16(java.util.Arrays.copyOf(ackMessage.getMessage(), 4)));
        return  ackMessage.getMessage();
    }

    /**
     * Covers every frame byte except the trailing two CRC bytes, in frame order.
     */
    public static short getCRC16(BleGattNormalMessage normalMessage){
        byte[] bytes = new byte[normalMessage.getData().length + 4];
        bytes[0] = normalMessage.getHead();
        bytes[1] = normalMessage.getSeqNumber();
        bytes[2] = normalMessage.getFragmentation();
        bytes[3] = normalMessage.getLength();
        System.arraycopy(normalMessage.getData(),0,bytes,4,normalMessage.getData().length);
        return (short)CRC16Util.crc16(bytes);
    }

    /**
     * Bit 0 is always set, the total is shifted into bit 1 upward and the index into bit 4 upward,
     * then cut to a byte: total 3, index 2 gives 0x07 | 0x20 = 0x27.
     */
    static byte buildFragmentation(int total,int sequenceNum){
        return (byte)((total<<1 | 0x01) | sequenceNum << 4);
    }
}
