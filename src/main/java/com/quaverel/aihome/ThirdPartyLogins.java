/*
 * Routes a social login request from a Cordova call to the WeChat, Alipay, Weibo or Facebook SDK
 * and answers through the caller's CallbackContext with a ResultJSON object. Alipay and an already
 * signed-in Facebook account reply inside their own flow. Weibo and Facebook authorization instead
 * finish when the host activity forwards its onActivityResult here, so the pending CallbackContext
 * and the SDK handles are kept in static fields until a result arrives, then cleared. Also offers
 * WeChat sharing, Facebook logout, clipboard copy and a map of which login providers are
 * available.
 */
package com.quaverel.aihome;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.quaverel.aihome.util.ResultJSON;
import com.quaverel.aihome.wxapi.WXEntryActivity;
import com.alipay.sdk.app.OpenAuthTask;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogins {

  /**
   * Keys of the data object in a successful login reply; the user id is sent under "channelId" and
   * the token or auth code under "code".
   */
  public static final String Result_UserId = "channelId";
  public static final String Result_Code = "code";
  public static final String Result_Nickname = "nickname";

  /**
   * Set only while a Facebook login waits for its activity result; onActivityResult forwards to it
   * only when it is non-null.
   */
  private static CallbackManager callbackManager;

  /**
   * Caller waiting for a Weibo or Facebook result; both flows share it, so starting one of them
   * replaces any caller still waiting.
   */
  private static CallbackContext mCallbackContext;
  /**
   * Kept only while a Weibo authorization is pending so onActivityResult can pass the result back
   * to the SDK; weiboReturn clears it.
   */
  private static IWBAPI mWBAPI;

  /**
   * Uses the application context rather than the given context, so neither SDK keeps a reference
   * to an activity.
   */
  public static void register(Context context) {
    JPushInterface.setDebugMode(false);
    JPushInterface.init(context.getApplicationContext());

    WXEntryActivity.registerWechatApi(context.getApplicationContext());

  }

  /**
   * The type is lowercased, so "WeChat" and "wechat" both match. A missing or unknown type, or an
   * exception during dispatch, is reported with error(-1). Provider outcomes such as a cancel are
   * reported later with success and a negative code.
   */
  public static void login(JSONObject json, CallbackContext callbackContext, Activity ctx) {
    if (json != null && json.has("type")) {
      try {
        String appType = json.getString("type").toLowerCase();
        switch (appType) {
          case "wechat":
            WXEntryActivity.login(callbackContext);
            break;
          case "alipay":
            alipayLogin(ctx, callbackContext);
            break;
          case "weibo":
            weiboLogin(ctx, callbackContext);
            break;
          case "facebook":
            facebookLogin(ctx, callbackContext);
            break;
          default:
            callbackContext.error(ResultJSON.result(-1, "不支持的type参数"));
        }
      } catch (Exception ex) {
        callbackContext.error(ResultJSON.result(-1, "数据出错"));
      }
    } else {
      callbackContext.error(ResultJSON.result(-1, "缺少type参数"));
    }
  }

  public static void alipayLogin(final Activity ctx, final CallbackContext callbackContext) {
    // anti-CSRF state, checked again when the auth result comes back
    String random = String.valueOf(new SecureRandom().nextDouble());
    // Without NO_WRAP, Android Base64 ends the output with a newline; trim removes it so the state
    // can go straight into the query string and still equal the value returned in the bundle.
    final String state = Base64.encodeToString(random.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_CLOSE).trim();
    Map<String, String> params = new HashMap<>();
    // The same state is expected back under "state" in the result bundle and is compared there.
    params.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=" + state);

    final WeakReference<Activity> wActivity = new WeakReference<>(ctx);

    OpenAuthTask authTask = new OpenAuthTask(ctx);
    authTask.execute(
      "aihomeloginback", OpenAuthTask.BizType.AccountAuth, params,
      new OpenAuthTask.Callback() {
        @Override
        public void onResult(int code, String msg, Bundle bundle) {
          Log.i("ThirdPartyLogins", msg + "--" + code);

          // Known SDK codes map to negative ResultJSON codes: 4000 to -3, 4001 (Alipay not
          // installed) to -2, 5000 (retry later) to -1. All of them go through success, so the web
          // side must read the code.
          switch (code) {
            case 4000:
              callbackContext.success(ResultJSON.result(-3, "其它错误"));
              break;
            case 4001:
              callbackContext.success(ResultJSON.result(-2, "您未安装支付宝App"));

              break;
            case 5000:
              callbackContext.success(ResultJSON.result(-1, "请稍后重试"));

              break;
            // Any other code is treated as a possible success, but it is accepted only when a
            // bundle is present and its state matches the one generated above. Otherwise the reply
            // is -4 or "CSRF".
            default:
              if (bundle == null) {
                callbackContext.success(ResultJSON.result(-4, "其它错误"));

              } else {
                if (!state.equals(bundle.getString("state"))) {
                  callbackContext.success(ResultJSON.result(-1, "CSRF"));

                } else {
                  JSONObject jx = new JSONObject();
                  try {
                    // The auth_code from the bundle is returned under "code" for the server to
                    // exchange.
                    jx.put(ThirdPartyLogins.Result_Code, bundle.getString("auth_code"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  callbackContext.success(ResultJSON.result(200, "支付宝登录成功", jx));

                }
              }
          }
        }
      }, true);

  }

  /**
   * The referenced activity must still be alive, because get() is dereferenced without a null
   * check.
   */
  public static void toClip(final WeakReference<Activity> activityRef, String text) {
    ClipboardManager cmb = (ClipboardManager) activityRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
    cmb.setPrimaryClip(ClipData.newPlainText("data", text));

  }

  private static final String SCOPE = "";

  /**
   * Creates and registers a new Weibo API for each call. The listener fires only after
   * onActivityResult hands the activity result to mWBAPI.authorizeCallback.
   */
  private static void weiboLogin(final Activity ctx, final CallbackContext callbackContext) {
    mCallbackContext = callbackContext;
    AuthInfo authInfo = new AuthInfo(ctx, "YOUR_WEIBO_APP_KEY", "https://login.example/cloud/", SCOPE);
    mWBAPI = WBAPIFactory.createWBAPI(ctx);
    mWBAPI.registerApp(ctx, authInfo);

    final WeakReference<Activity> wActivity = new WeakReference<>(ctx);

    mWBAPI.authorize(new WbAuthListener() {
      @Override
      public void onComplete(Oauth2AccessToken oauth2AccessToken) {
        // On success the Weibo uid becomes the user id and the access token is sent as "code".
        weiboReturn(oauth2AccessToken.getUid(), oauth2AccessToken.getAccessToken(), null);
      }

      @Override
      public void onError(UiError uiError) {
        weiboReturn(null, null, uiError);
      }

      @Override
      public void onCancel() {
        weiboReturn(null, null, null);

      }
    });
  }

  /**
   * Sends exactly one reply: 200 with uid and token when userId is set, -2 when an error is given,
   * otherwise -1 for a cancel. It then clears both fields, so later activity results are no longer
   * passed to Weibo.
   */
  private static void weiboReturn(String userId, String accessToken, UiError error) {
    // After one reply has been sent, later listener calls find no caller and return without
    // answering.
    if (mCallbackContext == null) {
      return;

    }

    if (userId != null) {
      JSONObject jx = new JSONObject();
      try {
        jx.put(ThirdPartyLogins.Result_UserId, userId);
        jx.put(ThirdPartyLogins.Result_Code, accessToken);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mCallbackContext.success(ResultJSON.result(200, "OK", jx));
      Log.i("weiboReturn", "userId: " + userId);

    } else {
      if (error != null) {
        mCallbackContext.success(ResultJSON.result(-2, "微博登录出错"));

      } else {
        mCallbackContext.success(ResultJSON.result(-1, "您取消微博登录"));

      }
    }
    mCallbackContext = null;
    mWBAPI = null;
  }

  /**
   * An existing unexpired access token is answered at once from cache without opening the login
   * screen. The nickname is included only if a Profile is already cached.
   */
  public static void facebookLogin(Activity ctx, final CallbackContext callbackContext) {
    mCallbackContext = callbackContext;

    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

    if (isLoggedIn) {
      JSONObject json = new JSONObject();
      try {
        json.put(ThirdPartyLogins.Result_UserId, accessToken.getUserId());
        json.put(ThirdPartyLogins.Result_Code, accessToken.getToken());
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
          json.put(ThirdPartyLogins.Result_Nickname, profile.getName());
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
      // The callbackManager is not created on this path, so onActivityResult has nothing to
      // forward for Facebook.
      mCallbackContext.success(ResultJSON.result(200, "OK", json));
      mCallbackContext = null;
      return;
    }


    WeakReference<Activity> wActivity = new WeakReference<>(ctx);

    // A new manager is made for each login and registered on the singleton LoginManager.
    // onActivityResult must feed it the login activity's result for any callback below to fire.
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager,
      new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          // The profile loads asynchronously, so the nickname is often missing from this first
          // reply and only appears on later calls that use the cached token.
          Profile.fetchProfileForCurrentAccessToken();
          JSONObject json = new JSONObject();
          try {
            json.put(ThirdPartyLogins.Result_UserId, loginResult.getAccessToken().getUserId());
            json.put(ThirdPartyLogins.Result_Code, loginResult.getAccessToken().getToken());
            // the profile is fetched asynchronously and may not be there yet
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
              json.put(ThirdPartyLogins.Result_Nickname, profile.getName());
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }


          // Each branch sends one reply and then clears both statics, so a stray later activity
          // result reaches no Facebook handler.
          mCallbackContext.success(ResultJSON.result(200, "OK", json));
          mCallbackContext = null;
          callbackManager = null;
        }

        @Override
        public void onCancel() {
          Log.i("facebook", "onCancel: ");
          mCallbackContext.success(ResultJSON.result(-1, "您取消facebook登录"));
          mCallbackContext = null;
          callbackManager = null;
        }

        @Override
        public void onError(FacebookException e) {
          Log.e("facebook", "FacebookException: ", e);
          mCallbackContext.success(ResultJSON.result(-2, "facebook登录出错"));
          mCallbackContext = null;
          callbackManager = null;
        }
      });
    // Opens the Facebook login UI asking only for public_profile; the outcome arrives through the
    // callback registered above.
    LoginManager.getInstance().logInWithReadPermissions(
      ctx,
      Arrays.asList("public_profile"));
  }

  /**
   * The host activity must call this from its own onActivityResult. Every non-null pending handler
   * receives the same request and result codes.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 微博登录的回调处理
    if (mWBAPI != null) {
      mWBAPI.authorizeCallback(requestCode, resultCode, data);
    }
    //facebook登录回调处理
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }

  }

  /**
   * Only "wechat" is handled; any other type does nothing.
   */
  public static void share(Context ctx, String appType, String story) {
    switch (appType.toLowerCase()) {
      case "wechat":
        WXEntryActivity.share(ctx, story);
        break;
    }
  }

  /**
   * Signs out of Facebook only; other providers keep their sessions.
   */
  public static void logout() {
    LoginManager.getInstance().logOut();
  }

  /**
   * Alipay counts as installed when any activity can open either URL scheme. Weibo and Facebook
   * are always reported true, Apple always false, and the WeChat check is delegated.
   */
  public static Map<String, Boolean> getInstalledApplications(Context ctx) {

    Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"));
    Intent alipaysIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipay://"));

    Map<String, Boolean> result = new HashMap<>(5);
    result.put("wechat", WXEntryActivity.isWechatAvailable(ctx));
    result.put("alipay", alipayIntent.resolveActivity(ctx.getPackageManager()) != null || alipaysIntent.resolveActivity(ctx.getPackageManager()) != null);
    result.put("weibo", true);
    result.put("facebook", true);
    result.put("apple", false);

    return result;
  }


}
