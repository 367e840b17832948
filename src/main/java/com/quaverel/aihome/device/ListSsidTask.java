/*
 * Lists nearby devices for pairing and answers them as one JSON array through the Cordova
 * callback: Wi-Fi networks whose SSID starts with para's ssidKey, and BLE devices whose name
 * starts with aiDM. run takes two passes. The first, after a location permission check, calls
 * openBluetooth, which either re-enters run at once or asks the user to enable Bluetooth and
 * resubmits the task to Cordova's thread pool when that page returns. The second pass lists Wi-Fi,
 * starts a BLE scan that fills the same array from the main thread, sleeps 6 s and then answers,
 * unless a newer listing replaced this one.
 */
package com.quaverel.aihome.device;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.quaverel.aihome.Constants;
import com.quaverel.aihome.util.ResultJSON;
import com.quaverel.aihome.util.WifiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSsidTask extends DeviceTask {
	Activity context;
	WifiUtils wifiUtils;
	CallbackContext callbackContext;
	JSONObject para;
	
	/**
	 * Set by listWifi before it waits, so statusChange only wakes it for the broadcast it expects.
	 */
	String curAction = null;
	int expectingTaskStatus = -1;

	Object monitor = new Object();	
	boolean hasResponse = false;
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The scan stops 5800 ms after it starts, before run's 6000 ms sleep ends, so the answer
	 * normally follows a stopped scan.
	 */
	private final int bleDelayStopScan = 5800;
	
	/**
	 * SSID of the current network, read in listWifi and copied into every entry, Wi-Fi and BLE
	 * alike.
	 */
	String cssid = "";
	/**
	 * Every BLE device this task found, stored under StorageKey_bleDevice each time one is added.
	 */
	List<BluetoothDevice> devices = new ArrayList<>();
	
	private ListSsidTask(CordovaInterface cordova, JSONObject para, CallbackContext callbackContext) {
		this.cordova = cordova;
		context = cordova.getActivity();
		this.para = para;
		this.callbackContext = callbackContext; 

		wifiUtils = WifiUtils.getInstance(context);
	}

	/**
	 * Static synchronized on the class, like stop and the lock in finish, so replacing the slot
	 * and clearing it do not interleave.
	 */
	public static synchronized DeviceTask getInstance(CordovaInterface cordova, JSONObject para, CallbackContext callbackContext) {
		if (instance != null) {
			instance.taskQuit();
			instance = null;
		}
		
		instance = new ListSsidTask(cordova, para, callbackContext);
		return instance;
	}
	
	@Override
	public void taskDone() {
		instance = null;
	}

	/**
	 * hasResponse is reset on entry, and statusChange here notifies without setting it, so a wait
	 * ended by a broadcast still returns false; only backFromSystemPage or handleActivityResult
	 * can make it true.
	 */
	boolean startWaitResponse(long timeout) {
		synchronized (monitor) {
			hasResponse = false;
			try {
				monitor.wait(timeout);
				Log.i("list ssid", "-----thread=" + toString() +", monitor notify");
			} catch (Exception e) {
			}
			return hasResponse;
		}			
	}
	
	/**
	 * Request codes for the system pages opened by openLocation and openWiFi.
	 */
	private final int LOCATION_REQUEST_CODE = 1102;
	private final int WiFi_REQUEST_CODE = 1103;
	
	/**
	 * From API 29 the GPS provider must also be enabled. Either branch checks up to 15 times, 2 s
	 * apart, so it gives up after about 30 s.
	 */
	private boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			LocationManager lm = context.getSystemService(LocationManager.class);
			int i = 15;
			while (i-- > 0) { 
				if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					return true;
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false; // the task was quit
					}
				}
			}
		} else {
			int i = 15;
			while (i-- > 0) { 
				if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) { 
					return true;
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false; // the task was quit
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void run() {
		if (!hasLocationPermission()) {
			// An error is answered only when this task still owns the slot, so a replaced listing
			// stays silent.
			if (finish()) {
				callbackContext.error(ResultJSON.result(-1, "没有定位权限"));
			}
			return;
		}

		// openBluetooth sets the flag before it re-enters run, so the second pass falls through to
		// the listing.
		if (!isCalledOpenBluetooth) {
			// When openBluetooth calls run directly, that pass repeats the permission check on the
			// same thread.
			openBluetooth();
			return;
		}
		
		JSONArray jsonArray = new JSONArray();
		
		//广播蓝牙 + wifi
		JSONArray wifilist = listWifi();
		for (int i=0; i<wifilist.length(); i++) {
			try {
				jsonArray.put(wifilist.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//扫描蓝牙设备
		listBle(jsonArray);
		// The 6 s covers the 5.8 s scan window; an interrupt only cuts the sleep short, since the
		// catch just logs.
		try {
			Thread.sleep(1000 * 6);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Clears the instance so NetworkReceiver stops routing broadcasts here. A listing that a
		// newer one replaced answers nothing.
		if (!finish()) {
			return;
		}
		synchronized (jsonArray) { // BLE results are added on the main thread
			if (jsonArray.length() > 0) {
				callbackContext.success(ResultJSON.result(200, "SUCCESS", jsonArray));
			} else {
				callbackContext.success(ResultJSON.result(0, "未检索到设备", ""));
			}
		}
	}

	/** Clears the instance when it is still this task; false when a newer listing replaced it. */
	private boolean finish() {
		synchronized (ListSsidTask.class) {
			if (instance != this) {
				return false;
			}
			instance = null;
			return true;
		}
	}
	
	JSONArray listWifi() {
		Log.i("list ssid", "-----thread=" + toString());
        // Whether the wait ends by broadcast or after 5 s, the listing goes on; the wait's result
        // is not used.
        if (!wifiUtils.openWifi()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
	        	curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
	        	expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
	        	startWaitResponse(5000);
			} else {
				curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
	        	expectingTaskStatus = Constants.Network_STATE_Connected;
	        	startWaitResponse(5000);
			}
        }
		Log.i("list ssid", "-----after openWifi");
        cssid = wifiUtils.getNetConfListForSSID();
        
		JSONArray ja = new JSONArray();
		// A null list yields an empty array; an exception, such as a missing ssidKey, keeps
		// whatever entries were added before it.
		List<ScanResult> mWifiList = wifiUtils.getWifiList();
		if (mWifiList != null) {
			Log.i("list ssid", "-----list size=" + mWifiList.size());
			try {
				String ssidKey = this.para.getString("ssidKey");
				for (ScanResult res : mWifiList) {
					if (res.SSID.startsWith(ssidKey)) {
						JSONObject jsonObject = new JSONObject();
						// Wi-Fi entries get a dev_ prefix on devName and an empty bleaddr; BLE
						// entries carry the device address there.
						jsonObject.put("devName", "dev_" + res.SSID);
						jsonObject.put("ssid", res.SSID);
						jsonObject.put("cssid", cssid);
						jsonObject.put("bleaddr", "");
						ja.put(jsonObject);
						Log.i("ble", "wifi :" + jsonObject.toString());
					}
				}
			} catch (Exception e) {
			}
		}
		return ja;
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode) {
		// Only request code 1 ends a wait, and hasResponse is true only for RESULT_OK.
		if (requestCode == 1) {
			synchronized (monitor) {
				hasResponse = resultCode == Activity.RESULT_OK;
				monitor.notify();
			}
		}
	}
	
	/**
	 * With either the GPS or the network provider on, the task is submitted again; otherwise the
	 * location settings page opens under LOCATION_REQUEST_CODE.
	 */
	private void openLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			setFuture(cordova.getThreadPool().submit(this));
		} else {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			cordova.startActivityForResult(this, intent, LOCATION_REQUEST_CODE);
		}
	}
	
	private void openWiFi() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();
		// Enabled or still enabling counts as on, and nothing is done.
		if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
			//wifi已打开
		} else {
			// Above API 28 the settings page is opened for the user; older versions enable Wi-Fi
			// directly.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { //android 10以上不让手动打开wifi，使用系统默认设置界面
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				cordova.startActivityForResult(this, intent, WiFi_REQUEST_CODE);
			} else {
				wifiManager.setWifiEnabled(true);
			}
		}
	}
	
	/**
	 * Ends a listing under way: its thread stops waiting for the BLE scan and answers what was
	 * found so far.
	 */
	public static synchronized void stop() {
		if (instance instanceof ListSsidTask) {
			instance.taskQuit();
		}
	}

	public static String getWIFISSID(Activity ctx) {
		String ssid = null;
		// This branch is taken only on API 27, O_MR1, and reads the extra info of the active
		// connected network; with no such network it returns null.
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {   //android 8.1
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
				ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getExtraInfo() != null){
						return networkInfo.getExtraInfo().replace("\"", "");
					}
				}
			}
			return ssid;
		}
		
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// From KitKat on, the double quotes around the SSID are stripped.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			ssid = wifiInfo.getSSID();
		}else{
			ssid = wifiInfo.getSSID().replace("\"", "");
		}
		return ssid;
	}
	
	private boolean isCalledOpenBluetooth = false;
	private final int BLE_REQUEST_CODE = 1101;

	private void openBluetooth() {
		// Set first so that the run it triggers, direct or resubmitted, goes on to the listing
		// instead of calling back here.
		isCalledOpenBluetooth = true;
		BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Without an adapter the listing still runs; listBle then returns at once, and only Wi-Fi
		// entries are answered.
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			Log.i("ble", "当前设备不支持蓝牙！");
			run();
			return;
		}
		int adaperState = mBluetoothAdapter.getState();
		if (BluetoothAdapter.STATE_ON == adaperState || BluetoothAdapter.STATE_TURNING_ON == adaperState) {
			run();
		} else {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

			// The result code is ignored: the task is resubmitted whether or not the user enabled
			// Bluetooth, and listBle skips scanning if Bluetooth stays off.
			this.cordova.startActivityForResult(new CordovaPlugin() {
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent intent) {
					Log.e("startActivityForResult", "onActivityResult:" + Thread.currentThread());
					setFuture(ListSsidTask.this.cordova.getThreadPool().submit(ListSsidTask.this));
				};
			}, enableBtIntent, BLE_REQUEST_CODE);
		}
	}
	
	void listBle(JSONArray jsonArray) {
		// Cleared first so that a skipped scan leaves no devices from an earlier listing in shared
		// storage.
		removeStorage(StorageKey_bleDevice);

		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			Log.i("ble", "当前设备不支持蓝牙！");
			return;
		}

		// 蓝牙未开启时不扫描
		if (!mBluetoothAdapter.isEnabled()) {
			return;
		}

		// Drops repeat advertisements of the same name within this scan.
		final HashSet<String> devNames = new HashSet<>();
		ScanCallback mCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
				if (null == result) {
					return;
				}
				BluetoothDevice device = result.getDevice();
				if (null == device || null == device.getName() || !device.getName().startsWith("aiDM")) {
					return;
				}

				String devName = device.getName();
				if (!devNames.add(devName)) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("devName", devName);
					jsonObject.put("ssid", devName);
					jsonObject.put("bleaddr", device.getAddress());
					jsonObject.put("cssid", cssid);

					synchronized (jsonArray) { // read and answered on the task's thread
						int i = 0;
						// Looks for an entry with the same ssid to overwrite; with none, i ends at
						// length and put appends. With two Wi-Fi entries and no match, i is 2 and
						// the device lands at index 2.
						while (i < jsonArray.length()) {
							if (jsonArray.getJSONObject(i).getString("ssid").equals(devName)) {
								break;
							}
							i++;
						}
						Log.i("ble", "onScanResult i:" + i + "," + jsonObject.toString());
						jsonArray.put(i, jsonObject);
					}

					devices.add(device);
					// The same list object is stored again on each add, so readers of the storage
					// see later additions.
					setStorage(StorageKey_bleDevice, devices);
				} catch (Exception e) {
					Log.i("ble", "onScanResult Exception:" + e.getMessage());
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				Log.i("ble", "scan fail:" + errorCode);
			}
		};

		Log.i("ble", "start scan");
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		scanner.startScan(mCallback);

		Handler mHandler = new Handler(Looper.getMainLooper());
		// Stopping is skipped when Bluetooth was turned off in the meantime.
		mHandler.postDelayed(() -> {
			Log.i("ble", "stop scan");
			if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
				scanner.stopScan(mCallback);
			}
		}, bleDelayStopScan);
	}
	
	@Override
	public void statusChange(String action, int networkStatus) {
		Log.i("list ssid", "-----thread=" + toString() +",action="+action+",networkStatus="+networkStatus);		
		if (action.equals(curAction) && networkStatus == expectingTaskStatus) {
			Log.i("list ssid", "-----thread=" + toString() +",statusChange notify");
			synchronized (monitor) {	
				monitor.notify();
			}
		} 
	}	

	@Override
	public void backFromSystemPage(int rescode) {
		// Ends any wait with hasResponse true, whatever rescode is.
		Log.i("list ssid", "-----thread=" + toString() +",code="+rescode);
		synchronized (monitor) {
			Log.i("list ssid", "-----thread=" + toString() +", about to monitor notify");
			hasResponse = true;
			monitor.notify();
		}
	}
}
