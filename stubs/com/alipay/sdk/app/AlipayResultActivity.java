// Stand-in for the Alipay SDK (a sign-in service is not rebuilt here): the screen the Alipay app's
// answer opens through the app's scheme. Its query parameters go to the pending callback, with
// "result_code" as the code (9000 when absent); an answer without parameters has no bundle.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class AlipayResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        OpenAuthTask.Callback callback = OpenAuthTask.pending;
        OpenAuthTask.pending = null;
        if (callback != null && data != null) {
            Bundle bundle = data.getQueryParameterNames().isEmpty() ? null : new Bundle();
            for (String key : data.getQueryParameterNames()) {
                bundle.putString(key, data.getQueryParameter(key));
            }
            String code = data.getQueryParameter("result_code");
            callback.onResult(code == null ? OpenAuthTask.OK : Integer.parseInt(code), data.getQueryParameter("memo"), bundle);
        }
        finish();
    }
}
