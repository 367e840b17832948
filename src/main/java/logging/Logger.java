package logging;

import android.util.Log;

/**
 * The scan pipeline's log, under one tag.
 */
public class Logger {
    public static final String TAG = "ScanDecode";

    public static void log(String text) {
        Log.d(TAG, text);
    }
}
