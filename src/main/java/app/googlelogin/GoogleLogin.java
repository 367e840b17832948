/*
 * Runs Google One Tap sign-in for a Cordova callback and reports every outcome through
 * callback.success with a ThirdPartyLogin code, errors included. signIn answers at once when no
 * client ID is configured or a previously signed-in account is found. Otherwise it keeps the
 * callback in a static field and starts beginSignIn, whose success listener launches the One Tap
 * UI through startOneTapUi and whose failure listener is onOneTapFailure. The host Activity must
 * forward its onActivityResult here, where the credential is read, its ID token saved in the
 * default preferences, and the stored callback answered and cleared. clearStoredToken removes that
 * saved token and signs the client out.
 */
package app.googlelogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLogin {
    static public final String TAG = "GoogleServices";
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult handles only results
     * carrying this code.
     */
    static public final int REQUEST_CODE = 1619;

    /**
     * Set on each signIn and read by onActivityResult, which checks it for null because a result
     * can arrive in a process where signIn never ran.
     */
    static public SharedPreferences prefs;
    static public final String ID_TOKEN_KEY = "GoogleServicesIdToken";
    static public SignInClient signInClient;
    /**
     * Holds the single pending caller between signIn and the asynchronous result; a second signIn
     * before the first is answered overwrites it, so only the latest caller hears back.
     */
    static public CallbackContext callback;
    static public void signIn(Activity context, CallbackContext callback) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String googleClientID = ThirdPartyLogin.getGoogleClientId(context);
        // An empty or null client ID ends the flow before any Play Services call, answering with
        // ERROR_NO_CLIENT_ID.
        if (TextUtils.isEmpty(googleClientID)) {
            callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_NO_CLIENT_ID, "googleClientID == null"));
            Log.e(TAG, "googleLogin: googleClientID == null");
            return;
        }
        //初始化BeginSignInRequest
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(googleClientID)
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                .setAutoSelectEnabled(true).build();
        //获取signInClient实例
        // Made for each sign-in, bound to the Activity passed in now.
        signInClient = Identity.getSignInClient(context);
        // 是否已经登录过
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
        // An account already known to the older GoogleSignIn API short-circuits One Tap, and the
        // callback is answered without being stored.
        if (null!=acct){
            JSONObject data = new JSONObject();
            try {
                data.put("channelId", acct.getId());
                // The org.json put with a null value removes the key, so when the account carries
                // no ID token the "code" field is simply absent from data.
                data.put("code", acct.getIdToken());
                data.put("nickname", acct.getDisplayName());
            } catch (JSONException e) {
                Log.e(TAG, "googleLogin: ", e);
            }
            callback.success(ResultBuilder.createWithData(ThirdPartyLogin.SUCCESS_CODE, null, data));
            return;
        }

        //初始化全局callback
        GoogleLogin.callback = callback;
        //启动UI，结果在onActivityResult中返回
        WeakReference<Activity> activityWeakReference = new WeakReference<>(context);
        // Listeners registered with the Activity are scoped to it, and the weak reference keeps
        // the success path from holding the Activity alive while the request is in flight.
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(context, result -> startOneTapUi(activityWeakReference, result))
                .addOnFailureListener(context, GoogleLogin::onOneTapFailure);

    }

    public static void logAccountInfo(Task<GoogleSignInAccount> completedTask) {

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            account.getId();
            account.getDisplayName();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            //GOOGLE登录失败
        }
    }

    public static void startOneTapUi(WeakReference<Activity> activityWeakReference, BeginSignInResult result) {
//这里是启动UI
        try {
            Activity activity = activityWeakReference.get();
            // The Activity may have been collected between the request and its success; the caller
            // then gets ERROR_UNKNOWN instead of a UI.
            if (activity == null) {
                callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_UNKNOWN, "未知错误"));
                return;
            }
            // The chosen credential comes back through the Activity's onActivityResult with
            // REQUEST_CODE, not through this method.
            activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                    REQUEST_CODE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "用户取消 Couldn't start One Tap UI: " + e.getLocalizedMessage());
            // A failure to launch the UI is reported as a cancel, and the callback is cleared so a
            // late result is ignored.
            callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_CANCELED, e.getLocalizedMessage()));
            callback = null;
        }
    }

    /**
     * Failure listener of beginSignIn. It reports code 10000 with the exception message.
     */
    public static void onOneTapFailure(Exception e) {
        callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_UNKNOWN, e.getLocalizedMessage()));
        callback = null;
        Log.e(TAG, e.getLocalizedMessage());
        Log.e(TAG, "googleLogin: 您还未登录过google账号");
    }

    /**
     * Dispatches on requestCode, so results of the host's other requests pass through untouched.
     */
    public static void onActivityResult(int requestCode, int resultCode,
                                        @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Nothing pending (a recreated process, or a sign-in already answered).
                if (callback == null || signInClient == null) {
                    break;
                }
                try {
                    // Throws ApiException when the user closes the dialog or the exchange fails;
                    // the catch below maps CANCELED to ERROR_CANCELED, NETWORK_ERROR to
                    // ERROR_NETWORK and any other status to ERROR_UNKNOWN.
                    SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    if (null != idToken) {
                        if (null != prefs) {
                            // Saved asynchronously under ID_TOKEN_KEY; clearStoredToken relies on
                            // this key to decide whether to sign out.
                            prefs.edit().putString(ID_TOKEN_KEY, idToken).apply();
                        }
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("channelId", credential.getId());
                            payload.put("code", idToken);
                            payload.put("nickname", credential.getDisplayName());
                        } catch (JSONException e) {
                            Log.e(TAG, "googleLogin: ", e);
                        }
                        callback.success(ResultBuilder.createWithData(ThirdPartyLogin.SUCCESS_CODE, null, payload));
                        // Clearing the callback makes any later result with the same request code
                        // fall into the early break above.
                        callback = null;
                    } else {
                        // A credential without an ID token counts as an unknown error.
                        callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_UNKNOWN, "未知错误"));
                        callback = null;
                    }
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_CANCELED, "您已取消"));
                            callback = null;
                            Log.d(TAG, "One-tap dialog was closed.");
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_NETWORK, "网络错误"));
                            callback = null;
                            Log.d(TAG, "One-tap encountered a network error.");
                            break;
                        default:
                            callback.success(ResultBuilder.create(ThirdPartyLogin.ERROR_UNKNOWN, "未知错误"));
                            callback = null;
                            Log.d(TAG, "Couldn't get credential from result."
                                    + e.getLocalizedMessage());
                            break;
                    }
                }
                break;
            default:
                // Ignore unrecognized request codes.
        }
    }

    public static void clearStoredToken(Context context) {
        // Returns silently when Play Services is unavailable, when no client ID is set, or when no
        // token was ever saved, so sign-out happens only after a successful One Tap result stored
        // a token.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return;
        }
        String googleClientID = ThirdPartyLogin.getGoogleClientId(context);
        if (TextUtils.isEmpty(googleClientID)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(ID_TOKEN_KEY)) {
            return;
        }
        prefs.edit().remove(ID_TOKEN_KEY).apply();

        // In a process where signIn never ran the static client is null, so one is created from
        // the given context just for signing out.
        if (signInClient == null) {
            signInClient = Identity.getSignInClient(context);
        }
        signInClient.signOut();
    }
}
