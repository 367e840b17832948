/*
 * Runs a thread that broadcasts a fixed JSON discovery request to
 * Config.Local_UdpBroadcast_Address and Config.Local_UdpBroadcast_Port every
 * Constants.UdpBroadcast_Timer_Interval ms, and listens for replies on the same socket. Each pass
 * of the outer loop clears old state and retries every 500 ms until the socket opens and the
 * address resolves. It then starts a MessageReceiver on that socket and keeps sending until a send
 * fails, which clears the socket and begins the next pass. The receiver copies each reply out and
 * passes it, with the sender's IP and port, to the BroadcastMessageHandler. quit, called from
 * another thread, ends the loop by clearing the flag and closing the socket.
 */
package com.quaverel.aihome.io.local;

import com.quaverel.aihome.Config;
import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class UdpBroadcaster extends Thread {
    boolean isRunning = true;
    DatagramSocket sendSocket = null;
    InetAddress broadcastAddress = null;
    BroadcastMessageHandler msgHandler;
    MessageReceiver receiver = null;

    public UdpBroadcaster(BroadcastMessageHandler handler) {
        msgHandler = handler;
    }

    @Override
    public void run() {
        // The request is {"reqid":"1","data":{"devid":"1","method":"hiaxk"}}. It is built once and
        // the same bytes are resent on every pass.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("reqid", "1");
            JSONObject jsObjData = new JSONObject();
            jsObjData.put("devid", "1");
            jsObjData.put("method", "hiaxk");
            dataObj.put("data", jsObjData);
        } catch (Exception ignore) {
        }
        String data = dataObj.toString();
        byte[] sendData = data.getBytes();
        while (isRunning) {
            clear();
            while (isRunning && (sendSocket == null || broadcastAddress == null)) {
                try {
                    sendSocket = new DatagramSocket();
                    broadcastAddress = InetAddress.getByName(Config.Local_UdpBroadcast_Address);
                } catch (Exception ignore) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The receiver is started only when not quitting, so no listener is started on a
            // socket that quit is about to close.
            if (isRunning) {
                receiver = new MessageReceiver();
                receiver.start();
            }
            // clear() from a failing receiver or from quit sets sendSocket to null, which ends
            // this loop and sends control back to the reopen step.
            while (isRunning && sendSocket != null) {
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, Config.Local_UdpBroadcast_Port);
                try {
                    sendSocket.send(sendPacket);
                    Thread.sleep(Constants.UdpBroadcast_Timer_Interval);
                } catch (Throwable e) {
                    // Any send failure, including a socket closed or nulled by another thread,
                    // drops the socket and the receiver so the outer loop builds fresh ones.
                    clear();
                }
            }
        }
        clear(); // a socket made while quit() ran
    }

    void clear() {
        // The receiver's flag is cleared before the socket closes. Closing makes its blocked
        // receive throw, and it then sees the flag and exits.
        if (receiver != null) {
            receiver.shutDown();
            receiver = null;
        }
        if (sendSocket != null) {
            sendSocket.close();
            sendSocket = null;
        }
    }

    public void quit() {
        isRunning = false;
        clear();
    }

    class MessageReceiver extends Thread {
        boolean isRunning = true;

        @Override
        public void run() {
            // The 1024-byte buffer is reused for every packet, and longer datagrams are cut to
            // 1024 bytes. Copying out the exact length keeps the handler's array from being
            // overwritten by the next receive.
            byte[] recData = new byte[1024];
            while (isRunning) {
                DatagramPacket receivePacket = new DatagramPacket(
                        recData, recData.length);
                try {
                    sendSocket.receive(receivePacket);
                    String remoteIp = receivePacket.getAddress().getHostAddress();
                    int remotePort = receivePacket.getPort();
                    byte[] remoteData = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), remoteData, 0, receivePacket.getLength());
                    msgHandler.handleMessage(remoteIp, remotePort, remoteData);
                } catch (IOException e) {
                    IoManager.getInstance().handleReportMsg("cast recv-" + e.getMessage());
                    if (receiver == this) { // an older receiver leaves the new socket alone
                        clear();
                    }
                }
            }
        }

        public void shutDown() {
            isRunning = false;
        }
    }
}
