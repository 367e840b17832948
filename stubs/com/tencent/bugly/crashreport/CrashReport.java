// Stand-in for the Bugly crash reporting client (a reporting service is not rebuilt here): it
// records the device model that reports would carry.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String deviceModel;

    public static void initCrashReport(Context context) {
    }

    public static void setDeviceModel(Context context, String model) {
        deviceModel = model;
    }
}
