// Stand-in for the WeChat open SDK (a sign-in service is not rebuilt here).
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }
}
