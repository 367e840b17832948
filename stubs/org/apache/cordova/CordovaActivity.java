// Stand-in for Apache Cordova's CordovaActivity: the host screen. It reads config.xml, shows the
// web view, starts the plugins it lists, and passes resume, activity results and permission
// answers to them.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

import java.util.Map;

public class CordovaActivity extends Activity {
    protected CordovaWebView appView;
    protected String launchUrl;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
        launchUrl = Config.getStartUrl();
        cordovaInterface = new CordovaInterfaceImpl(this);
    }

    protected void init() {
        CordovaWebViewImpl webView = new CordovaWebViewImpl(this, cordovaInterface);
        appView = webView;
        setContentView(webView.getView());
        // Every listed plugin is created here at start; Cordova creates most plugins only on first
        // use, unless their feature sets onload to true.
        for (Map.Entry<String, String> entry : Config.getPluginClasses().entrySet()) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.getValue()).getDeclaredConstructor().newInstance();
                appView.getPluginManager().addService(entry.getKey(), plugin);
            } catch (ReflectiveOperationException e) {
                Log.e("CordovaActivity", "plugin " + entry.getKey() + " can't be started", e);
            }
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrlIntoView(url, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.getPluginManager().onResume(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            Log.e("CordovaActivity", "permission result", e);
        }
    }
}
