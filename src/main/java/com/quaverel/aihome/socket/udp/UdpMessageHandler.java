/*
 * Callback that the UdpClient receiver thread invokes with each datagram's bytes.
 */
package com.quaverel.aihome.socket.udp;

/**
 * Description:UDP消息处理
 */

public interface UdpMessageHandler {
    public void handleMessage(byte[] message);
}
