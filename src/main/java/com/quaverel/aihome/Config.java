package com.quaverel.aihome;

/**
 * Holds the local UDP broadcast port used by this app.
 */
public class Config {
    /**
     * Must fit the 0-65535 UDP port range.
     */
    public static final int Local_UdpBroadcast_Port = 3333;

    /**
     * Where the LAN discovery broadcast goes; a setting so that it can point at this machine.
     */
    public static String Local_UdpBroadcast_Address = "255.255.255.255";

    /**
     * The device's own address on its access point; a setting so that it can point at this machine.
     */
    public static String DeviceAp_Address = "192.168.4.1";
}
