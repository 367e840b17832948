/*
 * Constant strings for outside app integrations: app IDs, a key, a redirect URL and a return
 * scheme.
 */
package com.quaverel.aihome;

public interface ThirdPartyAppKey {
    String WX_APP_ID="YOUR_WX_APP_ID";
    String WB_APP_KEY="YOUR_WB_APP_KEY";
    String WB_REDIRECT_URL="https://www.vendor.example/cloud/";
    String AP_APP_ID="YOUR_AP_APP_ID";
    String AP_SCHEME="aihomeloginback";
}
