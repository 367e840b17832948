/*
 * Plain holder of one device's identity, network address and two state flags.
 */
package com.quaverel.aihome.db.model;

public class DeviceModel {
    public String id;
    public String name;
    public String ip;
    public int port;
    public int isOnline;
    public int onoff;
}
