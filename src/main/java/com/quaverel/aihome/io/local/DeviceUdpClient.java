/*
 * Tracks one device reached over UDP. Construction opens a UdpClient to the device's address,
 * marks the device online in the database and sends an "online" report through IoManager.
 * keepAlive refreshes the timestamp and repeats that update. isAlive compares the time since the
 * last refresh with Constants.UdpClient_Timeout_Interval, so whoever polls isAlive decides when
 * the device is dropped. Outgoing text leaves through sendMsg. Incoming datagrams arrive in
 * handleMessage, are parsed as JSON and go to IoManager.handleResponse.
 */
package com.quaverel.aihome.io.local;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.db.DBManager;
import com.quaverel.aihome.db.model.DeviceModel;
import com.quaverel.aihome.socket.udp.UdpClient;
import com.quaverel.aihome.socket.udp.UdpMessageHandler;
import com.quaverel.aihome.util.UserManager;

import org.json.JSONObject;

public class DeviceUdpClient implements UdpMessageHandler {
    String devId;
    String ip;
    int port;
    UdpClient udpClient;

    public DeviceUdpClient(String devId, String ip, int port) {
        this.devId = devId;
        this.ip = ip;
        this.port = port;
        udpClient = new UdpClient(ip, port, this);
        // Field initializers run before this body, so the 0 at the field declaration is
        // overwritten here and isAlive is true from creation until the timeout passes.
        lastAliveTs = System.currentTimeMillis();
        updateOnline();
    }

    public void quit() {
        if (udpClient != null) {
            udpClient.close();
        }
    }

    /**
     * Stores a DeviceModel whose name is the device id, with onoff 0 and isOnline 1, under the
     * current UserManager.userId, then reports {"method":"online","id":devId}.
     */
    void updateOnline() {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.id = devId;
        deviceModel.name = devId;
        deviceModel.ip = ip;
        deviceModel.port = port;
        deviceModel.onoff = 0;
        deviceModel.isOnline = 1;
        DBManager.updateDeviceOnline(UserManager.userId, deviceModel);
        JSONObject report = new JSONObject();
        try {
            report.put("method", "online");
            report.put("id", devId);
        } catch (Exception ignore) {

        }
        IoManager.getInstance().handleReportMsg(report.toString());
    }

    long lastAliveTs = 0;

    /**
     * Synchronized because keepAlive runs on the broadcast receiver thread while isAlive is polled
     * from the monitor thread in IoHandlerLocal.
     */
    public synchronized void keepAlive() {
        lastAliveTs = System.currentTimeMillis();
        updateOnline();
    }

    public synchronized boolean isAlive() {

        // The comparison is strict: with a timeout of T ms, a client last refreshed exactly T ms
        // ago already counts as dead.
        return System.currentTimeMillis() - lastAliveTs < Constants.UdpClient_Timeout_Interval;
    }

    public boolean isSameAddress(String ip, int port) {
        return this.ip.equals(ip) && this.port == port;
    }

    public void sendMsg(String msg) throws Throwable {
        // getBytes() encodes with the platform default charset, and the decoding in handleMessage
        // uses the same default.
        udpClient.sendMsg(msg.getBytes());
    }

    @Override
    public void handleMessage(byte[] data) {
        String msgStr = new String(data);
        try {
            JSONObject jsDataFromDev = new JSONObject(msgStr);
            IoManager.getInstance().handleResponse(jsDataFromDev);
        } catch (Throwable e) {
            IoManager.getInstance().handleReportMsg("devudp-" + e.getMessage());
        }

    }
}
