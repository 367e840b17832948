/*
 * Parent of both frame types; type tells an ack from a normal message.
 */
package com.quaverel.aihome.device.protocol.message;

public class BleGattBaseMessage {
    int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


}
