package com.quaverel.aihome;

/**
 * Holds the local UDP broadcast port used by this app.
 */
public class Config {
    /**
     * Must fit the 0-65535 UDP port range.
     */
    public static final int Local_UdpBroadcast_Port = 3333;
}
