/*
 * Robolectric tests of DeviceScanner's static API. Wi-Fi and BLE scans report through their
 * callback once their timeout passes on the main looper, and stopAllScan cancels those reports. A
 * start is refused with a code when its radio is off. sendBleData connects over GATT and fails
 * when the device lacks the expected service; it splits a long payload into frames that the device
 * acks one by one, and it ends with the device's reply. setUp grants the permissions and turns
 * both radios on, and tearDown stops every scan, because scanning state is read back through
 * static methods and would otherwise carry into the next test.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.device.protocol.BleGattMessageBuilder;
import com.quaverel.aihome.device.protocol.BleGattMessageParser;
import com.quaverel.aihome.device.protocol.message.BleGattNormalMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Without these radios on, the starts below would be refused with BLE_OFF or WIFI_OFF, as
        // the second test shows by turning them off.
        shadowOf(adapter).setEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        DeviceScanner.stopAllScan();
    }

    /** An advertisement of a complete local name. */
    public static ScanResult advert(BluetoothDevice device, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // A scan record is a run of length-type-data structures. This builds one whose length byte
        // counts the type byte plus the name, so "axy01" (5 bytes) gives a 7-byte record beginning
        // 6, 0x09.
        byte[] record = new byte[n.length + 2];
        record[0] = (byte) (n.length + 1);
        record[1] = 0x09;
        System.arraycopy(n, 0, record, 2, n.length);
        // -50 is the RSSI in dBm and 0 the timestamp in nanoseconds.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    @Test
    public void aScanCallsBackOnceAtItsTimeoutWithWhatItFound() {
        // One access point, SSID axy01 at 2412 MHz and -40 dBm, whose SSID the Wi-Fi callback
        // below records.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(
                ShadowScanResult.newInstance("axy01", "aa:aa:aa:aa:aa:01", "", -40, 2412)));
        List<String> wifi = new ArrayList<>();
        List<String> ble = new ArrayList<>();
        // Each start returns 0 when accepted; the callbacks only record what they get, so the list
        // sizes later show how often each fired.
        assertEquals(0, DeviceScanner.startWifiScan(app, 5000, (code, list) -> wifi.add(code + " " + list.get(0).SSID)));
        assertEquals(0, DeviceScanner.startBleScan(app, 5000, (code, list) -> ble.add(code + " " + list.size())));
        assertTrue(DeviceScanner.isWifiScanning() && DeviceScanner.isBleScanning());
        // Takes the ScanCallback that DeviceScanner registered with the shadow LE scanner, so
        // advertisements can be fed to it directly.
        android.bluetooth.le.ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice d1 = adapter.getRemoteDevice("11:22:33:44:55:66");
        scan.onScanResult(1, advert(d1, "axy01"));
        scan.onScanResult(1, advert(d1, "axy01"));
        scan.onScanResult(1, advert(adapter.getRemoteDevice("11:22:33:44:55:77"), "aiDM2"));
        // Two distinct addresses give two entries, and repeating the first advertisement adds no
        // third.
        assertEquals(2, DeviceScanner.getBleScanResults().size());
        // The main looper is paused under Robolectric, so the timeouts fire only when its clock is
        // advanced; 6 s passes both 5 s timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("0 axy01"), wifi);
        assertEquals(List.of("0 2"), ble);
        assertFalse(DeviceScanner.isWifiScanning() || DeviceScanner.isBleScanning());
        // A further 6 s with no new call shows each scan reports once, not once per timeout
        // period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, wifi.size());
        assertEquals(1, ble.size());
    }

    @Test
    public void aStoppedScanNeverCallsBackAndOffRadiosRefuseToStart() {
        List<Integer> got = new ArrayList<>();
        DeviceScanner.startWifiScan(app, 1000, (code, list) -> got.add(code));
        DeviceScanner.startBleScan(app, 1000, (code, list) -> got.add(code));
        // Stopped before the 1 s timeouts; idling 3 s past them must leave got empty, so a stop
        // also drops the pending reports.
        DeviceScanner.stopAllScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(got.isEmpty());
        // BLE is checked while Wi-Fi is still on, so each refusal code is tied to its own radio.
        shadowOf(adapter).setEnabled(false);
        assertEquals(DeviceScanner.BLE_OFF, DeviceScanner.startBleScan(app, 1000, (code, list) -> got.add(code)));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertEquals(DeviceScanner.WIFI_OFF, DeviceScanner.startWifiScan(app, 1000, (code, list) -> got.add(code)));
    }

    private static BluetoothGatt awaitGatt(BluetoothDevice device) throws InterruptedException {
        // sendBleData connects asynchronously, so this polls up to 300 × 10 ms = 3 s for the GATT
        // it opened; if none appears, get(0) throws and the test fails.
        for (int i = 0; i < 300 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) Thread.sleep(10);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private static List<String> awaitResults(List<String> got) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s for the first callback; the list can still be empty, and
        // then the caller's get(0) throws.
        for (int i = 0; i < 500 && got.isEmpty(); i++) Thread.sleep(10);
        return got;
    }

    @Test
    public void aBleSendToADeviceWithoutTheServiceFailsWith10000OrMore() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:88");
        // Copy-on-write because the callback may add from a thread other than the test's.
        List<String> got = new CopyOnWriteArrayList<>();
        DeviceScanner.sendBleData(app, device, "hi".getBytes(), 3000, (code, msg) -> got.add(String.valueOf(code)));
        BluetoothGatt gatt = awaitGatt(device);
        // A service with a random UUID instead of Constants.uuid_service, so discovery after the
        // connection finds nothing the sender can use.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(java.util.UUID.randomUUID(), 0));
        shadowOf(gatt).notifyConnection(device.getAddress());
        int code = Integer.parseInt(awaitResults(got).get(0));
        // Only the range of the failure code is fixed, not which one; a failed send must also
        // close its GATT.
        assertTrue(code >= 10000);
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Plays a device's GATT side: the service with its write and notify characteristics, connected; answers the notify one. */
    public static BluetoothGattCharacteristic connectPlayedDevice(BluetoothGatt gatt, BluetoothDevice device) {
        BluetoothGattService service = new BluetoothGattService(Constants.uuid_service, 0);
        // The app writes frames to uuid_characteristics_out; uuid_characteristics_in notifies the
        // app, and its uuid_client_config descriptor is the one a client writes to turn
        // notifications on.
        service.addCharacteristic(new BluetoothGattCharacteristic(Constants.uuid_characteristics_out,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(Constants.uuid_characteristics_in,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        in.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(Constants.uuid_client_config, 0));
        service.addCharacteristic(in);
        // Added before notifyConnection, so discovery that follows the connection returns this
        // service.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return in;
    }

    /** Plays the device of the frame protocol: acks each frame, then answers with a reply message. */
    @Test
    public void aBleSendIsAckedFrameByFrameAndAnswersTheDevicesReply() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:99");
        StringBuilder longMessage = new StringBuilder();
        // 300 letters, a to z repeating, long enough that the loop below expects exactly two
        // frames.
        for (int i = 0; i < 300; i++) longMessage.append((char) ('a' + i % 26));
        List<String> got = new CopyOnWriteArrayList<>();
        DeviceScanner.sendBleData(app, device, longMessage.toString().getBytes(), 5000, (code, msg) -> got.add(code + " " + msg));
        BluetoothGatt gatt = awaitGatt(device);
        BluetoothGattCharacteristic in = DeviceScannerTest.connectPlayedDevice(gatt, device);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] last = null;
        // The shadow keeps only the latest written value. A new array (compared by identity)
        // longer than 6 bytes is a fresh data frame, while 6-byte writes are acks. Each frame's
        // payload is collected and acked with its own sequence number through the notify
        // characteristic.
        for (int frames = 0; frames < 2; ) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            if (written != null && written != last && written.length > 6) {
                last = written;
                BleGattNormalMessage m = (BleGattNormalMessage) BleGattMessageParser.parse(written);
                received.write(m.getData(), 0, m.getData().length);
                in.setValue(BleGattMessageBuilder.buildAckMessage(0, m.getSeqNumber()));
                callback.onCharacteristicChanged(gatt, in);
                frames++;
            }
            Thread.sleep(5);
        }
        // The two payloads joined must equal the original message.
        assertEquals(longMessage.toString(), received.toString());
        // The reply fits in one frame, so only the first built frame is sent.
        in.setValue(BleGattMessageBuilder.buildNormalMessage("{\"ok\":1}").get(0));
        callback.onCharacteristicChanged(gatt, in);
        assertEquals("0 {\"ok\":1}", awaitResults(got).get(0));
        assertEquals(6, shadowOf(gatt).getLatestWrittenBytes().length); // the reply's ack
    }
}
