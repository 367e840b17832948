/*
 * Static helpers for Cordova plugin code. They answer a callback as success or error, check and
 * request fine-location permission, find a local IPv4 address, hex-encode bytes and show a toast
 * from any thread.
 */
package com.quaverel.aihome.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.quaverel.aihome.Constants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.cordova.CallbackContext;

public class Utils {
    public static void doCallback(CallbackContext callbackContext, boolean success, String msg) {
        // The same message goes to either success or error, so the web side can tell them apart
        // only by which of its callbacks fires.
        if (success) {
            callbackContext.success(msg);
        } else {
            callbackContext.error(msg);
        }
    }

    /**
     * True when fine location is held; otherwise asks for it and answers false, so callers poll.
     */
    public static boolean requestLocationPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous. Its outcome arrives in the activity's
        // onRequestPermissionsResult under Permission_Code_FineLocation, and this call still
        // returns false.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.Permission_Code_FineLocation);
        return false;
    }

    /** This device's first IPv4 address outside loopback, or null. */
    public static String getIpAddressString() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so when
            // several networks are up, the answer depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignore) {
        }
        return null;
    }

    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X gives two uppercase digits per byte, so {0x0A, (byte) 0xFF} becomes "0AFF". An
            // empty array gives an empty string.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void showToast(Activity activity, String msg) {
        // A toast must be shown from the UI thread, so the call is posted there.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }
}
