/*
 * Static helpers for a Cordova-hosted app: stored preferences for privacy consent, language, night
 * mode, status bar style and WebView background colors; Bluetooth, location and permission checks
 * that answer through callbacks; device discovery and messaging over Wi-Fi, BLE and UDP; WebView
 * navigation; and resource package loading. All shared state sits in public static fields, so the
 * class works as one process-wide session. startScan fills namePrefixes, scanCallback and the two
 * result lists, which runPeriodicScan, finishScan and buildScanResultJson read until clearScanData
 * empties them. sendDeviceMessage keeps deviceCallback for the BLE and Wi-Fi result handlers,
 * loadUrl leaves a pendingNavigation that runPendingNavigation runs once, and loaderMap tracks
 * in-flight package loads by URL.
 */
package cs.boantong.common.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;

import app.googlelogin.MapActivityResolver;
import app.googlelogin.SplashView;
import app.googlelogin.ThirdPartyLogin;

import com.tencent.mmkv.MMKV;

import androidx.annotation.NonNull;

import com.wanjian.cockroach.Cockroach;
import com.wanjian.cockroach.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import device.DeviceScanner;
import device.LocationService;
import device.UdpClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AxyUtils {
    /**
     * Default SharedPreferences key whose boolean gates third-party SDK setup in initStorage and
     * is set only by agreePrivacyPolicy.
     */
    public static final String privacyAgreedKey = "UserAgreedToPrivacyPolicy";
    public static final String localNightModeKey = "localNightMode";//int
    public static final String languageKey = "_user_language_";

    /**
     * Fallback WebView background colors, used by getWebViewBackgroundColor when
     * setWebViewBackground has not stored an override under the matching key.
     */
    public static final int defaultLightColor = Color.parseColor("#FAFAFA");
    public static final String WEB_VIEW_BG_LIGHT_KEY = "WEB_VIEW_BG_LIGHT_KEY";
    public static final int defaultDarkColor = Color.parseColor("#242628");
    public static final String WEB_VIEW_BG_DARK_KEY = "WEB_VIEW_BG_DARK_KEY";

    //for device scan
    public static TreeSet<String> namePrefixes;//默认为axy，预扫描时根据扫到的wifi蓝牙名称过滤
    /**
     * Partial scan results: finishScan stores each list as its scanner reports and builds the
     * merged answer only once both are non-null, so null here means that scanner has not finished.
     */
    public static List<ScanResult> wifiScanResults;
    public static List<android.bluetooth.le.ScanResult> bleScanResults;
    /**
     * Set by startScan and cleared by clearScanData, so it is null outside an active scan;
     * finishScan copies it to a local before clearing.
     */
    public static ScanCallback scanCallback;
    /**
     * Holds the caller of the latest sendDeviceMessage; a second send before the first finishes
     * redirects the first send's result to the new callback.
     */
    public static SendCallback deviceCallback;

    /**
     * Setting names accepted by openSettings; any other string makes it return 10001.
     */
    public static final String locationPermission = "location_permission";
    public static final String bluetoothPermission = "bluetooth_permission";
    public static final String wifiSettings = "wifi_settings";
    public static final String bluetoothSettings = "bluetooth_settings";

    /**
     * 获取用户设置的语言，若未设置则获取系统语言
     */
    public static String getLanguage(Context context) {
        // A stored empty string counts as unset, just like a missing key, and falls back to the
        // system locale.
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(languageKey, null);
        return TextUtils.isEmpty(lang) ? getSystemLanguage() : lang;
    }


    public static void startPermissionRequest(CordovaInterface cordova, String providerName, CallbackContext callbackContext) {
        // Registers this plugin as the activity-result receiver before login starts, so the
        // sign-in activity's result is passed on to ThirdPartyLogin.onActivityResult.
        cordova.setActivityResultCallback(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                ThirdPartyLogin.onActivityResult(requestCode, resultCode, data);
            }
        });
        ThirdPartyLogin.login(cordova.getActivity(), providerName, callbackContext);
    }

    public static void agreePrivacyPolicy(Context context) {
        // Consent is stored first and the SDKs are set up right away, matching what initStorage
        // does on later launches once the flag is true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(privacyAgreedKey, true).apply();
        ThirdPartyLogin.initSdks(context);
    }

    public static boolean isPrivacyPolicyAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(privacyAgreedKey, false);
    }

    public static void copyToClipboard(Context context, String text) {
        // Null and empty text are ignored, so the clipboard keeps its old content.
        if (TextUtils.isEmpty(text)) return;
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData yourClip = ClipData.newPlainText("axy", text);
        clipboardManager.setPrimaryClip(yourClip);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = context.getSystemService(WifiManager.class);
        // A missing WifiManager is reported as Wi-Fi off rather than as an error.
        if (wm != null) {
            return wm.isWifiEnabled();
        }
        return false;
    }

    public static String getSystemLanguage() {
        // From API 24 the first entry of the user's ordered locale list wins; for example a list
        // of fr-FR then en-US returns "fr-FR".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e(logTag, "onCreate lang0: " + LocaleList.getDefault().get(0).toLanguageTag());
            Log.e(logTag, "onCreate lang0: " + LocaleList.getDefault().toLanguageTags());
            return LocaleList.getDefault().get(0).toLanguageTag();
        } else {
            return Locale.getDefault().toLanguageTag();
        }
    }


    public static String getDistributionChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the manifest meta-data entry named DistributionChannel; a package lookup
            // failure returns null.
            return appInfo.metaData.getString("DistributionChannel");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "DistributionChannel: ", e);
            return null;
        }
    }

    public static JSONObject getAppVersion(Context context) {
        JSONObject result = new JSONObject();
        // Both keys are put inside one try, so a failure on the version lookup leaves the object
        // empty.
        try {
            result.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            result.put("distribution", "___distribution___");
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.e(logTag, "[getAppVersion]: ", e);
        }
        return result;
    }

    /**
     * 初始化存储，若用户已同意隐私政策则同时初始化SDK
     *
     * @param context 上下文
     */
    public static void initStorage(Context context) {
        // MMKV files live under the no-backup directory, so they are kept out of automatic
        // backups; this must run before any MMKV instance is opened.
        MMKV.initialize(context, context.getNoBackupFilesDir() + "/mmkv");
        // SDKs are set up at startup only once consent was given; before that, agreePrivacyPolicy
        // does it at the moment of consent.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(privacyAgreedKey, false)) {
            ThirdPartyLogin.initSdks(context);
        }
    }

    /**
     * 初始化UDP通道
     */
    public static boolean initUdpSocket() {
        try {
            // Replaces any existing client without closing it; sendUdpData calls this only when
            // udpClient is null.
            udpClient = new UdpClient();
            return true;
        } catch (SocketException e) {
            Log.e(logTag, "initUDPSocket: ", e);
            return false;
        }
    }

    public static void installCrashGuard(Context context) {
        // Installed on the application context so the handler is tied to the process rather than
        // one activity.
        Cockroach.install(context.getApplicationContext(), new ExceptionHandler() {
            // This initializer runs while the handler object is built, which happens before
            // Cockroach.install is called, so it captures the handler that was in place before the
            // guard.
            public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void onMayBeBlackScreen(Throwable e) {
                Thread thread = Looper.getMainLooper().getThread();
                Log.e("Cockroach", "--->onMayBeBlackScreen:" + thread + "<---", e);
                // A likely black screen is escalated to the earlier default handler with the main
                // thread and a fresh exception, so the process ends the usual way instead of
                // staying on a blank UI.
                defaultHandler.uncaughtException(thread, new RuntimeException("black screen"));
            }

            @Override
            public void onBandageExceptionHappened(Throwable e) {
                Log.e("Cockroach", "onBandageExceptionHappened: ", e);
            }

            @Override
            public void onEnterSafeMode() {}

            @Override
            public void onUncaughtExceptionHappened(Thread thread, Throwable e) {
                Log.e("Cockroach", "--->onUncaughtExceptionHappened:" + thread + "<---", e);
            }
        });
    }

    public static JSONObject getAgreementInfo(Context context) {
        return new JSONObject(ThirdPartyLogin.getAvailableChannels(context));
    }

    /**
     * 用户未同意隐私政策时的处理
     */
    public static void showPrivacyPolicyIfNeeded(Context context) {
        // Tracking is switched off only while consent is missing; after consent this does nothing.
        boolean agreed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(privacyAgreedKey, false);
        if (agreed) return;
        ThirdPartyLogin.disableTracking(context);
    }

    /**
     * 退出第三方登录并关闭UDP通道
     */
    public static void resetSession(Context context) {
        // Logs out of third-party login first, then closes and discards the UDP client so the next
        // sendUdpData opens a new socket.
        ThirdPartyLogin.logout(context);
        stopUdp();
    }

    public static int getBluetoothState(Context context) {
        // Devices without BLE hardware report bluetoothUnsupported (2) before any system service
        // is touched.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return bluetoothUnsupported;
        }

        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "getBluetoothState: BluetoothAdapter == null");
            return bluetoothUnsupported;
        }
        // Result is one of bluetoothUnsupported (2), bluetoothOff (4) or bluetoothOn (5); this
        // synchronous form never checks runtime permissions, unlike getBluetoothStateAsync.
        return bluetoothAdapter.isEnabled() ? bluetoothOn : bluetoothOff;
    }

    public static void getBluetoothStateAsync(CordovaInterface cordova, BluetoothStateCallback callback) {
        // With no callback there is nobody to answer, so nothing is checked or requested.
        if (callback == null) return;

        if (!cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.onBluetoothState(bluetoothUnsupported);
            return;
        }

        BluetoothManager bluetoothManager = cordova.getActivity().getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "getBluetoothState: BluetoothAdapter == null");
            callback.onBluetoothState(bluetoothUnsupported);
            return;
        }
        // Android 12起需要蓝牙扫描和连接权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || (cordova.hasPermission(Manifest.permission.BLUETOOTH_SCAN) && cordova.hasPermission(Manifest.permission.BLUETOOTH_CONNECT))) {
            callback.onBluetoothState(bluetoothAdapter.isEnabled() ? bluetoothOn : bluetoothOff);
            return;
        }
        // The callback fires later from the permission result: bluetoothDenied (3) if either
        // permission is refused, otherwise on or off. When grantResults has fewer than two entries
        // the callback is not called.
        cordova.requestPermissions(new CordovaPlugin() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Request code 1071 ties this plugin's result to the request made just below.
                if (1071 != requestCode) return;
                if (grantResults.length > 1) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        callback.onBluetoothState(bluetoothDenied);
                    } else {
                        callback.onBluetoothState(bluetoothAdapter.isEnabled() ? bluetoothOn : bluetoothOff);
                    }
                }
            }
        }, 1071, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
    }


    /**
     * Codes passed to LocationStateCallback by checkLocationState.
     */
    public static final int locationEnabled = 0;
    public static final int locationDisabled = 1;
    public static final int locationPermissionDenied = 2;

    public interface BluetoothStateCallback {
        void onBluetoothState(int stateCode);
    }

    public static void checkLocationState(CordovaInterface cordova, LocationStateCallback callback) {
        if (callback == null) return;
        Context context = cordova.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With fine location granted, API 28 and up also check that the GPS provider is on; below
        // API 28 the provider is not checked and locationEnabled is reported.
        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                callback.onLocationState(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? locationDisabled : locationEnabled);
            } else {
                callback.onLocationState(locationEnabled);
            }
        } else {
            // Without the permission, one request is made with code 2001; the answer is
            // locationPermissionDenied when the result is empty or refused, otherwise the same
            // provider check as the granted branch.
            cordova.requestPermission(new CordovaPlugin() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (2001 != requestCode) return;
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            callback.onLocationState(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? locationDisabled : locationEnabled);
                        } else {
                            callback.onLocationState(locationEnabled);
                        }
                    } else {
                        callback.onLocationState(locationPermissionDenied);
                    }
                }
            }, 2001, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    public interface LocationStateCallback {
        void onLocationState(int stateCode);
    }

    public interface MapResultCallback {
        void onMapResult(int code, JSONObject location);
    }

    /**
     * Opens the map activity for result with request code 1111; absent lat, lng and type default
     * to 0 and nightMode to false.
     */
    public static void openMapView(CordovaInterface cordova, JSONObject params, MapResultCallback callback) {
        Intent intent = new Intent(cordova.getActivity(), MapActivityResolver.getActivityClass());
        intent.putExtra("lat", params.optDouble("lat", 0.0));
        intent.putExtra("lng", params.optDouble("lng", 0.0));
        intent.putExtra("type", params.optInt("type", 0));
        intent.putExtra("nightMode", params.optBoolean("nightMode"));
        cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Codes for the callback: 10001 when the user cancels, 10002 when the returned
                // "data" extra is not valid JSON, and 0 otherwise.
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onMapResult(10001, null);
                    return;
                }
                JSONObject location;
                try {
                    String result = data.getStringExtra("data");
                    // An empty or missing "data" extra still reports code 0, with a null location.
                    location = !TextUtils.isEmpty(result) ? new JSONObject(result) : null;
                } catch (JSONException e) {
                    callback.onMapResult(10002, null);
                    Log.e(logTag, "openMapView: ", e);
                    return;
                }
                callback.onMapResult(0, location);
            }
        }, intent, 1111);
    }

    public static void fetchLocation(Context context, boolean gcj02, LocationService.LocationResultCallback callback) {
        LocationService.getInstance().requestLocation(context, gcj02, callback);
    }

    public static void listenDevice(Context context, @NonNull DeviceScanner.DeviceCallback callback) {
        DeviceScanner.listen(context, callback);
    }

    /**
     * Stops both the Wi-Fi and the BLE listeners started by listenDevice.
     */
    public static void stopLocationListening() {
        DeviceScanner.stopWifiListening();
        DeviceScanner.stopBleListening();
    }

    public static String getConnectionInfo(Context context) {
        return DeviceScanner.getConnectionInfo(context);
    }

    /**
     * Source tags passed to SendCallback so the caller can tell which transport produced a result.
     */
    public static final int wifiSource = 1;
    public static final int bleSource = 2;

    public interface SendCallback {
        void onSendResult(int code, int source, String message);
    }

    /**
     * 发送WIFI或蓝牙数据
     *
     * @param data     含machineId(wifi mac地址)、name(设备名)、type(含ble时通过蓝牙发送，蓝牙失败且含wifi时改用WIFI)、timeout(发送等待超时)、message(发送的数据)
     * @param callback 发送结果回调
     */
    public static void sendDeviceMessage(Context context, JSONObject data, SendCallback callback) {
        // Reads machineId (Wi-Fi target), name, type, timeout (default 100000 when absent) and
        // message from data; missing strings become empty.
        deviceCallback = callback;
        String machineId = data.optString(machineIdKey);
        String deviceName = data.optString(nameKey);
        String type = data.optString(typeKey);
        int timeout = data.optInt(timeoutKey, 100000);
        String message = data.optString(messageKey);
        // A type containing "ble" uses BLE first; its first comma-separated token is the BLE
        // address, as built by buildScanResultJson. For example "<address>,wifi,ble" gives the
        // address and also allows a Wi-Fi fallback.
        if (type.contains("ble")) {
            String machId = type.split(",")[0];
            BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(machId);
            // The message is sent as UTF-8 bytes, and the same byte array is reused if the send
            // falls back to Wi-Fi.
            byte[] sendData = message.getBytes(StandardCharsets.UTF_8);
            DeviceScanner.sendBleData(context, device, sendData, timeout, (code, msg) -> handleBleResult(type, context, deviceName, machineId, sendData, timeout, code, msg));
            return;
        }
        // Types without "ble" go straight to Wi-Fi using machineId and the device name.
        sendWifiMessage(context, deviceName, machineId, message.getBytes(StandardCharsets.UTF_8), timeout);
    }

    public static void handleBleResult(String type, Context context, String deviceName, String machineId, byte[] sendData, int timeout, int code, String msg) {
        // Codes below 10000 are final and go to the caller as a BLE result, as does any code when
        // the type has no "wifi"; only codes of 10000 and up with a Wi-Fi entry try Wi-Fi.
        if (code < 10000 || !type.contains("wifi")) {
            deviceCallback.onSendResult(code, bleSource, msg);
            return;
        }
        // The fallback reports through onWifiMessage, so the caller gets one result tagged
        // wifiSource instead of the BLE error.
        sendWifiMessage(context, deviceName, machineId, sendData, timeout);//蓝牙无法连接时，尝试WIFI

    }

    public static void sendWifiMessage(Context context, String deviceName, String machineId, byte[] sendData, int timeout) {
        // Every Wi-Fi send, direct or fallback, reports through onWifiMessage and so through
        // deviceCallback.
        DeviceScanner.sendWifiData(context, deviceName, machineId, sendData, timeout, (wifiCode, wifiMsg) -> onWifiMessage(wifiCode, wifiMsg));
    }


    public static void onWifiMessage(int wifiCode, String wifiMsg) {
        deviceCallback.onSendResult(wifiCode, wifiSource, wifiMsg);
    }


    /**
     * Keys of the loadUrl params object; clearHistory defaults to true when absent.
     */
    public static final String urlKey = "url";
    public static final String paramsKey = "params";
    public static final String clearHistoryKey = "clearHistory";

    public static void loadUrl(CordovaWebView webView, CordovaInterface cordova, JSONObject params) {
        // The pending task is held in a static field, so it refers to the WebView only weakly; a
        // WebView destroyed before the task runs can still be collected, and the task then does
        // nothing.
        WeakReference<CordovaWebView> weakReference = new WeakReference<>(webView);
        // Null params load baseUrl and always queue a history clear.
        if (params == null) {
            webView.loadUrlIntoView(baseUrl, false);
            // Writes to pendingNavigation hold the urlKey monitor, the same lock
            // runPendingNavigation takes, so a task is never replaced while it is being run and
            // cleared.
            synchronized (urlKey) {
                pendingNavigation = () -> clearHistoryOnRun(weakReference);
            }
            return;
        }

        String url = params.optString(urlKey);
        String extParams = params.optString(paramsKey);
        boolean clearHistory = params.optBoolean(clearHistoryKey, true);

        // An empty url loads baseUrl with the params string appended as is; for example a params
        // value of "?page=2" is appended directly after baseUrl.
        if (TextUtils.isEmpty(url)) {
            Log.e("TAG", "loadUrl: " + baseUrl + extParams);
            webView.loadUrlIntoView(baseUrl + extParams, false);
            if (clearHistory) {
                synchronized (urlKey) {
                    pendingNavigation = () -> clearHistoryOnNavigate(weakReference);
                }
            }
            return;
        }
        if (url.startsWith("http")) {
            webView.loadUrlIntoView(url, false);
        } else {
            webView.loadUrlIntoView("file://" + url, false);
        }
        // Only the latest loadUrl's task is kept, because each assignment overwrites the previous
        // pending task.
        if (clearHistory) {
            synchronized (urlKey) {
                pendingNavigation = () -> clearHistoryOnLoad(weakReference);
            }
        }
    }

    /**
     * Runs the queued history clear at most once and then drops it; calling it with nothing queued
     * does nothing.
     */
    public static void runPendingNavigation() {
        synchronized (urlKey) {
            if (pendingNavigation != null) {
                pendingNavigation.run();
                pendingNavigation = null;
            }
        }
    }

    /**
     * Guarded by the urlKey monitor; null means no history clear is waiting.
     */
    public static Runnable pendingNavigation;

    /**
     * The three clearHistory helpers do the same thing: clear the WebView's back history if it
     * still exists. Which one is queued depends on the loadUrl branch that ran.
     */
    public static void clearHistoryOnRun(WeakReference<CordovaWebView> weakReference) {
        CordovaWebView webView = weakReference.get();
        if (webView == null) return;
        webView.clearHistory();
    }

    public static  void clearHistoryOnNavigate(WeakReference<CordovaWebView> weakReference) {
        CordovaWebView webView = weakReference.get();
        if (webView == null) return;
        webView.clearHistory();
    }


    public static void clearHistoryOnLoad(WeakReference<CordovaWebView> weakReference) {
        CordovaWebView webView = weakReference.get();
        if (webView == null) return;
        webView.clearHistory();
    }

    /**
     * 获取当前WebView的背景颜色
     */
    public static int getWebViewBackgroundColor(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored modes other than follow-system (0) are used as they are; follow-system asks the
        // system. For example a stored 0 on a device in dark mode resolves to MODE_NIGHT_YES (2)
        // and returns the dark color.
        int localNightMode = getLocalNightMode(context);
        if (MODE_NIGHT_YES == (MODE_NIGHT_FOLLOW_SYSTEM != localNightMode ? localNightMode : resolveNightMode(context))) {
            return preferences.getInt(WEB_VIEW_BG_DARK_KEY, defaultDarkColor);
        }
        return preferences.getInt(WEB_VIEW_BG_LIGHT_KEY, defaultLightColor);
    }



    /**
     * 设置夜间模式
     *
     * @param mode 0:跟随系统，1:关闭夜间模式，2:开启夜间模式
     */
    public static void setLocalNightMode(Context context, int mode) {
        // Values follow the constants below: 0 follow system, 1 off, 2 on; the value is not
        // range-checked here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(localNightModeKey, mode).apply();
    }

    /**
     * Local codes matching setLocalNightMode's documented values; resolveNightMode maps system
     * modes onto them.
     */
    private static final int MODE_NIGHT_NO = 1;
    private static final int MODE_NIGHT_YES = 2;
    private static final int MODE_NIGHT_FOLLOW_SYSTEM = 0;

    /**
     * 获取夜间模式
     */
    public static int getLocalNightMode(Context context) {
        // With nothing stored the app is in day mode (1), not follow-system.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(localNightModeKey, MODE_NIGHT_NO);
    }

    public static int resolveNightMode(Context context) {
        int uiMode = context
                .getSystemService(UiModeManager.class)
                .getNightMode();
        // Only explicit system NO or YES are mapped directly; other modes, such as automatic, fall
        // through to the current configuration.
        switch (uiMode) {
            case UiModeManager.MODE_NIGHT_NO:
                return MODE_NIGHT_NO;
            case UiModeManager.MODE_NIGHT_YES:
                return MODE_NIGHT_YES;
        }
        uiMode = context.getResources().getConfiguration().uiMode;
        // Masks the night bits of the configuration's uiMode, so only UI_MODE_NIGHT_YES counts as
        // night and undefined counts as day.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? MODE_NIGHT_YES : MODE_NIGHT_NO;
    }


    public static final String lightKey = "light";
    public static final String darkKey = "dark";
    /**
     * 设置{@link android.webkit.WebView}的背景颜色
     *
     * @param param {"light": "#FAFAFA", "dark": "#707070"}
     */
    public static void setWebViewBackground(Context context, JSONObject param) {
        // A null param leaves both stored colors unchanged.
        if (param == null) return;
        // Color.parseColor throws on a missing or unparsable value before apply runs, so neither
        // color is saved in that case.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(WEB_VIEW_BG_LIGHT_KEY, Color.parseColor(param.optString(lightKey)))
                .putInt(WEB_VIEW_BG_DARK_KEY, Color.parseColor(param.optString(darkKey)))
                .apply();
    }


    public static final String statusBarStyleKey = "statusBarStyle";
    /**
     * Stored status bar styles; any value other than these is handled like SYSTEM_MODE.
     */
    private static final int SYSTEM_MODE = 0;
    private static final int STYLE_LIGHT = 1;
    private static final int STYLE_DARK = 2;

    /**
     * 应用内状态栏变色：system、light、dark
     *
     * @param mode system:跟随APP夜间模式切换，light:title为白色，dark:title为黑色
     */
    public static void setStatusBarStyle(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(statusBarStyleKey, mode).apply();
    }

    /**
     * 根据{@link #statusBarStyleKey}、{@link #localNightModeKey}、系统夜间模式来设置{@link Activity}状态栏的样式
     *
     * @param activity 将对其状态栏的样式进行修改
     */
    public static void applyStatusBarStyle(Activity activity) {
        Window window = activity.getWindow();
        // With nothing stored the status bar follows the app's night mode.
        int statusBarStyle = PreferenceManager.getDefaultSharedPreferences(activity).getInt(statusBarStyleKey, SYSTEM_MODE);
        switch (statusBarStyle) {
            case SYSTEM_MODE:
            default: {
                int localNightMode = getLocalNightMode(activity);
                switch (localNightMode) {
                    // Follow-system and any unknown night mode value ask the system, then use dark
                    // status bar icons unless it is night.
                    case MODE_NIGHT_FOLLOW_SYSTEM:
                    default: {
                        int nightMode = resolveNightMode(activity);
                        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(nightMode != MODE_NIGHT_YES);
                        break;
                    }
                    // Night mode gives light status bar icons and day mode dark ones;
                    // setAppearanceLightStatusBars(true) asks for dark icons on a light bar.
                    case MODE_NIGHT_YES: {
                        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
                        break;
                    }
                    case MODE_NIGHT_NO: {
                        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                        break;
                    }
                }
                break;
            }
            // STYLE_LIGHT asks for light (white) icons and STYLE_DARK for dark icons, regardless
            // of night mode.
            case STYLE_LIGHT: {
                WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
                break;
            }
            case STYLE_DARK: {
                WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                break;
            }
        }
    }


    /**
     * 设置应用内语言
     *
     * @param activity 用于设置语言的Activity
     */
    public static void setLanguage(Activity activity, String language) {
        // An empty language removes the stored choice and applies the system language instead.
        boolean revoke = TextUtils.isEmpty(language);
        if (revoke) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(languageKey).apply();
            language = getSystemLanguage();
        }
        // Below API 25 the base context's resources are updated in place so the change shows at
        // once; newer versions rely on getLocalizedContext when a context is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Resources appResources = activity.getBaseContext().getResources();
            Configuration appConfiguration = appResources.getConfiguration();
            Locale appLocale = Locale.forLanguageTag(language);
            appConfiguration.setLocale(appLocale);
            appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
        }

        // Only an explicit language is stored; a revoke has already removed the key.
        if (revoke) return;
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(languageKey, language).apply();
    }

    /**
     * 获取使用用户设置语言的Context
     */
    public static Context getLocalizedContext(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(languageKey, null);
        // With no stored language the context is returned unchanged.
        if (TextUtils.isEmpty(lang)) return context;
        Resources resources = context.getResources();
        // A copy: the resources' own configuration is shared, and changing it would keep the
        // language after it is revoked.
        Configuration config = new Configuration(resources.getConfiguration());
        Locale targetLocale = Locale.forLanguageTag(lang);
        config.setLocale(targetLocale);
        // Below API 25 the shared resources are updated in place and the same context is returned;
        // newer versions get a new context built from the copied configuration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return context;
        }
        return context.createConfigurationContext(config);
    }

    /**
     * 获取使用用户设置语言的Resources
     */
    public static Resources getLocalizedResources(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(languageKey, null);
        // With no stored language the context's own resources are returned.
        if (TextUtils.isEmpty(lang)) return context.getResources();
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(Locale.forLanguageTag(lang));
        return context.createConfigurationContext(config).getResources();
    }



    public static void clearAllCache(Context context, CordovaWebView cordovaWebView) {
        // Clears the WebView cache and the resource package cache.
        cordovaWebView.clearCache();
        ResourcePackage.clearCache(context);
    }

    public static String getCacheSize(Context context) {
        long size = ResourcePackage.getCacheSize(context);
        // Sizes under 3000000 bytes are shown as "0 B"; larger ones use the system's file-size
        // formatting.
        if (size < 3000000L) {
            return "0 B";
        }
        return Formatter.formatFileSize(context, size);
    }


    /**
     * 打开相应的系统设置，专门处理各类权限
     */
    public static int openSettings(Activity activity, String settingName) {
        // Returns 10001 for an empty or unknown setting name and 0 after the settings screen is
        // started.
        if (TextUtils.isEmpty(settingName)) {
            return 10001;
        }
        // Starts as the app-details settings intent; the Wi-Fi and Bluetooth cases replace the
        // action, while the permission cases keep it and add this package's URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        switch (settingName) {
            case wifiSettings:
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                break;
            case locationPermission://以下两个最终都是打开权限应用详情界面，只是为了语义区分
            case bluetoothPermission:
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                break;
            case bluetoothSettings:
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            default:return 10001;
        }
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return 0;
    }


    public static final String showKey = "show";
    public static final String bgColorKey = "bgColor";

    /**
     * Holds one SplashView for the whole process; showSplash and setSplashVisible create it on
     * first use.
     */
    @SuppressLint("StaticFieldLeak")
    public static SplashView splashView;

    /**
     * 启动页设置：show、bgColor
     */
    public static void showSplash(Activity activity, JSONObject param) {
        if (splashView == null)
            splashView = new SplashView();
        // A null param just hides the splash.
        if (param == null) {
            splashView.setVisible(activity, false);
            return;
        }
        // Missing keys default to white and hidden; an unparsable color makes Color.parseColor
        // throw before configure is called.
        String bgColor = param.optString(bgColorKey, "#FFFFFF");
        boolean show = param.optBoolean(showKey, false);
        splashView.configure(activity, show, Color.parseColor(bgColor));
    }

    /**
     * 启停启动页界面
     *
     * @param activity 调用启动页的Activity
     */
    public static void setSplashVisible(Activity activity, boolean enable) {
        if (splashView == null)
            splashView = new SplashView();
        splashView.setVisible(activity, enable);
    }

    public static void openPage(Context context, String pageName) {
        ThirdPartyLogin.setPendingAlias(context, pageName);
    }

    public static void setConfig(Context context, JSONObject params) {
        ThirdPartyLogin.saveConfig(context, params);
    }

    public static final String serviceTypeKey = "serviceType";
    public static final String textKey = "text";

    public static int invokeService(Context context, JSONObject params) {
        String serviceType = params.optString(serviceTypeKey);
        // The service type and text are passed straight to ThirdPartyLogin, and its status code is
        // returned as is.
        return ThirdPartyLogin.wechatStatus(context, serviceType, params.optString(textKey));
    }

    /**
     * Keys of the device JSON used by buildScanResultJson, sendDeviceMessage, sendUdpData and the
     * package loaders; url, timeout and key names are shared between several of them.
     */
    public static final String machineIdKey = "machineId";
    public static final String deviceIdKey = "deviceId";
    public static final String nameKey = "name";
    public static final String typeKey = "type";
    public static final String productKeyKey = "productKey";
    public static final String md5Key = "md5";
    public static final String packageUrlKey = "url";
    public static final String timeoutKey = "timeout";
    public static final String messageKey = "message";
    public static final String keyKey = "key";
    public static final String dataKey = "data";

    /**
     * Wifi和BLE设备扫描回调
     */
    public interface ScanCallback {
        void onScanResult(int code, JSONArray data, boolean stopped);
    }

    /**
     * Keys of startScan's params; the scan and BLE timeouts share the key "timeout".
     */
    public static final String namePrefixKey = "namePrefix";
    public static final String defaultNamePrefix = "axy";
    public static final String scanTimeoutKey = "timeout";
    public static final String intervalKey = "interval";
    public static final String alertBluetoothKey = "alertToTurnOnBluetooth";
    public static final String bleTimeoutKey = "timeout";

    /**
     * 预扫描WiFi和BLE设备
     */
    public static int startScan(Context context, JSONObject params, ScanCallback callback) {
        // A missing callback is a programming error and throws, because scan results have no other
        // way out.
        if (callback == null) {
            Log.e(logTag, "scanDevice: ScheduledReturnData == null");
            throw new IllegalArgumentException(ScanCallback.class.getName() + " == null");
        }
        //检查是否已经开启扫描
        boolean scanning = DeviceScanner.isWifiScanning();
        // Returns 10201 when either a Wi-Fi or a BLE scan is already running, so two scans never
        // share the static fields.
        if (scanning) {
            return 10201;
        }
        scanning = DeviceScanner.isBleScanning();
        if (scanning) {
            return 10201;
        }
        JSONArray prefixes = params.optJSONArray(namePrefixKey);
        // Without a namePrefix array only names starting with "axy" match; a given array replaces
        // it completely, and the TreeSet drops duplicate prefixes.
        if (prefixes == null) {
            namePrefixes = new TreeSet<>(Collections.singletonList(defaultNamePrefix));
        } else {
            namePrefixes = new TreeSet<>();
            for (int i = 0, len = prefixes.length(); i < len; i++) {
                namePrefixes.add(prefixes.optString(i));
            }
        }
        // Defaults: 30000 ms scan timeout and no periodic results (interval 0).
        int timeout = params.optInt(scanTimeoutKey, 30000);
        int interval = params.optInt(intervalKey, 0);

        scanCallback = callback;
        // Clearing both lists makes finishScan wait for fresh reports from both scanners.
        wifiScanResults = null;
        bleScanResults = null;

        int wifiCode = DeviceScanner.startWifiScan(context, timeout, AxyUtils::onWifiResults);
        // A failed Wi-Fi start returns its code at once, and no BLE scan, executor or schedule is
        // set up.
        if (wifiCode != 0) {
            Log.e(logTag, "scanDevice: wifiCode = " + wifiCode);
            return wifiCode;
        }
        // Without BLE hardware the BLE code stays 10002, which is handled below like a failed BLE
        // start.
        int leCode = 10002;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            leCode = DeviceScanner.startBleScan(context, timeout, AxyUtils::onBleResults);
        }
        Log.i(logTag, "scanDevice: start scan");
        // finishScan ignores reports while this executor is null, so it must exist before any
        // scanner can report.
        scanExecutor = Executors.newSingleThreadExecutor();
        if (interval > 0) {
            scheduler = Executors.newScheduledThreadPool(2);
            scheduleRuns = 0;
            int mod = timeout % interval;
            int quo = timeout / interval;
            // Number of interim reports before the final one. For example timeout 30000 and
            // interval 5000 give 6 with remainder 0, so 5 reports at 5, 10, 15, 20 and 25 s,
            // leaving 30 s to the final result; interval 7000 gives 4 reports, at 7, 14, 21 and 28
            // s.
            scheduleTotal = mod == 0 ? quo - 1 : quo;
            Log.i(logTag, "scanDevice: start schedule " + scheduleTotal);
            scheduler.scheduleAtFixedRate(AxyUtils::runPeriodicScan, interval, interval, TimeUnit.MILLISECONDS);
        }
        // A failed or missing BLE scan is reported as an empty BLE list, so the final result waits
        // only for Wi-Fi and carries the BLE code.
        if (leCode != 0) {
            Log.e(logTag, "scanDevice: leCode = " + leCode);
            finishScan(leCode, null, Collections.emptyList());
        }
        // Returns 0 even when BLE could not start; that code reaches the callback instead.
        return 0;
    }

    public static void stopScan() {
        // Stops both scanners and both executors before clearing the shared data, so later scanner
        // reports find scanExecutor null and are dropped.
        DeviceScanner.stopWifiScan();
        DeviceScanner.stopBleScan();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (scanExecutor != null) {
            scanExecutor.shutdownNow();
            scanExecutor = null;
        }
        clearScanData();
    }

    public static ScheduledExecutorService scheduler;
    /**
     * scheduleRuns counts interim reports sent; scheduleTotal is the count set by startScan at
     * which the schedule shuts itself down.
     */
    public static int scheduleRuns;
    public static int scheduleTotal;
    public static void runPeriodicScan() {
        List<android.bluetooth.le.ScanResult> leScanResultList = DeviceScanner.getBleScanResults();
        // Builds an interim result from whatever both scanners have found so far.
        JSONArray data = buildScanResultJson(DeviceScanner.getWifiScanResults(), leScanResultList);
        // Read once into a local, since finishScan or stopScan may set scheduler to null from
        // another thread at any time.
        ScheduledExecutorService current = scheduler;
        if (current == null) return;
        // The callback runs as a separate task on the scheduler's pool, which is why startScan
        // creates two threads.
        current.execute(() -> notifyScanResultAsync(data));
        scheduleRuns++;
        // shutdown lets the queued callback task finish. When scheduleTotal is 0, for example an
        // interval equal to or greater than the timeout, the count never matches and the schedule
        // ends only through finishScan or stopScan.
        if (scheduleRuns == scheduleTotal) {
            current.shutdown();
        }
    }

    public static void notifyScanResultAsync(JSONArray data) {
        // Interim results always report code 0 and stopped = false.
        scanCallback.onScanResult(0, data, false);
    }

    public static ExecutorService scanExecutor;

    public static void onWifiResults(int code, List<ScanResult> scanResults) {
        // A null list becomes an empty one, because a null argument to finishScan means no news
        // from that scanner.
        if (scanResults == null) scanResults = Collections.emptyList();
        finishScan(code, scanResults, null);
    }

    public static void onBleResults(int code, List<android.bluetooth.le.ScanResult> scanResults) {
        if (scanResults == null) scanResults = Collections.emptyList();
        finishScan(code, null, scanResults);
    }

    /**
     * Synchronized because the Wi-Fi and BLE scanners can report on different threads; the merge
     * and teardown must happen exactly once.
     */
    public static synchronized void finishScan(int code, List<ScanResult> scanResults, List<android.bluetooth.le.ScanResult> leScanResults) {
        // A null executor means the scan already finished or was stopped, so late reports are
        // dropped.
        if (scanExecutor == null) return;
        if (scanResults != null)
            wifiScanResults = scanResults;
        if (leScanResults != null)
            bleScanResults = leScanResults;
        // Waits until both scanners have reported; the first report only stores its list.
        if (wifiScanResults == null || bleScanResults == null) return;
        JSONArray results = buildScanResultJson(wifiScanResults, bleScanResults);
        if (scheduler != null) {
            //取消定期扫描的任务
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Captured before clearScanData sets scanCallback to null, so the queued task still has
        // the callback.
        ScanCallback currentCallback = scanCallback;
        scanExecutor.execute(() -> notifyScanResult(currentCallback, code, results));
        // shutdown lets the queued final callback run, while the null field makes further reports
        // return at the top.
        scanExecutor.shutdown();
        scanExecutor = null;
        clearScanData();
    }

    /**
     * Final results always carry stopped = true, with the code of the scanner report that
     * completed the pair.
     */
    public static void notifyScanResult(ScanCallback callback, int code, JSONArray results) {
        callback.onScanResult(code, results, true);
    }

    /**
     * Empties and drops the results, prefixes and callback, so a new scan starts with none of the
     * last one's state.
     */
    public static void clearScanData() {
        if (wifiScanResults != null) {
            wifiScanResults.clear();
            wifiScanResults = null;
        }
        if (bleScanResults != null) {
            bleScanResults.clear();
            bleScanResults = null;
        }
        if (namePrefixes != null) {
            namePrefixes.clear();
            namePrefixes = null;
        }
        scanCallback = null;
    }

    /**
     * 预扫描时，按名称前缀筛选WiFi和BLE设备，同名的WiFi和BLE设备合并为一条
     */
    public static JSONArray buildScanResultJson(List<ScanResult> wifiScanResults, List<android.bluetooth.le.ScanResult> leScanResults) {
        // Needs namePrefixes set by startScan. For example, with prefix "axy", Wi-Fi SSID "axy_01"
        // and a BLE device also named "axy_01" give one entry: machineId is the BSSID and type is
        // the BLE address followed by ",wifi,ble".
        JSONArray jsonArray = new JSONArray();
        Map<String, JSONObject> wifiDeviceMap = new HashMap<>();
        if (wifiScanResults != null) {

            for (ScanResult scanResult : wifiScanResults) {
                boolean nameMatched = false;
                for (String namePrefix : namePrefixes) {
                    if (scanResult.SSID.startsWith(namePrefix)) {
                        nameMatched = true;
                        break;
                    }
                }

                // Wi-Fi entries are kept once per SSID, the first result winning, and only when
                // the SSID starts with some prefix.
                if (wifiDeviceMap.containsKey(scanResult.SSID) || !nameMatched)
                    continue;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt(machineIdKey, scanResult.BSSID);
                    jsonObject.putOpt(nameKey, scanResult.SSID);
                    jsonObject.putOpt(typeKey, "wifi");
                    wifiDeviceMap.put(scanResult.SSID, jsonObject);
                } catch (JSONException e) {
                    Log.e(logTag, "[for: wifiScanResults]: ", e);
                }
            }
        }

        Set<String> bleDeviceSet = new HashSet<>();
        if (leScanResults != null) {
            for (android.bluetooth.le.ScanResult scanResult : leScanResults) {
                String name = scanResult.getScanRecord().getDeviceName();
                // BLE results without an advertised name are skipped because they cannot be
                // matched.
                if (TextUtils.isEmpty(name)) continue;
                String deviceId = scanResult.getDevice().getAddress();
                boolean nameMatched = false;
                for (String namePrefix : namePrefixes) {
                    if (name.startsWith(namePrefix)) {
                        nameMatched = true;
                        break;
                    }
                }
                // A BLE name equal to a kept SSID upgrades that Wi-Fi entry's type rather than
                // adding a row; later BLE results with the same name overwrite the address in it.
                if (wifiDeviceMap.containsKey(name)) {
                    JSONObject jsonObject = wifiDeviceMap.get(name);
                    try {
                        jsonObject.putOpt(typeKey, deviceId + ",wifi,ble");
                    } catch (JSONException e) {
                        Log.e(logTag, "[for: leScanResults]: ", e);
                    }
                } else if (nameMatched && !bleDeviceSet.contains(deviceId)) {
                    bleDeviceSet.add(deviceId);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.putOpt(machineIdKey, deviceId);
                        jsonObject.putOpt(nameKey, name);
                        jsonObject.putOpt(typeKey, deviceId + ",ble");
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e(logTag, "[for: leScanResults]: ", e);
                    }
                }
            }
        }
        // Merged and Wi-Fi entries go after all BLE-only entries, in HashMap order.
        for (JSONObject jsonObject : wifiDeviceMap.values()) {
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }


    public static void stopAllScan() {
        DeviceScanner.stopAllScan();
    }

    public static final String logTag = "AxyUtils";

    /**
     * Created lazily by sendUdpData through initUdpSocket and released by stopUdp or resetSession.
     */
    public static UdpClient udpClient;

    /**
     * 通过UDP发送数据给设备，未初始化时先调用{@link #initUdpSocket()}初始化UDP通道，完成通信后调用{@link #stopUdp()}关闭
     */
    public static int sendUdpData(JSONObject params, UdpClient.UdpCallback callback) {
        // Returns 10001 when the socket cannot be opened and 10002 when data is missing or empty;
        // 0 means the send was handed to the client, with the result arriving through the
        // callback.
        if (udpClient == null) {
            if (!AxyUtils.initUdpSocket())
                return 10001;
        }
        String data = params.optString(dataKey);
        if (TextUtils.isEmpty(data)) {
            return 10002;
        }
        String deviceId = params.optString(deviceIdKey);
        // Timeout defaults to 3000 when absent; key and deviceId may be empty strings.
        int timeout = params.optInt(timeoutKey, 3000);
        udpClient.send(data, params.optString(keyKey), deviceId, timeout, callback);
        return 0;
    }

    public static void stopUdp() {
        if (udpClient == null)
            return;
        udpClient.close();
        udpClient = null;
    }


    /**
     * Codes shared by getBluetoothState and getBluetoothStateAsync.
     */
    public static final int bluetoothUnsupported = 2;
    public static final int bluetoothDenied = 3;
    public static final int bluetoothOff = 4;
    public static final int bluetoothOn = 5;


    public static JSONObject getSystemInfo(Context context) {
        JSONObject params = new JSONObject();
        String appVersion = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "getSystemInfo: ", e);
        } finally {
            try {
                params.put("model", Build.MODEL);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("appVersion", appVersion);
                // Systems whose brand check passes report "Harmony" with version and API level
                // read from system properties, and either may be "unknown"; otherwise the Android
                // release and SDK level are used.
                if (isHarmonyOs()) {
                    params.put("platform", "Harmony");
                    params.put("version", getHarmonyPlatformVersion());
                    params.put("sdkInt", getHarmonyApiVersion());
                    Log.e(logTag, "version: " + Build.DISPLAY);
                    Log.e(logTag, "sdkInt: " + Build.VERSION.SDK_INT);
                } else {
                    params.put("platform", "Android");
                    params.put("version", Build.VERSION.RELEASE);
                    params.put("sdkInt", Build.VERSION.SDK_INT);
                }
            } catch (JSONException e) {
                Log.e(logTag, "getSystemInfo: ", e);
            }
        }

        return params;
    }

    public static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }


    /**
     * Maps a package URL to the ResourcePackage loading it; entries are removed when a load ends,
     * so a URL is present only while it is in flight. It is volatile and created under loaderLock,
     * because preloadPackages and loadPackage may each create it first.
     */
    public static volatile Map<String, ResourcePackage> loaderMap;
    public static ExecutorService loaderExecutor;
    public static final Object loaderLock = new Object();

    /**
     * An empty or null list does nothing.
     */
    public static synchronized void preloadPackages(Context context, JSONArray packageList) {
        if (packageList == null || packageList.length() <= 0) {
            return;
        }
        // Double-checked creation under loaderLock, so that loadPackage, which also creates the
        // map, ends up sharing one map with this method.
        if (loaderExecutor == null || loaderMap == null) {
            synchronized (loaderLock) {
                if (loaderMap == null) {
                    loaderMap = new ConcurrentHashMap<>(10);
                }
                if (loaderExecutor == null) {
                    loaderExecutor = Executors.newSingleThreadExecutor();
                }
            }
        }

        for (int i = 0, len = packageList.length(); i < len; i++) {
            JSONObject object = packageList.optJSONObject(i);
            String url = object.optString(packageUrlKey);
            // URLs already loading or preloading are skipped, so each URL is fetched once at a
            // time.
            if (loaderMap.containsKey(url)) {
                continue;
            }
            String pk = object.optString(productKeyKey);
            String md5 = object.optString(md5Key);
            ResourcePackage resourcePackage = new ResourcePackage(context);
            loaderMap.put(url, resourcePackage);
            // The single-thread executor downloads the preloaded packages one after another in
            // list order.
            loaderExecutor.execute(() -> fetchPackage(resourcePackage, pk, md5, url));
        }
    }

    public static void fetchPackage(ResourcePackage resourcePackage, String pk, String md5, String url) {
        // Downloads with no callback, then frees the URL so a later load or preload can start it
        // again.
        resourcePackage.download(pk, md5, url, null);
        loaderMap.remove(url);
    }

    public static void loadPackage(Context context, JSONObject params, ResourcePackage.LoadCallback callback) {
        String url = params.optString(packageUrlKey);
        // A load for a URL that is already in flight attaches the callback to that ResourcePackage
        // instead of starting a second download.
        if (loaderMap != null && loaderMap.containsKey(url)) {
            ResourcePackage loading = loaderMap.get(url);
            if (loading != null) {
                loading.addCallback(callback);
                return;
            }
        }
        String pk = params.optString(productKeyKey);
        String md5 = params.optString(md5Key);
        if (loaderMap == null) {
            synchronized (loaderLock) {
                if (loaderMap == null) {
                    loaderMap = new ConcurrentHashMap<>(10);
                }
            }
        }
        ResourcePackage resourcePackage = new ResourcePackage(context);
        // Registered before load starts, so loads of the same URL made meanwhile join it through
        // addCallback.
        loaderMap.put(url, resourcePackage);
        resourcePackage.load(pk, md5, url, (code, msg) -> onPackageLoaded(url, callback, code, msg));
    }

    public static void onPackageLoaded(String url, ResourcePackage.LoadCallback callback, int code, String msg) {
        // The URL is removed before the callback runs, so a reload started from inside the
        // callback starts a new load.
        loaderMap.remove(url);
        callback.onResult(code, msg);
    }



    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the receiver passed to invoke is ignored. Any failure, such
            // as the class being absent on other devices, counts as not matching.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            if (osBrand == null) return false;
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Both version helpers return "unknown" when the property is missing or empty.
     */
    public static String getHarmonyApiVersion() {
        return getSystemProperty("hw_sc.build.os.apiversion", "unknown");
    }

    public static String getHarmonyPlatformVersion() {
        return getSystemProperty("hw_sc.build.platform.version", "unknown");
    }

    /**
     * 通过反射获取系统属性
     *
     * @param key 属性名
     * @param defaultValue 默认值
     * @return 属性值或默认值
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; any
            // failure is logged and the default returned.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method getMethod = clz.getDeclaredMethod("get", String.class);
            String value = (String) getMethod.invoke(clz, key);
            // An empty value counts as missing and gives the default.
            if (TextUtils.isEmpty(value)) return defaultValue;
            return value;
        } catch (Throwable e) {
            Log.e(logTag, "getProp: ", e);
        }
        return defaultValue;
    }

}
