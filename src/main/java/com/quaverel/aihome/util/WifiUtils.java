package com.quaverel.aihome.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quaverel.aihome.device.callback.WifiNetworkCallback;
import com.quaverel.aihome.device.handler.WifiStateHandler;

import java.util.List;

/**
 * The phone's Wi-Fi: turning it on, joining a network (a configured network below API 29, a
 * network request from 29), the current SSID and the scan results.
 */
public class WifiUtils implements WifiStateHandler {
    private static WifiUtils instance;
    public WifiManager wifiManager;
    private final Context context;
    private ConnectivityManager.NetworkCallback networkCallback;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtils getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    /** True when Wi-Fi is on; otherwise asks the system to turn it on and answers false. */
    public boolean openWifi() {
        if (wifiManager.isWifiEnabled()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            wifiManager.setWifiEnabled(true);
        } else {
            context.startActivity(new Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return false;
    }

    public boolean connectWifi(String ssid) {
        return connectWifi(ssid, null);
    }

    public boolean connectWifi(String ssid, String pwd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            releaseRequest(cm);
            networkCallback = new WifiNetworkCallback(cm, this);
            connect(context, ssid, pwd, networkCallback);
            return true;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            return false;
        }
        wifiManager.disconnect();
        boolean enabled = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return enabled;
    }

    /** Requests the network of that SSID (API 29 and up); the callback hears when it is there. */
    public static void connect(Context context, String ssid, String pwd, ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(networkRequest(ssid, pwd, null), callback);
    }

    /**
     * A request for the Wi-Fi network of that SSID, without internet; a password and a BSSID
     * (aa:bb:cc:dd:ee:ff) narrow it when given, a BSSID that is not a MAC address is left out.
     */
    public static NetworkRequest networkRequest(String ssid, String pwd, String bssid) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(pwd)) {
            specifier.setWpa2Passphrase(pwd);
        }
        if (bssid != null) {
            try {
                specifier.setBssid(MacAddress.fromString(bssid));
            } catch (IllegalArgumentException ignore) {
                // the SSID alone names the network
            }
        }
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
    }

    /** The SSID of the current connection, without quotes. */
    public String getNetConfListForSSID() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return ssid == null ? null : ssid.replace("\"", "");
    }

    public List<ScanResult> getWifiList() {
        wifiManager.startScan();
        return wifiManager.getScanResults();
    }

    /** Leaves the network that connectWifi joined. */
    public void forgetNetwork(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            releaseRequest((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            return;
        }
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    private void releaseRequest(ConnectivityManager cm) {
        if (networkCallback != null) {
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    @Override
    public void onAvailable() {
        Log.i("WifiUtils", "requested network available");
    }

    @Override
    public void onUnavailable() {
        Log.i("WifiUtils", "requested network unavailable");
        networkCallback = null;
    }
}
