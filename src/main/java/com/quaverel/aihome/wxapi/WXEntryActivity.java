/*
 * Bridges the WeChat SDK to Cordova callbacks. login sends an auth request that carries a random
 * state and keeps the callback in static fields. WeChat later launches this activity, whose
 * onCreate hands the intent to the SDK. onResp then matches the answer's state against the pending
 * one before answering the callback once. Every auth answer's error code is also recorded by
 * state, so checkStatus can be polled. The static state is shared between the calling plugin and
 * the short-lived activity instance, and the class lock guards it.
 */
package com.quaverel.aihome.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quaverel.aihome.ThirdPartyAppKey;
import com.quaverel.aihome.ThirdPartyLogins;
import com.quaverel.aihome.util.ResultJSON;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen WeChat opens with its answer; the login's callback gets it in the result shape of
 * the other logins.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created on demand by registerWechatApi from the application context, so it outlives any
     * activity.
     */
    private static IWXAPI api;
    /**
     * The pending login. It is cleared when its answer is delivered, so it fires at most once.
     */
    private static CallbackContext loginCallback;
    /**
     * The state of the pending login. An answer with a different state is recorded but not
     * delivered.
     */
    private static String loginState;
    /** The answer's error code for each login state, for checkStatus. */
    private static final Map<String, Integer> statuses = new HashMap<>();

    public static synchronized void registerWechatApi(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), ThirdPartyAppKey.WX_APP_ID, true);
        api.registerApp(ThirdPartyAppKey.WX_APP_ID);
    }

    public static boolean isWechatAvailable(Context context) {
        if (api == null) {
            registerWechatApi(context);
        }
        return api.isWXAppInstalled();
    }

    public static synchronized void login(CallbackContext callbackContext) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A random long as text, new for each attempt, lets onResp tell this answer apart from
        // answers to older requests.
        req.state = String.valueOf(new SecureRandom().nextLong());
        // Unlike share, login does not register the api. With no api, or when sendReq refuses, the
        // caller gets -2 at once and no login is left pending.
        if (api == null || !api.sendReq(req)) {
            callbackContext.success(ResultJSON.result(-2, "您未安装微信"));
            return;
        }
        // A new login replaces any pending one, and the older callback then never hears back
        // through onResp.
        loginCallback = callbackContext;
        loginState = req.state;
        // Clears any status left under this state, so checkStatus reports ERR_COMM until the new
        // answer arrives.
        statuses.remove(req.state);
    }

    /** The answer's error code for the login of that state, or ERR_COMM when none came. */
    public static synchronized int checkStatus(Context context, String state) {
        Integer status = statuses.get(state);
        // An unknown state reads as ERR_COMM, the same value an answer may itself carry.
        return status == null ? BaseResp.ErrCode.ERR_COMM : status;
    }

    public static boolean share(Context context, String text) {
        if (api == null) {
            registerWechatApi(context);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = new WXMediaMessage(new WXTextObject(text));
        req.message.description = text;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api is registered here in case this activity is the first code to need it.
        if (api == null) {
            registerWechatApi(this);
        }
        // handleIntent decodes WeChat's answer and dispatches it to onReq or onResp. The activity
        // then finishes, since it has no screen of its own.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share answers also arrive here; they are ignored and not recorded.
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        CallbackContext callback;
        // Recording the answer and claiming the pending callback happen under the class lock that
        // login also takes, so a login that starts at the same time cannot be half-overwritten.
        // The callback itself runs outside the lock.
        synchronized (WXEntryActivity.class) {
            // Every auth answer is recorded, a stale one included, before the state check.
            statuses.put(auth.state, auth.errCode);
            if (loginCallback == null || loginState == null || !loginState.equals(auth.state)) {
                return;
            }
            callback = loginCallback;
            loginCallback = null;
            loginState = null;
        }
        // Every outcome goes through success, with the code inside the result JSON: 200 with data,
        // -1 for a cancel, and -2 for any other error code such as ERR_AUTH_DENIED.
        switch (auth.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                JSONObject data = new JSONObject();
                try {
                    // The auth code goes into data under Result_Code. A JSONException from put is
                    // ignored, which leaves data empty.
                    data.put(ThirdPartyLogins.Result_Code, auth.code);
                } catch (JSONException ignore) {
                }
                callback.success(ResultJSON.result(200, "OK", data));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callback.success(ResultJSON.result(-1, "您取消微信登录"));
                break;
            default:
                callback.success(ResultJSON.result(-2, "微信登录出错"));
                break;
        }
    }
}
