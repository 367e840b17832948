// Stand-in for Apache Cordova's CordovaWebViewImpl over the system WebView: pages load on the UI
// thread, a finished page is reported to the plugins as "onPageFinished", and plugin results are
// handed to the page's cordova.callbackFromNative.
package org.apache.cordova;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class CordovaWebViewImpl implements CordovaWebView {
    protected final Activity activity;
    protected final WebView webView;
    protected final PluginManager pluginManager;

    public CordovaWebViewImpl(Activity activity, CordovaInterface cordova) {
        this.activity = activity;
        this.webView = new WebView(activity);
        this.pluginManager = new PluginManager(this, cordova);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pluginManager.postMessage("onPageFinished", url);
            }
        });
    }

    public View getView() {
        return webView;
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        // recreatePlugins is ignored here; in Cordova, true resets the plugin manager before
        // loading.
        activity.runOnUiThread(() -> webView.loadUrl(url));
    }

    @Override
    public void clearHistory() {
        activity.runOnUiThread(webView::clearHistory);
    }

    @Override
    public void clearCache() {
        activity.runOnUiThread(() -> webView.clearCache(true));
    }

    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        // Cordova sends results through its native-to-JS message queue; this stub evaluates the
        // callback script directly.
        boolean success = cr.getStatus() == PluginResult.Status.OK.ordinal()
                || cr.getStatus() == PluginResult.Status.NO_RESULT.ordinal();
        String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + ","
                + cr.getStatus() + ",[" + cr.getMessage() + "]," + cr.getKeepCallback() + ");";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
