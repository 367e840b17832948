/*
 * callback makes a CallbackContext bound to this view, so each result the plugin sends reaches
 * sendPluginResult and is appended to results. await and json read results back by index, idling
 * the main looper so posted work can run.
 */
package testutil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/** A web view that keeps every plugin result it is sent, as "status message" text. */
public class RecordingWebView implements CordovaWebView {
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final List<String> loaded = new CopyOnWriteArrayList<>();

    public CallbackContext callback() {
        return new CallbackContext("cb" + System.nanoTime(), this);
    }

    /** Waits up to five seconds for the n-th result. */
    public String await(int n) throws InterruptedException {
        // n counts from 0; this polls up to 500 × 10 ms and returns null if the n-th result never
        // came.
        for (int i = 0; i < 500 && results.size() <= n; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.size() > n ? results.get(n) : null;
    }

    public JSONObject json(int n) throws Exception {
        String r = await(n);
        // Drops the status word and its space before parsing; a null from await makes this throw.
        return new JSONObject(r.substring(r.indexOf(' ') + 1));
    }

    @Override public void loadUrlIntoView(String url, boolean recreatePlugins) { loaded.add(url); }
    @Override public void clearHistory() { }
    public volatile boolean cacheClearedOnMain;
    @Override public void clearCache() { cacheClearedOnMain = android.os.Looper.myLooper() == android.os.Looper.getMainLooper(); }
    @Override public PluginManager getPluginManager() { return null; }

    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        // Any status other than OK, NO_RESULT included, is recorded as ERROR.
        results.add((cr.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + cr.getStrMessage());
    }
}
