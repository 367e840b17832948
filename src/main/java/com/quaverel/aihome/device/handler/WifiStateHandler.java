/*
 * Receives availability events forwarded by WifiNetworkCallback.
 */
package com.quaverel.aihome.device.handler;

public interface WifiStateHandler {
    void onAvailable();
    void onUnavailable();
}
