// Stand-in for Apache Cordova's PluginManager: the host's table of plugins by service name. It
// starts each plugin, runs JavaScript's exec calls on it, and passes messages and resume on.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private final CordovaInterface cordova;
    private final CordovaWebView webView;

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    public void addService(String service, CordovaPlugin plugin) {
        plugin.privateInitialize(cordova, webView);
        synchronized (plugins) {
            plugins.put(service, plugin);
        }
    }

    public CordovaPlugin getPlugin(String service) {
        synchronized (plugins) {
            return plugins.get(service);
        }
    }

    /** The bridge's entry: one JavaScript call to a plugin's action. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        // Cordova sends a CLASS_NOT_FOUND_EXCEPTION status here; this stub sends ERROR with text.
        if (plugin == null) {
            callbackContext.error("Class not found: " + service);
            return;
        }
        // Cordova uses INVALID_ACTION and JSON_EXCEPTION statuses and also catches other
        // exceptions; this stub sends ERROR text and lets others through.
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getMessage());
        }
    }

    public void postMessage(String id, Object data) {
        for (CordovaPlugin plugin : snapshot()) {
            plugin.onMessage(id, data);
        }
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : snapshot()) {
            plugin.onResume(multitasking);
        }
    }

    private CordovaPlugin[] snapshot() {
        synchronized (plugins) {
            return plugins.values().toArray(new CordovaPlugin[0]);
        }
    }
}
