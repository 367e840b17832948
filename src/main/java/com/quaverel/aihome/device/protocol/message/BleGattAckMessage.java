/*
 * Holds a fixed 6-byte ack frame: head 0xAC, the sequence number being acknowledged, length 1, one
 * status byte, then the CRC-16. The no-argument constructor is filled through setters by
 * BleGattMessageBuilder; the byte-array constructor reads a frame that BleGattMessageParser has
 * already checked for size and CRC. getMessage writes the fields back in the same order.
 */
package com.quaverel.aihome.device.protocol.message;

import com.quaverel.aihome.device.protocol.BleGattConstants;
import com.quaverel.aihome.device.protocol.CRC16Util;

public class BleGattAckMessage extends BleGattBaseMessage {

    byte Head = BleGattConstants.AckMessage_Head;
    byte seqNumber;
    byte length = 1;
    byte data;
    short crc16;

    public BleGattAckMessage(){
        this.type = BleGattConstants.BleGatt_MessageType_Ack;
    }

    /**
     * Head and length are not read from the bytes; they keep their defaults.
     */
    public BleGattAckMessage(byte[] message){
        this.type = BleGattConstants.BleGatt_MessageType_Ack;
        this.seqNumber = message[1];
        this.data = message[3];
        byte[] crc = { message[message.length - 2],  message[message.length - 1]};
        this.crc16 = CRC16Util.bytes2short(crc);
    }

    public byte[] getMessage(){
        byte[] message = new byte[6];
        message[0] = Head;
        message[1] = seqNumber;
        message[2] = length;
        message[3] = data;
        // Byte order of the two CRC bytes is set by CRC16Util, matching bytes2short on the read
        // side.
        byte[] crc = CRC16Util.short2byte(crc16);
        System.arraycopy(crc,0,message,4,2);
        return message;
    }

    public byte getHead() {
        return Head;
    }

    public void setHead(byte head) {
        Head = head;
    }

    public byte getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(byte seqNumber) {
        this.seqNumber = seqNumber;
    }

    public byte getLength() {
        return length;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

    public short getCrc16() {
        return crc16;
    }

    public void setCrc16(short crc16) {
        this.crc16 = crc16;
    }
}
