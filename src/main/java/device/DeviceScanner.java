/*
 * Runs the phone's side of device discovery and messaging, with static state guarded by the class
 * lock. Each Wi-Fi or BLE scan registers a listener plus a timeout on the main thread. Whichever
 * fires first finishes the scan, clears its state and calls the callback at most once. sendBleData
 * works on its own thread: BleSession queues the GATT callbacks, and exchange steps through
 * connect, discovery, MTU and notification setup. It then writes each frame, waits for that
 * frame's ack and collects the device's fragmented reply. sendWifiData joins the device's access
 * point and trades one UDP datagram with it, while listen registers receivers for changes to the
 * Wi-Fi connection and the adapter state.
 */
package device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quaverel.aihome.Config;
import com.quaverel.aihome.Constants;
import com.quaverel.aihome.device.UdpTask;
import com.quaverel.aihome.device.protocol.BleGattMessageBuilder;
import com.quaverel.aihome.device.protocol.BleGattMessageParser;
import com.quaverel.aihome.device.protocol.message.BleGattAckMessage;
import com.quaverel.aihome.device.protocol.message.BleGattBaseMessage;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;
import com.quaverel.aihome.util.WifiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's side of finding and reaching devices: Wi-Fi and BLE scans, a message sent over BLE
 * (the frame protocol of BleGattMessageBuilder, each frame acknowledged) or over the device's
 * access point (UDP), and watching the Wi-Fi connection and the Bluetooth adapter.
 */
public class DeviceScanner {
    public interface WifiScanCallback {
        void onScanResult(int code, List<ScanResult> results);
    }

    public interface BleScanCallback {
        void onScanResult(int code, List<android.bluetooth.le.ScanResult> results);
    }

    /**
     * code is 0 with the reply text on success, or one of the SEND_ constants with an error
     * description.
     */
    public interface SendCallback {
        void onSendResult(int code, String msg);
    }

    /** Told of each change: which side (SOURCE_WIFI or SOURCE_BLE) and what it is now. */
    public interface DeviceCallback {
        void onDeviceChanged(int source, String state);
    }

    public static final int SOURCE_WIFI = 1;
    public static final int SOURCE_BLE = 2;

    /**
     * Returned at once by startWifiScan and startBleScan in place of 0; in that case the callback
     * is never called.
     */
    public static final int WIFI_OFF = 10101;
    public static final int WIFI_NO_PERMISSION = 10102;
    public static final int WIFI_SCAN_REFUSED = 10103;
    public static final int BLE_NO_ADAPTER = 10111;
    public static final int BLE_OFF = 10112;
    public static final int BLE_NO_PERMISSION = 10113;

    /**
     * A send's callback code is 0 or one of these, so callers can test for code != 0.
     */
    public static final int SEND_NOT_CONNECTED = 10121;
    public static final int SEND_NO_SERVICE = 10122;
    public static final int SEND_WRITE_FAILED = 10123;
    public static final int SEND_TIMEOUT = 10124;
    public static final int SEND_AP_UNAVAILABLE = 10125;
    public static final int SEND_FAILED = 10126;

    /**
     * The UDP port the device listens on at Config.DeviceAp_Address.
     */
    public static final int DEVICE_AP_PORT = 3333;
    /**
     * Only requested. onMtuChanged is checked for success, but the size actually granted is not
     * read.
     */
    private static final int BLE_MTU = 247;

    /**
     * Timeouts are posted here, so a scan that ends by timeout finishes and calls back on the main
     * thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static Context wifiContext;
    private static BroadcastReceiver wifiScanReceiver;
    private static Runnable wifiTimeout;
    private static WifiScanCallback wifiCallback;
    /**
     * The results of the last finished Wi-Fi scan. They are kept after the scan ends so that
     * getWifiScanResults can still read them.
     */
    private static final List<ScanResult> wifiFound = new ArrayList<>();

    private static BluetoothLeScanner bleScanner;
    private static android.bluetooth.le.ScanCallback bleScanCallback;
    private static Runnable bleTimeout;
    private static BleScanCallback bleCallback;
    /**
     * Keyed by device address, so repeated advertisements replace earlier ones while keeping
     * first-seen order. Three packets from one device leave one entry holding the latest.
     */
    private static final Map<String, android.bluetooth.le.ScanResult> bleFound = new LinkedHashMap<>();

    private static Context listenContext;
    private static BroadcastReceiver wifiListener;
    private static BroadcastReceiver bleListener;

    // ---- Wi-Fi scan ----

    /** 0 when the scan started; its callback is called once, with what it found, when it ends. */
    public static synchronized int startWifiScan(Context context, int timeout, WifiScanCallback callback) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both checks run before any state changes, so a refused start leaves a scan already under
        // way untouched.
        if (!wifiManager.isWifiEnabled()) {
            return WIFI_OFF;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return WIFI_NO_PERMISSION;
        }
        // A new scan cancels the previous one silently; its callback is dropped, not called.
        stopWifiScan();
        Context app = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synchronized (DeviceScanner.class) {
                    // A receiver from an earlier scan that still gets a broadcast is ignored by
                    // this identity check.
                    if (wifiScanReceiver != this) {
                        return;
                    }
                    finishWifiScan(wifiManager);
                }
            }
        };
        // The receiver is registered before startScan, so results from this scan cannot be missed.
        app.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // When the system refuses to scan, the receiver is removed again and no state is stored.
        if (!wifiManager.startScan()) {
            app.unregisterReceiver(receiver);
            return WIFI_SCAN_REFUSED;
        }
        wifiContext = app;
        wifiScanReceiver = receiver;
        wifiCallback = callback;
        wifiFound.clear();
        // On timeout the system's current results are taken anyway, and these may come from an
        // earlier scan.
        wifiTimeout = () -> {
            synchronized (DeviceScanner.class) {
                finishWifiScan(wifiManager);
            }
        };
        // timeout is in milliseconds.
        main.postDelayed(wifiTimeout, timeout);
        return 0;
    }

    /** Ends the scan with the system's latest results, and calls back once. */
    private static void finishWifiScan(WifiManager wifiManager) {
        // Runs with the class lock held by its caller, so the callback also runs under that lock.
        wifiFound.clear();
        wifiFound.addAll(wifiManager.getScanResults());
        WifiScanCallback callback = wifiCallback;
        List<ScanResult> results = new ArrayList<>(wifiFound);
        // Clearing the state before calling back means a later trigger finds wifiCallback null and
        // calls nothing, so the callback fires once.
        stopWifiScan();
        if (callback != null) {
            callback.onScanResult(0, results);
        }
    }

    /**
     * A Wi-Fi scan counts as running while its receiver is registered.
     */
    public static synchronized boolean isWifiScanning() {
        return wifiScanReceiver != null;
    }

    /**
     * Returns a copy, so callers may keep it while a later scan refills the list.
     */
    public static synchronized List<ScanResult> getWifiScanResults() {
        return new ArrayList<>(wifiFound);
    }

    /** Ends the Wi-Fi scan without calling back. */
    public static synchronized void stopWifiScan() {
        if (wifiScanReceiver != null) {
            wifiContext.unregisterReceiver(wifiScanReceiver);
        }
        if (wifiTimeout != null) {
            main.removeCallbacks(wifiTimeout);
        }
        wifiScanReceiver = null;
        wifiTimeout = null;
        wifiCallback = null;
    }

    // ---- BLE scan ----

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without a Bluetooth service gives null here, which is reported as
        // BLE_NO_ADAPTER.
        return manager == null ? null : manager.getAdapter();
    }

    /** 0 when the scan started; its callback is called once, one result a device, when it ends. */
    public static synchronized int startBleScan(Context context, int timeout, BleScanCallback callback) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            return BLE_NO_ADAPTER;
        }
        if (!adapter.isEnabled()) {
            return BLE_OFF;
        }
        // Android 12 and later need BLUETOOTH_SCAN, while earlier versions need fine location for
        // BLE scans.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return BLE_NO_PERMISSION;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A null scanner, which the adapter can give while it is not fully on, is reported as
        // BLE_OFF.
        if (scanner == null) {
            return BLE_OFF;
        }
        stopBleScan();
        bleFound.clear();
        bleCallback = callback;
        bleScanner = scanner;
        bleScanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                synchronized (DeviceScanner.class) {
                    // The identity check drops results that arrive for a scan callback that has
                    // been replaced.
                    if (bleScanCallback == this) {
                        bleFound.put(result.getDevice().getAddress(), result);
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (DeviceScanner.class) {
                    if (bleScanCallback == this) {
                        // A scan failure ends the scan early with whatever was found so far, still
                        // reported with code 0.
                        finishBleScan();
                    }
                }
            }
        };
        scanner.startScan(bleScanCallback);
        bleTimeout = () -> {
            synchronized (DeviceScanner.class) {
                finishBleScan();
            }
        };
        main.postDelayed(bleTimeout, timeout);
        return 0;
    }

    /**
     * Called with the class lock held. It copies the callback and results before stopBleScan
     * clears them, so the callback fires once.
     */
    private static void finishBleScan() {
        BleScanCallback callback = bleCallback;
        List<android.bluetooth.le.ScanResult> results = new ArrayList<>(bleFound.values());
        stopBleScan();
        if (callback != null) {
            callback.onScanResult(0, results);
        }
    }

    public static synchronized boolean isBleScanning() {
        return bleScanCallback != null;
    }

    public static synchronized List<android.bluetooth.le.ScanResult> getBleScanResults() {
        return new ArrayList<>(bleFound.values());
    }

    /** Ends the BLE scan without calling back. */
    public static synchronized void stopBleScan() {
        if (bleScanCallback != null) {
            try {
                bleScanner.stopScan(bleScanCallback);
            } catch (IllegalStateException ignore) {
                // the adapter was turned off meanwhile
            }
        }
        if (bleTimeout != null) {
            main.removeCallbacks(bleTimeout);
        }
        bleScanner = null;
        bleScanCallback = null;
        bleTimeout = null;
        bleCallback = null;
    }

    /**
     * Not synchronized itself, because each half takes the lock on its own; another thread may
     * start a scan between the two calls.
     */
    public static void stopAllScan() {
        stopWifiScan();
        stopBleScan();
    }

    // ---- sending over BLE ----

    /**
     * Sends the bytes to the device over GATT, frame by frame with each frame's ack awaited, and
     * answers the device's reply message (0 and its text). Failures answer 10000 or more.
     */
    public static void sendBleData(Context context, BluetoothDevice device, byte[] data, int timeout, SendCallback callback) {
        // All GATT work runs on a new thread, because exchange blocks on the event queue until the
        // deadline.
        new Thread(() -> {
            // One absolute deadline covers the whole exchange, so timeout bounds all the steps
            // together rather than each wait.
            BleSession session = new BleSession(System.currentTimeMillis() + timeout);
            // autoConnect is false, so this is a direct connection attempt, and the session queues
            // every callback the system delivers.
            BluetoothGatt gatt = device.connectGatt(context, false, session, BluetoothDevice.TRANSPORT_LE);
            int code;
            String msg;
            try {
                // The bytes are decoded as UTF-8 text for the message builder, and the reply comes
                // back as text.
                msg = session.exchange(gatt, new String(data, StandardCharsets.UTF_8));
                code = 0;
            } catch (SendException e) {
                code = e.code;
                msg = e.getMessage();
            } finally {
                // Disconnecting and then closing frees the GATT client whether the exchange worked
                // or failed.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
            // The callback runs on this worker thread, not on the main thread.
            callback.onSendResult(code, msg);
        }, "ble-send").start();
    }

    /**
     * Carries one of the SEND_ codes and its message out of exchange to sendBleData.
     */
    private static class SendException extends Exception {
        final int code;

        SendException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One GATT exchange: the callbacks queue their events, the sending thread takes them in order. */
    private static class BleSession extends BluetoothGattCallback {
        /**
         * Each event is {kind, value}, where value is a Boolean success flag, or the notified
         * bytes for "notify".
         */
        private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        private final long deadline;

        BleSession(long deadline) {
            this.deadline = deadline;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change that is not a successful connection is queued as false, which await
            // treats as a disconnect at any step.
            events.add(new Object[]{"state", status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED});
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            events.add(new Object[]{"services", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            events.add(new Object[]{"mtu", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            events.add(new Object[]{"descriptor", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            events.add(new Object[]{"write", status == BluetoothGatt.GATT_SUCCESS});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older and the API 33 notification callbacks both queue the bytes. getValue is
            // read at once, because the characteristic's value can change with the next
            // notification.
            events.add(new Object[]{"notify", characteristic.getValue()});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            events.add(new Object[]{"notify", value});
        }

        /** The next event of that kind (notifications are kept for later); a failed step or a disconnect fails. */
        private Object await(String kind, int failure) throws SendException {
            List<Object[]> kept = new ArrayList<>();
            try {
                while (true) {
                    long left = deadline - System.currentTimeMillis();
                    // The time left is recomputed on each pass, and once it reaches zero the wait
                    // ends with SEND_TIMEOUT without polling.
                    Object[] event = left > 0 ? events.poll(left, TimeUnit.MILLISECONDS) : null;
                    if (event == null) {
                        throw new SendException(SEND_TIMEOUT, "timeout waiting for " + kind);
                    }
                    // This is checked before the kind is matched, so a disconnect fails any wait,
                    // the wait for a write included.
                    if (event[0].equals("state") && !(Boolean) event[1]) {
                        throw new SendException(SEND_NOT_CONNECTED, "disconnected");
                    }
                    if (event[0].equals(kind)) {
                        // For "notify" the value is a byte array, never Boolean.FALSE, so awaiting
                        // a notification does not fail here.
                        if (Boolean.FALSE.equals(event[1])) {
                            throw new SendException(failure, kind + " failed");
                        }
                        return event[1];
                    }
                    if (event[0].equals("notify")) {
                        kept.add(event);
                    }
                }
            } catch (InterruptedException e) {
                throw new SendException(SEND_FAILED, "interrupted");
            } finally {
                // Kept notifications are queued after any events that arrived meanwhile, so their
                // order relative to those events can change.
                for (Object[] event : kept) {
                    events.add(event);
                }
            }
        }

        private BleGattBaseMessage awaitFrame() throws SendException {
            while (true) {
                // Notifications for which parse returns null are skipped, and the next one is
                // awaited.
                BleGattBaseMessage frame = BleGattMessageParser.parse((byte[]) await("notify", SEND_FAILED));
                if (frame != null) {
                    return frame;
                }
            }
        }

        String exchange(BluetoothGatt gatt, String message) throws SendException {
            if (gatt == null) {
                throw new SendException(SEND_NOT_CONNECTED, "connectGatt failed");
            }
            // The connection is awaited first, because service discovery can start only once
            // connected.
            await("state", SEND_NOT_CONNECTED);
            if (!gatt.discoverServices()) {
                throw new SendException(SEND_NO_SERVICE, "service discovery failed");
            }
            await("services", SEND_NO_SERVICE);
            // out is the characteristic the phone writes to, and in is the one whose notifications
            // it enables.
            BluetoothGattService service = gatt.getService(Constants.uuid_service);
            BluetoothGattCharacteristic out = service == null ? null : service.getCharacteristic(Constants.uuid_characteristics_out);
            BluetoothGattCharacteristic in = service == null ? null : service.getCharacteristic(Constants.uuid_characteristics_in);
            if (out == null || in == null) {
                throw new SendException(SEND_NO_SERVICE, "device service not found");
            }
            // When requestMtu is refused outright no callback will come, so the wait is skipped;
            // writeDescriptor below follows the same pattern.
            if (gatt.requestMtu(BLE_MTU)) {
                await("mtu", SEND_FAILED);
            }
            // Both the local notification switch and the client configuration descriptor written
            // below are needed for the device's frames to reach onCharacteristicChanged.
            gatt.setCharacteristicNotification(in, true);
            BluetoothGattDescriptor descriptor = in.getDescriptor(Constants.uuid_client_config);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    await("descriptor", SEND_FAILED);
                }
            }
            // Write with response, so each write produces an onCharacteristicWrite, which write
            // awaits before the next GATT operation.
            out.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // buildNormalMessage splits the message into frames, and each frame is sent and
            // acknowledged before the next.
            for (byte[] frame : BleGattMessageBuilder.buildNormalMessage(message)) {
                write(gatt, out, frame);
                while (true) {
                    BleGattBaseMessage reply = awaitFrame();
                    // An ack whose sequence number equals byte 1 of the sent frame ends the wait,
                    // and a nonzero ack payload means the device refused the frame. Acks for other
                    // sequence numbers and other message kinds are skipped.
                    if (reply instanceof BleGattAckMessage && ((BleGattAckMessage) reply).getSeqNumber() == frame[1]) {
                        if (((BleGattAckMessage) reply).getData() != 0) {
                            throw new SendException(SEND_WRITE_FAILED, "frame refused by the device");
                        }
                        break;
                    }
                }
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while (true) {
                BleGattBaseMessage reply = awaitFrame();
                // Late acks or frames of other kinds met while reading the reply are ignored.
                if (!(reply instanceof BleGattNormalMessage)) {
                    continue;
                }
                BleGattNormalMessage part = (BleGattNormalMessage) reply;
                // Each reply fragment is acknowledged with status 0 and its own sequence number
                // before the next is read.
                write(gatt, out, BleGattMessageBuilder.buildAckMessage(0, part.getSeqNumber()));
                if (part.getData() != null) {
                    text.write(part.getData(), 0, part.getData().length);
                }
                // Bits 1 to 3 of the fragmentation byte give total and bits 4 to 7 give index.
                // 0x36 gives total 3 and index 3, which ends the reply, while 0x26 gives index 2
                // and reads on. A byte of 0 gives 0 and 0, so it ends at once.
                int total = (part.getFragmentation() >> 1) & 0x07;
                int index = (part.getFragmentation() >> 4) & 0x0F;
                if (index >= total) {
                    return new String(text.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }

        /**
         * Each write waits for its own onCharacteristicWrite, since Android's GATT client handles
         * one outstanding operation at a time.
         */
        private void write(BluetoothGatt gatt, BluetoothGattCharacteristic out, byte[] bytes) throws SendException {
            out.setValue(bytes);
            if (!gatt.writeCharacteristic(out)) {
                throw new SendException(SEND_WRITE_FAILED, "write failed");
            }
            await("write", SEND_WRITE_FAILED);
        }
    }

    // ---- sending over the device's access point ----

    /**
     * Joins the device's access point (SSID deviceName, BSSID machineId), sends the bytes over UDP
     * to the device AP address setting and answers its reply; the network is released after.
     */
    public static void sendWifiData(Context context, String deviceName, String machineId, byte[] data, int timeout, SendCallback callback) {
        // Below API 29 the access point is joined as a configured network, and the SSID is polled
        // every 300 ms until it matches or timeout passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            new Thread(() -> {
                WifiUtils wifi = WifiUtils.getInstance(context);
                long end = System.currentTimeMillis() + timeout;
                boolean joined = wifi.connectWifi(deviceName);
                while (joined && !deviceName.equals(wifi.getNetConfListForSSID()) && System.currentTimeMillis() < end) {
                    SystemClock.sleep(300);
                }
                // The SSID is checked again after the loop, so both a timeout and a failed
                // connectWifi give SEND_AP_UNAVAILABLE. exchangeOverAp then waits up to timeout
                // again for the reply.
                Object[] result = joined && deviceName.equals(wifi.getNetConfListForSSID())
                        ? exchangeOverAp(data, timeout) : new Object[]{SEND_AP_UNAVAILABLE, "access point unavailable"};
                // The configured network is removed whatever the outcome, before the callback
                // runs.
                wifi.forgetNetwork(deviceName);
                callback.onSendResult((Integer) result[0], (String) result[1]);
            }, "ap-send").start();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // machineId is passed as the BSSID. One that is not a MAC address leaves the request
        // matching the SSID alone, without internet.
        NetworkRequest request = WifiUtils.networkRequest(deviceName, null, machineId);
        // A shared flag, so the callback fires once even when both onUnavailable and an exchange
        // try to answer.
        boolean[] answered = {false};
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ConnectivityManager.NetworkCallback self = this;
                new Thread(() -> {
                    // Binding the process routes the DatagramSocket through the device's network
                    // rather than the default one. The binding is undone before the callback is
                    // unregistered.
                    cm.bindProcessToNetwork(network);
                    Object[] result = exchangeOverAp(data, timeout);
                    cm.bindProcessToNetwork(null);
                    // Unregistering ends the network request once the exchange is over.
                    cm.unregisterNetworkCallback(self);
                    answer(answered, callback, (Integer) result[0], (String) result[1]);
                }, "ap-send").start();
            }

            @Override
            public void onUnavailable() {
                answer(answered, callback, SEND_AP_UNAVAILABLE, "access point unavailable");
            }
        };
        // With a timeout, requestNetwork calls onUnavailable when no matching network appears
        // within that many milliseconds.
        cm.requestNetwork(request, networkCallback, timeout);
    }

    /** Sends to the device on its access point and waits for its reply: {code, message}. */
    private static Object[] exchangeOverAp(byte[] data, int timeout) {
        // One datagram goes out and one comes back. The reply buffer holds 1024 bytes, so a longer
        // datagram is cut to that length.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Config.DeviceAp_Address), DEVICE_AP_PORT));
            // The send does not wait, so this timeout covers only receive.
            socket.setSoTimeout(timeout);
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            // Blocks until a datagram arrives, or the timeout throws SocketTimeoutException.
            socket.receive(reply);
            return new Object[]{0, new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8)};
        } catch (SocketTimeoutException e) {
            return new Object[]{SEND_TIMEOUT, "timeout"};
        } catch (IOException e) {
            return new Object[]{SEND_FAILED, e.getMessage()};
        }
    }

    private static void answer(boolean[] answered, SendCallback callback, int code, String msg) {
        // Locking the array itself makes the check-and-set atomic between the network callback
        // thread and the worker thread. The callback is called outside the lock.
        synchronized (answered) {
            if (answered[0]) {
                return;
            }
            answered[0] = true;
        }
        callback.onSendResult(code, msg);
    }

    // ---- watching the connection ----

    /** Tells the callback of each change of the Wi-Fi connection and the Bluetooth adapter. */
    public static synchronized void listen(Context context, DeviceCallback callback) {
        // Earlier listeners are removed first, so only the newest callback hears changes.
        stopWifiListening();
        stopBleListening();
        listenContext = context.getApplicationContext();
        wifiListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every Wi-Fi network state broadcast sends the current connection info as JSON,
                // whether or not it differs from the last one.
                callback.onDeviceChanged(SOURCE_WIFI, getConnectionInfo(c));
            }
        };
        bleListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Turning on, turning off and a missing extra all report "changing".
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                callback.onDeviceChanged(SOURCE_BLE, state == BluetoothAdapter.STATE_ON ? "on"
                        : state == BluetoothAdapter.STATE_OFF ? "off" : "changing");
            }
        };
        listenContext.registerReceiver(wifiListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        listenContext.registerReceiver(bleListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static synchronized void stopWifiListening() {
        // Each stop method does nothing when nothing is registered, so calling it twice is
        // harmless.
        if (wifiListener != null) {
            listenContext.unregisterReceiver(wifiListener);
            wifiListener = null;
        }
    }

    public static synchronized void stopBleListening() {
        if (bleListener != null) {
            listenContext.unregisterReceiver(bleListener);
            bleListener = null;
        }
    }

    /** The current Wi-Fi connection as JSON text: ssid (without quotes), bssid and ip. */
    public static String getConnectionInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        JSONObject json = new JSONObject();
        try {
            String ssid = info == null ? null : info.getSSID();
            json.put("ssid", ssid == null ? "" : ssid.replace("\"", ""));
            json.put("bssid", info == null || info.getBSSID() == null ? "" : info.getBSSID());
            // The int address from WifiInfo is formatted by UdpTask.intToIp. When info is null,
            // all three keys hold empty strings.
            json.put("ip", info == null ? "" : UdpTask.intToIp(info.getIpAddress()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
