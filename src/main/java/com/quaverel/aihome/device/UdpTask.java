/*
 * Keeps UDP sockets for a Cordova plugin and runs a one-off subnet broadcast probe. createSocket
 * stores a new DatagramSocket in a shared static map under a generated key, which callers then
 * pass to receiveUdpMessage, sendMessage, error and closeUdp; outcomes go back through
 * CallbackContext, mostly as code/msg JSON from jsonResult. receiveUdpMessage blocks its calling
 * thread and forwards every datagram through one kept-open callback until closeUdp removes the
 * key. As a Runnable, it sends "IPGET" three times, a second apart, to port 3334 on the x.y.z.255
 * address of the Wi-Fi IP, while an inner MessageReceiver thread logs replies on the same socket
 * until a receive fails or times out.
 */
package com.quaverel.aihome.device;

import android.app.Activity;
import android.util.Log;

import com.quaverel.aihome.util.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class UdpTask implements Runnable {
    /**
     * Only used by getIp, to reach the Wi-Fi connection info.
     */
    private Activity context;
    /**
     * Both maps are shared by every caller and its threads, so each is synchronized.
     */
    private static Map<String,DatagramSocket> udpClientMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Socket key to the callback that receives receive errors for that socket; set by error(),
     * dropped by closeUdp.
     */
    private static Map<String,CallbackContext> errorMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Counter appended to socket keys; it is only read and incremented inside the class lock in
     * createSocket.
     */
    private static int CLIENTSORT =0;
    public UdpTask(Activity context) {
        this.context = context;
    }
    /**
     * Builds {"code": code, "msg": msg}; a JSONException is only printed, so the object may come
     * back incomplete.
     */
    public static JSONObject jsonResult(int code,String msg){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code",code);
            jsonObject.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    public static void createSocket(CallbackContext callbackContext){
        // The lock makes the counter increment and map insert one step, so two callers never get
        // the same key: the first call yields "UDPSOCKETKEY0", the next "UDPSOCKETKEY1".
        synchronized (UdpTask.class){
            try {
                DatagramSocket datagramSocket = new DatagramSocket();
                String key ="UDPSOCKETKEY"+ CLIENTSORT++;
                udpClientMap.put(key, datagramSocket);
                callbackContext.success(key);
            }catch (SocketException e){
                callbackContext.error("CREATE_ERROR");
            }
        }
    }
    /**
     * Runs on the caller's thread and does not return while the socket is registered; no timeout
     * is set on these sockets, so each receive waits for a datagram or for the socket to close.
     */
    public static void receiveUdpMessage(String socketId,CallbackContext callbackContext){
        DatagramSocket datagramSocket = udpClientMap.get(socketId);
        if(null != datagramSocket){
            // closeUdp removes the key before closing the socket, so the receive it interrupts
            // throws, and this check then ends the loop.
            while (udpClientMap.containsKey(socketId)){
                // Datagrams longer than 1024 bytes are cut to 1024.
                byte[] receiveBuffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
                try {
                    datagramSocket.receive(receivePacket);
                    byte[] buffer = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(),receivePacket.getOffset(),buffer,0,receivePacket.getLength());
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,buffer);
                    // Keeps the callback open so every later datagram can be sent through it.
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (IOException e) {
                    CallbackContext errorCallback = errorMap.get(socketId);
                    if(errorCallback!=null){
                        // Failures are delivered with OK status as code -1 JSON, and the loop goes
                        // on; with no callback registered the error is dropped.
                        errorCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK,jsonResult(-1,e.getMessage())));
                    }
                }
            }
        }else{
            callbackContext.error(jsonResult(-1,"UDP不存在"));
        }
    }

    public static void error(String socketId,CallbackContext context){
        // One error callback per socket key; a later call replaces the earlier one.
        errorMap.put(socketId,context);
    }
    /**
     * The map entry is removed before the socket is closed, which is what ends a running
     * receiveUdpMessage loop.
     */
    public static void closeUdp(String socketId,CallbackContext callbackContext){

        if(udpClientMap.containsKey(socketId)){
            DatagramSocket datagramSocket = udpClientMap.get(socketId);
            udpClientMap.remove(socketId);
            if(datagramSocket != null){
                datagramSocket.close();
                callbackContext.success(jsonResult(200,"成功关闭"));
            }
        }else{
            callbackContext.error(jsonResult(-1,"UDP不存在"));
        }
        // The error callback is dropped whether or not the socket key existed.
        if(errorMap.containsKey(socketId))
            errorMap.remove(socketId);
    }

    public static void  sendMessage(String socketId,String message,String ip,int port,CallbackContext callbackContext){
        DatagramSocket datagramSocket = udpClientMap.get(socketId);
        if(null != datagramSocket){
            // Encodes with the platform default charset; an empty string yields no bytes and is
            // rejected before anything is sent.
            byte[] data = message.getBytes();
            if(data==null||data.length==0) {
                callbackContext.error(jsonResult(-1,"发送信息不能为空"));
                return;
            }
            try {
                // getByName accepts a literal address or a host name, which may be resolved on the
                // calling thread.
                datagramSocket.send(new DatagramPacket(data,data.length,InetAddress.getByName(ip),port));
                callbackContext.success(jsonResult(200,"发送成功"));
            } catch (UnknownHostException e) {
                callbackContext.error(jsonResult(-1,e.getMessage()));
            } catch (IOException e) {
                callbackContext.error(jsonResult(-1,e.getMessage()));
            }
        }else{
            callbackContext.error(jsonResult(-1,"UDP不存在"));
        }
    }

    /**
     * Returns null for a key that was never created or was already closed.
     */
    public static DatagramSocket getSocket(String key){
        return udpClientMap.get(key);
    }



    /**
     * Socket shared by run() and MessageReceiver; shutDown closes it and sets it back to null.
     */
    DatagramSocket udpSocket = null;
    private String getIp(){
        WifiUtils wifiUtils = WifiUtils.getInstance(context);
        return intToIp(wifiUtils.wifiManager.getConnectionInfo().getIpAddress());
    }
    public static String intToIp(int ip) {
        return (ip & 0xFF)+ "." + ((ip >> 8) & 0xFF)+ "." + ((ip >> 16) & 0xFF)+ "." + (ip >> 24 &0xFF);
    }
    @Override
    public void run() {
        try {
            //创建一个UDP客户端
            udpSocket = new DatagramSocket();
            // Replies come within seconds of a probe; after 5 s of silence the receiver ends.
            udpSocket.setSoTimeout(5000);
            //创建一个用来存储请求数据的字节数组
            byte[] datas = "IPGET".getBytes();
            String ip = getIp();
            String[] split = ip.split("\\.");
            String intranetIp = split[0]+"."+split[1]+"."+split[2]+".255";
            // The receiver starts before the first send so that early replies are not missed.
            new MessageReceiver().start();
            //创建一个包，指定要发送的数据，并将数据广播到子网的3334端口
            DatagramPacket packet = new DatagramPacket(datas, datas.length,
                    InetAddress.getByName(intranetIp),3334);
            udpSocket.send(packet);
            // Three probes a second apart; replies to any of them reach the receiver, which stops
            // only after 5 s with nothing received.
            Thread.sleep(1000);
            udpSocket.send(packet);
            Thread.sleep(1000);
            udpSocket.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs each reply as text and stops at the first Throwable, which includes the 5 s receive
     * timeout, then closes the socket.
     */
    class MessageReceiver extends Thread{
        boolean isRunning = true;
        @Override
        public void run() {
            while(isRunning){
                try {
                    byte[] receiveBuffer = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
                    udpSocket.receive(receivePacket);
                    byte[] datas=new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(),
                            receivePacket.getOffset(), datas, 0,
                            receivePacket.getLength());

                    Log.d("UDP",new String(datas));
                } catch (Throwable e) {
                    Log.d("UDP","UDPERROR:"+e.getMessage());
                    break;
                }
            }

            shutDown();
        }

        public void shutDown(){
            // Clears the flag as well as closing, so the loop condition also reads false after
            // this.
            isRunning = false;
            if(udpSocket!=null){
                udpSocket.close();
                udpSocket=null;
            }
        }
    }
}
