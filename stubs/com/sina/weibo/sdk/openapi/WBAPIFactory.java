// Stand-in for the Weibo SDK (a sign-in service is not rebuilt here): authorize starts the sign-in activity for
// result (AUTH_REQUEST_CODE); authorizeCallback reads its answer: RESULT_OK with "uid" and
// "access_token" completes, RESULT_OK with "error_code" is an error, anything else a cancel.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

public class WBAPIFactory {
    public static final int AUTH_REQUEST_CODE = 32973;
    public static final String ACTION_AUTH = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    public static IWBAPI createWBAPI(Activity activity) {
        return new IWBAPI() {
            private AuthInfo authInfo;
            private WbAuthListener listener;

            @Override
            public void registerApp(Context context, AuthInfo info) {
                authInfo = info;
            }

            @Override
            public void authorize(WbAuthListener authListener) {
                listener = authListener;
                Intent intent = new Intent(ACTION_AUTH)
                        .putExtra("appKey", authInfo.getAppKey())
                        .putExtra("redirectUri", authInfo.getRedirectUrl())
                        .putExtra("scope", authInfo.getScope());
                // Only the ACTION_AUTH activity is started, with no web fallback; the Weibo SDK
                // signs in through a web page when the Weibo app is missing.
                activity.startActivityForResult(intent, AUTH_REQUEST_CODE);
            }

            @Override
            public void authorizeCallback(int requestCode, int resultCode, Intent data) {
                if (requestCode != AUTH_REQUEST_CODE || listener == null) {
                    return;
                }
                WbAuthListener l = listener;
                listener = null;
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error_code")) {
                    l.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error"), null));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("uid")) {
                    l.onComplete(new Oauth2AccessToken(data.getStringExtra("uid"), data.getStringExtra("access_token")));
                } else {
                    l.onCancel();
                }
            }
        };
    }
}
