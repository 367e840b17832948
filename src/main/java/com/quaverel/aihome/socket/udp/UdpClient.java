/*
 * Sends datagrams to one fixed host and port, and listens for replies on the same socket. The
 * constructor resolves the host, opens a DatagramSocket on a system-chosen local port and starts a
 * MessageReceiver thread. That thread blocks in receive and passes each datagram's bytes to the
 * handler. sendMsg and the receiver share sendSocket. A failed constructor, close or a receive
 * failure closes or clears the socket, after which sendMsg throws.
 */
package com.quaverel.aihome.socket.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Description:发送UDP数据帧，并开启一个线程监听是否有UDP数据帧的收到
 */
public class UdpClient {
    InetAddress ipAddress;
    DatagramSocket sendSocket;

    String ip;
    int port;

    UdpMessageHandler msgHandler;
    MessageReceiver receiver = null;

    public UdpClient(String ip, int port, UdpMessageHandler msgHandler) {
        this.ip = ip;
        this.port = port;
        this.msgHandler = msgHandler;
        try {
            ipAddress = InetAddress.getByName(ip);
            sendSocket = new DatagramSocket();

            //支持双向通信
            receiver = new MessageReceiver();
            receiver.start();
        } catch (Exception e) {
            sendSocket = null;
            if(receiver != null) {
                receiver.shutDown();
            }
        }
    }

    /**
     * 关闭
     */
    public void close() {
        if(receiver != null) {
            receiver.shutDown();
            receiver = null;
        }
        if (sendSocket != null) {
            sendSocket.close();
        }
        sendSocket = null;
        msgHandler = null;
    }

    public void sendMsg(byte[] sendByteDatas) throws IOException {
        // A null or empty array is ignored without error.
        if (sendByteDatas != null && sendByteDatas.length != 0) {
            if (sendSocket == null) {
                throw new IOException("UDP socket not open: " + ip); // the constructor failed or close() ran
            }
            DatagramPacket messagePacket = new DatagramPacket(sendByteDatas,sendByteDatas.length, ipAddress, port);
            sendSocket.send(messagePacket);
        }
    }

    class MessageReceiver extends Thread{
        boolean isRunning = true;
        @Override
        public void run() {
            while(isRunning) {
                // receive cuts datagrams longer than 1024 bytes down to this size.
                byte[] message =new byte[1024];
                DatagramPacket packet = new DatagramPacket(message,message.length);
                try{
                    sendSocket.receive(packet);
                    // Copy only the received bytes, e.g. a 12-byte datagram yields a 12-byte array
                    // rather than the 1024-byte buffer.
                    byte[] bufBackup = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(),packet.getOffset(),bufBackup,0,packet.getLength());
                    msgHandler.handleMessage(bufBackup);
                }catch(Throwable t){
                    Log.d("UDP","UDPERROR:"+t.getMessage());
                    break;
                }
            }
            // Runs after any exit from the loop, so a receive error also closes the socket and
            // disables sendMsg.
            shutDown();
        }

        public void shutDown(){
            isRunning = false;
            if(sendSocket != null){
                sendSocket.close();
                sendSocket = null;
            }
        }
    }
}
