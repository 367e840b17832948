// Stand-in for the Alipay SDK (a sign-in service is not rebuilt here): execute opens the Alipay app
// with the auth URL, or answers 4001 when no app handles alipays://; the Alipay app's answer comes
// back to the app's scheme, where AlipayResultActivity hands it to the callback.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

public class OpenAuthTask {
    public static final int OK = 9000;
    public static final int NOT_INSTALLED = 4001;

    public enum BizType { AccountAuth }

    public interface Callback {
        void onResult(int resultCode, String memo, Bundle bundle);
    }

    static Callback pending;
    private final Activity activity;

    public OpenAuthTask(Activity activity) {
        this.activity = activity;
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean isShowLoading) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=20000067&url="
                + Uri.encode(params.get("url")) + "&scheme=" + Uri.encode(scheme)));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.onResult(NOT_INSTALLED, "Alipay is not installed", null);
            return;
        }
        pending = callback;
        activity.startActivity(intent);
    }
}
