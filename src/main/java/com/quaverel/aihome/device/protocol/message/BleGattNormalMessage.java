/*
 * Holds one normal frame: head 0xAB, sequence number, fragmentation byte, payload length, payload,
 * and a CRC-16 in the last two bytes. BleGattMessageBuilder fills the no-argument form through
 * setters, computing the CRC from the other fields before calling getMessage; the byte-array
 * constructor reads a frame BleGattMessageParser has already checked. Length is kept as the raw
 * byte, so values above 127 are negative until masked with 0xff.
 */
package com.quaverel.aihome.device.protocol.message;

import com.quaverel.aihome.device.protocol.BleGattConstants;
import com.quaverel.aihome.device.protocol.CRC16Util;

public class BleGattNormalMessage extends BleGattBaseMessage {

    byte Head = BleGattConstants.NormalMessage_Head;
    byte seqNumber;
    byte fragmentation;
    byte length;
    byte[] data;
    short crc16;

    public BleGattNormalMessage(){
        this.type = BleGattConstants.BleGatt_MessageType_Normal;
    }

    public BleGattNormalMessage(byte[] message){
        this.type = BleGattConstants.BleGatt_MessageType_Normal;
        this.seqNumber = message[1];
        this.fragmentation = message[2];
        this.length = message[3];
        // A length of 0 leaves data null.
        if(length != 0) {
            // Masking gives the true size: length byte 0xEB makes a 235-byte array.
            this.data = new byte[length & 0xff];
            System.arraycopy(message,4,this.data,0,length & 0xff);
        }
        byte[] crc = { message[message.length - 2],  message[message.length - 1]};
        this.crc16 = CRC16Util.bytes2short(crc);
    }

    public byte[] getMessage(){
        // Requires data to be non-null; the frame is the payload plus 6 bytes, e.g. a 30-byte
        // payload gives 36.
        byte[] message = new byte[data.length + 6];
        message[0] = Head;
        message[1] = seqNumber;
        message[2] = fragmentation;
        message[3] = length;
        if(data != null)
            System.arraycopy(data,0,message,4,data.length);
        byte[] crc = CRC16Util.short2byte(crc16);
        // The CRC goes at offset payload length plus 4, filling the last two bytes.
        System.arraycopy(crc,0,message,data.length + 4,2);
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

    public byte getFragmentation() {
        return fragmentation;
    }

    public void setFragmentation(byte fragmentation) {
        this.fragmentation = fragmentation;
    }

    public byte getLength() {
        return length;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public short getCrc16() {
        return crc16;
    }

    public void setCrc16(short crc16) {
        this.crc16 = crc16;
    }
}
