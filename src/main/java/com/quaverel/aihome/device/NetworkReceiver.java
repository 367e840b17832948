/*
 * Turns three Wi-Fi broadcasts into an action and a status code and hands them to statusChange of
 * the task in DeviceTask's shared slot, doing nothing when the slot is empty. The action is passed
 * along because the tasks match on both it and the code.
 */
package com.quaverel.aihome.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.quaverel.aihome.Constants;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * These constants are not referenced by onReceive; the codes it sends come from Constants or
	 * WifiManager.
	 */
	public final static int STATE1 = 1;
	public final static int STATE2 = 2;
	public final static int STATE3 = 3;
	public final static int STATE4 = 4;
	public final static int STATE5 = 5;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("NetworkReceiver", "+++++++NetworkReceiver,action=" + intent.getAction());
		if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
			// An authentication error is reported as WrongPassword, and the same broadcast can
			// then also report ConnectFail below.
			if (error == WifiManager.ERROR_AUTHENTICATING) {
				handleNetworkStateChange(intent.getAction(), Constants.Network_STATE_WrongPassword);
			}

			SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			NetworkInfo.DetailedState detailed_state = WifiInfo.getDetailedStateOf(state);

			Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + detailed_state);
			if (detailed_state == DetailedState.CONNECTING) {
			} else if (detailed_state == DetailedState.FAILED || 
					detailed_state == DetailedState.DISCONNECTING) {
				handleNetworkStateChange(intent.getAction(), Constants.Network_STATE_ConnectFail);
			} else if (detailed_state == DetailedState.CONNECTED) {
			} else if (detailed_state == DetailedState.OBTAINING_IPADDR) {
			} else if (detailed_state == DetailedState.IDLE) {
				// IDLE counts as a failure only when there is no active network at all.
				ConnectivityManager conman = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE ); 
				NetworkInfo nInfo = null;
				if (conman != null) {
					nInfo = conman.getActiveNetworkInfo();
				}
				if (nInfo == null) {
					handleNetworkStateChange(intent.getAction(), Constants.Network_STATE_ConnectFail);
				}
			} 
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// Only WIFI_STATE_ENABLED is forwarded, with the raw state as the code, which is what
			// the tasks wait for before API 29.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + state);
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				handleNetworkStateChange(intent.getAction(), state);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null == parcelable) {
				return;
			}
			
		    State state = ((NetworkInfo) parcelable).getState();
			Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + state);
		    // 连接上WiFi了
		    if (state == NetworkInfo.State.CONNECTED) {
		    	// The code the tasks wait for on API 29+.
		    	handleNetworkStateChange(intent.getAction(), Constants.Network_STATE_Connected);
		    } 
		}
	}

	private void handleNetworkStateChange(String action, int state) {
		// Reads the slot once, so a task cleared after this read still receives this one call.
		DeviceTask task = DeviceTask.getInstance();
		if (null != task) {
			task.statusChange(action, state);
		}
	}
}
