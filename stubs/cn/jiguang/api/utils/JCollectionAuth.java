// Stand-in for the push service's data-collection consent switch.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    /** Nothing is collected here, so the consent changes nothing. */
    public static void setAuth(Context context, boolean granted) {
    }
}
