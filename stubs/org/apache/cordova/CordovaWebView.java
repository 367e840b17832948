// Stand-in for Apache Cordova's CordovaWebView: the web view that shows the app's pages and
// carries plugin results back to JavaScript.
package org.apache.cordova;

public interface CordovaWebView {
    void loadUrlIntoView(String url, boolean recreatePlugins);

    void clearHistory();

    void clearCache();

    void sendPluginResult(PluginResult cr, String callbackId);

    PluginManager getPluginManager();
}
