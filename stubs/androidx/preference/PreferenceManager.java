// Stand-in for androidx.preference's PreferenceManager (Google's Maven repository can't be had):
// the app's default shared preferences, under the name the framework gives them.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
