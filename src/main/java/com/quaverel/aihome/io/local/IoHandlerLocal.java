/*
 * Handles device traffic on the local network. UdpBroadcaster sends discovery broadcasts and
 * passes every answer to handleMessage, which keeps one DeviceUdpClient per device id in
 * clientMap. A ClientMonitor thread wakes every 10 seconds, drops clients whose isAlive is false,
 * marks them offline in the database and reports them together in one "offline" message. toDevice
 * looks a client up by id to send JSON, while toCloud always answers no connection. run starts
 * both threads and quit stops them and closes every client. clientMap is locked on itself because
 * the receiver thread, the monitor thread and toDevice callers all touch it.
 */
package com.quaverel.aihome.io.local;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoHandler;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.db.DBManager;
import com.quaverel.aihome.util.UserManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IoHandlerLocal extends IoHandler implements BroadcastMessageHandler {
    UdpBroadcaster udpBroadcaster = new UdpBroadcaster(this);
    Map<String, DeviceUdpClient> clientMap = new HashMap<>();
    ClientMonitor clientMonitor = new ClientMonitor();

    public void run() {
        udpBroadcaster.start();
        new Thread(clientMonitor).start();
    }

    /**
     * Only answers whose data.method is "hiaxk" are used. Anything else, or text that is not valid
     * JSON, is dropped without a report.
     */
    @Override
    public void handleMessage(String ip, int port, byte[] message) {
        String msgStr = new String(message);
        try {
            JSONObject dataJsObj = new JSONObject(msgStr);
            JSONObject jsObjData = dataJsObj.getJSONObject("data");
            String method = jsObjData.getString("method");
            if (!method.equals("hiaxk"))
                return;
            String devId = jsObjData.getString("devid");
            synchronized (clientMap) {
                DeviceUdpClient client = clientMap.get(devId);
                // There are three cases. An unknown id gets a new client. A known id seen from
                // another IP or port has its old client closed and replaced, and the new client
                // reports online again. A known id seen from the same address only refreshes
                // keepAlive.
                if (client == null) {
                    DeviceUdpClient deviceUdpClient = new DeviceUdpClient(devId, ip, port);
                    clientMap.put(devId, deviceUdpClient);
                } else {
                    if (!client.isSameAddress(ip, port)) {
                        client.quit();
                        DeviceUdpClient deviceUdpClient = new DeviceUdpClient(devId, ip, port);
                        clientMap.put(devId, deviceUdpClient);
                    } else {
                        client.keepAlive();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    class ClientMonitor implements Runnable {
        boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                try {
                    Thread.sleep(10000);
                    // quit may have run during the 10-second sleep, so the flag is checked again
                    // before sweeping.
                    if (isRunning) {
                        JSONArray offlineIds = new JSONArray();
                        StringBuilder offlineStr = new StringBuilder();
                        // Each dead client is collected two ways: as a {"id":...} object for the
                        // report and as a comma-separated id string for the database. For example,
                        // dead devices a and b give [{"id":"a"},{"id":"b"}] and "a,b".
                        synchronized (clientMap) {
                            Iterator<DeviceUdpClient> iterator = clientMap.values().iterator();
                            while (iterator.hasNext()) {
                                DeviceUdpClient c = iterator.next();
                                if (!c.isAlive()) {
                                    JSONObject clientJs = new JSONObject();
                                    clientJs.put("id", c.devId);
                                    offlineIds.put(clientJs);
                                    if (offlineStr.length() > 0) {
                                        offlineStr.append(",");
                                    }
                                    offlineStr.append(c.devId);
                                    c.quit();
                                    // Removing through the iterator is what allows deleting
                                    // entries in the middle of the loop without a
                                    // ConcurrentModificationException.
                                    iterator.remove();
                                }
                            }
                        }
                        // The database write and the report happen after the lock is released, so
                        // toDevice and handleMessage do not wait on them.
                        if (offlineIds.length() > 0) {
                            //更新离线设备
                            DBManager.updateDeviceOffline(UserManager.userId, offlineStr.toString());
                            //发送上报消息
                            JSONObject report = new JSONObject();
                            report.put("method", "offline");
                            report.put("devices", offlineIds);
                            IoManager.getInstance().handleReportMsg(report.toString());
                        }
                    }
                } catch (Throwable ignore) {

                }
            }
        }

        public void quit() {
            isRunning = false;
        }
    }

    @Override
    public void quit() {
        udpBroadcaster.quit();
        clientMonitor.quit();
        synchronized (clientMap) {
            Collection<DeviceUdpClient> c = clientMap.values();
            for (DeviceUdpClient client : c) {
                client.quit();
            }
            clientMap.clear();
        }
    }

    @Override
    public int toDevice(String devId, JSONObject jsObjData) {
        synchronized (clientMap) {
            DeviceUdpClient client = clientMap.get(devId);
            if (client != null) {
                try {
                    client.sendMsg(jsObjData.toString());
                    return Constants.SendMsg_OK;
                } catch (Throwable e) {
                    IoManager.getInstance().handleReportMsg(e.toString() + "," + e.getMessage());
                    return Constants.SendMsg_Fail;
                }

            } else {
                return Constants.SendMsg_NoConnection;
            }
        }
    }

    @Override
    public int toCloud(JSONObject jsObjData) {
        return Constants.SendMsg_NoConnection;
    }
}
