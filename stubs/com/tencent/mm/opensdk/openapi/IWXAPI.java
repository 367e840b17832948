// Stand-in for the WeChat open SDK (a sign-in service is not rebuilt here): a request goes to the WeChat app (package
// WECHAT_PACKAGE) when it is installed; WeChat's answer comes back as an intent to the app's
// WXEntryActivity, read by handleIntent: EXTRA_TYPE, EXTRA_ERR_CODE, EXTRA_CODE and EXTRA_STATE.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    String WECHAT_PACKAGE = "com.tencent.mm";
    String EXTRA_TYPE = "_wx_type";
    String EXTRA_ERR_CODE = "_wx_err_code";
    String EXTRA_CODE = "_wx_code";
    String EXTRA_STATE = "_wx_state";

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
