/*
 * Drives AxyUtils through Robolectric with a fresh application, a bare Activity wrapped in a
 * CordovaInterfaceImpl and a RecordingWebView for each test, and with the database initialised
 * before the test starts. Asynchronous answers are collected into thread-safe lists and awaited by
 * polling, with the main looper idled so callbacks posted there can run. Permission and activity
 * results are delivered by hand through the Cordova interface, using the request codes AxyUtils
 * must listen for. Loopback UDP sockets play the device side of each exchange, and a local
 * PackageServer serves downloads and counts its hits. Static state is shared between tests: the
 * UDP client, scan state and Config.DeviceAp_Address, which one test changes and then restores.
 */
package cs.boantong.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;
import com.quaverel.aihome.Config;
import com.quaverel.aihome.MainActivity;
import com.quaverel.aihome.R;
import com.quaverel.aihome.db.DBManager;
import com.quaverel.aihome.db.model.DeviceModel;

import app.googlelogin.GoogleLogin;
import cn.jpush.android.api.JPushInterface;
import device.DeviceScanner;
import device.DeviceScannerTest;
import map.MapPickerActivity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import testutil.PackageServer;
import testutil.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class AxyUtilsTest {
    private Application app;
    private Activity activity;
    /**
     * Wraps the bare activity so tests can feed it permission answers and activity results by
     * request code, as the platform would after a dialog or a child screen closes.
     */
    private CordovaInterfaceImpl cordova;
    /**
     * Passed as the callback target of calls whose answers are then read back in order with
     * json(i) or counted through results.
     */
    private RecordingWebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(Activity.class);
        cordova = new CordovaInterfaceImpl(activity);
        web = new RecordingWebView();
        // The device table must exist before sendUdpData and the UDP tests can resolve a deviceId
        // to an address.
        DBManager.initDb(app);
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 s, and idles the main looper each round
     * so callbacks posted there are delivered. On a timeout it returns without failing, which
     * leaves the caller's next assertion to report the missing answers.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Grants location and both BLE permissions, declares the LE feature and switches the Bluetooth
     * adapter and Wi-Fi on, so that the Wi-Fi and BLE halves of a scan can both start.
     */
    private void radiosOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    @Test
    public void preScanMergesWifiAndBleReportsAtTheIntervalAndRefusesASecondScan() throws Exception {
        radiosOn();
        // Only the first of these two networks matches a prefix, and it shares the name axy01 with
        // one of the BLE adverts sent below.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(
                ShadowScanResult.newInstance("axy01", "aa:aa:aa:aa:aa:01", "", -40, 2412),
                ShadowScanResult.newInstance("home", "aa:aa:aa:aa:aa:02", "", -40, 2412)));
        List<String> reports = new CopyOnWriteArrayList<>();
        // Names are matched against two prefixes. The scan ends after 2000 ms, and partial reports
        // are sent every 300 ms until then.
        JSONObject params = new JSONObject().put("namePrefix", new JSONArray().put("axy").put("aiDM"))
                .put("timeout", 2000).put("interval", 300);
        assertEquals(0, AxyUtils.startScan(app, params, (code, data, stopped) -> reports.add(stopped + " " + data)));
        // A second start while the first scan is still running is refused with 10201, and its
        // callback is never used.
        assertEquals(10201, AxyUtils.startScan(app, params, (code, data, stopped) -> { }));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Takes the LE callback that the running scan registered, so adverts can be injected
        // straight into it.
        android.bluetooth.le.ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, DeviceScannerTest.advert(adapter.getRemoteDevice("11:22:33:44:55:66"), "axy01"));
        scan.onScanResult(1, DeviceScannerTest.advert(adapter.getRemoteDevice("11:22:33:44:55:77"), "aiDM2"));
        // Waits up to 2 s for the first interval report without idling the looper.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) Thread.sleep(10);
        // An interval report carries stopped=false and already lists the BLE-only device aiDM2.
        assertTrue(reports.get(0), reports.get(0).startsWith("false ") && reports.get(0).contains("aiDM2"));
        // Advancing the clock by 3 s moves past the 2000 ms timeout, which triggers the final
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 200 && !reports.get(reports.size() - 1).startsWith("true"); i++) Thread.sleep(10);
        // substring(5) strips the five characters "true " and leaves the JSON array of merged
        // devices.
        JSONArray last = new JSONArray(reports.get(reports.size() - 1).substring(5));
        // The two adverts and the matching network collapse into two entries. The BLE-only device
        // has type "mac,ble", and axy01, seen both ways, has type "mac,wifi,ble", keyed by its BLE
        // address.
        assertEquals(2, last.length());
        assertEquals("11:22:33:44:55:77,ble", last.getJSONObject(0).getString("type"));
        assertEquals("axy01", last.getJSONObject(1).getString("name"));
        assertEquals("11:22:33:44:55:66,wifi,ble", last.getJSONObject(1).getString("type"));

        List<String> stopped = new ArrayList<>();
        assertEquals(0, AxyUtils.startScan(app, new JSONObject().put("timeout", 1000), (code, data, s) -> stopped.add("x")));
        // Stopping before the 1000 ms timeout means the callback never fires, even after the clock
        // passes the timeout by a further second.
        AxyUtils.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(100);
        assertTrue(stopped.isEmpty());
    }

    @Test
    public void aDeviceMessageFallsBackToWifiWhenBleFails() throws Exception {
        radiosOn();
        // This field is global. Pointing it at loopback makes the Wi-Fi fallback reach the test
        // socket, and the finally block restores the default so later tests are unaffected.
        Config.DeviceAp_Address = "127.0.0.1";
        // The socket binds the fixed port that DeviceScanner sends to on the device access point.
        try (DatagramSocket dev = new DatagramSocket(DeviceScanner.DEVICE_AP_PORT, InetAddress.getByName("127.0.0.1"))) {
            List<String> got = new CopyOnWriteArrayList<>();
            // The type lists both wifi and ble. With no reachable BLE device here, the BLE attempt
            // fails and the message goes over Wi-Fi within its 800 ms budget.
            JSONObject data = new JSONObject().put("machineId", "aa:aa:aa:aa:aa:01").put("name", "axy01")
                    .put("type", "11:22:33:44:55:66,wifi,ble").put("timeout", 800).put("message", "turn on");
            AxyUtils.sendDeviceMessage(app, data, (code, source, message) -> got.add(code + " " + source + " " + message));
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The fallback first asks for a network. The test waits for that request to register
            // and then reports a network as available, which lets the send proceed.
            for (int i = 0; i < 300 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(3));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            dev.receive(p);
            assertEquals("turn on", new String(p.getData(), 0, p.getLength()));
            dev.send(new DatagramPacket("ok".getBytes(), 2, p.getSocketAddress()));
            waitFor(got, 1);
            // Code 0 with source 1 shows that the reply came over Wi-Fi, which is the same source
            // number listenDevice uses for Wi-Fi events.
            assertEquals(List.of("0 1 ok"), got);
        } finally {
            Config.DeviceAp_Address = "192.168.4.1";
        }
    }

    @Test
    public void udpDataNeedsDataAndReachesADeviceOfTheTable() throws Exception {
        // When the data field is missing, the call answers 10002 straight away and never looks at
        // the table.
        assertEquals(10002, AxyUtils.sendUdpData(new JSONObject().put("deviceId", "d1"), (c, m) -> { }));
        try (DatagramSocket dev = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            DeviceModel model = new DeviceModel();
            // The chained assignment sets both the id and the name to "d1".
            model.id = model.name = "d1";
            model.ip = "127.0.0.1";
            // Port 0 lets the system choose a free port, and the device record takes whatever port
            // was bound.
            model.port = dev.getLocalPort();
            // The table entry is what lets deviceId "d1" resolve to this loopback address and
            // port.
            DBManager.updateDeviceOnline("", model);
            List<String> got = new CopyOnWriteArrayList<>();
            // A return of 0 only means the packet was sent; the reply "pong" arrives later through
            // the callback.
            assertEquals(0, AxyUtils.sendUdpData(new JSONObject().put("deviceId", "d1").put("data", "ping"), (c, m) -> got.add(c + " " + m)));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            dev.receive(p);
            dev.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
            waitFor(got, 1);
            assertEquals(List.of("0 pong"), got);
        }
        // stopUdp closes the shared client and clears the static reference.
        AxyUtils.stopUdp();
        assertNull(AxyUtils.udpClient);
    }

    @Test
    public void locationFixAndAPermissionDenial() throws Exception {
        List<Integer> states = new ArrayList<>();
        // The check asks for the location permission with request code 2001, and any denied answer
        // is reported as locationPermissionDenied.
        AxyUtils.checkLocationState(cordova, states::add);
        cordova.onRequestPermissionResult(2001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(AxyUtils.locationPermissionDenied), states);
        AxyUtils.checkLocationState(cordova, states::add); // an interrupted request answers with no results
        cordova.onRequestPermissionResult(2001, new String[0], new int[0]);
        assertEquals(List.of(AxyUtils.locationPermissionDenied, AxyUtils.locationPermissionDenied), states);

        // With the permission granted and GPS enabled, fetchLocation now reaches the location
        // manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<JSONObject> fixes = new ArrayList<>();
        AxyUtils.fetchLocation(app, false, (code, location) -> fixes.add(location));
        // Idling lets the location request register on the main looper before the fix is
        // simulated; without it the fix would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.1);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.5, fixes.get(0).getDouble("lat"), 0);
        // Passing false keeps the raw coordinates and labels them wgs84, with no conversion
        // applied.
        assertEquals("wgs84", fixes.get(0).getString("type"));
    }

    @Test
    public void theMapScreenAnswersAConfirmedPointOrACancel() throws Exception {
        List<String> got = new ArrayList<>();
        AxyUtils.openMapView(cordova, new JSONObject().put("lat", 30.5).put("lng", 114.3), (code, loc) -> got.add(code + " " + loc));
        // Takes the intent that openMapView started for a result and launches MapPickerActivity
        // with it, so the screen opens on the given point.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MapPickerActivity map = Robolectric.buildActivity(MapPickerActivity.class, intent).setup().get();
        ((EditText) map.findViewById(R.id.map_lat)).setText("31");
        map.findViewById(R.id.map_confirm).performClick();
        // The picker's result is handed back under request code 1111, which is the code
        // openMapView waits on.
        cordova.onActivityResult(1111, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("0 {\"lat\":31,\"lng\":114.3,\"type\":0}", got.get(0));
        AxyUtils.openMapView(cordova, new JSONObject(), (code, loc) -> got.add(code + " " + loc));
        // A cancelled result with no data answers 10001 with a null location.
        cordova.onActivityResult(1111, Activity.RESULT_CANCELED, null);
        assertEquals("10001 null", got.get(1));
    }

    @Test
    public void listeningReportsWifiAndBluetoothChangesUntilStopped() {
        List<String> got = new ArrayList<>();
        AxyUtils.listenDevice(app, (source, state) -> got.add(source + " " + state));
        // A Wi-Fi state broadcast is reported as source 1 with JSON that starts with the ssid, and
        // a Bluetooth STATE_OFF broadcast as source 2 with the text "off".
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("1 {\"ssid\""));
        assertEquals("2 off", got.get(1));
        // Stopping also unregisters these receivers, so the later Wi-Fi broadcast adds nothing.
        AxyUtils.stopLocationListening();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertTrue(AxyUtils.getConnectionInfo(app).contains("\"ip\""));
    }

    @Test
    public void aLoadJoinsThePreloadOfTheSameUrlAndTheCacheIsCountedAndCleared() throws Exception {
        try (PackageServer server = new PackageServer("pkg")) {
            String url = server.url("/p1.tar.gz");
            // Preloading and then loading the same URL and md5 share one download, which the
            // single server hit confirms.
            AxyUtils.preloadPackages(app, new JSONArray().put(new JSONObject().put("url", url).put("productKey", "p1").put("md5", server.md5)));
            List<String> got = new CopyOnWriteArrayList<>();
            AxyUtils.loadPackage(app, new JSONObject().put("url", url).put("productKey", "p1").put("md5", server.md5), (c, m) -> got.add(c + " " + m));
            waitFor(got, 1);
            assertTrue(got.get(0), got.get(0).startsWith("200 file://"));
            assertEquals(1, server.hits.get());
        }
        // After that load the reported cache size is still 0 B. A file placed under
        // plugins/<name>/download then makes the size non-zero.
        assertEquals("0 B", AxyUtils.getCacheSize(app));
        File big = new File(app.getFilesDir(), "plugins/big/download/x.tar.gz");
        big.getParentFile().mkdirs();
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            // setLength creates a 3,500,000-byte file without writing any data.
            f.setLength(3_500_000);
        }
        assertFalse(AxyUtils.getCacheSize(app).equals("0 B"));
        // Clearing the cache deletes that download file, and the web view is passed along as well.
        AxyUtils.clearAllCache(app, web);
        assertFalse(big.exists());
    }

    @Test
    public void languageIsStoredAppliedAndRevokedByAnEmptyOne() {
        // The tag fr-FR is stored and applied as Locale.FRANCE, both to the localized context and
        // to the localized resources.
        AxyUtils.setLanguage(activity, "fr-FR");
        assertEquals("fr-FR", AxyUtils.getLanguage(app));
        assertEquals(Locale.FRANCE, AxyUtils.getLocalizedContext(app).getResources().getConfiguration().getLocales().get(0));
        assertEquals(Locale.FRANCE, AxyUtils.getLocalizedResources(app).getConfiguration().getLocales().get(0));
        // An empty tag removes the stored choice. getLanguage then falls back to the system
        // language, and getLocalizedContext returns the application itself rather than a wrapper.
        AxyUtils.setLanguage(activity, "");
        assertEquals(AxyUtils.getSystemLanguage(), AxyUtils.getLanguage(app));
        assertEquals(app, AxyUtils.getLocalizedContext(app));
    }

    @Test
    public void nightModeChoosesTheWebViewBackgroundAndTheStatusBarStyle() throws Exception {
        // One background colour is stored for each mode, and the colour returned depends on the
        // current night mode.
        AxyUtils.setWebViewBackground(app, new JSONObject().put("light", "#EEEEEE").put("dark", "#111111"));
        assertEquals(Color.parseColor("#EEEEEE"), AxyUtils.getWebViewBackgroundColor(app));
        // Mode 2 forces dark and selects #111111. Mode 0 follows the system, which is set to no
        // night mode here, so #EEEEEE is selected.
        AxyUtils.setLocalNightMode(app, 2);
        assertEquals(Color.parseColor("#111111"), AxyUtils.getWebViewBackgroundColor(app));
        AxyUtils.setLocalNightMode(app, 0);
        app.getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_NO);
        assertEquals(Color.parseColor("#EEEEEE"), AxyUtils.getWebViewBackgroundColor(app));

        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // Each pair holds a status-bar style and the light-status-bar bit expected for it: style 1
        // clears the bit, style 2 sets it, and style 0 sets it while the system is not in night
        // mode.
        int[][] styles = {{1, 0}, {2, light}, {0, light}};
        for (int[] style : styles) {
            AxyUtils.setStatusBarStyle(activity, style[0]);
            AxyUtils.applyStatusBarStyle(activity);
            assertEquals(style[1], activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
        }
        // The style is still 0 from the last loop pass. Once forced night mode is on, style 0
        // clears the bit, which shows that it follows the night mode.
        AxyUtils.setLocalNightMode(app, 2);
        AxyUtils.applyStatusBarStyle(activity);
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
    }

    @Test
    public void theSplashShowsInItsColourAndHides() throws Exception {
        AxyUtils.showSplash(activity, new JSONObject().put("show", true).put("bgColor", "#123456"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is added as the last child of the content view.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) splash.getBackground()).getColor());
        AxyUtils.setSplashVisible(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
        // A null argument does not show the splash again; it stays hidden.
        AxyUtils.showSplash(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void thePrivacyFlowStoresConsentAndStartsStorage() {
        assertFalse(AxyUtils.isPrivacyPolicyAgreed(app));
        // Showing the policy does not count as consent; consent is recorded only by
        // agreePrivacyPolicy.
        AxyUtils.showPrivacyPolicyIfNeeded(app);
        AxyUtils.agreePrivacyPolicy(app);
        assertTrue(AxyUtils.isPrivacyPolicyAgreed(app));
        AxyUtils.initStorage(app);
        // initStorage creates an mmkv directory inside the no-backup files directory.
        assertTrue(new File(app.getNoBackupFilesDir(), "mmkv").isDirectory());
        // resetSession has to close the UDP client that was opened here, which the null reference
        // below confirms.
        AxyUtils.initUdpSocket();
        AxyUtils.resetSession(app);
        assertNull(AxyUtils.udpClient);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size()); // deleteAlias and cleanTags reach the push service
    }

    @Test
    public void bluetoothStateWithAndWithoutPermission() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The synchronous query reads the adapter directly and reports bluetoothOn without
        // requesting any permission.
        assertEquals(AxyUtils.bluetoothOn, AxyUtils.getBluetoothState(app));
        List<Integer> got = new ArrayList<>();
        AxyUtils.getBluetoothStateAsync(cordova, got::add);
        // The asynchronous query first requests permissions under code 1071 and answers only once
        // that request has been answered.
        assertTrue(got.isEmpty());
        // One grant and one denial out of the two permissions is enough for the answer to be
        // bluetoothDenied.
        cordova.onRequestPermissionResult(1071, new String[2], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(AxyUtils.bluetoothDenied), got);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // Once both permissions are held, the answer arrives at once and shows the adapter as off.
        AxyUtils.getBluetoothStateAsync(cordova, got::add);
        assertEquals(AxyUtils.bluetoothOff, (int) got.get(1));
    }

    @Test
    public void settingsPagesVersionChannelAndSystemInfo() throws Exception {
        // A known settings name opens its settings screen and returns 0. An unknown name returns
        // 10001 and starts nothing.
        assertEquals(0, AxyUtils.openSettings(activity, AxyUtils.wifiSettings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(10001, AxyUtils.openSettings(activity, "nowhere"));
        assertEquals("1.1.4", AxyUtils.getAppVersion(app).getString("version"));
        assertEquals("official", AxyUtils.getDistributionChannel(app));
        JSONObject info = AxyUtils.getSystemInfo(app);
        assertEquals("Android", info.getString("platform"));
        assertEquals(35, info.getInt("sdkInt"));
    }

    @Test
    public void signInChannelsServicesAndConfig() throws Exception {
        // An unknown sign-in channel is answered with code 10001.
        AxyUtils.startPermissionRequest(cordova, "myspace", web.callback());
        assertEquals(10001, web.json(0).getInt("code"));
        // A google sign-in with no client id stored in this test is answered with code 10008.
        AxyUtils.startPermissionRequest(cordova, "google", web.callback());
        assertEquals(10008, web.json(1).getInt("code"));
        // Each sign-in channel is reported as available or not; google stays false while Play
        // services are absent.
        JSONObject channels = AxyUtils.getAgreementInfo(app);
        assertTrue(channels.getBoolean("weibo"));
        assertFalse(channels.getBoolean("google"));
        // An unrecognised state text for this service type returns -1, and a service type with
        // missing fields returns 10001.
        assertEquals(-1, AxyUtils.invokeService(app, new JSONObject().put("serviceType", "wechat").put("text", "no-such-state")));
        assertEquals(10001, AxyUtils.invokeService(app, new JSONObject().put("serviceType", "qq")));
        AxyUtils.setConfig(app, new JSONObject().put("wechatAppID", "wx1"));
        // setConfig merges the given keys into the JSON stored under THIRD_PARTY_KEY in the
        // default preferences.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("THIRD_PARTY_KEY", "").contains("wx1"));
    }

    @Test
    public void googleSignInWithAStoredClientIdIsAnsweredThroughMainActivity() throws Exception {
        AxyUtils.setConfig(app, new JSONObject().put("googleClientID", "client-1"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The activity's own Cordova interface is read by reflection, so that sign-in results
        // routed through MainActivity reach the pending request.
        CordovaInterfaceImpl mainCordova = ReflectionHelpers.getField(main, "cordovaInterface");
        AxyUtils.startPermissionRequest(mainCordova, "google", web.callback());
        // The stored client id gets past the configuration check, and the missing Play services
        // package is then reported in msg.
        assertTrue(web.json(0).getString("msg").contains("Google Play services are missing"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GMS_PACKAGE;
        // Installing the Play services package is enough for the google channel to report as
        // available.
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertTrue(AxyUtils.getAgreementInfo(app).getBoolean("google"));
        AxyUtils.startPermissionRequest(mainCordova, "google", web.callback());
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in activity's result arrives under GoogleLogin.REQUEST_CODE, and its idToken is
        // returned to the page as data.code.
        shadowOf(main).callOnActivityResult(GoogleLogin.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("id", "ann@example.test").putExtra("displayName", "Ann").putExtra("idToken", "token-1"));
        assertEquals("token-1", web.json(1).getJSONObject("data").getString("code"));
        // An answer with no sign-in pending (as in a recreated process) is ignored.
        GoogleLogin.onActivityResult(GoogleLogin.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("idToken", "token-2"));
        // The stray second result adds no new answer, so only the two answers given earlier
        // remain.
        assertEquals(2, web.results.size());
    }

    /**
     * Lists, in broadcast order, the alias carried by every broadcast of the alias type, which are
     * the alias requests sent to the push service.
     */
    private List<String> aliasesSent() {
        List<String> aliases = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (JPushInterface.TYPE_ALIAS.equals(i.getStringExtra(JPushInterface.EXTRA_TYPE))) {
                aliases.add(i.getStringExtra(JPushInterface.EXTRA_ALIAS));
            }
        }
        return aliases;
    }

    @Test
    public void anAliasReachesThePushServiceTheNewestIsResentAnd6011Retries() throws Exception {
        AxyUtils.openPage(app, "a1");
        // A second alias requested while the first is still unanswered is held back rather than
        // sent.
        AxyUtils.openPage(app, "a2"); // while a1 is in flight
        assertEquals(List.of("a1"), aliasesSent());
        shadowOf(Looper.getMainLooper()).idle(); // the service's answer for a1 reaches MyReceiver
        // Once a1 is acknowledged, the newest held alias, a2, is sent next.
        assertEquals(List.of("a1", "a2"), aliasesSent());
        shadowOf(Looper.getMainLooper()).idle();
        // With every request answered, the receiver holds no pending alias response.
        assertNull(com.quaverel.aihome.receiver.MyReceiver.aliasOperatorResponse);

        AxyUtils.openPage(app, "a3");
        // the service answers 6011 (too frequent) before its acknowledgement is delivered
        new com.quaverel.aihome.receiver.MyReceiver().onReceive(app, new Intent(JPushInterface.ACTION_RECEIVE)
                .putExtra(JPushInterface.EXTRA_TYPE, JPushInterface.TYPE_ALIAS).putExtra(JPushInterface.EXTRA_ALIAS, "a3")
                .putExtra(JPushInterface.EXTRA_ERROR_CODE, 6011));
        // After the 6011 answer, the alias is resent after a delay. Sleeping 3.5 s allows for that
        // delay before the request list is checked.
        Thread.sleep(3500);
        // a3 appears twice because the retry sends the same alias again.
        assertEquals(List.of("a1", "a2", "a3", "a3"), aliasesSent());
        shadowOf(Looper.getMainLooper()).idle(); // the service's answers end the request
    }

    @Test
    public void theCrashGuardReportsAnUncaughtException() throws Exception {
        // The guard is installed first, so that an exception thrown on any other thread is handled
        // by it.
        AxyUtils.installCrashGuard(app);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        // join returns normally because the guard handles the exception and logs it under the tag
        // "Cockroach".
        t.join();
        assertTrue(ShadowLog.getLogsForTag("Cockroach").stream().anyMatch(l -> l.msg.contains("onUncaughtExceptionHappened")));
    }

    @Test
    public void clipboardWifiAndPageLoadsWithTheirPendingHistoryClear() throws Exception {
        AxyUtils.copyToClipboard(app, "copied");
        // Copying an empty string leaves the previous clip in place.
        AxyUtils.copyToClipboard(app, "");
        assertEquals("copied", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertFalse(AxyUtils.isWifiEnabled(app));

        int[] cleared = {0};
        RecordingWebView view = new RecordingWebView() {
            @Override public void clearHistory() { cleared[0]++; }
        };
        AxyUtils.setBaseUrl("file:///android_asset/www/index.html");
        // A null request loads the base URL set above.
        AxyUtils.loadUrl(view, cordova, null);
        AxyUtils.loadUrl(view, cordova, new JSONObject().put("url", "http://example.test/a").put("clearHistory", false));
        AxyUtils.loadUrl(view, cordova, new JSONObject().put("url", "/data/page.html"));
        assertEquals(List.of("file:///android_asset/www/index.html", "http://example.test/a", "file:///data/page.html"), view.loaded);
        // The third load asks for the default history clear. The first run performs it and the
        // second finds nothing pending, so clearHistory runs once.
        AxyUtils.runPendingNavigation();
        AxyUtils.runPendingNavigation();
        assertEquals(1, cleared[0]);
    }
}
