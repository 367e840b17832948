/*
 * Bridges a Cordova web page to native Android features: execute matches each action name to a
 * private handler, which reads a JSON argument and answers through the CallbackContext, mostly as
 * a ResultBuilder result with a status code. Quick lookups run on the calling thread. Database,
 * UDP, CoAP, ringtone listing and device-setup work goes to Cordova's thread pool, and device
 * setup and scanning run as DeviceTask objects that stopConfig, stopScan and onResume reach later.
 * State crosses calls through fields: waitForResume links changeWifi to onResume, loadedUrl and
 * loadedUrlCallback link loadUrl to onMessage, and the static ringtone links playing to stopping.
 * initialize must run first so that the database and local IO mode are ready.
 */
package cs.boantong.common.plugins.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import app.googlelogin.ResultBuilder;
import app.googlelogin.SplashView;

import cn.jpush.android.api.JPushInterface;

import cs.boantong.common.util.AxyUtils;
import cs.boantong.common.util.ResourcePackage;
import cs.boantong.iotsdk.device.ConfigDeviceApTask;

import device.UdpClient;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.ThirdPartyLogins;
import com.quaverel.aihome.db.DBManager;
import com.quaverel.aihome.device.ConnectWifiTask;
import com.quaverel.aihome.device.DeviceTask;
import com.quaverel.aihome.device.ListSsidTask;
import com.quaverel.aihome.device.UdpTask;
import com.quaverel.aihome.receiver.MyReceiver;
import com.quaverel.aihome.socket.coap.CoAPWorker;
import com.quaverel.aihome.util.WifiUtils;

import java.util.List;
import java.util.concurrent.Future;


import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import thirdparty.ScanCodeHelper;

public class jsBridgePlugin extends CordovaPlugin {
    /**
     * Callback saved by a loadUrl call for a local page and answered by onMessage when that page
     * finishes; it is set and cleared together with loadedUrl.
     */
    private CallbackContext loadedUrlCallback;
    /**
     * Shared between changeWifi's pool thread, which sets it true and polls it every 500 ms, and
     * onResume, which clears it to end that wait.
     */
    public static boolean waitForResume = true;
    /**
     * Created by the first showLoading call and reused by every later one, so show and hide act on
     * the same SplashView.
     */
    private SplashView loadingDialog;
    private String loadedUrl;
    /**
     * SharedPreferences key that userAgreedToPrivacyPolicy sets to true.
     */
    public static final String USER_AGREED_TO_PRIVACY_POLICY = "UserAgreedToPrivacyPolicy";
    /**
     * Static so that a tone started by playSystemRingtone can be stopped by a later
     * stopSystemRingtone, or replaced by the next play, whichever plugin instance handles that
     * call.
     */
    private static Ringtone ringtone;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The database is opened here, before any action runs, because the message, config, alias
        // and device handlers all read or write through DBManager; IO is then put into local mode
        // as the starting state.
        DBManager.initDb(cordova.getContext());
        IoManager.getInstance().switchIoMode(Constants.IOMode_Local);
    }

    /**
     * Back from a system page: changeWifi's wait ends, and the running device task is told.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Clearing the flag lets the changeWifi worker thread leave its polling loop and read the
        // SSID of the network the user picked.
        waitForResume = false;
        // A DeviceTask is notified only when one is current, with 0 as the argument; with no
        // current task nothing more happens on resume.
        DeviceTask task = DeviceTask.getInstance();
        if (task != null) {
            task.backFromSystemPage(0);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Dispatch is by exact, case-sensitive action name. Most handlers get the first argument
        // as a JSONObject. getJSONObject(0) throws JSONException when that argument is absent or
        // is not an object, and the exception leaves execute before any handler runs.
        if (action.equals("listDeviceAp")) {
            listDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("connectDeviceAp")) {
            connectDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("connectWifi")) {
            connectWifi(args.getJSONObject(0), callbackContext);
        } else if (action.equals("manualConnectDeviceAp")) {
            manualConnectDeviceAp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("toDevice")) {
            toDevice(args.getJSONObject(0), callbackContext);
        } else if (action.equals("toCloud")) {
            toCloud(args.getJSONObject(0), callbackContext);
        } else if (action.equals("registerCallback")) {
            registerCallback(args.getJSONObject(0), callbackContext);
        } else if (action.equals("unregisterCallback")) {
            unregisterCallback(args.getJSONObject(0), callbackContext);
        } else if (action.equals("loadUserDevice")) {
            loadUserDevice(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getDeviceIp")) {
            getDeviceIp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("checkUpdate")) {
            checkUpdate(args.getJSONObject(0), callbackContext);
        } else if (action.equals("sendUdpMessage")) {
            sendUdpMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("receiveUdpMessage")) {
            receiveUdpMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("closeUdp")) {
            closeUdp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("onUdpError")) {
            onUdpError(args.getJSONObject(0), callbackContext);
        } else if (action.equals("createUdpSocket")) {
            createUdpSocket(args.getJSONObject(0), callbackContext);
        } else if (action.equals("requestCoap")) {
            requestCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("onCoap")) {
            onCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("endCoap")) {
            endCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("closeCoap")) {
            closeCoap(args.getJSONObject(0), callbackContext);
        } else if (action.equals("changeWifi")) {
            changeWifi(args.getJSONObject(0), callbackContext);
        } else if (action.equals("hasNewMessage")) {
            hasNewMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getMessage")) {
            getMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("readMessage")) {
            readMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("delMessage")) {
            delMessage(args.getJSONObject(0), callbackContext);
        } else if (action.equals("setAlias")) {
            setAlias(args.getJSONObject(0), callbackContext);
        } else if (action.equals("copyToClip")) {
            copyToClip(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getConfig")) {
            getConfig(args.getJSONObject(0), callbackContext);
        } else if (action.equals("updateConfig")) {
            updateConfig(args.getJSONObject(0), callbackContext);
        } else if (action.equals("thirdPartyLogin")) {
            thirdPartyLogin(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getSystemRingtones")) {
            getSystemRingtones(args.getJSONObject(0), callbackContext);
        } else if (action.equals("playSystemRingtone")) {
            playSystemRingtone(args.getJSONObject(0), callbackContext);
        } else if (action.equals("stopSystemRingtone")) {
            stopSystemRingtone(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getCurrentWiFiSSID")) {
            // These two actions read no arguments, so null is passed instead of parsing args.
            getCurrentWiFiSSID(null, callbackContext);
        } else if (action.equals("getBleState")) {
            getBleState(null, callbackContext);
        } else if (action.equals("openSettings")) {
            // openSettings and the later array-based handlers pick their own element with opt
            // calls, so an empty array does not throw for them.
            openSettings(args, callbackContext);
        } else if (action.equals("socialShare")) {
            socialShare(args.getJSONObject(0), callbackContext);
        } else if (action.equals("logout")) {
            logout(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getAppVersion")) {
            getAppVersion(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getLocationEnabled")) {
            getLocationEnabled(args.getJSONObject(0), callbackContext);
        } else if (action.equals("openLocationSettings")) {
            openLocationSettings(args.getJSONObject(0), callbackContext);
        } else if (action.equals("userAgreedToPrivacyPolicy")) {
            userAgreedToPrivacyPolicy(args.getJSONObject(0), callbackContext);
        } else if (action.equals("exitApp")) {
            exitApp(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getInstalledApplications")) {
            getInstalledApplications(args, callbackContext);
        } else if (action.equals("startScanCode")) {
            startScanCode(args, callbackContext);
        } else if (action.equals("getStatusBarHeight")) {
            getStatusBarHeight(args, callbackContext);
        }else if (action.equals("getLocation")) {
            getLocation(args, callbackContext);
        } else if (action.equals("loadUrl")) {
            loadUrl(args, callbackContext);
        } else if (action.equals("getWiFiEnabled")) {
            getWiFiEnabled(args, callbackContext);
        } else if (action.equals("stopConfig")) {
            stopConfig(args, callbackContext);
        } else if (action.equals("showLoading")) {
            showLoading(args, callbackContext);
        } else if (action.equals("stopScan")) {
            stopScan(args, callbackContext);
        } else if (action.equals("getCacheSize")) {
            getCacheSize(args, callbackContext);
        } else if (action.equals("clearCache")) {
            clearCache(args, callbackContext);
        } else if (action.equals("setLanguage")) {
            setLanguage(args, callbackContext);
        } else {
            // Returning false tells Cordova the action is unknown, and Cordova reports that to the
            // page as an error. Every matched action returns true, even when its handler answers
            // later from another thread.
            return false;
        }
        return true;
    }

    /**
     * Request code passed with the fine-location permission request in getLocationEnabled.
     */
    private static final int FINE_LOCATION_CODE = 0x478;

    /**
     * 获取定位是否在打开的状态
     * <p>
     * 0 打开，-1 关闭，-2 没有权限
     */
    private void getLocationEnabled(JSONObject args, CallbackContext callbackContext) {
        // The state always goes back through success with status 200, and the int payload carries
        // it. With permission already granted, API 28 and later report whether the GPS provider is
        // on (0 or -1). Older versions report 0 without asking the provider.
        LocationManager locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int code = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1;
                callbackContext.success(ResultBuilder.buildInt(200, "", code));
            }else{
                callbackContext.success(ResultBuilder.buildInt(200, "", 0));
            }
        } else {
            // Without permission, an anonymous CordovaPlugin receives the permission result, so
            // this class needs no onRequestPermissionResult of its own. A grant runs the same GPS
            // check, and a denial or an empty grant array yields -2.
            cordova.requestPermission(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            int code = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1;
                            callbackContext.success(ResultBuilder.buildInt(200, "", code));
                        }else{
                            callbackContext.success(ResultBuilder.buildInt(200, "", 0));
                        }
                    }else{
                        callbackContext.success(ResultBuilder.buildInt(200, "", -2));
                    }
                }
            }, FINE_LOCATION_CODE, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }


    /**
     * 获取应用版本号
     */
    private void getAppVersion(JSONObject args, CallbackContext callbackContext) {
        try {
            // versionName is the user-visible version string from the app's own package info.
            // NameNotFoundException leads to an error callback instead.
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            callbackContext.success(ResultBuilder.buildString(200, "", packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.error("getAppVersion error");
            e.printStackTrace();
        }
    }

    private void exitApp(JSONObject jsonObject, CallbackContext callbackContext) {
        // Finishes the hosting activity without sending any callback first.
        cordova.getActivity().finish();
    }

    /**
     * 获取手机安装的应用程序信息
     */
    private void getInstalledApplications(JSONArray args, CallbackContext callbackContext) {
        // The installed-application data from ThirdPartyLogins is wrapped in a JSONObject and
        // returned as the payload with status 200.
        callbackContext.success(ResultBuilder.buildObject(200, "", new JSONObject(ThirdPartyLogins.getInstalledApplications(cordova.getActivity()))));
    }


    /**
     * 启动扫码，扫码结果通过回调返回
     */
    private void startScanCode(JSONArray args, CallbackContext callbackContext) {
        // The scan runs in its own activity. When it completes, the lambda receives the decoded
        // text, logs it and returns it as a 200 string result; scanActivity and format are not
        // used here.
        ScanCodeHelper.startScan(cordova.getActivity(), (scanActivity, result, format) -> {
            Log.e("scanCode", result);
            callbackContext.success(ResultBuilder.buildString(200, "", result));
        });
    }

    /**
     * 获取当前wifi的SSID
     */
    private void getCurrentWiFiSSID(JSONObject args, CallbackContext callbackContext) {

        // Only a null SSID becomes an error, sent with an empty message; any non-null name counts
        // as success.
        String ssid = ListSsidTask.getWIFISSID(this.cordova.getActivity());
        if (ssid != null) {
            callbackContext.success(ResultBuilder.buildString(200, "", ssid));
        } else {
            callbackContext.error("");
        }
    }

    /**
     * 获取蓝牙状态
     * 0 打开，-1 未打开，-3 设备不支持
     */
    private void getBleState(JSONObject jsonObject, CallbackContext callbackContext) {
        // With no default adapter the device has no Bluetooth, which is reported as -3 with status
        // 200. Returning here keeps isEnabled from being called on null.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            callbackContext.success(ResultBuilder.buildInt(200, "", -3));
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            callbackContext.success(ResultBuilder.buildInt(200, "", 0));
        } else {
            callbackContext.success(ResultBuilder.buildInt(200, "", -1));
        }
    }

    /**
     * 社会化分享
     *
     * @param params {type, text}
     */
    private void socialShare(final JSONObject params, final CallbackContext callbackContext) {
        // Only type is checked up front. text is read with getString, so a missing text throws
        // JSONException and ends in the 'share error' callback.
        if (!params.has("type")) {
            callbackContext.error("type == null");
            return;
        }
        try {
            ThirdPartyLogins.share(cordova.getActivity(), params.getString("type"), params.getString("text"));
            // Success is sent as soon as share returns, not when the user finishes sharing.
            callbackContext.success(ResultBuilder.build(200, ""));
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("share error");
        }

    }

    /**
     * 打开系统wifi设置页，返回应用后回调当前wifi的SSID
     */
    private void changeWifi(JSONObject params, CallbackContext callbackContext) {
        // The settings page is opened from a pool thread, which then blocks and polls every 500 ms
        // until onResume clears waitForResume; only then is the SSID read and sent. Setting the
        // flag true just before the loop discards any earlier resume, so the wait lasts until the
        // app is resumed again.
        if (params != null) {

            cordova.getThreadPool().submit(() -> {
                cordova.getActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));

                // 等待用户返回应用
                waitForResume = true;
                while (waitForResume) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The SSID is read only after the resume, so it reflects the network chosen in
                // settings.
                String ssid = ListSsidTask.getWIFISSID(cordova.getActivity());
                callbackContext.success(ResultBuilder.buildString(200, "OK", ssid));
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 获取本地存储通知信息
     */
    private void hasNewMessage(final JSONObject param, final CallbackContext callbackContext) {

        // The database read runs on a pool thread, and the JSONObject that DBManager returns is
        // sent unchanged as the payload.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JSONObject result = DBManager.hasNewMessage(jsBridgePlugin.this.cordova.getContext());
                callbackContext.success(ResultBuilder.buildObject(200, "OK", result));
            }
        });

    }

    /**
     * 获取本地存储通知信息，通过消息id或通知type
     *
     * @param param           消息id， 消息类型
     */
    private void getMessage(final JSONObject param, final CallbackContext callbackContext) {
        // msgType takes priority: when both keys are present, only the type query runs. If
        // getString fails, the value stays null and the query still runs with null. When neither
        // key is present, the reply is an error with code -1.
        if (param != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    //通过type
                    if (param.has("msgType")) {
                        String msgType = null;
                        try {
                            msgType = param.getString("msgType");
                        } catch (Exception e) {
                        }
                        JSONArray result = DBManager.selectMsg(jsBridgePlugin.this.cordova.getContext(), msgType);
                        callbackContext.success(ResultBuilder.buildArray(200, "OK", result));
                    }

                    //通过id
                    else if (param.has("ids")) {
                        String ids = null;
                        try {
                            ids = param.getString("ids");
                        } catch (Exception e) {
                        }
                        JSONArray result = DBManager.selectMsgByIds(jsBridgePlugin.this.cordova.getContext(), ids);
                        callbackContext.success(ResultBuilder.buildArray(200, "OK", result));
                    } else {
                        callbackContext.error(ResultBuilder.build(-1, "缺少msgType或ids参数"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * 将存储消息改为已读
     *
     * @param param 消息ids  消息类型
     */
    private void readMessage(final JSONObject param, final CallbackContext callbackContext) {
        // The error is sent only when neither key is present. With just ids, the first branch
        // answers, and the else-if is skipped because ids exists.
        if (param != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    //通过id
                    if (param.has("ids")) {
                        String ids = null;
                        try {
                            ids = param.getString("ids");
                        } catch (Exception e) {
                        }
                        DBManager.updateMsgStatus(ids);
                        callbackContext.success(ResultBuilder.build(200, "OK"));
                    }


                    //通过type
                    if (param.has("msgType")) {
                        String msgType = null;
                        try {
                            msgType = param.getString("msgType");
                        } catch (Exception e) {
                        }
                        // Marks every stored message of the given type as read; the ids update
                        // above needs no context.
                        DBManager.updateMsgTypeStatus(jsBridgePlugin.this.cordova.getContext(), msgType);
                        callbackContext.success(ResultBuilder.build(200, "OK"));

                    } else if (!param.has("ids")) {
                        callbackContext.error(ResultBuilder.build(-1, "缺少msgType或ids参数"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * 删除消息
     *
     * @param param 消息ids
     */
    private void delMessage(final JSONObject param, final CallbackContext callbackContext) {
        // A missing or unreadable ids is answered through success with code -1 and a message, not
        // through error. Only a non-null ids string reaches deleteMsg.
        if (param != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    //通过ids
                    String ids = null;
                    if (param.has("ids")) {
                        try {
                            ids = param.getString("ids");
                        } catch (Exception e) {
                        }
                    }

                    if (ids != null) {
                        //通过id
                        DBManager.deleteMsg(ids);
                        callbackContext.success(ResultBuilder.build(200, "OK"));
                    } else {
                        callbackContext.success(ResultBuilder.build(-1, "未选中消息"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 别名方法
     * {alias: "string"}
     */
    private void setAlias(final JSONObject args, final CallbackContext callbackContext) {
        if (args != null) {
            // The activity is captured on the calling thread and used from the pool thread. The
            // alias is stored as the user key before openPage runs.
            Context activity = cordova.getActivity();
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (args.has("alias")) {
                        try {
                            String alias = args.getString("alias");
                            DBManager.setUserKey(activity, alias);
                            AxyUtils.openPage(activity, alias);
                            callbackContext.success(ResultBuilder.build(200, "OK"));
                        } catch (Exception e) {
                            // Any exception from reading the alias, storing it or opening the page
                            // is reported like a missing alias: code -1 through success.
                            callbackContext.success(ResultBuilder.build(-1, "请设置别名"));
                        }
                    } else {
                        callbackContext.success(ResultBuilder.build(-1, "请设置别名"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * 复制内容到剪切板
     * {text: "string"}
     */
    private void copyToClip(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            Activity activity = cordova.getActivity();
            // The clipboard write is posted to the UI thread, and the callback is sent from there
            // after setPrimaryClip. A missing text key gives an error with code -1, and a failure
            // during the write gives a plain-string error.
            activity.runOnUiThread(() -> {
                if (args.has("text")) {
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // 'data' is only the clip label; the text is what the user pastes.
                        ClipData clipData = ClipData.newPlainText("data", args.getString("text"));
                        clipboardManager.setPrimaryClip(clipData);
                        callbackContext.success(ResultBuilder.build(200, "OK"));
                    } catch (Exception e) {
                        callbackContext.error("复制出错");
                    }
                } else {
                    callbackContext.error(ResultBuilder.build(-1, "请传入内容"));
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * 获取应用配置信息
     */
    private void getConfig(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            Context activity = cordova.getActivity();
            // Apart from the null-argument case, every outcome goes through success: 200 with the
            // stored config, 100 when DBManager finds none, and -100 when the read throws.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = DBManager.selectConfig(activity);
                        if (result == null) {
                            callbackContext.success(ResultBuilder.build(100, "未取到配置"));
                        } else {
                            callbackContext.success(ResultBuilder.buildObject(200, "OK", result));
                        }
                    } catch (Exception e) {
                        callbackContext.success(ResultBuilder.build(-100, "未取到配置"));
                    }

                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void updateConfig(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (args.has("config")) {
                        try {
                            // config must be a string holding JSON object text, for example
                            // config: '{"theme":1}', which parses into an object with theme 1.
                            // Text that does not parse throws and, like a missing key, is answered
                            // with code -1 through success.
                            String result = args.getString("config");
                            JSONObject data = new JSONObject(result);
                            DBManager.updateConfig(jsBridgePlugin.this.cordova.getContext(), data);
                            callbackContext.success(ResultBuilder.build(200, "OK"));
                        } catch (Exception e) {
                            callbackContext.success(ResultBuilder.build(-1, "请传入内容"));
                        }
                    } else {
                        callbackContext.success(ResultBuilder.build(-1, "请传入内容"));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * 记录用户已同意隐私政策
     */
    private void userAgreedToPrivacyPolicy(JSONObject args, CallbackContext callbackContext) {
        // The flag is saved with apply, which returns before the write reaches storage.
        // Third-party registration runs right after.
        PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit().putBoolean(USER_AGREED_TO_PRIVACY_POLICY, true).apply();
        ThirdPartyLogins.register(cordova.getActivity());
    }


    /**
     * 第三方登录
     */
    private void thirdPartyLogin(JSONObject params, CallbackContext callbackContext) {
        // 注册回调。
        cordova.setActivityResultCallback(this);
        // This plugin is registered as the activity-result receiver before login starts. A result
        // from any activity launched during login then reaches onActivityResult below, which
        // forwards it to ThirdPartyLogins. callbackContext is handed to login, which answers the
        // page.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ThirdPartyLogins.login(params, callbackContext, jsBridgePlugin.this.cordova.getActivity());
            }
        });
    }

    /**
     * 检查控制模型更新，成功时回调下载地址
     *
     * @param params {model, token, checkMd5, downloadUrl}
     */
    private void checkUpdate(JSONObject params, CallbackContext callbackContext) {
        // optString gives an empty string for any missing key, so absent fields are passed on as
        // empty instead of throwing.
        String model = params.optString("model");
        String token = params.optString("token");
        String checkMd5 = params.optString("checkMd5");
        String downloadUrl = params.optString("downloadUrl");
        ResourcePackage resourcePackage = new ResourcePackage(cordova.getActivity());
        // The outcome depends on result alone. A non-empty value is taken as the download address
        // and sent as {code:200, url}. An empty or null value sends {code:-1, msg} through error.
        resourcePackage.checkModelUpdate(model, checkMd5, downloadUrl, (code, result) -> {
            JSONObject j = new JSONObject();
            if (!TextUtils.isEmpty(result)) {
                try {
                    j.put("code", 200).put("url", result);
                } catch (JSONException e) {
                    Log.e(this.getClass().getSimpleName(), "put long: ", e);
                }

                callbackContext.success(j);
            } else {
                try {
                    j.put("code", -1).put("msg", "控制模型下载失败，请联系管理员");
                } catch (JSONException e) {
                    Log.e(this.getClass().getSimpleName(), "put long: ", e);
                }
                callbackContext.error(j);
            }
        });
    }

    private void manualConnectDeviceAp(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            // Any non-null argument is answered at once with an empty-string success; no device
            // work happens here.
            callbackContext.success("");
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * 搜索出本地的wifi，放到回调里
     *
     * @param args            参数
     * @param callbackContext 回调
     */
    private void listDeviceAp(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            // ListSsidTask builds the scan task and the pool runs it. The returned Future is then
            // given back to the task, so the task holds a handle to its own run. The task answers
            // the page itself through callbackContext.
            DeviceTask task = ListSsidTask.getInstance(this.cordova,args,callbackContext);
            Future<?> future = this.cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void listDeviceAp2(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            // Scans Wi-Fi on a pool thread and returns, as a JSON array string, one entry for each
            // network whose SSID starts with ssidKey. An exception is sent as success carrying its
            // message, and a null scan list as 'list null'.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    List<ScanResult> ssidlist = null;
                    try {
                        ssidlist = WifiUtils.getInstance(jsBridgePlugin.this.cordova.getContext()).getWifiList();
                    } catch (Throwable e) {
                        callbackContext.success(e.getMessage());
                        return;
                    }
                    WifiInfo info = WifiUtils.getInstance(jsBridgePlugin.this.cordova.getContext()).wifiManager.getConnectionInfo();
                    if (ssidlist == null) {
                        callbackContext.success("list null");
                    } else {
                        JSONArray list = new JSONArray();
                        try {
                            String ssidKey = args.getString("ssidKey");
                            for (ScanResult result : ssidlist) {
                                if (result.SSID.startsWith(ssidKey)) {

                                    JSONObject json = new JSONObject();
                                    json.put("devName", "dev_" + result.SSID);
                                    json.put("ssid", result.SSID);
                                    // cssid is the connected network when the link speed is
                                    // positive, with the quotes Android puts around SSIDs removed;
                                    // otherwise it is the first scan result's SSID. For example,
                                    // ssidKey 'dev' with scan results devA and home gives one
                                    // entry with devName dev_devA and ssid devA.
                                    if (info.getLinkSpeed() > 0) {
                                        json.put("cssid", info.getSSID().replace("\"", ""));
                                    } else {
                                        json.put("cssid", ssidlist.get(0).SSID);
                                    }
                                    list.put(json);
                                }
                            }
                        } catch (Exception e) {
                            callbackContext.success(e.getMessage());
                            return;
                        }
                        callbackContext.success(list.toString());
                    }

                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }

    }

    /**
     * 连接本地wifi
     *
     * @param args            参数
     * @param callbackContext 回调
     */
    private void connectWifi(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            // Same pattern as listDeviceAp: the task is created, submitted, and given its Future,
            // and it answers the page itself.
            DeviceTask task = ConnectWifiTask.getInstance(this.cordova.getActivity(),args,callbackContext);
            Future<?> future = this.cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 配置设备热点与wifi
     *
     * @param args            参数
     * @param callbackContext 回调
     */
    private void connectDeviceAp(JSONObject args, CallbackContext callbackContext) {
        if (args != null) {
            // The AP configuration task follows the same create, submit and setFuture order as the
            // other device tasks.
            DeviceTask task = ConfigDeviceApTask.getInstance(cordova.getActivity(),args,callbackContext);
            Future<?> future = cordova.getThreadPool().submit(task);
            task.setFuture(future);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void loadUserDevice(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            try {
                // Runs on the calling thread, and the device array is sent as its JSON string. Any
                // exception becomes an error with code -1, where String.valueOf turns a null
                // message into the text 'null'.
                JSONArray result = DBManager.loadUserDevice(null);
                callbackContext.success(result.toString());
            } catch (Exception e) {
                callbackContext.error(ResultBuilder.build(-1, String.valueOf(e.getMessage())));
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void toDevice(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            // IoManager decides how the request reaches the device and answers the page.
            IoManager.getInstance().toDevice(params, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void toCloud(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            // Cloud requests go through the same IoManager instance, which answers the page.
            IoManager.getInstance().toCloud(params, callbackContext);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void registerCallback(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            try {
                String pageId = params.getString("pageId");
                // IoManager keeps callbackContext under pageId so that later messages for that
                // page can reuse it. A missing pageId is answered at once with error -1.
                IoManager.getInstance().registerCallback(pageId, callbackContext);
            } catch (Exception e) {
                callbackContext.error(ResultBuilder.build(-1, e.getMessage()));
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void unregisterCallback(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            try {
                String pageId = params.getString("pageId");
                // Removes the callback that registerCallback stored under the same pageId.
                IoManager.getInstance().unregisterCallback(pageId);
            } catch (Exception e) {
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void getWiFiEnabled(JSONArray args, CallbackContext callbackContext) {
        // getSystemService(Class) is available from API 23. The Wi-Fi state is returned as a
        // boolean payload with status 200.
        WifiManager manager = cordova.getActivity().getSystemService(WifiManager.class);
        callbackContext.success(ResultBuilder.buildBoolean(200, "", manager.isWifiEnabled()));
    }

    public static String aliasName = "";
    /**
     * Sequence number handed to JPush calls. Each logout uses two numbers: starting at 1, the
     * first logout sends 1 and 2, and the next sends 3 and 4.
     */
    public static int JPUSHID = 1;

    /**
     * 退出登录，清除推送别名与标签
     */
    private void logout(JSONObject params, CallbackContext callbackContext) {
        // Post-increment passes the current value and then bumps it, so deleteAlias and cleanTags
        // never get the same number within one logout.
        JPushInterface.deleteAlias(cordova.getContext(), JPUSHID++);
        JPushInterface.cleanTags(cordova.getContext(), JPUSHID++);
        ThirdPartyLogins.logout();
        callbackContext.success(ResultBuilder.build(200, ""));
    }

    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 0x473;

    private void getLocation(JSONArray params, CallbackContext callbackContext) {
        JSONObject j = params.optJSONObject(0);
        // gcj02 is true only when an object is passed and its gcj02 flag is true; otherwise plain
        // coordinates are requested. Code 0 sends the location object, and any other code is
        // returned as the error code.
        AxyUtils.fetchLocation(cordova.getContext(), j != null && j.optBoolean("gcj02"), (code, location) -> {
            if (code == 0) {
                callbackContext.success(ResultBuilder.buildObject(200, "", location));
            } else {
                callbackContext.error(ResultBuilder.build(code, "定位失败"));
            }
        });
    }

    /**
     * 加载页面，本地页面加载完成后回调
     */
    private void loadUrl(JSONArray params, CallbackContext callbackContext) {
        JSONObject j = params.optJSONObject(0);
        //若是空, 加载起始页
        if (j == null) {
            webView.loadUrlIntoView(Config.getStartUrl(), false);
            // History is cleared on the UI thread because WebView calls must run there; System.gc
            // only asks for a collection.
            cordova.getActivity().runOnUiThread(() -> {
                webView.clearHistory();
                System.gc();
            });
            return;
        }

        String url = j.optString("url");
        String urlParams = j.optString("params");
        boolean isClearHistory = j.optBoolean("clearHistory", true);
        if (TextUtils.isEmpty(url)) {
            Log.e("TAG", "loadUrl: " + Config.getStartUrl() + urlParams);
            // Example: params '?page=2' loads the start URL followed by '?page=2'. Missing params
            // give an empty string, so the plain start URL loads.
            webView.loadUrlIntoView(Config.getStartUrl() + urlParams, false);
            if (isClearHistory) {
                cordova.getActivity().runOnUiThread(() -> {
                    webView.clearHistory();
                    System.gc();
                });

            }
            return;
        }
        //是否是http
        if (url.startsWith("http")) {
            //线上地址
            webView.loadUrlIntoView(url, false);
            // Load tracking is not set up for remote pages; only local pages get a completion
            // callback through onMessage.
            return;
        }
        //本地url则添加回调
        this.loadedUrl = "file://" + url;
        this.loadedUrlCallback = callbackContext;
        webView.loadUrlIntoView("file://" + url, false);
    }

    //定义onMessge方法，当loadUrl完全停止后执行
    @Override
    public Object onMessage(String id, Object data) {
        if (loadedUrl != null && "onPageFinished".equals(id) && data instanceof String) {
            if (((String) data).startsWith(loadedUrl)) {
                loadedUrlCallback.success(ResultBuilder.build(200, ""));
                loadedUrl = null;
                loadedUrlCallback = null;
            }
        }
        // The message is passed on to the base class whether or not it matched.
        return super.onMessage(id, data);
    }

    /**
     * 显示或隐藏启动画面
     */
    private void showLoading(JSONArray params, CallbackContext callbackContext) {
        if (loadingDialog == null) {
            loadingDialog = new SplashView();
        }
        // optBoolean(0) is false when the array is empty, so a call with no argument passes false
        // to show.
        loadingDialog.show(cordova.getActivity(), params.optBoolean(0));
        callbackContext.success(ResultBuilder.build(200, ""));
    }


    private void stopConfig(JSONArray params, CallbackContext callbackContext) {
        // Closes whichever DeviceTask is current; success is sent even when there is none.
        DeviceTask deviceTask = DeviceTask.getInstance();
        if (deviceTask != null) {
            deviceTask.close();
        }
        callbackContext.success(ResultBuilder.build(200, ""));
    }

    private void stopScan(JSONArray params, CallbackContext callbackContext) {
        // Success is sent right after ListSsidTask's static stop returns.
        ListSsidTask.stop();
        callbackContext.success(ResultBuilder.build(200, ""));
    }

    private void getDeviceIp(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // The device is looked up by devid, which optString makes an empty string when
                    // it is absent; no match is an error with code -1. The reply is the string
                    // form of {code:200, data:{devId, devIp}}, with an empty string for a missing
                    // id or ip.
                    JSONObject device = UdpClient.findDevice(params.optString("devid"));
                    if (device == null) {
                        callbackContext.error(ResultBuilder.build(-1, "设备不存在"));
                        return;
                    }
                    String devId = device.optString("id");
                    String devIp = device.optString("ip");
                    JSONObject result = new JSONObject();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("devId", devId);
                        json.put("devIp", devIp);
                        result.put("code", 200);
                        result.put("data", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    callbackContext.success(result.toString());
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void sendUdpMessage(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // socket, msg, ip and port are all required. Any missing one throws
                        // JSONException, answered through error with UdpTask.jsonResult(-1,
                        // message); otherwise UdpTask sends the message and answers.
                        String socket = params.getString("socket");
                        String msg = params.getString("msg");
                        String ip = params.getString("ip");
                        int port = params.getInt("port");
                        UdpTask.sendMessage(socket, msg, ip, port, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void receiveUdpMessage(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only socket is required; UdpTask gets callbackContext to answer on that
                        // socket's behalf.
                        String socket = params.getString("socket");
                        UdpTask.receiveUdpMessage(socket, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));
                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void closeUdp(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Closes the socket named by socket; a missing name is answered with the
                        // same jsonResult error as the other UDP actions.
                        String socket = params.getString("socket");
                        UdpTask.closeUdp(socket, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));

                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void onUdpError(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hands callbackContext to UdpTask as the error channel for the named
                        // socket.
                        String socket = params.getString("socket");
                        UdpTask.error(socket, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UdpTask.jsonResult(-1, e.getMessage()));

                    }
                }
            });
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void createUdpSocket(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // No fields are read; the object only has to be non-null. UdpTask creates the
                    // socket and answers through callbackContext.
                    UdpTask.createSocket(callbackContext);
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void requestCoap(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // The whole params object goes to CoAPWorker, which reads its own fields and
                    // answers; the three CoAP actions below are forwarded the same way.
                    CoAPWorker.request(params, callbackContext);
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void onCoap(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.on(params, callbackContext);
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void endCoap(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.end(params, callbackContext);
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void closeCoap(final JSONObject params, final CallbackContext callbackContext) {
        if (params != null) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    CoAPWorker.close(params, callbackContext);
                }
            });

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 获取系统铃声列表
     */
    private void getSystemRingtones(final JSONObject params, final CallbackContext callbackContext) {
        // Listing runs on a pool thread. Each of the first 20 cursor entries is named and given
        // its cursor position as index, which is the index playSystemRingtone expects.
        Context context = cordova.getContext();
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                Cursor cursor = ringtoneManager.getCursor();
                // Example: 35 tones give real_cnt 20 and indexes 0 to 19, while 8 tones give all
                // 8.
                int cnt = cursor.getCount();
                //最多只取20个铃声名字
                int real_cnt = Math.min(cnt, 20);
                JSONArray array = new JSONArray();
                for (int i = 0; i < real_cnt; i++) {
                    Ringtone ringtone = ringtoneManager.getRingtone(i);
                    try {
                        JSONObject object = new JSONObject();
                        object.put("name", ringtone.getTitle(context));
                        object.put("index", i);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is closed after the loop, once getRingtone no longer needs it.
                cursor.close();
                callbackContext.success(ResultBuilder.buildArray(200, "", array));
            }
        });

    }

    /**
     * 播放指定铃声
     *
     * @param params {index: 1}
     */
    private void playSystemRingtone(final JSONObject params, final CallbackContext callbackContext) {
        //停止并释放当前铃声
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // The field is cleared even when the old tone was not playing, so a refused index below
        // leaves no ringtone set.
        ringtone = null;
        final RingtoneManager ringtoneManager = new RingtoneManager(cordova.getContext());
        Cursor cursor = ringtoneManager.getCursor();
        try {
            int idx = params.getInt("index");
            // index must be below the cursor count; with 30 tones, an index of 30 or more is
            // refused. The count covers the whole cursor, so an index past getSystemRingtones'
            // 20-entry list can still play.
            if (idx >= cursor.getCount()) {
                cursor.close();
                callbackContext.error("此铃声不存在，数组越界");
                return;
            }
            ringtone = ringtoneManager.getRingtone(idx);
            // setLooping and setVolume exist from API 28; on earlier versions the tone plays with
            // its defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(false);
                ringtone.setVolume(1);
            }
            ringtone.play();

        } catch (JSONException e) {
            e.printStackTrace();
            cursor.close();
            callbackContext.error(ResultBuilder.build(-1, e.getMessage()));
            return;
        }
        // The cursor is closed on every path: the early return, the JSON error and the success.
        cursor.close();
        callbackContext.success(ResultBuilder.build(200, ""));

    }

    /**
     * 停止铃声
     */
    private void stopSystemRingtone(final JSONObject params, final CallbackContext callbackContext) {
        //停止并释放当前铃声
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;

        // Besides the tone held here, any ringtone MyReceiver holds is also stopped, so one call
        // silences both.
        MyReceiver.stopRingtone();
        callbackContext.success(ResultBuilder.build(200, ""));
    }

    private void getStatusBarHeight(JSONArray args, CallbackContext callbackContext) {
        Resources res = cordova.getActivity().getResources();
        // getIdentifier returns 0 when the platform dimen is not found, which leads to the error
        // at the end.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId != 0) {
            // 像素转换为dp
            int statusBar = (int) (res.getDimensionPixelSize(resId) / res.getDisplayMetrics().density + 0.5f);

            // Pixels are divided by density, then 0.5 is added before truncation, which rounds to
            // the nearest dp. For example, 72 px at density 3.0 gives 24.0 + 0.5 = 24.5, truncated
            // to 24; 59 px at 2.5 gives 23.6 + 0.5 = 24.1, also 24.
            callbackContext.success(ResultBuilder.buildInt(200, "", statusBar));
            return;
        }
        // Got nothing
        callbackContext.error("没获取到状态栏的高度");
    }

    /**
     * 设置语言
     */
    private void setLanguage(JSONArray params, CallbackContext callbackContext) {
        // optString(0) is an empty string when no language is given, and AxyUtils.setLanguage
        // receives it unchanged.
        AxyUtils.setLanguage(cordova.getActivity(), params.optString(0));
        callbackContext.success(ResultBuilder.build(200, ""));

    }

    /**
     * 清除缓存
     */
    private void clearCache(JSONArray params, CallbackContext callbackContext) {
        // Files are removed on a pool thread, and then the WebView cache is cleared on the UI
        // thread, where WebView calls must run; success is sent only after both steps.
        cordova.getThreadPool().execute(() -> {
            ResourcePackage.clearCache(cordova.getActivity());
            cordova.getActivity().runOnUiThread(() -> {
                this.webView.clearCache();
                callbackContext.success(ResultBuilder.build(200, ""));
            });
        });
    }

    private void getCacheSize(JSONArray params, CallbackContext callbackContext) {
        // The size is computed on the calling thread, and Android's Formatter turns the byte count
        // into a readable string with a unit.
        long size = ResourcePackage.getCacheSize(cordova.getActivity());
        callbackContext.success(ResultBuilder.buildString(200, "", Formatter.formatFileSize(cordova.getActivity(), size)));
    }


    private void openSettings(JSONArray params, CallbackContext callbackContext) {
        // The intent starts with the app-details settings action; the page value can change it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); //  调用系统权限设置
        if (params != null && params.optJSONObject(0) != null) {
            String page = params.optJSONObject(0).optString("page", "");
            // 'location' and 'permission' both open this app's details page by setting a package
            // URI, and 'wifi' switches the action to Wi-Fi settings. Any other value, or no
            // object, keeps the details action with no data set.
            switch (page) {
                case "location":
                case "permission":
                    intent.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
                    break;
                case "wifi":
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    break;
            }

        }
        // NEW_TASK is added for every page. Success is sent once the activity is started, not when
        // the user comes back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
        callbackContext.success(ResultBuilder.build(200, ""));
    }

    /**
     * 打开定位设置界面
     */
    private void openLocationSettings(JSONObject params, CallbackContext callbackContext) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens the system location settings with NEW_TASK added; the call returns no result to
        // the page.
        cordova.getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities started during thirdPartyLogin arrive here because that method
        // set this plugin as the result callback. They are passed to ThirdPartyLogins after the
        // base class has handled them.
        ThirdPartyLogins.onActivityResult(requestCode, resultCode, data);
    }
}
