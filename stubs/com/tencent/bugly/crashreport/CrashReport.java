// Stand-in for the Bugly crash reporting client (a reporting service is not rebuilt here): no
// reports are sent, so initializing it and naming the device model change nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context) {
    }

    public static void setDeviceModel(Context context, String model) {
    }
}
