// Stand-in for the push service's core client: whether it may wake the app.
package cn.jiguang.api;

import android.content.Context;

public class JCoreInterface {
    /** There is no service here to wake the app, so the choice changes nothing. */
    public static void setWakeEnable(Context context, boolean enable) {
    }
}
