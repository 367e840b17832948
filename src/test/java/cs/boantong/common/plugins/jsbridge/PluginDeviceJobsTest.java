/*
 * Drives the Cordova-style device plugin through PluginHost: each action goes in through exec, and
 * each answer is recorded by RecordingWebView as an "OK …" or "ERROR …" string, in the order it
 * arrives. Robolectric shadows replace Wi-Fi, Bluetooth, location and connectivity. Real loopback
 * UDP sockets and a Californium CoAP server play the devices. setUp gives every test granted scan
 * permissions, GPS on, Bluetooth on and Wi-Fi joined to HomeNet at 127.0.0.1. Waits are mostly
 * polling loops capped by a count, so a missing answer fails a test rather than hanging it.
 */
package cs.boantong.common.plugins.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import com.quaverel.aihome.Config;
import com.quaverel.aihome.device.UdpTask;
import com.quaverel.aihome.device.protocol.BleGattMessageBuilder;
import com.quaverel.aihome.device.protocol.BleGattMessageParser;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;

import device.DeviceScannerTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import testutil.PluginHost;
import testutil.RecordingWebView;

/**
 * The Robolectric config annotation is written out in full because the name Config is already
 * taken by the imported app class; it installs AsyncMtuGatt in place of the stock GATT shadow for
 * every test here.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PluginDeviceJobsTest.AsyncMtuGatt.class)
public class PluginDeviceJobsTest {
    /** As on a device, the MTU and disconnect answers come from the Bluetooth stack a little later. */
    @Implements(BluetoothGatt.class)
    public static class AsyncMtuGatt extends ShadowBluetoothGatt {
        /**
         * The BluetoothGatt this shadow belongs to; it is passed back to callbacks as their gatt
         * argument and used to read the device address.
         */
        @RealObject BluetoothGatt real;

        /**
         * Runs the answer on a new thread after about 100 ms, so the callback never arrives inside
         * the call that asked for it; an interrupt only cuts the wait short and the answer still
         * runs.
         */
        private static void later(Runnable answer) {
            new Thread(() -> {
                try { Thread.sleep(100); } catch (InterruptedException ignore) { }
                answer.run();
            }).start();
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            // The callback is read now, on the caller's thread, so the delayed answer goes to the
            // callback registered when the request was made.
            BluetoothGattCallback callback = getGattCallback();
            // Always reports success with exactly the MTU that was asked for.
            later(() -> callback.onMtuChanged(real, mtu, BluetoothGatt.GATT_SUCCESS));
            // Only says the request was accepted; the result comes through onMtuChanged about 100
            // ms later.
            return true;
        }

        /** Answered after the task's close(), as a device's stack does. */
        @Implementation
        @Override
        protected void disconnect() {
            // The address is read before the delay, so the background thread captures only the
            // string.
            String address = real.getDevice().getAddress();
            later(() -> notifyDisconnection(address));
        }
    }

    /**
     * Built fresh for each test; tearDown closes it.
     */
    private PluginHost host;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        // These three permissions let the listing scan; the permission test denies location again
        // after this.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(host.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        WifiManager wm = host.activity.getSystemService(WifiManager.class);
        // Wi-Fi on and joined to HomeNet at loopback; the listing reports this SSID as "cssid".
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        Config.DeviceAp_Address = "127.0.0.1";
    }

    @After
    public void tearDown() {
        // Closing the host stops its I/O so the next test's host can bind the same ports.
        host.close();
        // The field is static, so the loopback value would otherwise last into later tests in the
        // same JVM.
        Config.DeviceAp_Address = "192.168.4.1";
    }

    /** The next datagram that is not the LAN discovery broadcast. */
    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        // Skips every datagram whose text contains "hiaxk", so a discovery broadcast arriving
        // first is not taken for the message under test; receive blocks until a datagram comes.
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            socket.receive(p);
            if (!new String(p.getData(), 0, p.getLength()).contains("hiaxk")) return p;
        }
    }

    private BluetoothDevice listDevices() throws Exception {
        // One SSID starts with the "aiDM" key and one does not; only the first is expected in the
        // list.
        shadowOf(host.activity.getSystemService(WifiManager.class)).setScanResults(List.of(
                ShadowScanResult.newInstance("aiDM_w1", "aa:aa:aa:aa:aa:01", "", -40, 2412),
                ShadowScanResult.newInstance("Neighbour", "aa:aa:aa:aa:aa:02", "", -40, 2412)));
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(device).setName("aiDM2");
        assertTrue(host.exec("listDeviceAp", "[{\"ssidKey\":\"aiDM\"}]"));
        // Polls up to 300 × 10 ms = 3 s for the listing to register its BLE scan callback.
        for (int i = 0; i < 300 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) Thread.sleep(10);
        // Feeds one advertisement to the first registered callback; 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, DeviceScannerTest.advert(device, "aiDM2"));
        // Ending the scan makes the listing answer, so two answers follow: the list and stopScan's
        // own.
        assertTrue(host.exec("stopScan", "[]"));
        return device;
    }

    @Test
    public void listDeviceApGivesPrefixedWifiAndAiDMBleDevicesAndStopScanEndsIt() throws Exception {
        BluetoothDevice device = listDevices();
        JSONObject first = host.web.json(0), second = host.web.json(1); // stopScan's answer and the list, in either order
        assertEquals(200, first.getInt("code"));
        assertEquals(200, second.getInt("code"));
        // Only the list answer carries "data", which picks it whatever the arrival order.
        JSONArray found = (first.has("data") ? first : second).getJSONArray("data");
        // Two entries, Wi-Fi first and BLE second; "Neighbour" is filtered out by the key.
        assertEquals(2, found.length());
        assertEquals("aiDM_w1", found.getJSONObject(0).getString("ssid"));
        assertEquals("HomeNet", found.getJSONObject(0).getString("cssid"));
        assertEquals(device.getAddress(), found.getJSONObject(1).getString("bleaddr"));
    }

    @Test
    public void aListingWithoutLocationPermissionAnswersAnErrorWhenStopped() throws Exception {
        // Only location is taken back; the two Bluetooth permissions stay granted.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(host.exec("listDeviceAp", "[{\"ssidKey\":\"aiDM\"}]"));
        Thread.sleep(300); // the listing waits for the permission
        assertTrue(host.exec("stopScan", "[]"));
        // Waits up to 3 s for both answers before checking them.
        for (int i = 0; i < 300 && host.web.results.size() < 2; i++) Thread.sleep(10);
        // The message shows every recorded answer if no ERROR is among them.
        assertTrue(host.web.results.toString(), host.web.results.stream().anyMatch(r -> r.startsWith("ERROR")));
    }

    @Test
    public void connectDeviceApOverTheAccessPoint() throws Exception {
        // The socket plays the device at the port the AP path sends to.
        try (DatagramSocket dev = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3333))) {
            // The message is a JSON string nested inside the argument JSON, hence the double
            // escaping.
            assertTrue(host.exec("connectDeviceAp", "[{\"ssid\":\"aiDM_w1\",\"bleaddr\":\"\",\"message\":\"{\\\"wifi\\\":\\\"HomeNet\\\"}\"}]"));
            ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
            // The task asks for a network first; nothing is sent until the test reports one
            // available.
            for (int i = 0; i < 300 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(5));
            DatagramPacket p = receive(dev);
            // The payload reaches the device byte for byte as given in "message".
            assertEquals("{\"wifi\":\"HomeNet\"}", new String(p.getData(), 0, p.getLength()));
            byte[] reply = "{\"params\":{\"code\":1}}".getBytes();
            // The reply goes to the sender's own address, where the task listens.
            dev.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            // The device's reply is passed to the page verbatim after "OK ".
            assertEquals("OK {\"params\":{\"code\":1}}", host.web.await(0));
        }
    }

    @Test
    public void stopConfigEndsTheTaskAndReleasesTheNetwork() throws Exception {
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // Strict unregistration exposes a second unregister of the same callback, which the log
        // check after stopConfig looks for.
        shadowOf(cm).setStrictUnregistration(true);
        try (DatagramSocket dev = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3333))) {
            host.exec("connectDeviceAp", "[{\"ssid\":\"aiDM_w1\",\"message\":\"x\"}]"); // no bleaddr: the AP path
            for (int i = 0; i < 300 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(5));
            // The task sends the message three times before it waits for a reply.
            for (int i = 0; i < 3; i++) receive(dev);
            // Leaves the task waiting for a reply when stopConfig arrives.
            Thread.sleep(1700); // the three sends are out and the task waits for the reply
            host.exec("stopConfig", "[]");
        }
        // stopConfig released the network request.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Gives any late cleanup on other threads time to run before the log check.
        Thread.sleep(200);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ShadowConnectivityManager").isEmpty()); // not unregistered twice
        // Exactly one answer, stopConfig's: the stopped task answers the page nothing.
        assertEquals(List.of("OK {\"code\":200,\"msg\":\"\"}"), host.web.results);
    }

    /** Lists the BLE device and starts connectDeviceAp over BLE; answers the task's GATT client. */
    private BluetoothGatt startBleConfig(BluetoothDevice device) throws Exception {
        // await(1) waits until both listing answers are in; clearing them puts the config answer
        // at index 0.
        host.web.await(1);
        host.web.results.clear();
        // New GATT clients are appended, so the one this call creates will sit at index n.
        int n = shadowOf(device).getBluetoothGatts().size();
        host.exec("connectDeviceAp", "[{\"ssid\":\"aiDM2\",\"bleaddr\":\"11:22:33:44:55:66\",\"message\":\"{\\\"ssid\\\":\\\"HomeNet\\\"}\"}]");
        // Each round runs what is queued on the main looper, so plugin work posted there can
        // proceed; the wait is capped at about 3 s.
        for (int i = 0; i < 300 && shadowOf(device).getBluetoothGatts().size() == n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A second call on the same device yields the next client, not the first.
        return shadowOf(device).getBluetoothGatts().get(n);
    }

    /** Plays the device: acks the one frame it was sent, then sends its report. */
    private static void ackAndReport(BluetoothGatt gatt, BluetoothGattCharacteristic in, String report) throws Exception {
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        byte[] frame;
        while ((frame = shadowOf(gatt).getLatestWrittenBytes()) == null || !(BleGattMessageParser.parse(frame) instanceof BleGattNormalMessage)) Thread.sleep(5);
        BleGattNormalMessage m = (BleGattNormalMessage) BleGattMessageParser.parse(frame);
        // The frame carries the message given to connectDeviceAp.
        assertEquals("{\"ssid\":\"HomeNet\"}", new String(m.getData()));
        // The ack carries the frame's own sequence number so the task can match it.
        in.setValue(BleGattMessageBuilder.buildAckMessage(0, m.getSeqNumber()));
        callback.onCharacteristicChanged(gatt, in);
        // Unlike the full BLE test, there is no gap between ack and report.
        in.setValue(BleGattMessageBuilder.buildNormalMessage(report).get(0)); // right after the ack
        callback.onCharacteristicChanged(gatt, in);
    }

    @Test
    public void aBleReportOfAnotherCodeIsAnsweredOnceAndEndsTheAttemptAndAMissingServiceClosesTheClient() throws Exception {
        BluetoothDevice device = listDevices();
        BluetoothGatt gatt = startBleConfig(device);
        ackAndReport(gatt, DeviceScannerTest.connectPlayedDevice(gatt, device), "{\"params\":{\"code\":1}}");
        // A device report with code 1 comes back to the page as code 5; substring(3) strips "OK ".
        assertEquals(5, new JSONObject(host.web.await(0).substring(3)).getJSONObject("params").getInt("code"));
        // Waits up to 1 s for the attempt to close its client.
        for (int i = 0; i < 100 && !shadowOf(gatt).isClosed(); i++) Thread.sleep(10);
        assertTrue(shadowOf(gatt).isClosed());
        // After a further 300 ms there is still a single answer, so the report was not answered
        // twice.
        Thread.sleep(300);
        assertEquals(1, host.web.results.size());
        // The BLE path leaves no network callback registered.
        assertTrue(shadowOf(host.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

        // A second attempt on the same device gets a new client.
        BluetoothGatt bare = startBleConfig(device);
        shadowOf(bare).notifyConnection(device.getAddress());
        // Services are discovered without the configuration service, which is enough for the
        // client to be closed.
        shadowOf(bare).getGattCallback().onServicesDiscovered(bare, BluetoothGatt.GATT_SUCCESS); // no configuration service
        for (int i = 0; i < 300 && !shadowOf(bare).isClosed(); i++) Thread.sleep(10);
        assertTrue(shadowOf(bare).isClosed());
        // Ends the second attempt so no task runs past the test.
        host.exec("stopConfig", "[]");
    }

    @Test
    public void connectDeviceApOverBleSendsAckedFramesAndAnswersTheResult() throws Exception {
        BluetoothDevice device = listDevices();
        BluetoothGatt gatt = startBleConfig(device);
        BluetoothGattCharacteristic in = DeviceScannerTest.connectPlayedDevice(gatt, device);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        byte[] frame;
        while ((frame = shadowOf(gatt).getLatestWrittenBytes()) == null || !(BleGattMessageParser.parse(frame) instanceof BleGattNormalMessage)) Thread.sleep(5);
        // Delays the ack so the task is already waiting for it.
        Thread.sleep(100); // a device's ack comes over the air, after the task waits for it
        BleGattNormalMessage m = (BleGattNormalMessage) BleGattMessageParser.parse(frame);
        assertEquals("{\"ssid\":\"HomeNet\"}", new String(m.getData()));
        in.setValue(BleGattMessageBuilder.buildAckMessage(0, m.getSeqNumber()));
        callback.onCharacteristicChanged(gatt, in);
        // A gap between ack and report, unlike ackAndReport.
        Thread.sleep(200);
        in.setValue(BleGattMessageBuilder.buildNormalMessage("{\"params\":{\"code\":0}}").get(0));
        callback.onCharacteristicChanged(gatt, in);
        JSONObject result = new JSONObject(host.web.await(0).substring(3));
        // The client wrote ENABLE_NOTIFICATION_VALUE to the client-config descriptor of the
        // incoming characteristic.
        assertTrue(java.util.Arrays.equals(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                in.getDescriptor(com.quaverel.aihome.Constants.uuid_client_config).getValue())); // notifications turned on
        // A device report with code 0 comes back to the page as code 4.
        assertEquals(4, result.getJSONObject("params").getInt("code"));
    }

    @Test
    public void connectWifiWaitsForWifiThroughNetworkReceiverAndJoinsTheNetwork() throws Exception {
        WifiManager wm = host.activity.getSystemService(WifiManager.class);
        wm.setWifiEnabled(false);
        assertTrue(host.exec("connectWifi", "[{\"wifiSsid\":\"Office\",\"wifiPwd\":\"secret\"}]"));
        // Gives the task time to start waiting with Wi-Fi off.
        Thread.sleep(300);
        wm.setWifiEnabled(true);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        host.activity.sendBroadcast(new android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        for (int i = 0; i < 300 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
        // Exactly one network request follows the Wi-Fi broadcast.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The connection now reports the requested SSID.
        shadowOf(wm).setConnectionInfo(info);
        // Waits up to 8 s for the join to be answered.
        for (int i = 0; i < 800 && host.web.results.isEmpty(); i++) Thread.sleep(10);
        // A successful join answers through the error callback with rescode 0.
        assertEquals("ERROR {\"rescode\":0}", host.web.results.get(0));
        assertTrue(host.exec("manualConnectDeviceAp", "[{}]"));
        // An empty answer still carries the "OK " prefix.
        assertEquals("OK ", host.web.await(1)); // manualConnectDeviceAp answers ""
    }

    @Test
    public void connectWifiGivesUpWhenWifiStaysOff() throws Exception {
        host.activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertTrue(host.exec("connectWifi", "[{\"wifiSsid\":\"Office\",\"wifiPwd\":\"secret\"}]"));
        // 1700 × 10 ms gives 17 s, longer than the task's 15 s wait for Wi-Fi.
        for (int i = 0; i < 1700 && host.web.results.isEmpty(); i++) Thread.sleep(10); // a 15 s wait for Wi-Fi
        // rescode 20 is what the task answers when Wi-Fi never turns on.
        assertEquals("ERROR {\"rescode\":20}", host.web.results.get(0));
    }

    @Test
    public void aLanDeviceIsFoundAnsweredByReqidListedAndReportedOffline() throws Exception {
        try (DatagramSocket dev = new DatagramSocket(new InetSocketAddress("127.0.0.1", Config.Local_UdpBroadcast_Port));
             DatagramSocket fan = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            host.close();
            Thread.sleep(300); // the stopped I/O's last report ("cast recv-Socket closed") has no page to reach
            // The restarted I/O binds its sockets again while dev and fan are already open.
            host.plugin.initialize(host.cordova, host.web); // a fresh start of the local I/O
            host.exec("registerCallback", "[{\"pageId\":\"home\"}]");
            assertEquals("OK register ok", host.web.await(0));
            DatagramPacket hi = new DatagramPacket(new byte[1024], 1024);
            // The first datagram to arrive is the discovery hello; answering its source registers
            // lamp7.
            dev.receive(hi);
            byte[] answer = "{\"data\":{\"method\":\"hiaxk\",\"devid\":\"lamp7\"}}".getBytes();
            dev.send(new DatagramPacket(answer, answer.length, hi.getSocketAddress()));
            assertEquals("OK {\"method\":\"online\",\"id\":\"lamp7\"}", host.web.await(1));
            host.exec("toDevice", "[{\"devid\":\"lamp7\",\"cmd\":\"on\"}]");
            // The request carries a reqid, which the reply must echo.
            DatagramPacket req = receive(dev);
            String reqid = new JSONObject(new String(req.getData(), 0, req.getLength())).getString("reqid");
            byte[] reply = ("{\"reqid\":\"" + reqid + "\",\"ok\":1}").getBytes();
            dev.send(new DatagramPacket(reply, reply.length, req.getSocketAddress()));
            // The reply is matched by reqid and passed to the page verbatim.
            assertEquals("OK {\"reqid\":\"" + reqid + "\",\"ok\":1}", host.web.await(2));
            host.exec("toDevice", "[{\"devid\":\"nobody\"}]");
            // An unknown devid fails to send.
            assertEquals("ERROR send_rescode=1", host.web.await(3));
            host.exec("toCloud", "[{\"cmd\":\"x\"}]");
            assertEquals("ERROR send_rescode=1", host.web.await(4)); // local I/O has no cloud link
            assertTrue(host.exec("loadUserDevice", "[{}]"));
            // The user device list holds lamp7 first.
            assertEquals("lamp7", new JSONArray(host.web.await(5).substring(3)).getJSONObject(0).getString("id"));
            byte[] fanHi = "{\"data\":{\"method\":\"hiaxk\",\"devid\":\"fan-42\"}}".getBytes();
            // fan answers the same hello address from 127.0.0.2.
            fan.send(new DatagramPacket(fanHi, fanHi.length, hi.getSocketAddress()));
            assertEquals("OK {\"method\":\"online\",\"id\":\"fan-42\"}", host.web.await(6));
            host.exec("getDeviceIp", "[{\"devid\":\"fan-42\"}]");
            // Each device's IP is the source address of its datagrams.
            assertEquals("{\"devId\":\"fan-42\",\"devIp\":\"127.0.0.2\"}", host.web.json(7).getJSONObject("data").toString());
            host.exec("getDeviceIp", "[{\"devid\":\"lamp7\"}]");
            assertEquals("127.0.0.1", host.web.json(8).getJSONObject("data").getString("devIp"));
            host.exec("getDeviceIp", "[{\"devid\":\"nobody\"}]");
            assertEquals("ERROR {\"code\":-1,\"msg\":\"设备不存在\"}", host.web.await(9));
            // Both go silent: the monitor looks every 10 s and takes a device 20 s silent for offline.
            // Each device is reported once, in one report or in two checks in a row.
            int n = 10, gone = 0;
            while (gone < 2) {
                // Waits up to 40 s for each further answer.
                for (int i = 0; i < 400 && host.web.results.size() <= n; i++) Thread.sleep(100);
                JSONObject offline = host.web.json(n++);
                assertEquals("offline", offline.getString("method"));
                // One report may name one or both devices, so the loop counts until two are gone.
                gone += offline.getJSONArray("devices").length();
            }
            assertEquals(2, gone);
            host.exec("loadUserDevice", "[{}]");
            // After both offline reports no device is listed as online.
            assertFalse(host.web.await(n).contains("\"isOnline\":1"));
            host.exec("unregisterCallback", "[{\"pageId\":\"home\"}]");
            // Unregistering answers "OK null".
            assertEquals("OK null", host.web.await(n + 1));
        }
    }

    @Test
    public void udpSocketsSendReceiveAndClose() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            host.exec("createUdpSocket", "[{}]");
            // The answer after "OK " is the socket handle used by the later calls.
            String socket = host.web.await(0).substring(3);
            host.exec("sendUdpMessage", "[{\"socket\":\"" + socket + "\",\"msg\":\"ping\",\"ip\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + "}]");
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            peer.receive(p);
            assertEquals("ping", new String(p.getData(), 0, p.getLength()));
            // The send answer comes after the datagram has gone out.
            assertEquals(200, host.web.json(1).getInt("code"));
            RecordingWebView listener = new RecordingWebView();
            // The error listener has its own callback, so its answers are kept apart from
            // host.web.
            host.plugin.execute("onUdpError", new JSONArray("[{\"socket\":\"" + socket + "\"}]"), listener.callback());
            host.exec("receiveUdpMessage", "[{\"socket\":\"" + socket + "\"}]");
            // Gives the receive time to start before the peer sends.
            Thread.sleep(100);
            peer.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
            peer.send(new DatagramPacket("two".getBytes(), 3, p.getSocketAddress()));
            // Each datagram is a separate answer, Base64-encoded, in arrival order.
            assertEquals("pong", new String(Base64.decode(host.web.await(2).substring(3), Base64.DEFAULT)));
            assertEquals("two", new String(Base64.decode(host.web.await(3).substring(3), Base64.DEFAULT)));
            // Closing the socket under the running receive makes it fail; the error listener then
            // gets code -1.
            UdpTask.getSocket(socket).close(); // the socket fails under the receive
            assertEquals(-1, listener.json(0).getInt("code"));
            host.exec("closeUdp", "[{\"socket\":\"" + socket + "\"}]");
            assertEquals(200, host.web.json(4).getInt("code"));
            host.exec("sendUdpMessage", "[{\"socket\":\"" + socket + "\",\"msg\":\"x\",\"ip\":\"127.0.0.1\",\"port\":1}]");
            // A send on the closed handle answers code -1.
            assertEquals(-1, host.web.json(5).getInt("code"));
        }
    }

    @Test
    public void aCoapGetThatTimesOutReachesTheErrorCallback() throws Exception {
        NetworkConfig.setStandard(NetworkConfig.createStandardWithoutFile());
        // With a 100 ms ack timeout and no retransmits, an unanswered request fails quickly.
        NetworkConfig quick = NetworkConfig.createStandardWithoutFile()
                .setInt(NetworkConfig.Keys.ACK_TIMEOUT, 100).setInt(NetworkConfig.Keys.MAX_RETRANSMIT, 0);
        CoapEndpoint endpoint = new CoapEndpoint.Builder().setNetworkConfig(quick).build();
        endpoint.start();
        // Requests made without their own endpoint go through this default.
        org.eclipse.californium.core.network.EndpointManager.getEndpointManager().setDefaultEndpoint(endpoint);
        // The socket is bound but never answers.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            host.exec("requestCoap", "[{\"url\":\"coap://127.0.0.1:" + silent.getLocalPort() + "/x\",\"method\":\"GET\",\"observe\":false}]");
            // requestCoap answers an id that names the request in later calls.
            String id = host.web.await(0).substring(3);
            RecordingWebView errors = new RecordingWebView();
            host.plugin.execute("onCoap", new JSONArray("[{\"coap\":\"" + id + "\",\"ontype\":\"error\"}]"), errors.callback());
            // endCoap sends the request; the timeout arrives through the error listener.
            host.exec("endCoap", "[{\"coap\":\"" + id + "\"}]");
            assertEquals(-1, errors.json(0).getInt("code"));
        } finally {
            // Puts back a default endpoint built with the standard configuration so later tests
            // don't inherit the short timeout.
            CoapEndpoint standard = new CoapEndpoint.Builder().build();
            standard.start();
            org.eclipse.californium.core.network.EndpointManager.getEndpointManager().setDefaultEndpoint(standard);
        }
    }

    @Test
    public void coapRequestsReachALocalServer() throws Exception {
        NetworkConfig.setStandard(NetworkConfig.createStandardWithoutFile());
        CoapServer server = new CoapServer();
        // Binding to port 0 picks a free port, read back below.
        server.addEndpoint(new CoapEndpoint.Builder().setInetSocketAddress(new InetSocketAddress("127.0.0.1", 0)).build());
        server.add(new CoapResource("hello") {
            @Override public void handleGET(CoapExchange exchange) { exchange.respond("world"); }
            @Override public void handlePOST(CoapExchange exchange) { exchange.respond("got " + exchange.getRequestText()); }
        });
        server.start();
        try {
            int port = server.getEndpoints().get(0).getAddress().getPort();
            String url = "coap://127.0.0.1:" + port + "/hello";
            host.exec("requestCoap", "[{\"url\":\"" + url + "\",\"method\":\"POST\",\"observe\":false}]");
            String id = host.web.await(0).substring(3);
            // This listener is registered through host.exec, so the response lands in host.web
            // after endCoap's place.
            host.exec("onCoap", "[{\"coap\":\"" + id + "\",\"ontype\":\"response\"}]");
            // The body is passed under the key "playload"; the POST handler echoes it with "got ".
            host.exec("endCoap", "[{\"coap\":\"" + id + "\",\"playload\":\"lamp\"}]");
            assertEquals("OK got lamp", host.web.await(1));
            host.exec("closeCoap", "[{\"coap\":\"" + id + "\"}]");
            // Closing the request answers code 200.
            assertEquals(200, host.web.json(2).getInt("code"));
        } finally {
            // Destroying the server frees its port even when an assertion fails.
            server.destroy();
        }
    }
}
