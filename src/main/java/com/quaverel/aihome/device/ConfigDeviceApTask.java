/*
 * Sends network settings from para to a device and reports the result through a Cordova
 * CallbackContext. run tries Bluetooth LE first when "bleaddr" is non-empty, and falls back to
 * joining the device's Wi-Fi access point and sending "message" over UDP. Both paths block the
 * task thread in startWaitResponse on monitor. GATT callbacks, Wi-Fi status broadcasts, returns
 * from system pages and UDP replies wake it by setting hasResponse and notifying. A successful
 * device reply is kept in retStr and delivered by taskDone. getInstance keeps only one live task
 * in the shared static instance.
 */
package com.quaverel.aihome.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.quaverel.aihome.Config;
import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.device.protocol.BleGattConstants;
import com.quaverel.aihome.device.protocol.BleGattMessageBuilder;
import com.quaverel.aihome.device.protocol.BleGattMessageParser;
import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattBaseMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;
import com.quaverel.aihome.socket.udp.UdpClient;
import com.quaverel.aihome.socket.udp.UdpMessageHandler;
import com.quaverel.aihome.util.ResultJSON;
import com.quaverel.aihome.util.Utils;
import com.quaverel.aihome.util.WifiUtils;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDeviceApTask extends DeviceTask implements UdpMessageHandler {
    Activity context;
    CallbackContext callbackContext;
    JSONObject para;
    WifiUtils wifiUtils;
    /**
     * statusChange reacts only to broadcasts whose action equals curAction, and reports success
     * only when their status equals expectingTaskStatus.
     */
    String curAction = null;
    int expectingTaskStatus = -1;
    /**
     * Device reply delivered by taskDone. Once it is non-null, connectBle also skips its final
     * wait.
     */
    String retStr = null;
    /**
     * Every wait and every wake-up synchronizes on this object. hasResponse carries the result
     * back to startWaitResponse.
     */
    Object monitor = new Object();
    boolean hasResponse = false;
    /**
     * A value of -1 means nothing is expected. handleBleMessage accepts an ack or a report only
     * when it matches these two fields.
     */
    byte waitingMessageType = -1;
    byte waitingSeqNumber = -1;

    /**
     * writeGattCharacteristic sets this to sending, and onCharacteristicWrite sets it back to
     * idle. sendSingleFrame polls it so that only one write is outstanding at a time.
     */
    int bleCurStatus = BleStatus_idle;
    static final int BleStatus_idle = 0;
    static final int BleStatus_sendingMessage = 1;

    private ConfigDeviceApTask(Activity context, JSONObject para, CallbackContext callbackContext) {
        this.context = context;
        this.para = para;
        this.callbackContext = callbackContext;

        wifiUtils = WifiUtils.getInstance(this.context);
    }

    /**
     * It locks on the class, as taskDone does. Any previous task is told to quit and dropped
     * before the new one is registered.
     */
    public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        if(instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConfigDeviceApTask(context, para, callbackContext);
        return instance;
    }

    /**
     * Wraps the code as {"rescode": code} and always passes false, so it always reports a failure.
     */
    void doCallback(int code){
        JSONObject retobj = new JSONObject();
        try { retobj.put("rescode", code); } catch (Exception ee) {}
        Utils.doCallback(callbackContext, false, retobj.toString());
    }

    /**
     * Only code 1 is passed as success. Every other code, 2 included, goes out as a failure.
     */
    void doCallback(int code, String msg){
        if(code == 1) {
            Utils.doCallback(callbackContext, true, msg);
        }
        else {
            Utils.doCallback(callbackContext, false, msg);
        }
    }

    @Override
    public void taskDone() {
        synchronized (ConfigDeviceApTask.class) {
            if (instance == this) instance = null;
        }
        if(retStr != null)
            callbackContext.success(retStr);
    }

    /**
     * This is the path for SDK levels below Q; connectAp chooses it. Steps: stop IO, enable Wi-Fi,
     * join the SSID, wait for a device-subnet address, send the message over UDP, then wait for
     * the reply.
     */
    public void doTask() {
        //Version <29
    	IoManager.getInstance().stopIo();
        Log.i("ConfigDeviceApTask", "doTask-----thread=" + this.toString());
        curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
        // The loop ends only when openWifi returns true. Each failed try waits up to 15 s for
        // WIFI_STATE_ENABLED, but the result of that wait is ignored.
        while(!wifiUtils.openWifi())
            startWaitResponse(15000);
        Log.i("ConfigDeviceApTask", "doTask-----after openWifi");

        //开始连接热点
        try {
            String ssid = para.getString("ssid");
            if(!wifiUtils.connectWifi(ssid)) {
                callbackContext.error(ResultJSON.result(-5, "WIFI连接失败"));
                return;
            }
            // This polls up to 60 times, 300 ms apart, which is about 18 s. If the match comes on
            // the 60th check, reconnectCount is 60 and the join succeeds. After 60 misses the
            // failing loop test pushes it to 61, which triggers the timeout.
            int reconnectCount = 0;
            while(reconnectCount++ < 60) {
                if(ssid.equals(wifiUtils.getNetConfListForSSID()))
                    break;
                Thread.sleep(300);
            }

            if(reconnectCount > 60) {
                callbackContext.error(ResultJSON.result(-3, "WIFI连接失败"));
                return;
            }
        }
        catch (Exception e) {
            callbackContext.error(ResultJSON.result(-3, e.getMessage()));
            return;
        }
        Log.i("ConfigDeviceApTask", "-------after connectWifi");

        UdpClient client = null;
        int reconnectCount = 0;
        // Each try closes the previous UdpClient and builds a new one, then checks whether the
        // local address starts with "192.168.4.". There are up to 60 tries, 500 ms apart. Because
        // the client is built before the check, the one left after the break is the one used
        // below.
        while(reconnectCount++ < 60) {
            if(null != client) {
                client.close();
            }
            client = new UdpClient(Config.DeviceAp_Address, 3333, this);
            String ipAddr = Utils.getIpAddressString();
            if(null != ipAddr && ipAddr.startsWith("192.168.4.")) {
                break;
            }
            try {
                Thread.sleep(500);
            }
            catch (Exception e){
            }
        }

        // The count is 61 only when all 60 tries missed. The client closed here is the one from
        // the last try.
        if(reconnectCount > 60) {
            client.close();
            callbackContext.error(ResultJSON.result(-6, "WIFI连接超时"));
            return;
        }

        Log.i("ConfigDeviceApTask", "-------local ip=" + Utils.getIpAddressString());
        int sendmsgcount = 5;
        // The message is sent 5 times, 100 ms apart. The inner catch ignores send and JSON errors,
        // so the outer catch is reached only when the sleep is interrupted.
        while(sendmsgcount-- > 0) {
            try {
                Thread.sleep(100);
                try {
                    client.sendMsg(para.getString("message").getBytes());
                }
                catch (Exception ee) {
                }
            }
            catch (Exception e){
                Log.i("ConfigDeviceApTask", "doTask-----send udp msg error2," + e.getMessage());
                callbackContext.error(ResultJSON.result(-3, e.getMessage()));
                client.close();
                return;
            }
        }
        Log.i("ConfigDeviceApTask", "doTask-----after send udp msg");
        // handleMessage ends this wait only for a reply whose params.code is 1. On success nothing
        // is reported here, because taskDone sends retStr.
        if(!startWaitResponse(60*1000))
            callbackContext.error(ResultJSON.result(-4, "接收模组数据超时"));
        client.close();
    }

    /**
     * This is the path for SDK level Q and above. It differs from doTask in that it asks for
     * location permission, waits for a network-connected broadcast, and pauses 10 s instead of
     * checking the local address.
     */
    public void doTask10() {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
            return;
        Log.i("ConfigDeviceApTask", "-----thread=" + this.toString());
        // Re-checks the location permission every 200 ms, for up to 30 s.
        int asked = 0;
        while(!Utils.requestLocationPermission(context)) {
            if(asked++ >= 150) {
                callbackContext.error(ResultJSON.result(-2, "没有定位权限"));
                return;
            }
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.i("ConfigDeviceApTask", "-----after requestLocationPermission");

        // open wifi
        while(!wifiUtils.openWifi()) {
            // Unlike doTask, the expected broadcast is a network state change reaching
            // Constants.Network_STATE_Connected. The loop again ends only when openWifi returns
            // true.
            curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
            expectingTaskStatus = Constants.Network_STATE_Connected;
            startWaitResponse(15000);
        }
        Log.i("ConfigDeviceApTask", "-----after openWifi");
        try {
            String ssid = para.getString("ssid");
            if(!wifiUtils.connectWifi(ssid)) {
                callbackContext.error(ResultJSON.result(-2, "WIFI连接失败"));
                return;
            }

            // Same counting as in doTask, but polled 1 s apart, so the limit is about 60 s.
            int reconnectCount = 0;
            while(reconnectCount++ < 60) {
                if(ssid.equals(wifiUtils.getNetConfListForSSID()))
                    break;
                Thread.sleep(1000);
            }

            if(reconnectCount > 60) {
                callbackContext.error(ResultJSON.result(-5, "WIFI连接超时"));
                return;
            }

            // No local-address check follows, so this fixed 10 s pause is the only delay before
            // the UDP client is created.
            Thread.sleep(10000);
        }
        catch (Exception e) {
            callbackContext.error(ResultJSON.result(-2, e.getMessage()));
            return;
        }

        // A single client is used here and is not rebuilt.
        UdpClient client = new UdpClient(Config.DeviceAp_Address, 3333, this);
        int sendmsgcount = 5;
        while(sendmsgcount-- > 0) {
            try {
                Thread.sleep(100);
                try {
                    client.sendMsg(para.getString("message").getBytes());
                }
                catch (Exception ee) {
                }
            }
            catch (Exception e){
                callbackContext.error(ResultJSON.result(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                client.close();
                return;
            }
        }
        if(!startWaitResponse(60*1000))
            callbackContext.error(ResultJSON.result(-2, "数据包发送超时"));

        client.close();
    }

    /**
     * Below SDK level Q it runs doTask, otherwise doTask10.
     */
    void connectAp() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            doTask10();
        else
            doTask();
    }

    /**
     * Returns true once the message was sent and the wait for a report ended. A false return makes
     * run fall back to the access-point path. Order: find the stored device, connect, wait for
     * service discovery, raise the MTU and subscribe, send the frames, then wait for the report.
     * The finally block closes the GATT connection on every exit.
     */
    boolean connectBle() {
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        Log.d("ble", "-----stop scan");
        try
        {
            BluetoothDevice device = getDevice();
            if(device == null) {
                Log.d("ble", "-----device is null");
                return false;
            }
            // connectGatt runs on the UI thread. onServicesDiscovered then wakes the wait below,
            // and it returns true only if the service and both characteristics were found.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });

            if(!this.startWaitResponse(30*1000))
                return false;

            BluetoothGatt gatt = bleGatt; // a disconnect right after discovery clears the field
            if(gatt == null)
                return false;
            // onMtuChanged turns on notifications and notifies only on GATT_SUCCESS. A failed MTU
            // change leaves this wait to time out after 3 s.
            gatt.requestMtu(247);
            if(!this.startWaitResponse(3*1000))
                return false;

            if(!sendBleMessage())
                return false;

            Utils.showToast(context, "发送配网消息成功");
            // An ack for the last frame has already switched waitingMessageType to Normal. Setting
            // it again keeps the report accepted even if no ack came.
            waitingMessageType = BleGattConstants.BleGatt_MessageType_Normal;
            synchronized (monitor) { // a report handled before the wait counts too
                // Checking retStr while holding monitor means handleBleMessage cannot notify
                // between the check and the wait, because it needs the same lock. The wait in
                // startWaitResponse takes that lock again, which Java allows. A report whose code
                // is not 0 is ignored, so the wait times out and connectBle returns false.
                if(retStr == null && !this.startWaitResponse(30*1000)) {
                    Utils.showToast(context, "配网超时失败");
                    return false;
                }
            }
            return true;
        }
        finally {
            bleGattClose();
        }
    }

    /**
     * Searches the "bleDevice" list from task storage for an entry whose name equals para's "ssid"
     * and whose address equals "bleaddr". It returns null when there is no list, no match, or any
     * exception, such as a missing key.
     */
    BluetoothDevice getDevice() {
        try {
            String ssidPara = para.getString("ssid");
            String macPara = para.getString("bleaddr");
            List<BluetoothDevice> devList = (List<BluetoothDevice>) this.getStorage("bleDevice");
            if(devList != null) {
                for (BluetoothDevice element : devList) {
                    if (ssidPara.equals(element.getName()) && macPara.equals(element.getAddress()))
                        return element;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Frames from BleGattMessageBuilder are sent in order, and sending stops at the first frame
     * that fails. seqNum only numbers frames from 1 for the failure toast.
     */
    boolean sendBleMessage() {
        try {
            String content =  para.getString("message");
            List<byte[]> msgFramList = BleGattMessageBuilder.buildNormalMessage(content);
            int seqNum = 1;
            for(byte[] frame : msgFramList) {
                if(!sendSingleFrame(frame)) {
                    Utils.showToast(context, "发送单包消息失败，包号：" + seqNum);
                    return false;
                }
                seqNum++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** Send a finished packet to the device and check if got acknowledge */
    boolean sendSingleFrame(byte[] frame) {
        // Each pass first waits up to 100 × 10 ms, about 1 s, for the previous write to complete.
        // It then writes and waits up to 1 s for the ack. idx goes 0 to 3 before the check fails,
        // so a frame gets at most 4 write attempts.
        int idx = 0;
        do {
            int idx2 = 0;
            while(bleCurStatus == BleStatus_sendingMessage && idx2++ < 100) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(bleCurStatus == BleStatus_sendingMessage) {
                Log.i("ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage, length-" + frame.length);
                return false;
            }
            // These let handleBleMessage match the ack to this frame; set before the write, so an
            // ack that comes at once still matches.
            waitingMessageType = BleGattConstants.BleGatt_MessageType_Ack;
            // Byte 1 of the frame is the value compared with the ack's sequence number.
            waitingSeqNumber = frame[1];
            if(!writeGattCharacteristic(frame)) {
                Utils.showToast(context,"writeGattCharacteristic false");
            } else {
                synchronized (monitor) { // an ack handled before the wait counts too
                    // If handleBleMessage already took the ack, waitingMessageType is no longer
                    // Ack and the wait is skipped.
                    if (waitingMessageType != BleGattConstants.BleGatt_MessageType_Ack || this.startWaitResponse(1 * 1000))
                        return true;
                }
            }
            if(idx++ >= 3) {
                return false;
            }
        }while (true);
    }

    /**
     * Only an accepted write marks a write as in progress. A rejected write leaves the status
     * idle, so the next try does not wait on it.
     */
    boolean writeGattCharacteristic(byte[] chars) {
        bleGattServiceCharacteristic_out.setValue(chars);
        boolean ret = bleGatt.writeCharacteristic(bleGattServiceCharacteristic_out);
        if(ret) {
            bleCurStatus = BleStatus_sendingMessage;
        }
        Log.i("ble", "bleGatt.writeCharacteristic-" + chars.length + ":" + ret);
        return ret;
    }

    /**
     * Set by connectGatt and again in onServicesDiscovered, and cleared by bleGattClose. The two
     * characteristics are filled in during service discovery.
     */
    BluetoothGatt bleGatt;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_in;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_out;
    BluetoothGattService bleGattService;
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Subscribes to the _in characteristic in two ways: it writes the client-config
                // descriptor on the device and calls setCharacteristicNotification locally. After
                // that, reports reach onCharacteristicChanged.
                BluetoothGattDescriptor descriptor = bleGattServiceCharacteristic_in.getDescriptor(Constants.uuid_client_config);
                if(descriptor!=null){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bleGatt.writeDescriptor(descriptor);
                }
                bleGatt.setCharacteristicNotification(bleGattServiceCharacteristic_in, true);
                bleGattServiceCharacteristic_out.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                synchronized (monitor) {
                    hasResponse = true;
                    monitor.notify();
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.i("ble", "onConnectionStateChange status:"+status + "  newState:"+newState);
            // A connection starts service discovery. A disconnect or an error status closes GATT
            // without notifying, so connectBle's current wait runs until it times out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("ble", "Connected to GATT server.");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bleGattClose();
                }
            } else {
                Log.d("ble", "onConnectionStateChange received: " + status);
                bleGattClose();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("ble","onServicesDiscovered status" + status);
            // The monitor is notified whether or not the service was found. hasResponse becomes
            // true only when the service and both characteristics exist, so a device without them
            // makes connectBle return false at once.
            bleGattService = gatt.getService(Constants.uuid_service);
            if(bleGattService !=null){
                Log.i("ble","Services Discovered");
                bleGatt = gatt;
                bleGattServiceCharacteristic_out = bleGattService.getCharacteristic(Constants.uuid_characteristics_out);
                bleGattServiceCharacteristic_in = bleGattService.getCharacteristic(Constants.uuid_characteristics_in);
                if(bleGattServiceCharacteristic_out!=null && bleGattServiceCharacteristic_in!=null) {
                    hasResponse = true;
                    Log.i("ble", "Characteristic Discovered");
                }
            }

            synchronized (monitor) {
                monitor.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            Log.i("ble", "Recive :" + Utils.byteToHex(data));
            handleBleMessage(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bleGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            // The status goes back to idle whatever the write status was, so sendSingleFrame can
            // go on. Whether the frame arrived is judged only by the ack.
            bleCurStatus = BleStatus_idle;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i("ble", "onCharacteristicRead");
            Utils.showToast(context, "onCharacteristicRead,status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("ble", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onDescriptorRead读取数据成功");
            } else {
                Log.i("ble", "onDescriptorRead读取数据失败");
            }
        }
    };

    /**
     * Messages that fail to parse are dropped. Every message whose type was not expected is
     * ignored.
     */
    void handleBleMessage(byte[] data) {
        BleGattBaseMessage msg = BleGattMessageParser.parse(data);
        if(null == msg)
            return;
        switch(msg.getType()) {
            case BleGattConstants.BleGatt_MessageType_Ack:
                // acknowledge of a sent frame
                if(waitingMessageType == BleGattConstants.BleGatt_MessageType_Ack
                        && waitingSeqNumber == ((BleGattAckMessage)msg).getSeqNumber()) {
                    synchronized (monitor) {
                        // After the last frame's ack the device's report may follow at once.
                        waitingMessageType = BleGattConstants.BleGatt_MessageType_Normal;
                        waitingSeqNumber = -1;
                        hasResponse = true;
                        monitor.notify();
                    }
                }
                break;
            case BleGattConstants.BleGatt_MessageType_Normal:
                // final configuration report from the device
                if(waitingMessageType == BleGattConstants.BleGatt_MessageType_Normal) {
                    byte[] msgContent = ((BleGattNormalMessage)msg).getData();
                    String content = new String(msgContent);
                    Log.i("Handler", "Recive Handle Message: [" + content + "]");
                    try {

                        JSONObject retobj = new JSONObject(content);
                        JSONObject params = retobj.getJSONObject("params");
                        // Only code 0 counts as success, and it is rewritten to 4 before being
                        // kept. For example {"params":{"code":0}} becomes retStr
                        // {"params":{"code":4}}. Other codes leave the wait running.
                        if (0 == params.getInt("code")) {
                            params.put("code",4);
                            retStr = retobj.toString();
                            synchronized (monitor) {
                                hasResponse = true;
                                monitor.notify();
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors go out as an error, and the BLE attempt ends with them.
                        doCallback(2, content + "--" + e.getMessage());
                        // Waking the waiter with retStr still null makes connectBle return true,
                        // so run does not fall back to the access point.
                        synchronized (monitor) {
                            hasResponse = true;
                            monitor.notify();
                        }
                    }
                }
                break;
        }
    }

    public void bleGattClose() {
        // Safe to call repeatedly: the callbacks and connectBle's finally block may both call it,
        // and after the first call the field is null.
        if(bleGatt==null){
            return;
        }
        bleGatt.disconnect();
        bleGatt.close();
        bleGatt = null;
    }

    @Override
    public void run()
    {
        try {
            // getString throws when "bleaddr" is missing. The exception is caught below, the AP
            // path runs, and taskDone still runs.
            String bleAddr = para.getString("bleaddr");
            // An empty "bleaddr" skips Bluetooth LE entirely.
            if(bleAddr != null && bleAddr.length() > 0) {
                if(!connectBle())
                    connectAp();
            }
            else {
                connectAp();
            }
        }catch (JSONException e){
            e.printStackTrace();
            Utils.showToast(context, e.getMessage());
            connectAp();
        }
        // taskDone runs after whichever path ran, so a stored reply is sent once.
        taskDone();
    }


    @Override
    public void statusChange(String action, int status) {
        // Broadcasts for other actions are ignored. A matching action always wakes the waiter,
        // with true only when the status matches.
        if(action.equals(curAction)){
            synchronized (monitor) {
                hasResponse = (status == expectingTaskStatus);
                monitor.notify();
            }
        }
        return;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
        return;
    }

    @Override
    public void backFromSystemPage(int request) {
        // Any return from a system page wakes the current wait as a success.
        synchronized (monitor) {
            hasResponse = true;
            monitor.notify();
        }
        return;
    }

    boolean startWaitResponse(long timeout) {
        // The flag is cleared before waiting, so an event that came before the call is lost unless
        // the caller checks other state under the monitor first, as connectBle and sendSingleFrame
        // do. It returns true only if a notifier set the flag. On timeout or interruption it
        // returns false unless the flag was already set.
        synchronized (monitor) {
            hasResponse = false;
            try {
                monitor.wait(timeout);
            }catch (Exception e){
            }
            return hasResponse;
        }
    }

    @Override
    public void handleMessage(byte[] data) {
        String content = new String(data);
        Log.i("Handler", "Recive Handle Message: [" + content + "]");
        // Text that is not JSON, or that has no params or code, reports error -2 but does not wake
        // the waiter, which runs until its timeout.
        try {
            // Only a reply with params.code == 1 is kept for taskDone and ends the wait.
            JSONObject retobj = new JSONObject(content);
            JSONObject params = retobj.getJSONObject("params");
            if (1 == params.getInt("code")) {
                retStr = content;
                synchronized (monitor) {
                    hasResponse = true;
                    monitor.notify();
                }
            }
        }
        catch (Exception e) {
            callbackContext.error(ResultJSON.result(-2, e.getMessage()));
        }
        return;
    }
}
