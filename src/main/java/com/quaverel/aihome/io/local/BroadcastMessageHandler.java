/*
 * Receives a datagram's raw bytes along with the sender's IP and port.
 */
package com.quaverel.aihome.io.local;

public interface BroadcastMessageHandler {
    public void handleMessage(String ip, int port, byte[] message);
}
