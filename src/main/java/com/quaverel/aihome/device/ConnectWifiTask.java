/*
 * Connects the phone to the Wi-Fi network named by wifiSsid and wifiPwd in para and reports the
 * outcome as a numeric rescode through the Cordova callback. run picks the API 29+ path or the
 * older one, then starts a UdpTask on a new thread and clears the shared task slot. While Wi-Fi is
 * being switched on, the worker thread blocks in startWaitResponse on monitor. NetworkReceiver
 * wakes it through statusChange when the broadcast named by curAction arrives with the code in
 * expectingTaskStatus.
 */
package com.quaverel.aihome.device;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.IoManager;
import com.quaverel.aihome.util.Utils;
import com.quaverel.aihome.util.WifiUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class ConnectWifiTask extends DeviceTask {
	Activity context;
	WifiUtils wifiUtils;
	CallbackContext callbackContext;
	JSONObject para;
	
	/**
	 * Set just before each wait so that statusChange can ignore broadcasts this step is not
	 * waiting for.
	 */
	String curAction = null;
	int expectingTaskStatus = -1;

	Object monitor = new Object();	
	boolean hasResponse = false;
	int waitingRequestCode = -1;

	private ConnectWifiTask(Activity context, JSONObject para, CallbackContext callbackContext) {
		this.context = context;
		this.para = para;
		this.callbackContext = callbackContext; 

		wifiUtils = WifiUtils.getInstance(context);
	}

	/**
	 * Quits any task still in the shared slot, which cancels its future, before a new one replaces
	 * it.
	 */
	public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
		if (instance != null) {
			instance.taskQuit();
			instance = null;
		}
		
		instance = new ConnectWifiTask(context, para, callbackContext);
		return instance;
	}

	void doCallback(int rescode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rescode", rescode);
		} catch (Exception e) {
		}
		Utils.doCallback(callbackContext, false, jsonObject.toString());
	}
	
	@Override
	public void taskDone() {
		instance = null;
	}
	
	@Override
	public void run() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			doTask10();
		} else {
			doTask();
		}
		
    	new Thread(new UdpTask(context)).start();
    	
		taskDone();
	}

	public void doTask() {
        // Before API 29 the wait is for WIFI_STATE_CHANGED carrying WIFI_STATE_ENABLED, which is
        // the only Wi-Fi state NetworkReceiver forwards; each failed openWifi gets another wait of
        // up to 10 s.
        while (!wifiUtils.openWifi()) {
        	curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        	expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
        	if (!startWaitResponse(10000)) {
        		doCallback(20);
        		return;
        	}
        }
		
		try {
			String ssid = para.getString("wifiSsid");
			String pwd = para.getString("wifiPwd");
			if (!wifiUtils.connectWifi(ssid, pwd)) {
				doCallback(21);
				return;
			}
			//wait connect ok			
			int count = 0;
			// Polls once a second. When the ssid matches on the 60th check, count ends at 60, but
			// when no check matches, count ends at 61, so count > 60 below means none did.
			while (count++ < 60 && !ssid.equals(wifiUtils.getNetConfListForSSID())) {
				Thread.sleep(1000);
			}
			if (count > 60) {
				doCallback(22);
				return;
			}
			// An interrupt here or in the polling sleeps lands in the catch and answers 10.
			Thread.sleep(10000);
		} catch (Exception e) {
			doCallback(10);
			return;
		}

		// Only the pre-29 path switches the I/O mode; the API 29+ path answers 0 and leaves the
		// mode alone.
		doCallback(123);
		IoManager.getInstance().switchIoMode(Constants.IOMode_Cloud);
	}
	
	void doTask10() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return;
		}
		
		Log.i("ConfigWifiTask", "-----thread=" + toString());
		// Retries every 200 ms, for up to 30 s, until the location permission is granted.
		int asked = 0;
		while (!Utils.requestLocationPermission(context)) {
			if (asked++ >= 150) {
				doCallback(10);
				return;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.i("ConfigWifiTask", "-----after requestLocationPermission");

        while (!wifiUtils.openWifi()) {
        	curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
        	expectingTaskStatus = Constants.Network_STATE_Connected;
        	// Gives up with code 20 once a wait of up to 15 s ends without a response.
        	if (!startWaitResponse(15000)) {
        		doCallback(20);
        		return;
        	}
        }
		Log.i("ConfigWifiTask", "-----after openWifi");
		
		try {
			String ssid = para.getString("wifiSsid");
			String pwd = para.getString("wifiPwd");
			if (!wifiUtils.connectWifi(ssid, pwd)) {
				doCallback(21);
				return;
			}
			//wait connect ok			
			int count = 0;
			while (count++ < 60 && !ssid.equals(wifiUtils.getNetConfListForSSID())) {
				Thread.sleep(1000);
			}
			if (count > 60) {
				doCallback(22);
				return;
			}
			Thread.sleep(3000);
		} catch (Exception e) {
			doCallback(10);
			return;
		}

		doCallback(0);
	}
	
	/**
	 * True when backFromSystemPage or the expected broadcast ended the wait.
	 */
	boolean startWaitResponse(long timeout) {
		synchronized (monitor) {
			// Reset on entry, so only a notify during this wait counts; a timeout or an interrupt
			// returns false.
			hasResponse = false;
			try {
				monitor.wait(timeout);
			} catch (Exception e) {
			}
			return hasResponse;
		}
	}
	
	@Override
	public void statusChange(String action, int networkStatus) {
		// Wakes the waiter only for the broadcast action and status currently expected.
		if (action.equals(curAction) && networkStatus == expectingTaskStatus) {
			synchronized (monitor) {	
				hasResponse = true;
				monitor.notify();
			}
		} 
	}	

	@Override
	public void backFromSystemPage(int rescode) {
		synchronized (monitor) {
			hasResponse = true;
			monitor.notify();
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode) {
	}
}
