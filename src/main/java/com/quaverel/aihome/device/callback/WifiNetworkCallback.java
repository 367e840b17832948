/*
 * Passes ConnectivityManager network events on to a WifiStateHandler; when a network becomes
 * available it first binds the whole process to that network, so the app's later traffic uses it,
 * then notifies the handler.
 */
package com.quaverel.aihome.device.callback;

import android.net.ConnectivityManager;
import android.net.Network;

import com.quaverel.aihome.device.handler.WifiStateHandler;

public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    ConnectivityManager connectivityManager;
    WifiStateHandler handler;

    public WifiNetworkCallback(ConnectivityManager connectivityManager, WifiStateHandler handler) {
        this.connectivityManager = connectivityManager;
        this.handler = handler;
    }

    @Override
    public void onAvailable(Network network) {
        connectivityManager.bindProcessToNetwork(network);
        handler.onAvailable();
    }

    @Override
    public void onUnavailable() {
        handler.onUnavailable();
    }

}
