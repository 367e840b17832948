// Stand-in for the WeChat open SDK (a sign-in service is not rebuilt here).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /**
     * appId and checkSignature are ignored here, so no signature check of the WeChat app is made,
     * unlike the WeChat SDK.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null || !isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appId", registered)
                        .putExtra(EXTRA_TYPE, req.getType());
                if (req instanceof SendAuth.Req) {
                    intent.putExtra("scope", ((SendAuth.Req) req).scope).putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                } else if (req instanceof SendMessageToWX.Req) {
                    intent.putExtra(Intent.EXTRA_TEXT, ((SendMessageToWX.Req) req).message.mediaObject.text);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only sign-in answers reach the handler; the WeChat SDK also hands WeChat's
                // requests to onReq and other answer types to onResp.
                if (intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
