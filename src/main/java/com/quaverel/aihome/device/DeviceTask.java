/*
 * Base for device tasks that run on a worker thread. It keeps the current task in one static slot
 * that NetworkReceiver reads to route Wi-Fi broadcasts, plus a static map that tasks share, such
 * as the BLE devices found in a listing.
 */
package com.quaverel.aihome.device;

import java.util.HashMap;
import java.util.concurrent.Future;

import org.apache.cordova.CordovaPlugin;

public abstract class DeviceTask extends CordovaPlugin implements Runnable {
	static final String StorageKey_bleDevice = "bleDevice";
	
	/**
	 * Holds the latest task; subclasses clear it in taskDone.
	 */
	protected static DeviceTask instance = null;
	static HashMap<String, Object> shareStorage = new HashMap<>();
	
	public static DeviceTask getInstance() {
		return instance;
	}
	
	public static void setStorage(String key, Object o) {
		synchronized (shareStorage) {
			shareStorage.put(key, o);
		}
	}
	
	public static Object getStorage(String key) {
		return shareStorage.get(key);
	}
	
	public static void removeStorage(String key) {
		synchronized (shareStorage) {
			shareStorage.remove(key);
		}
	}
	
	public void taskDone() {
		instance = null;
	}
	
	public void taskQuit() {
		// future stays null until setFuture is called, and until then this quit does nothing.
		if (future != null) {
			future.cancel(true);
		}
	}

	/**
	 * Ends the task: its future is cancelled, interrupting the thread that runs it.
	 */
	public void close() {
		taskQuit();
	}

	Future future;
	public void setFuture(Future f) {
		future = f;
	}
	
	abstract public void backFromSystemPage(int rescode);
	abstract public void statusChange(String action, int networkStatus);
	abstract public void handleActivityResult(int requestCode, int resultCode);
}
