package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaverel.aihome.MainActivity;

import cs.boantong.common.plugins.jsbridge.jsBridgePlugin;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * The host's part: MainActivity built under Robolectric, jsBridgePlugin handed the stand-in
 * CordovaInterface and a web view that records every result; the LAN broadcast setting points at
 * this machine.
 */
public class PluginHost {
    public final MainActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final RecordingWebView web = new RecordingWebView();
    public final jsBridgePlugin plugin = new jsBridgePlugin();

    public PluginHost() {
        com.quaverel.aihome.Config.Local_UdpBroadcast_Address = "127.0.0.1";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        plugin.privateInitialize(cordova, web);
    }

    /** Ends the local I/O that the plugin's start began. */
    public void close() {
        com.quaverel.aihome.IoManager.getInstance().stopIo();
    }

    /** Runs an action as the host does; answers whether the plugin knew it. */
    public boolean exec(String action, String rawArgs) throws Exception {
        return plugin.execute(action, new JSONArray(rawArgs), web.callback());
    }

    /** Lets posted work run until nothing has been sent for a while (at most the given ms). */
    public void settle(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (web.results.size() != seen) {
                seen = web.results.size();
                quietSince = System.currentTimeMillis();
            } else if (seen > 0 && System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
