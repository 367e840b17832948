/*
 * Runnable transport that IoManager runs on its own thread; sends return SendMsg codes, and quit
 * stops it.
 */
package com.quaverel.aihome;

import org.json.JSONObject;

abstract public class IoHandler implements Runnable {
    public abstract void quit();

    public abstract int toCloud(JSONObject jsonObject);

    public abstract int toDevice(String devid, JSONObject jsonObject);
}
