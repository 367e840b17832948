/*
 * Routes a login request to Google, WeChat, Alipay, Weibo or Facebook and answers the Cordova
 * CallbackContext through success() in every case, with a numeric code telling success from
 * failure. Weibo and Facebook keep the waiting callback in the static pendingCallback and their
 * SDK handles in static fields; onActivityResult must be fed activity results so those SDKs can
 * finish. Alipay instead keeps its callback and CSRF state in a closure. App ids come from a JSON
 * config that saveConfig keeps in default SharedPreferences. The JPush alias is also managed here:
 * setPendingAlias records the wanted alias, setPushAlias sends one request at a time, and
 * onAliasResult retries or resends until the acknowledged alias matches the pending one.
 */
package app.googlelogin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.quaverel.aihome.R;
import com.quaverel.aihome.wxapi.WXEntryActivity;
import com.alipay.sdk.app.OpenAuthTask;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.bugly.crashreport.CrashReport;

import com.quaverel.aihome.receiver.MyReceiver;
import cs.boantong.common.util.AxyUtils;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {
    /**
     * Returned as the error code when the user cancels a Weibo, Facebook or Alipay login.
     */
    public static final int ERROR_CANCELED = 10002;
    public static final String KEY_WECHAT_APP_ID = "wechatAppID";
    public static final String EMPTY = "";
    /**
     * Guards pendingAlias and the clearing of MyReceiver.aliasOperatorResponse, which are shared
     * between setPendingAlias and the alias result path.
     */
    public static final Object lock = new Object();

    public static final String KEY_CODE = "code";
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_NICKNAME = "nickname";
    /**
     * SharedPreferences key under which saveConfig stores the config JSON and from which the id
     * getters read it.
     */
    public static final String PREFS_KEY_THIRD_PARTY = "THIRD_PARTY_KEY";

    /**
     * Alias the app wants registered; setPendingAlias writes it under lock, and it is compared
     * with each acknowledged alias.
     */
    public static String pendingAlias;
    /**
     * Sequence number passed with every JPush alias or tag call; each call takes the current value
     * and increments it, so no two requests share one.
     */
    public static int aliasSequence = 1;
    /**
     * True from sending a setAlias request until onAliasResult accepts its answer; while it is
     * true, setPushAlias ignores new requests.
     */
    public static boolean aliasInProgress;
    /**
     * Delayed alias retry; it is cancelled whenever onAliasResult accepts a result, so at most one
     * retry stays scheduled.
     */
    public static ScheduledFuture<?> retryFuture;

    /**
     * Set by loginWeibo and cleared by onWeiboResult; onActivityResult forwards results to it only
     * while it is non-null.
     */
    public static IWBAPI weiboApi;
    /**
     * Set for a Facebook login that has to show the login UI and cleared when its callback
     * finishes; onActivityResult forwards to it only while it is non-null.
     */
    public static CallbackManager facebookCallbackManager;

    /**
     * Common entry for the three WbAuthListener outcomes: success passes uid and token, error
     * passes only the UiError, and cancel passes all nulls.
     */
    public static void weiboCallback(String userId, String accessToken, UiError error) {
        onWeiboResult(userId, accessToken, error);
    }

    /**
     * Puts content on the system clipboard as plain text labelled "data"; the activity must still
     * be alive when this runs.
     */
    public static void copyToClipboard(WeakReference<Activity> activityRef, String content) {
        ClipboardManager clipboard = (ClipboardManager) activityRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Starts Weibo OAuth. The callback is stored before authorize runs because the result arrives
     * later, through onActivityResult and the listener, and onWeiboResult answers it.
     */
    public static void loginWeibo(Activity activity, CallbackContext callbackContext) {
        pendingCallback = callbackContext;
        AuthInfo authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", RedirectURL, EMPTY);
        weiboApi = WBAPIFactory.createWBAPI(activity);
        weiboApi.registerApp(activity, authInfo);
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        weiboApi.authorize(new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken token) {
                weiboCallback(token.getUid(), token.getAccessToken(), null);
            }

            @Override
            public void onError(UiError error) {
                weiboCallback(null, null, error);
            }

            @Override
            public void onCancel() {
                weiboCallback(null, null, null);
            }
        });
    }
    /**
     * Callback waiting for a Weibo or Facebook result; a second login on either channel before the
     * first finishes replaces it, so only the later caller is answered.
     */
    public static CallbackContext pendingCallback;

    /**
     * A non-null weiboID means success and yields channelId and code; otherwise a UiError gives
     * ERROR_UNKNOWN and no error gives ERROR_CANCELED. With nothing pending it returns at once, so
     * a repeated result after the callback was cleared is ignored.
     */
    public static void onWeiboResult(String weiboID, String token, UiError e) {
        if (pendingCallback == null) {
            return;
        }
        if (weiboID != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put(KEY_CHANNEL_ID, weiboID);
                payload.put(KEY_CODE, token);
            } catch (JSONException jsonException) {
                Log.e(LOG_TAG, "weiboReturn: ", jsonException);
            }
            pendingCallback.success(ResultBuilder.build(SUCCESS_CODE, null, payload));
            Log.i(LOG_TAG, "weiboReturn userId: " + weiboID);
        } else {
            if (e != null) {
                Log.e(LOG_TAG, "weiboReturn: " + e.errorDetail);
                pendingCallback.success(ResultBuilder.error(ERROR_UNKNOWN, "微博登录出错"));
            } else {
                pendingCallback.success(ResultBuilder.error(ERROR_CANCELED, "您取消微博登录"));
            }
        }
        // Cleared after answering so a stray later result finds nothing to answer, and the Weibo
        // handle is dropped so onActivityResult stops forwarding to it.
        pendingCallback = null;
        weiboApi = null;
    }

    /**
     * Starts Alipay account authorization. The random state and callbackContext are captured in
     * the result lambda, not stored in static fields, so overlapping Alipay logins each check
     * their own state.
     */
    public static void loginAlipay(Activity activity, CallbackContext callbackContext) {
        // random CSRF state, echoed back by Alipay in the result bundle
        byte[] stateBytes = new byte[16];
        new SecureRandom().nextBytes(stateBytes);
        // URL_SAFE and NO_PADDING make the 16 bytes 22 URL-safe characters. NO_WRAP is not set, so
        // the encoder appends a newline, and trim() removes it before the state goes into the
        // query string.
        String state = Base64.encodeToString(stateBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_CLOSE).trim();
        Map<String, String> info = new HashMap<>();
        // The state goes into the auth URL so handleAlipayResult can compare it with the state
        // echoed back.
        info.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=" + state);
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        OpenAuthTask client = new OpenAuthTask(activity);
        // Each result code, memo and bundle is passed on to handleAlipayResult together with this
        // call's state and callback.
        client.execute(activity.getString(R.string.ap_scheme), OpenAuthTask.BizType.AccountAuth, info, (resultCode, memo, resultData) -> handleAlipayResult(
                callbackContext,
                state,
                resultCode,
                memo,
                resultData
        ), true);
    }

    /**
     * Debug dump of a Bundle with one key=>value line per entry; a null bundle gives the literal
     * "null" and an empty bundle gives an empty string.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
        }
        return sb.toString();
    }

    /**
     * 根据Token判断facebook是不是已经登录
     * @param activity 上下文
     */
    public static void loginFacebook(Activity activity, CallbackContext callbackContext) {
        // If the current Facebook token has not expired, this answers at once with its user id,
        // token and profile name; otherwise it registers a callback and opens the login UI asking
        // for public_profile.
        pendingCallback = callbackContext ;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            JSONObject payload = new JSONObject();
            try {
                payload.put(KEY_CHANNEL_ID, accessToken.getUserId());
                payload.put(KEY_CODE, accessToken.getToken());
                payload.put(KEY_NICKNAME, Profile.getCurrentProfile().getName());
            } catch (JSONException jsonException) {
                Log.e(LOG_TAG, "facebookLogin: ", jsonException);
            }
            pendingCallback.success(ResultBuilder.build(SUCCESS_CODE, null, payload));
            pendingCallback = null;
        } else {
            WeakReference<Activity> activityRef = new WeakReference<>(activity);
            // A fresh CallbackManager is made for each attempt; onActivityResult forwards to it,
            // and that drives the FacebookCallback below.
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // waits up to five seconds for the profile to be fetched
                            new Thread(() -> {
                                // The profile wait runs on its own thread so the SDK callback
                                // thread is not blocked while polling.
                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put(KEY_CHANNEL_ID, loginResult.getAccessToken().getUserId());
                                    payload.put(KEY_CODE, loginResult.getAccessToken().getToken());
                                    // The checks with sleepCount 0 to 4 each sleep one second, and
                                    // the sixth check, at 5, breaks; a profile that never appears
                                    // still yields a payload, just without nickname.
                                    int sleepCount = 0;
                                    while (Profile.getCurrentProfile() == null) {
                                        if (sleepCount++ >= 5) {
                                            break;
                                        }
                                        Thread.sleep(1000);
                                        Log.e(LOG_TAG, "sleep ");
                                    }
                                    if (Profile.getCurrentProfile() != null) {
                                        payload.put(KEY_NICKNAME, Profile.getCurrentProfile().getName());
                                    }
                                } catch (JSONException | InterruptedException jsonException) {
                                    Log.e(LOG_TAG, "onSuccess: ", jsonException);
                                }
                                // The callback is read through the getter only after the wait and
                                // is answered from this background thread.
                                getPendingCallback().success(ResultBuilder.build(SUCCESS_CODE, null, payload));
                                setPendingCallback(null);
                                setFacebookCallbackManager(null);
                            }).start();
                            // The profile is requested after the polling thread starts; the thread
                            // picks it up once Profile.getCurrentProfile() becomes non-null.
                            Profile.fetchProfileForCurrentAccessToken();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error clear pendingCallback and the callback manager just
                            // as success does, so each attempt is answered once.
                            Log.i(LOG_TAG, "FacebookCancel: ");
                            getPendingCallback().success(ResultBuilder.error(ERROR_CANCELED, "您取消facebook登录"));
                            setPendingCallback(null);
                            setFacebookCallbackManager(null);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(LOG_TAG, "FacebookException: ", exception);
                            getPendingCallback().success(ResultBuilder.error(ERROR_UNKNOWN, "facebook登录出错"));
                            setPendingCallback(null);
                            setFacebookCallbackManager(null);
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
        }
    }

    /**
     * Reads the Google client id from the stored config JSON. It returns null when no config is
     * stored or the config does not parse, and empty when the key is missing because optString
     * defaults to empty; getAvailableChannels treats both as unavailable.
     */
    public static String getGoogleClientId(Context context) {
        // While isThirdPartyConfigEnabled is false this returns empty, and getAvailableChannels
        // reports google as unavailable.
        if (!isThirdPartyConfigEnabled()) {
            return EMPTY;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedConfig = prefs.getString(PREFS_KEY_THIRD_PARTY, null);
        if (TextUtils.isEmpty(storedConfig)) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(storedConfig);
            return config.optString(GOOGLE_CLIENT_ID_KEY);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getGoogleClientID: ", e);
            return null;
        }
    }

    public static Map<String, Boolean> getAvailableChannels(Context context) {
        final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"));
        final Intent aIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("alipay://"));
        Map<String, Boolean> avails = new HashMap<>(5);
        avails.put("wechat", WXEntryActivity.isWechatAvailable(context) && !TextUtils.isEmpty(getWechatAppId(context)));
        avails.put("alipay", aIntent.resolveActivity(context.getPackageManager()) != null ||
                aIntent2.resolveActivity(context.getPackageManager()) != null);
        avails.put("weibo", true);
        avails.put("facebook", true);
        avails.put("apple", false);
        avails.put("google", (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) &&
                !TextUtils.isEmpty(getGoogleClientId(context)));
        return avails;
    }

    /**
     * Same lookup as getGoogleClientId, for the WeChat app id: null when the config is absent or
     * unparsable, empty when the key is absent.
     */
    public static String getWechatAppId(Context context) {
        // With the flag false, the built-in id is returned and the stored config is not read.
        if (!isThirdPartyConfigEnabled()) {
            return "YOUR_WECHAT_APP_ID";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedConfig = prefs.getString(PREFS_KEY_THIRD_PARTY, null);
        if (TextUtils.isEmpty(storedConfig)) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(storedConfig);
            return config.optString(KEY_WECHAT_APP_ID);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getWechatAppID: ", e);
            return null;
        }
    }

    /**
     * Codes 4000, 5000 and 4001 map to fixed errors. Any other code takes the default branch,
     * which checks in order that a bundle exists, that authStatus isn't USER_CANCEL and that the
     * echoed state matches, and only then returns auth_code.
     */
    public static void handleAlipayResult(CallbackContext callbackContext, String state, int resultCode, String resultStr, Bundle resultData) {
        Log.i("ThirdPartyLogins", resultStr + "--" + resultCode);
        switch (resultCode) {
            default:
                if (resultData == null) {
                    callbackContext.success(ResultBuilder.error(ERROR_UNKNOWN, "其它错误"));
                    return;
                }
                if ("USER_CANCEL".equals(resultData.getString("authStatus"))) {
                    callbackContext.success(ResultBuilder.error(ERROR_CANCELED, "您已取消"));
                    return;
                }
                // A state different from the one made in loginAlipay is rejected with ERROR_CSRF;
                // a missing state fails too, because equals(null) is false.
                if (!state.equals(resultData.getString("state"))) {
                    callbackContext.success(ResultBuilder.error(ERROR_CSRF, "CSRF"));
                    return;
                }
                JSONObject payload = new JSONObject();
                try {
                    // If auth_code is absent, put with a null value removes the key, so the
                    // success payload is then empty.
                    payload.put(KEY_CODE, resultData.getString("auth_code"));
                } catch (JSONException jsonException) {
                    Log.e(LOG_TAG, "alipayLogin: ", jsonException);
                }
                callbackContext.success(ResultBuilder.build(SUCCESS_CODE, null, payload));
                break;
            case 4000:
                callbackContext.success(ResultBuilder.error(ERROR_UNKNOWN, "其它错误"));
                break;
            case 5000:
                callbackContext.success(ResultBuilder.error(ERROR_RETRY_LATER, "请稍后重试"));
                break;
            case 4001:
                callbackContext.success(ResultBuilder.error(ERROR_APP_NOT_INSTALLED, "您未安装支付宝App"));
                break;
        }
    }

    /**
     * The channel name is lower-cased, so "Google" and "GOOGLE" both match; a null, empty or
     * unknown channel answers ERROR_INVALID_ARGUMENT without starting a login.
     */
    public static void login(Activity activity, String channelID, CallbackContext callbackContext) {
        if (TextUtils.isEmpty(channelID)) {
            callbackContext.success(ResultBuilder.error(ERROR_INVALID_ARGUMENT, "参数为空"));
            return;
        }
        switch (channelID.toLowerCase()) {
            case "google":
                GoogleLogin.signIn(activity, callbackContext);
                break;
            case "wechat":
                WXEntryActivity.login(callbackContext);
                break;
            case "alipay":
                ThirdPartyLogin.loginAlipay(activity, callbackContext);
                break;
            case "weibo":
                ThirdPartyLogin.loginWeibo(activity, callbackContext);
                break;
            case "facebook":
                ThirdPartyLogin.loginFacebook(activity, callbackContext);
                break;
            default:
                callbackContext.success(ResultBuilder.error(ERROR_INVALID_ARGUMENT, "不支持的参数：" + channelID));
                break;
        }
    }

    /**
     * Result codes carried in every response that ResultBuilder builds, errors included.
     */
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_UNKNOWN = 10000;
    public static final int ERROR_INVALID_ARGUMENT = 10001;

    public static final int ERROR_RETRY_LATER = 10004;
    public static final int ERROR_APP_NOT_INSTALLED = 10005;

    public static final int ERROR_CSRF = 10007;

    public static final int ERROR_CODE_10003 = 10003;
    public static final int ERROR_CODE_10006 = 10006;
    public static final int ERROR_NO_CLIENT_ID = 10008;
    public static final int ERROR_NETWORK = 10009;

    /**
     * Deletes the JPush alias and clears the tags, each with its own sequence number, then logs
     * out of Facebook and clears the stored Google token.
     */
    public static void logout(Context context) {
        JPushInterface.deleteAlias(context, aliasSequence++);
        JPushInterface.cleanTags(context, aliasSequence++);
        LoginManager.getInstance().logOut();
        GoogleLogin.clearStoredToken(context);
    }

    public static final String LOG_TAG = "ThirdPartyServices";

    /**
     * Key of the Google client id inside the stored config JSON.
     */
    public static final String GOOGLE_CLIENT_ID_KEY = "googleClientID";

    /**
     * Redirect URI passed to the Weibo AuthInfo.
     */
    private static final String RedirectURL = "https://api.weibo.com/oauth2/default.html";

    public static CallbackContext getPendingCallback() {
        return pendingCallback;
    }

    /**
     * The setters return their argument so a call can be used as a value.
     */
    public static CallbackContext setPendingCallback(CallbackContext callbackContext) {
        pendingCallback = callbackContext;
        return callbackContext;
    }

    public static CallbackManager setFacebookCallbackManager(CallbackManager callbackManager) {
        facebookCallbackManager = callbackManager;
        return callbackManager;
    }

    /**
     * Must be called from the host activity's onActivityResult: Weibo and Facebook get results
     * only while one of their logins is in progress, and Google always gets them.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (weiboApi != null) {
            weiboApi.authorizeCallback(requestCode, resultCode, data);
        }
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        GoogleLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Single-thread scheduler for alias retries; setPendingAlias creates it lazily and
     * onAliasResult schedules on it.
     */
    public static ScheduledExecutorService aliasExecutor;

    public static synchronized void setPushAlias(final Context context, final String aliasID) {
        // A request made while one is in flight is dropped here. onAliasResult later compares the
        // result with pendingAlias and sends the newest value. Synchronized, so a retry and a new
        // alias can't both pass the check or share a sequence number.
        if (aliasInProgress) return;
        // The receiver hook is replaced on each send and holds only a weak reference, so it does
        // not keep the caller's context alive.
        aliasInProgress = true;
        WeakReference<Context> weakContext = new WeakReference<>(context);
        MyReceiver.aliasOperatorResponse = (code, alias) -> onAliasResult(weakContext, code, alias);
        JPushInterface.setAlias(context, aliasSequence++, aliasID);
    }

    /**
     * Results with an empty alias or code 6022 are ignored and leave aliasInProgress set.
     * Otherwise the flag is cleared and any queued retry is cancelled. Then 6011 schedules a
     * retry, any other nonzero code is logged and drops the hook, and 0 resends if pendingAlias
     * changed. Example: "a" is in flight when "b" is set, so "b" is dropped; "a" succeeds, differs
     * from "b", and "b" is sent.
     */
    public static void onAliasResult(WeakReference<Context> weakContext, int code, final String alias) {
        if (TextUtils.isEmpty(alias)) {
            return;
        } else if (6022 == code) {
            return;
        }
        aliasInProgress = false;
        if (null != retryFuture) {
            retryFuture.cancel(false);
        }
        if (6011 == code) {
            // The retry waits three seconds, and the value it sends is pendingAlias at that
            // moment, not the alias that failed.
            retryFuture = aliasExecutor.schedule(() -> retryAlias(weakContext), 3L, TimeUnit.SECONDS);
        } else if (0 != code) {
            Log.e(LOG_TAG, "[pushAlias]: alias:" + alias + ", errorCode: " + code);
            MyReceiver.aliasOperatorResponse = null;
        } else {
            boolean needSetAlias;
            synchronized (lock) {
                needSetAlias = !alias.equals(pendingAlias);
            }
            if (needSetAlias) {
                setPushAlias(weakContext.get(), pendingAlias);
            } else {
                synchronized (lock) {
                    MyReceiver.aliasOperatorResponse = null;
                }
            }
        }
    }

    /**
     * Resends whatever pendingAlias holds when the retry fires, so an alias set during the delay
     * is the one sent.
     */
    public static void retryAlias(WeakReference<Context> weakContext) {
        setPushAlias(weakContext.get(), pendingAlias);
    }

    /**
     * Entry point for alias changes: it records the wanted alias and then tries to send it, and it
     * creates the executor so onAliasResult can schedule retries later.
     */
    public static void setPendingAlias(final Context context, final String alias) {
        synchronized (lock) {
            if (null == aliasExecutor) {
                aliasExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            pendingAlias = alias;
            setPushAlias(context, alias);
        }
    }

    /**
     * 初始化远程服务，如极光推送
     *
     * @param context 应用程序上下文
     */
    public static void initSdks(final Context context) {
        // The application context is used so the SDKs don't hold a short-lived activity.
        final Context app = context.getApplicationContext();
        // disable logger
        JPushInterface.setDebugMode(false);
        JCoreInterface.setWakeEnable(app, false);
        JPushInterface.stopCrashHandler(app);
        JPushInterface.init(app);
        // Grants JPush data-collection consent; disableTracking withdraws it.
        JCollectionAuth.setAuth(app, true);
        // register wechat api
        WXEntryActivity.registerWechatApi(app);
        CrashReport.initCrashReport(app);
        CrashReport.setDeviceModel(app, Build.MODEL);
    }

    /**
     * 保存注册配置参数
     *
     * @param context 应用程序上下文
     * @param config  配置参数
     */
    public static void saveConfig(Context context, JSONObject config) {
        // A null config removes the stored entry, after which both id getters return null.
        if (null == config) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFS_KEY_THIRD_PARTY).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFS_KEY_THIRD_PARTY, config.toString()).apply();
        }
        // Re-registers the WeChat API with the new config only once the privacy policy is agreed;
        // otherwise it is not registered here.
        if (AxyUtils.isPrivacyPolicyAgreed(context)) {
            WXEntryActivity.registerWechatApi(context.getApplicationContext());
        }
    }

    /**
     * Whether the app ids are read from the stored config instead of the built-in defaults.
     */
    public static boolean isThirdPartyConfigEnabled() {
        // On, so the getters read what saveConfig stores.
        return true;
    }

    /**
     * 查询微信登录状态
     *
     * @param context 上下文
     * @param channel 平台
     * @param state   查询标志
     * @return 错误码
     */
    public static int wechatStatus(Context context, String channel, final String state) {
        // Only the wechat channel is checked, case-insensitively; any other channel returns
        // ERROR_INVALID_ARGUMENT instead of a status.
        switch (channel.toLowerCase()) {
            case "wechat":
                return WXEntryActivity.checkStatus(context, state);
            default:
                return ERROR_INVALID_ARGUMENT;
        }
    }

    /**
     * Turns JPush debug logging off and withdraws the collection consent that initSdks grants.
     */
    public static void disableTracking(Context context) {
        JPushInterface.setDebugMode(false);
        JCollectionAuth.setAuth(context, false);
    }
}
