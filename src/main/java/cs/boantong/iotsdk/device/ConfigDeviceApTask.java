/*
 * Runs one provisioning attempt that delivers the "message" string from the task's JSON parameters
 * to a device. It uses Bluetooth LE GATT when a "bleaddr" is given and a matching stored device
 * exists; otherwise it joins the device's Wi-Fi access point named by "ssid" and sends UDP
 * datagrams. Worker code blocks in startWaitResponse on the shared monitor. GATT callbacks, the
 * UDP handler, Wi-Fi state broadcasts, the system-page return and close set hasResponse and notify
 * that monitor. received and retStr carry the device's reply from handleMessage or
 * handleBleMessage to the waiting code, and taskDone passes retStr to the Cordova callback.
 * getInstance keeps one live task, and close releases GATT, the network binding and any waiter.
 */
package cs.boantong.iotsdk.device;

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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.googlelogin.ResultBuilder;



import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;


import java.util.List;

import com.quaverel.aihome.Config;
import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.device.DeviceTask;
import com.quaverel.aihome.device.protocol.BleGattConstants;
import com.quaverel.aihome.device.protocol.BleGattMessageBuilder;
import com.quaverel.aihome.device.protocol.BleGattMessageParser;
import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattBaseMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;
import com.quaverel.aihome.socket.udp.UdpClient;
import com.quaverel.aihome.socket.udp.UdpMessageHandler;
import com.quaverel.aihome.util.Utils;
import com.quaverel.aihome.util.WifiUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static instance field, taskQuit, getStorage and super.close come from DeviceTask. Datagrams
 * from UdpClient arrive in handleMessage through the UdpMessageHandler interface.
 */
public class ConfigDeviceApTask extends DeviceTask  implements UdpMessageHandler {

    public CallbackContext callbackContext;
    public JSONObject para;
    public Activity context;
    public WifiUtils wifiUtils;
    /**
     * bleCurStatus holds BleStatus_sendingMessage from a queued writeCharacteristic until
     * onCharacteristicWrite, and sendSingleFrame polls it before each write.
     */
    public static final int BleStatus_idle = 0;
    public static final int BleStatus_sendingMessage = 1;
    /**
     * curAction and expectingTaskStatus tell statusChange which broadcast action the current wait
     * is for and which status counts as success.
     */
    public String curAction = null;
    public int expectingTaskStatus = -1;
    /**
     * Reply text that taskDone sends as the success result; while it is null, taskDone sends
     * nothing.
     */
    public String retStr = null;
    /**
     * Lock and condition shared by every waiter and notifier. hasResponse is read by the waiter
     * after it wakes, so writers set it before calling notify.
     */
    public Object monitor = new Object();
    public boolean hasResponse = false;
    /**
     * Tells handleBleMessage what it accepts next: an ack whose sequence number equals
     * waitingSeqNumber, or a normal result message.
     */
    public byte waitingMessageType = -1;
    public byte waitingSeqNumber = -1;
    public int bleCurStatus = BleStatus_idle;
    /**
     * Assigned by connectGatt on the UI thread, reassigned in onServicesDiscovered and set back to
     * null by bleGattClose.
     */
    public BluetoothGatt bleGatt;
    public BluetoothGattService bleGattService;
    public BluetoothGattCharacteristic bleGattServiceCharacteristic_out;
    public BluetoothGattCharacteristic bleGattServiceCharacteristic_in;


    /**
     * Set on callback threads and read by the send loops without the lock. Once it is true,
     * resending stops and the final wait is skipped.
     */
    private volatile boolean received = false;

    /**
     * Private, so each task is created through getInstance.
     */
    private ConfigDeviceApTask(Activity context, JSONObject para, CallbackContext callbackContext) {
        this.context = context;
        this.para = para;
        this.callbackContext = callbackContext;
        this.wifiUtils = WifiUtils.getInstance( context );
    }

    /**
     * Uses the same class lock as taskDone. Any earlier task is quit before the new one replaces
     * it, so at most one task is held in instance.
     */
    public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConfigDeviceApTask(context, para, callbackContext);
        return instance;
    }

    @Override
    public void run() {
        try {
            // getString throws when "bleaddr" is absent, and then the AP path runs below. An empty
            // address goes straight to the AP path, and a failed BLE attempt falls back to it.
            String bleaddr = para.getString("bleaddr");
            if (bleaddr == null || bleaddr.length() <= 0) {
                connectAp();
            } else {
                if (!connectBle()) {
                    connectAp();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "run: ",e );
            connectAp();
        }

    }

    /**
     * From API 29 on, connectWifi only registers a network request and returns; sending and
     * taskDone happen later on another thread. Below API 29, doTask blocks through the whole
     * exchange. The saved network for ssid is then forgotten, and taskDone reports any stored
     * reply.
     */
    public void connectAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifi();
        } else {
            doTask();
            wifiUtils.forgetNetwork( para.optString( "ssid" ) );
            taskDone();
        }
    }

    /**
     * Devices with Android 10 (API 29) and above
     */
    public void doTask10() {

        // Below API 29 this returns without doing anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        Log.i("ConfigDeviceApTask", "-----thread=" + this.toString());

        // 首先获取位置权限
        int asked = 0;
        // asked is tested before it is incremented, so the error is sent on the 151st failed
        // check, after 150 sleeps of 200 ms.
        while (!Utils.requestLocationPermission(context)) {
            if (asked++ >= 150) { // not granted within 30 s
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-2, "没有定位权限"));
                }
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.i("ConfigDeviceApTask", "-----after requestLocationPermission");

        // 打开WIFI
        while (!wifiUtils.openWifi()) {
            // Each failed openWifi waits up to 15 s for a network-state broadcast with
            // Constants.Network_STATE_Connected and then tries again. The loop has no retry limit.
            curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
            expectingTaskStatus = Constants.Network_STATE_Connected;

            startWaitResponse(15000);
        }

        Log.i("ConfigDeviceApTask", "-----after openWifi");

        String ssid = null;
        try {
            ssid = para.getString("ssid");
            // 连接WIFI
            if (!wifiUtils.connectWifi( ssid )) {
                //connect failed
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-2, "WIFI连接失败"));
                }
                return;
            }

            int w = 0;
            // Each check increments w. If all 60 checks fail, w ends at 61 and the w > 60 test
            // reports a timeout. A match on the 60th check leaves w at 60, which counts as
            // connected. The checks are 1 s apart.
            while (w++ < 60 && !ssid.equals( wifiUtils.getNetConfListForSSID() )) {
                Thread.sleep(1000);
            }
            if (w > 60) {
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-5, "WIFI连接超时"));
                }
                return;
            }

            Thread.sleep(10000);
        } catch (Exception e) {
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-2, e.getMessage()));
            }
            return;
        }

        // The client targets Config.DeviceAp_Address on port 3333 with this task as handler, so
        // replies come in through handleMessage.
        UdpClient client = new UdpClient(Config.DeviceAp_Address, 3333, this);

        int sendCount = 5;
        // Sends five times, 100 ms apart. Any exception, including one from a missing "message"
        // key, reports -2, closes the client and returns.
        while (sendCount-- > 0) {
            try {
                Thread.sleep(100);
                client.sendMsg(para.getString("message").getBytes());
            } catch (Exception e) {
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-2, e.getMessage()));
                }
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                client.close();
                return;
            }
        }

        // 正常应该是这里接收到消息，即success，直接调用callback返回即可
        boolean ret = startWaitResponse(60000);

        // A reply makes startWaitResponse return true, and nothing is reported from this method in
        // that case. Only the timeout sends an error.
        if (!ret) { //timeout ,send callback to web
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-2, "数据包发送超时"));
            }

        }
        client.close();
    }


    // 低于Build.VERSION_CODES.Q手机，首先自动连接WIFI
    public void doTask() {
        // Does nothing once close has cleared callbackContext.
        if (this.callbackContext == null) return;

        // Stops IoManager's I/O before the phone's Wi-Fi is changed.
        IoManager.getInstance().stopIo();
        Log.i("ConfigDeviceApTask", "doTask-----thread=" + this.toString());
        // 等待WIFI状态变为已开启，由statusChange通知
        curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        // Set before the loop so statusChange can match the Wi-Fi state broadcast while
        // openWifi is retried.
        expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;

        // Each failed openWifi waits up to 15 s; statusChange ends the wait early when
        // WIFI_STATE_ENABLED is broadcast.
        while (!wifiUtils.openWifi()) {
            startWaitResponse(15000);
        }

        Log.i("ConfigDeviceApTask", "doTask-----after openWifi");

        String ssid = null;
        try {
            ssid = para.getString("ssid");
            // 连接WIFI
            if (!wifiUtils.connectWifi( ssid )) {
                //connect failed
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-5, "WIFI连接失败"));
                }
                return;
            }

            int w = 0;
            // Uses the same counting as doTask10 but sleeps 300 ms, so the timeout comes after 60
            // failed checks, about 18 s. It reports -3 instead of -5.
            while (w++ < 60 && !ssid.equals( wifiUtils.getNetConfListForSSID() )) {
                Thread.sleep(300);
            }
            if (w > 60) {
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-3, "WIFI连接失败"));
                }
                return;
            }
        } catch (Exception e) {
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-3, e.getMessage()));
            }
            return;
        }

        Log.i("ConfigDeviceApTask", "-------after connectWifi");
        UdpClient client = null;
        String localIp = null;
        int m = 0;
        // Runs up to 60 rounds, 500 ms apart (about 30 s). Each round closes the previous UDP
        // client, creates a new one, and reads the local IP until it starts with "192.168.4.".
        // After 60 rounds the loop ends and the last client is used anyway.
        while (m < 60) {
            if (client != null) client.close();
            client = new UdpClient( Config.DeviceAp_Address, 3333, this );
            localIp = Utils.getIpAddressString();
            if (localIp != null && localIp.startsWith( "192.168.4." )) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            m++;
        }
        if (client == null) {
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-6, "WIFI连接超时"));
            }
            return;
        }


        Log.i("ConfigDeviceApTask", "-------local ip=" + Utils.getIpAddressString());

        // 发送udp数据包，直到收到回复
        int sendCount = 5;
        // Sends up to five times, 1500 ms apart, and stops early once received is set. A failed
        // send is only logged. The outer catch handles an interrupted sleep, which reports -3 and
        // closes the client. With no reply, sending takes about 7.5 s before the 60 s wait.
        while (sendCount-- > 0) {

            try {
                if(received){
                    break;
                }
                try {
                    client.sendMsg( para.getString( "message" ).getBytes() );
                } catch (Exception e) {
                    Log.e("TAG", "send error: ",e );
                }
                Thread.sleep(1500);
            } catch (Exception e) {
                Log.i("ConfigDeviceApTask", "doTask-----send udp msg error2," + e.getMessage());
                if (this.callbackContext != null) {
                    this.callbackContext.error(ResultBuilder.build(-3, e.getMessage()));
                }
                client.close();
                return;
            }
        }

        Log.i("ConfigDeviceApTask", "doTask-----after send udp msg");

        // 正常应该是这里接收到消息，即success，直接调用callback返回即可
        if (!received && !startWaitResponse(60000)) {
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-4, "接收模组数据超时"));
            }
        }
        client.close();
    }

    /**
     * Sends a failure result whose JSON body holds the given code, e.g. type 3 gives
     * {"rescode":3}.
     */
    public void doCallback(int type) {
        JSONObject o = new JSONObject();
        try {
            o.put("rescode", type);
        } catch (Exception e) {
        }
        if (this.callbackContext != null) {
            Utils.doCallback(this.callbackContext, false, o.toString());
        }
    }

    /**
     * Type 1 sends a success result and any other type sends a failure. handleBleMessage uses 1
     * for device codes other than 0 and 3, and 2 for replies it cannot parse.
     */
    public void doCallback(int type, String message) {
        if (this.callbackContext == null) {
            return;
        }
        if (type == 1) {
            Utils.doCallback(this.callbackContext, true, message);
        } else {
            Utils.doCallback(this.callbackContext, false, message);
        }
    }

    @Override
    public void statusChange(String action, int status) {
        // Before any wait sets curAction it is null, and equals(null) is false, so earlier
        // broadcasts are ignored.
        if (action.equals( curAction )) {
            synchronized (monitor) {
                // A matching action always wakes the waiter, but it reports success only when the
                // status equals the expected one. Otherwise the caller's loop checks openWifi
                // again.
                hasResponse = (status == expectingTaskStatus);
                monitor.notify();
            }
        }
    }

    /**
     * Any return from a system page counts as success for the current waiter; requestCode is not
     * examined.
     */
    @Override
    public void backFromSystemPage(int requestCode) {
        synchronized (monitor) {
            hasResponse = true;

            monitor.notify();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {

    }


    /**
     * Clears hasResponse, waits up to timeout ms on the monitor and returns whatever a notifier
     * stored. A notify that happened before the call is lost. Callers that must not miss one check
     * received or waitingMessageType while already holding monitor, which is reentrant, so the
     * wait releases it. A statusChange with the wrong status wakes the wait early and returns
     * false. Interruption returns the current value.
     */
    public boolean startWaitResponse(long timeout) {
        synchronized (monitor) {
            hasResponse = false;

            try {
                monitor.wait( timeout );
            } catch (Exception ignore) {
            }
            return hasResponse;
        }
    }

    @Override
    public void taskDone() {
        // Uses the same class lock as getInstance, so clearing instance cannot overlap with a new
        // task being installed.
        synchronized (ConfigDeviceApTask.class) {
            if (ConfigDeviceApTask.instance == this) ConfigDeviceApTask.instance = null;
        }
        // Success is sent only if a reply string was stored. The static instance is cleared when it
        // still holds this task.
        if (this.retStr != null && this.callbackContext != null) {
            this.callbackContext.success(retStr);
        }
    }

    /**
     * Clearing callbackContext makes every later reporting path in this task stay silent. From API
     * 29 on, any still-registered network callback is taken, the process is unbound and the
     * callback unregistered; below API 29 the saved network for ssid is forgotten.
     */
    @Override
    public void close() {
        super.close();
        Log.e("TAG", "close: ");
        callbackContext = null;
        bleGattClose();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Passing null takes whatever callback is registered. sendAndRelease passes its own
            // callback, so exactly one of the two sides unregisters it.
            ConnectivityManager.NetworkCallback registered = releaseNetworkCallback(null);
            if (registered != null) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.bindProcessToNetwork(null);
                manager.unregisterNetworkCallback(registered);
            }
        } else {
            wifiUtils.forgetNetwork( para.optString( "ssid" ) );
        }
        // A thread blocked in startWaitResponse returns true at once, and its following steps find
        // callbackContext null.
        synchronized (monitor) {
            this.hasResponse = true;
            this.monitor.notify();
        }

    }

    /**
     * Decodes the datagram with the platform default charset and stores it as retStr. received is
     * set before the notify, so both the send loops and the post-loop checks see the reply.
     */
    @Override
    public void handleMessage(byte[] data) {  //from udp server
        String message = new String(data);
        Log.i("Handler", "Recive Handle Message: [" + message + "]");
        try {
            retStr = message;
            received = true;
            synchronized (monitor) {
                hasResponse = true;
                monitor.notify();
            }
        } catch (Exception e) {
            if (this.callbackContext != null) {
                this.callbackContext.error(ResultBuilder.build(-2, e.getMessage()));
            }
        }
    }

    /**
     * bluetooth gatt callback
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("ble", "onCharacteristicRead");
            Log.e("ble", "onCharacteristicRead,status=" + status);
        }

        // Resets bleCurStatus to idle whatever the status is, which lets sendSingleFrame's poll
        // continue. Delivery is judged by the ack wait, not here.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            bleCurStatus = BleStatus_idle;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status);
            }
        }

        // Notifications from the in characteristic arrive here and are passed to handleBleMessage
        // on the GATT callback thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            Log.i("ble", "Recive :" + Utils.byteToHex( value ));
            handleBleMessage( value );
        }

        // On success, STATE_CONNECTED starts service discovery and STATE_DISCONNECTED closes GATT.
        // Status 133 tries reConnect before closing. Any other status closes GATT.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("ble", "onConnectionStateChange status:" + status + "  newState:" + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("ble", "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bleGattClose();
                }
            } else if (133 == status) {
                // reConnectionNum is reset in connectBle, so the first two 133 results schedule a
                // retry and the third closes GATT.
                if(reConnect(gatt)){

                } else {
                    Log.d("ble", "onConnectionStateChange received: " + status);
                    bleGattClose();
                }
            } else {
                Log.d("ble", "onConnectionStateChange received: " + status);
                bleGattClose();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("ble", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead( gatt, descriptor, status );
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i( "ble", "onDescriptorRead读取数据成功" );
            } else {
                Log.i( "ble", "onDescriptorRead读取数据失败" );
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged( gatt, mtu, status );
            // On success, notifications are enabled on the in characteristic by writing the client
            // configuration descriptor and by enabling them locally. The out characteristic is
            // then set to acknowledged writes, and connectBle's 3 s wait is ended. On failure
            // nothing notifies, so that wait times out and connectBle returns false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //write notify
                BluetoothGattDescriptor descriptor = bleGattServiceCharacteristic_in.getDescriptor( Constants.uuid_client_config );
                if (descriptor != null) {
                    descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
                    bleGatt.writeDescriptor( descriptor );
                }
                bleGatt.setCharacteristicNotification( bleGattServiceCharacteristic_in, true );

                bleGattServiceCharacteristic_out.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
                synchronized (monitor) {
                    hasResponse = true;
                    monitor.notify();
                }
            }
        }

        // hasResponse becomes true only when the service and both characteristics are found. The
        // notify runs in every case, so connectBle's 30 s wait ends early and returns false when
        // any of them is missing.
        @Override
        public void onServicesDiscovered(BluetoothGatt bleGatt, int status) {
            Log.i("ble", "onServicesDiscovered status" + status);
            bleGattService = bleGatt.getService( Constants.uuid_service );
            if (bleGattService != null) {
                Log.i("ble", "Services Discovered");
                ConfigDeviceApTask.this.bleGatt = bleGatt;
                bleGattServiceCharacteristic_out = bleGattService.getCharacteristic( Constants.uuid_characteristics_out );
                bleGattServiceCharacteristic_in = bleGattService.getCharacteristic( Constants.uuid_characteristics_in );

                if (bleGattServiceCharacteristic_out != null && bleGattServiceCharacteristic_in != null) {
                    hasResponse = true;
                    Log.i("ble", "Characteristic Discovered");
                }
            }
            synchronized (monitor) {
                monitor.notify();
            }
        }
    };

    /**
     * Steps: cancel discovery, find the stored device, connect on the UI thread, wait up to 30 s
     * for services, request MTU 247 and wait up to 3 s, send every frame, then wait up to 30 s for
     * the device's result. The finally block closes GATT on every path. A false return before a
     * result sends run to the AP path.
     */
    public boolean connectBle() {
        //disc service
        //disc characteristic
        //enable notify
        //send ssid and password
        //wait the responce
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE );
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        Log.d( "ble", "-----stop scan" );

        try {
            final BluetoothDevice bluetoothDevice = getDevice();
            if (bluetoothDevice == null) {
                Log.d( "ble", "-----device is null" );
                return false;
            }
            // The status-133 retry count starts fresh for each attempt.
            reConnectionNum = 0;
            context.runOnUiThread( new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void run() {
                    bleGatt = bluetoothDevice.connectGatt( context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE );
                }
            } );

            if (!startWaitResponse( 30000 )) return false;
            BluetoothGatt gatt = bleGatt; // a disconnect right after discovery clears the field
            if (gatt == null) return false;
            // Requests a 247-byte MTU; onMtuChanged finishes the notification setup and wakes the
            // wait below.
            gatt.requestMtu( 247 );
            if (!startWaitResponse( 3000 )) return false;

            if (!sendBleMessage()) return false;
            Log.e( "BLE", "sendBleMessage: 发送配网消息成功" );
            // handleBleMessage already switches to Normal on the last frame's ack; setting it here
            // covers the case where that ack has not been handled yet.
            waitingMessageType = BleGattConstants.BleGatt_MessageType_Normal;
            synchronized (monitor) { // a result handled before the wait counts too
                // received is checked while holding monitor, so a result handled between the last
                // ack and this line still counts; the wait then releases the lock.
                if (!received && !startWaitResponse( 30000 )) { //wait for result
                    Log.e( "BLE", "sendBleMessage: 配网超时失败" );
                    return false;
                }
            }
            // Only a finished attempt ends the task here; a failed one leaves that to the AP path.
            taskDone();
        } finally {
            bleGattClose();
        }
        return true;
    }

    /**
     * Searches the list stored under "bleDevice" for a device whose name equals ssid and whose
     * address equals bleaddr. It returns null when there is no match, no stored list, or a missing
     * key, since the exception is caught.
     */
    public BluetoothDevice getDevice() {
        try {
            String ssid = para.getString( "ssid" );
            String bleaddr = para.getString( "bleaddr" );
            List<BluetoothDevice> blt = (List<BluetoothDevice>) DeviceTask.getStorage( "bleDevice" );
            if (blt != null) {
                for (BluetoothDevice dev : blt) {
                    if (ssid.equals( dev.getName() ) && bleaddr.equals( dev.getAddress() )) {
                        return dev;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return null;
    }

    /**
     * Marks the link busy only when the write was queued; a false return leaves bleCurStatus
     * unchanged.
     */
    public boolean writeGattCharacteristic(byte[] bs) {
        bleGattServiceCharacteristic_out.setValue( bs );
        boolean ret = bleGatt.writeCharacteristic( bleGattServiceCharacteristic_out );
        if (ret) {
            bleCurStatus = BleStatus_sendingMessage;
        }
        Log.i( "ble", "bleGatt.writeCharacteristic-" + bs.length + ":" + ret );
        return ret;
    }

    /**
     * First waits up to 100 polls of 10 ms (about 1 s) for the previous write to finish. If the
     * link is still busy it returns false without retrying. It then makes up to four attempts, the
     * first plus three retries, each waiting 1 s for the matching ack.
     */
    public boolean sendSingleFrame(byte[] frame) {
        int retries = 0; // 重新发送3次
        while (true) {
            int wait_count = 0;
            while ((bleCurStatus == BleStatus_sendingMessage) && (wait_count++ < 100)) {
                try {
                    Thread.sleep( 10 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bleCurStatus == BleStatus_sendingMessage) {
                Log.i( "ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage, length-" + frame.length );
                return false;
            } else {
                // Set before the write, so an ack that comes at once still matches. Byte 1 of
                // each encoded frame is taken as its sequence number and matched against the
                // incoming ack.
                waitingMessageType = BleGattConstants.BleGatt_MessageType_Ack;
                waitingSeqNumber = frame[1];
                if (writeGattCharacteristic( frame )) {  //写失败 认为蓝牙连接失败
                    synchronized (monitor) { // an ack handled before the wait counts too
                        // If handleBleMessage already took the ack and switched waitingMessageType
                        // to Normal before this lock was taken, the frame counts as acknowledged
                        // without waiting.
                        if (waitingMessageType != BleGattConstants.BleGatt_MessageType_Ack || startWaitResponse( 1000 )) {  //wait for ack
                            return true;
                        }
                    }
                } else {
                    Log.e( "BLE", "writeGattCharacteristic false" );
                }
            }

            // retries is compared before it is incremented: after attempts one to three it is 0, 1
            // and 2 and the loop goes on; after the fourth it is 3 and the loop stops.
            if (retries++ >= 3) { // 重新发送3次
                break;
            }
        }
        return false;
    }

    /**
     * Frames are sent in order and sending stops at the first failure. frameid counts from 1 and
     * is used only in the log. A missing "message" key or a builder exception returns false.
     */
    public boolean sendBleMessage() {
        try {

            List<byte[]> frames = BleGattMessageBuilder.buildNormalMessage( para.getString( "message" ) );

            int frameid = 1;
            for (byte[] f : frames) {
                if (!sendSingleFrame( f )) {
                    Log.e( "BLE", "发送单包消息失败，包号：" + frameid );
                    return false;
                }
                frameid++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Frames that fail to parse, acks with another sequence number, and messages that arrive while
     * waiting for something else are dropped.
     */
    public void handleBleMessage(byte[] retData) {
        BleGattBaseMessage frame = BleGattMessageParser.parse( retData );
        if (frame != null) {
            switch (frame.getType()) {
                case BleGattConstants.BleGatt_MessageType_Ack:   //ack
                    if (waitingMessageType == BleGattConstants.BleGatt_MessageType_Ack && waitingSeqNumber == ((BleGattAckMessage) frame).getSeqNumber()) {
                        synchronized (monitor) {
                            // After the last frame's ack the device's result may follow at once.
                            waitingMessageType = BleGattConstants.BleGatt_MessageType_Normal;
                            waitingSeqNumber = -1;
                            hasResponse = true;
                            monitor.notify();
                        }
                    }
                    break;
                case BleGattConstants.BleGatt_MessageType_Normal:   //message
                    if (waitingMessageType == BleGattConstants.BleGatt_MessageType_Normal) {
                        BleGattNormalMessage msg = (BleGattNormalMessage) frame;

                        // The payload is decoded with the default charset and must be JSON with an
                        // integer params.code; otherwise the catch below reports it.
                        byte[] payload = msg.getData();
                        String reMessage = new String( payload );
                        Log.i( "Handler", "Recive Handle Message: [" + reMessage + "]" );
                        try {
                            JSONObject retObj = new JSONObject( reMessage );
                            JSONObject params = retObj.getJSONObject( "params" );
                            int rc = params.getInt( "code" );
                            // The code passed on to the caller is the device's code plus 4, e.g. 0
                            // becomes 4 and 3 becomes 7. retStr is stored before the close so the
                            // taskDone at the end of connectBle can deliver it.
                            params.put( "code", rc + 4 );
                            this.retStr = retObj.toString();
                            // Codes 0 and 3 disconnect here. Other codes go straight to the callback,
                            // so taskDone has nothing more to send.
                            if ((rc == 0) || (3 == rc)) { //app响应或者型号端错误,disconnect
                                bleGattClose();
                            } else {  //ecservice fail
                                doCallback( 1, retStr );
                                this.retStr = null;
                            }
                        } catch (Exception e) {
                            // If parsing fails before retStr is assigned, retStr keeps its earlier
                            // value.
                            doCallback( 2, reMessage + "--" + e.getMessage() );
                        }
                        // Any report ends the BLE attempt: connectBle is woken and does not fall back.
                        received = true;
                        synchronized (monitor) {
                            hasResponse = true;
                            monitor.notify();
                        }
                    }

                    break;
            }
        }

    }

    /**
     * Can be called repeatedly, because the null check makes later calls return at once. Setting
     * the field to null tells connectBle and the MTU setup that the connection is gone.
     */
    public void bleGattClose() {
        if (this.bleGatt == null) {
            return;
        }

        this.bleGatt.disconnect();
        this.bleGatt.close();
        this.bleGatt = null;
    }


    /**
     * Assigned by connectWifi and handed out at most once through releaseNetworkCallback.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /** Takes the registered callback (when it is the given one, or any for null) so one caller unregisters it. */
    private synchronized ConnectivityManager.NetworkCallback releaseNetworkCallback(ConnectivityManager.NetworkCallback expected) {
        ConnectivityManager.NetworkCallback registered = networkCallback;
        // Example: if close runs first, it passes null and takes the callback. sendAndRelease then
        // gets null back, which does not equal its own callback, so it skips unregistering.
        if (expected == null || registered == expected) networkCallback = null;
        return registered;
    }

    /**
     * Returns as soon as WifiUtils.connect is called. Once the network is available, the process
     * is bound to it and send runs on a new thread, so the callback returns while send blocks for
     * up to about 64.5 s.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void connectWifi() {

        Log.e("TAG", "准备连接AP" );
        if (this.callbackContext == null) return;

        // optString yields an empty string when "ssid" is absent.
        final String ssid = para.optString( "ssid" );
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d("TAG", "onAvailable: 当前线程："+Thread.currentThread());
                final ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
                manager.bindProcessToNetwork(network);
                // send ends with taskDone, and sendAndRelease then unbinds the process and
                // unregisters the callback unless close already took it.
                new Thread( () -> {
                    sendAndRelease( manager );
                } ).start();

            }

            private void sendAndRelease(ConnectivityManager manager) {
                Log.d("TAG", "send: 网络绑定");
                send();
                manager.bindProcessToNetwork(null);
                Log.d("TAG", "send: 网络解绑");
                // Cleared so close() does not unbind and unregister a second time, and skipped
                // when close() already did.
                if (releaseNetworkCallback(this) == this) {
                    manager.unregisterNetworkCallback( this );
                }
            }

            // Reports -2 on an unavailable network; nothing else is released or called here.
            @Override
            public void onUnavailable() {
                //connect failed
                if (callbackContext != null) {
                    callbackContext.error( ResultBuilder.build( -2, "WIFI连接失败" ) );
                }
            }
        };

        WifiUtils.connect(context,ssid, null,networkCallback);
    }

    /**
     * Also uses port 3333 on Config.DeviceAp_Address, with replies arriving in handleMessage.
     */
    public void send() {
        UdpClient client = new UdpClient( Config.DeviceAp_Address, 3333, this );

        // 发送udp数据包，直到收到回复
        int sendCount = 3;
        // Sends up to three times, 1500 ms apart, and stops early once received. With no reply
        // that is about 4.5 s, then a 60 s wait, error -2 and taskDone with a null retStr, which
        // adds nothing. An interrupted sleep closes the client and returns without calling
        // taskDone.
        while (sendCount-- > 0) {

            try {
                if(received){
                    break;
                }
                try {
                    client.sendMsg( para.getString( "message" ).getBytes() );
                } catch (Exception e) {
                    Log.e("TAG", "send error: ",e );
                }
                Thread.sleep(1500);
            } catch (Exception e) {
                client.close();
                if (this.callbackContext != null) {
                    this.callbackContext.error( ResultBuilder.build( -2, e.getMessage() ) );
                }
                Log.i( "UDP", "UDP CLOSE" + e.getMessage() );
                return;
            }
        }

        // 正常应该是这里接收到消息，即success，直接调用callback返回即可
        if (!received && !startWaitResponse( 60000 )) {
            if (this.callbackContext != null) {
                this.callbackContext.error( ResultBuilder.build( -2, "数据包发送超时" ) );
            }
        }
        client.close();
        taskDone();
    }

    /**
     * Counts status-133 connection failures within the current connectBle attempt;
     * maxConnectionNum caps the retries.
     */
    private int reConnectionNum;
    private final int maxConnectionNum= 3;

    /**
     * Schedules gatt.connect on a new thread after 2 s and returns true. The retry is skipped if
     * close has cleared callbackContext in the meantime.
     */
    private boolean reConnect(BluetoothGatt gatt) {
        if(gatt == null) return false;
        reConnectionNum++;
        if(reConnectionNum<maxConnectionNum){
            new Thread( () -> {
                try {
                    Thread.sleep(  2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (callbackContext == null) return;
                gatt.connect();
            } ).start();
            return true;
        }else {
            return false;
        }
    }
}
