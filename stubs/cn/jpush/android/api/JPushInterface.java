// Stand-in for the push service's client (the push service itself is not rebuilt). Alias and tag
// operations are acknowledged to the app's receiver as the service would answer them: a broadcast
// of ACTION_RECEIVE with the operation, its sequence number, the alias and error code 0.
// A push message reaches the app the same way, as a broadcast with TYPE_MESSAGE or
// TYPE_NOTIFICATION and its extras in EXTRA_EXTRA.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

public class JPushInterface {
    public static final String ACTION_RECEIVE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "cn.jpush.android.TYPE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ALIAS = "cn.jpush.android.ALIAS";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_ALIAS = "alias";
    public static final String TYPE_TAGS = "tags";

    /** The stand-in keeps no log and no connection, so these three change nothing. */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void stopCrashHandler(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        answer(context, TYPE_ALIAS, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        answer(context, TYPE_ALIAS, sequence, "");
    }

    public static void cleanTags(Context context, int sequence) {
        answer(context, TYPE_TAGS, sequence, null);
    }

    private static void answer(Context context, String type, int sequence, String alias) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_SEQUENCE, sequence)
                .putExtra(EXTRA_ALIAS, alias)
                .putExtra(EXTRA_ERROR_CODE, 0);
        context.sendBroadcast(intent);
    }
}
