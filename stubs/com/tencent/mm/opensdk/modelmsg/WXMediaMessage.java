// Stand-in for the WeChat open SDK (a sign-in service is not rebuilt here).
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public WXTextObject mediaObject;
    public String description;

    public WXMediaMessage(WXTextObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
