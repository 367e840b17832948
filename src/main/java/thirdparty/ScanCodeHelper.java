package thirdparty;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the scan screen; its callback gets the screen, the decoded text and the barcode format
 * once, on the main thread, and the screen then closes.
 */
public class ScanCodeHelper {
    public interface ScanCallback {
        void onScanResult(Activity scanActivity, String result, String format);
    }

    static ScanCallback callback;

    public static void startScan(Activity activity, ScanCallback scanCallback) {
        callback = scanCallback;
        activity.startActivity(new Intent(activity, ScanActivity.class));
    }
}
