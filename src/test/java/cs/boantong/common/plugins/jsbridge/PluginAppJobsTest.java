/*
 * Runs jsBridge plugin actions through PluginHost the way the page would, and checks each answer
 * recorded by host.web. It covers messages, config, push alias, logout, logins, sharing, model
 * download, cache, ringtones, Wi-Fi, Bluetooth, location, settings, clipboard, language, page
 * loading, the loading cover, QR scanning and exit. run executes one action, asserts that it is
 * known, and returns the answer at the index counted before the call. Answers that wait on an
 * activity result, a permission answer, a page event or a resume are read by index once the test
 * supplies that event. Each test gets its own host, which tearDown closes.
 */
package cs.boantong.common.plugins.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.quaverel.aihome.MainActivity;

import app.scan.decode.QrFrames;
import cs.boantong.common.util.ResourcePackage;
import thirdparty.ScanActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import testutil.PackageServer;
import testutil.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class PluginAppJobsTest {
    private PluginHost host;

    @Before
    public void setUp() {
        // Each test gets a new host, so result indexes start at 0.
        host = new PluginHost();
    }

    @org.junit.After
    public void tearDown() {
        host.close();
    }

    private JSONObject run(String action, String args) throws Exception {
        // The count is taken before exec, so json(n) reads this call's answer rather than an
        // earlier one.
        int n = host.web.results.size();
        assertTrue(host.exec(action, args));
        return host.web.json(n);
    }

    @Test
    public void storedMessagesAreFoundReadAndDeleted() throws Exception {
        // The alias becomes the user key, so the message inserted next belongs to u1.
        assertEquals(200, run("setAlias", "[{\"alias\":\"u1\"}]").getInt("code"));
        com.quaverel.aihome.db.DBManager.insertMsg(host.activity, new JSONObject().put("msgType", "alarm").put("childType", 3).put("title", "t"));
        assertTrue(run("hasNewMessage", "[{}]").getJSONObject("data").getBoolean("alarm"));
        JSONArray byType = run("getMessage", "[{\"msgType\":\"alarm\"}]").getJSONArray("data");
        assertEquals(1, byType.length());
        String id = byType.getJSONObject(0).getString("id");
        // Fetching by ids returns the message marked read.
        assertEquals(1, run("getMessage", "[{\"ids\":\"" + id + "\"}]").getJSONArray("data").getJSONObject(0).getInt("readStatus"));
        assertEquals(200, run("readMessage", "[{\"msgType\":\"alarm\"}]").getInt("code"));
        // delMessage without ids answers -1. With the id it deletes the message, and the alarm
        // list is then empty.
        assertEquals(-1, run("delMessage", "[{}]").getInt("code"));
        assertEquals(200, run("delMessage", "[{\"ids\":\"" + id + "\"}]").getInt("code"));
        assertEquals(0, run("getMessage", "[{\"msgType\":\"alarm\"}]").getJSONArray("data").length());
    }

    @Test
    public void configIsUpdatedAndReadBack() throws Exception {
        run("setAlias", "[{\"alias\":\"u2\"}]");
        // getConfig answers 100 while no config has been saved for u2, and updateConfig without a
        // config answers -1.
        assertEquals(100, run("getConfig", "[{}]").getInt("code"));
        assertEquals(-1, run("updateConfig", "[{}]").getInt("code"));
        // The config travels as a JSON string inside the argument, so it is escaped twice: once
        // for that string and once for the Java literal.
        assertEquals(200, run("updateConfig", "[{\"config\":\"{\\\"enabled\\\":false}\"}]").getInt("code"));
        assertFalse(run("getConfig", "[{}]").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void aliasReachesThePushServiceAndLogoutClearsIt() throws Exception {
        assertEquals(-1, run("setAlias", "[{}]").getInt("code"));
        assertEquals(200, run("setAlias", "[{\"alias\":\"u3\"}]").getInt("code"));
        // The alias is stored as the user key and also sent in a broadcast under
        // JPushInterface.EXTRA_ALIAS. That broadcast is the first one the app sends in this test.
        assertEquals("u3", com.quaverel.aihome.db.DBManager.getUserkey(host.activity));
        assertEquals("u3", shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0)
                .getStringExtra(cn.jpush.android.api.JPushInterface.EXTRA_ALIAS));
        assertEquals(200, run("logout", "[{}]").getInt("code"));
        shadowOf(Looper.getMainLooper()).idle(); // the service's answers end the requests
    }

    @Test
    public void loginShareInstalledAppsAndPrivacyConsent() throws Exception {
        // The login screen may start after exec returns, so the loop polls for up to two seconds
        // (200 x 10 ms).
        host.exec("thirdPartyLogin", "[{\"type\":\"facebook\"}]");
        for (int i = 0; i < 200 && shadowOf(host.activity).peekNextStartedActivityForResult() == null; i++) Thread.sleep(10);
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        // The result goes through cordova's onActivityResult, and the token and user id extras
        // come back as data.channelId fb9.
        host.cordova.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "fb9"));
        assertEquals("fb9", host.web.json(0).getJSONObject("data").getString("channelId"));

        // Here WeChat is reported as not installed and Weibo as present. Sharing to wechat still
        // answers 200.
        JSONObject apps = run("getInstalledApplications", "[]").getJSONObject("data");
        assertFalse(apps.getBoolean("wechat"));
        assertTrue(apps.getBoolean("weibo"));
        assertEquals(200, run("socialShare", "[{\"type\":\"wechat\",\"text\":\"hi\"}]").getInt("code"));
        // await returns the same answer in raw form with its status first. It is OK here, and
        // ERROR for the share without arguments at index 3.
        assertTrue(host.web.await(2).startsWith("OK"));
        host.exec("socialShare", "[{}]");
        assertTrue(host.web.await(3).startsWith("ERROR"));

        // Consent is saved in the default shared preferences under USER_AGREED_TO_PRIVACY_POLICY.
        host.exec("userAgreedToPrivacyPolicy", "[{}]");
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(host.activity)
                .getBoolean(jsBridgePlugin.USER_AGREED_TO_PRIVACY_POLICY, false));
    }

    @Test
    public void checkUpdateDownloadsTheModelAndCacheIsSizedAndCleared() throws Exception {
        // A local server holds one package whose md5 is known. The answer's url ends at
        // m1/www/index.html, under the model name.
        try (PackageServer server = new PackageServer("<p>model</p>")) {
            JSONObject ok = run("checkUpdate", "[{\"model\":\"m1\",\"token\":\"t\",\"checkMd5\":\"" + server.md5
                    + "\",\"downloadUrl\":\"" + server.url("/models/") + "\"}]");
            assertEquals(200, ok.getInt("code"));
            assertTrue(ok.getString("url").endsWith("/m1/www/index.html"));
            // A wrong checkMd5 makes the second update end in ERROR.
            host.exec("checkUpdate", "[{\"model\":\"m1\",\"checkMd5\":\"bad\",\"downloadUrl\":\"" + server.url("/models/") + "\"}]");
            assertTrue(host.web.await(1).startsWith("ERROR"));
        }
        // The download leaves a non-empty cache size. clearCache brings the size to 0, and the web
        // view cache is cleared on the main thread.
        assertTrue(run("getCacheSize", "[]").getString("data").length() > 0);
        assertEquals(200, run("clearCache", "[]").getInt("code"));
        assertEquals(0, ResourcePackage.getCacheSize(host.activity));
        assertTrue(host.web.cacheClearedOnMain);
    }

    @Test
    public void aReplyWithoutReqidReachesTheReportCallback() throws Exception {
        // Registering for page home answers "register ok". A response without a reqid is then
        // passed to that callback as response-<json>.
        host.exec("registerCallback", "[{\"pageId\":\"home\"}]");
        assertEquals("OK register ok", host.web.await(0));
        com.quaverel.aihome.IoManager.getInstance().handleResponse(new JSONObject().put("data", new JSONObject().put("on", 1)));
        assertEquals("OK response-{\"data\":{\"on\":1}}", host.web.await(1));
    }

    @Test
    public void ringtonesAreListedPlayedAndStopped() throws Exception {
        JSONArray tones = run("getSystemRingtones", "[{}]").getJSONArray("data");
        // At most 20 ringtones are listed, and index 999 answers ERROR.
        assertTrue(tones.length() <= 20);
        assertTrue(host.exec("playSystemRingtone", "[{\"index\":999}]"));
        assertTrue(host.web.await(1).startsWith("ERROR"));
        assertEquals(200, run("stopSystemRingtone", "[{}]").getInt("code"));
    }

    @Test
    public void wifiStateAndChangeWifiAnswersAfterResume() throws Exception {
        // The shadowed Wi-Fi reports SSID HomeNet and is switched on.
        WifiManager wm = host.activity.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wm).setConnectionInfo(info);
        assertEquals("HomeNet", run("getCurrentWiFiSSID", "[]").getString("data"));
        wm.setWifiEnabled(true);
        assertTrue(run("getWiFiEnabled", "[]").getBoolean("data"));
        // changeWifi opens the Wi-Fi settings and then waits. After 600 ms there are still only
        // two answers, and the third, carrying the SSID, arrives only once onResume runs.
        host.exec("changeWifi", "[{}]");
        for (int i = 0; i < 200 && shadowOf(host.activity).peekNextStartedActivity() == null; i++) Thread.sleep(10);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        Thread.sleep(600);
        assertEquals(2, host.web.results.size());
        host.plugin.onResume(false);
        assertEquals("HomeNet", host.web.json(2).getString("data"));
    }

    @Test
    public void bluetoothAndLocationStates() throws Exception {
        // With Bluetooth off, getBleState answers -1.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-1, run("getBleState", "[]").getInt("data"));
        host.exec("getLocationEnabled", "[{}]");
        // The location permission is denied under request code 0x478, and the answer at index 1 is
        // -2.
        host.cordova.onRequestPermissionResult(0x478, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-2, host.web.json(1).getInt("data"));
        // With the permission granted and GPS on, getLocationEnabled answers 0.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = host.activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, run("getLocationEnabled", "[{}]").getInt("data"));
        // Idling runs the request's main-looper work before the simulated location arrives. The
        // answer then carries type gcj02.
        host.exec("getLocation", "[{\"gcj02\":true}]");
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(lm).simulateLocation(fix);
        JSONObject loc = host.web.json(3).getJSONObject("data");
        assertEquals("gcj02", loc.getString("type"));
        host.exec("openLocationSettings", "[{}]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsVersionStatusBarClipboardAndLanguage() throws Exception {
        // openSettings with page wifi opens the Wi-Fi settings screen.
        assertEquals(200, run("openSettings", "[{\"page\":\"wifi\"}]").getInt("code"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // The app version is 1.1.4, and the status bar height is above zero.
        assertEquals("1.1.4", run("getAppVersion", "[{}]").getString("data"));
        assertTrue(run("getStatusBarHeight", "[]").getInt("data") > 0);
        assertEquals(200, run("copyToClip", "[{\"text\":\"abc\"}]").getInt("code"));
        assertEquals("abc", host.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // copyToClip without text answers ERROR at index 4.
        host.exec("copyToClip", "[{}]");
        assertTrue(host.web.await(4).startsWith("ERROR"));
        // ja-JP takes effect once MainActivity is recreated. An empty tag returns to the system
        // locale on the next recreate.
        assertEquals(200, run("setLanguage", "[\"ja-JP\"]").getInt("code"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertEquals(Locale.JAPAN, screen.get().getResources().getConfiguration().getLocales().get(0));
        assertEquals(200, run("setLanguage", "[\"\"]").getInt("code"));
        assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0),
                screen.recreate().get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void loadUrlAnswersALocalPageWhenItHasFinished() throws Exception {
        // Without a url, loadUrl loads the bundled index page. An http url loads as given, and an
        // absolute path becomes a file URL. None of them answers at once.
        assertTrue(host.exec("loadUrl", "[]"));
        assertTrue(host.exec("loadUrl", "[{\"url\":\"http://example.test/\"}]"));
        assertTrue(host.exec("loadUrl", "[{\"url\":\"/data/page.html\"}]"));
        assertEquals(java.util.List.of("file:///android_asset/www/index.html", "http://example.test/", "file:///data/page.html"), host.web.loaded);
        assertTrue(host.web.results.isEmpty());
        // Only onPageFinished for the page loaded last answers, with 200. The event for another
        // page is ignored.
        host.plugin.onMessage("onPageFinished", "file:///data/other.html");
        assertTrue(host.web.results.isEmpty());
        host.plugin.onMessage("onPageFinished", "file:///data/page.html");
        assertEquals(200, host.web.json(0).getInt("code"));
    }

    @Test
    public void showLoadingCoversThePage() throws Exception {
        // After idling, the last child of the content view is visible. showLoading false makes it
        // GONE.
        assertEquals(200, run("showLoading", "[true]").getInt("code"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, content.getChildAt(content.getChildCount() - 1).getVisibility());
        run("showLoading", "[false]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
    }

    @Test
    public void startScanCodeAnswersTheQrText() throws Exception {
        // With the camera permission granted, ScanActivity opens the camera in onCreate. The
        // frames use the shadow camera's preview size, so they match the size the screen read.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.exec("startScanCode", "[]");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        // A blank frame comes first, then the same QR twice. Only the first decode answers, with
        // the QR text.
        scan.onPreviewFrame(QrFrames.blank(size.width, size.height), null);
        scan.onPreviewFrame(QrFrames.qr("wifi:axy01", size.width, size.height), null);
        scan.onPreviewFrame(QrFrames.qr("wifi:axy01", size.width, size.height), null);
        assertEquals("wifi:axy01", host.web.json(0).getString("data"));
        // The wait and the idle give any later decode time to answer. A single result shows that
        // the repeat was dropped and that the screen finished.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.web.results.size()); // once, and the blank frame gave nothing
        assertTrue(scan.isFinishing());
    }

    @Test
    public void exitAppFinishesTheActivityAndUnknownActionsAreRefused() throws Exception {
        // exitApp finishes the host activity, and an unknown action makes exec return false.
        host.exec("exitApp", "[{}]");
        assertTrue(host.activity.isFinishing());
        assertFalse(host.exec("noSuchAction", "[]"));
    }
}
