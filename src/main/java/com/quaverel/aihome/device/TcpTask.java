/*
 * Carries out one TCP command named by para's method. create opens a TcpClient and answers with a
 * random id, while send and close look the client up by that id in a static map shared by all
 * tasks. Data the client receives comes back through the handler to the callback of the create
 * call.
 */
package com.quaverel.aihome.device;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.quaverel.aihome.socket.tcp.TcpClient;
import com.quaverel.aihome.util.Utils;

import java.util.HashMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class TcpTask implements Runnable {
	static TcpTask instance = null;
	Activity context;
	CallbackContext callbackContext;
	JSONObject para;
	
	/**
	 * Keys are the UUID strings made by create; close removes its entry.
	 */
	static HashMap<String, TcpClient> tcpClients = new HashMap<>();
	
	/**
	 * Each call gets a task of its own para and callbackContext; instance holds the latest.
	 */
	public static TcpTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
		synchronized (TcpTask.class) {
			instance = new TcpTask(context, para, callbackContext);
			return instance;
		}
	}
	
	private TcpTask(Activity context, JSONObject para, CallbackContext callbackContext) {
		this.context = context;
		this.para = para;
		this.callbackContext = callbackContext; 
	}

	@Override
	public void run() {
		try {
			String apiKey = para.getString("method");
			// The three checks are independent ifs compared without regard to case; an unknown
			// method gets no answer.
			if (apiKey.equalsIgnoreCase("create")) {
				String ip = para.getString("ip");
				int port =para.getInt("port");
				TcpClient tcpClient = new TcpClient(ip, port, handler);
				String tcpid = UUID.randomUUID().toString();
				tcpClients.put(tcpid, tcpClient);
				
				JSONObject obj = new JSONObject();
				obj.put("code", 0);
				obj.put("data", tcpid);
				Utils.doCallback(callbackContext, true, obj.toString()); 
			}
			if (apiKey.equalsIgnoreCase("send")) {
				String tcpid = para.getString("tcpid");
				String data=para.getString("data");
				TcpClient tcpClient = tcpClients.get(tcpid);
				// The text is sent as bytes in the platform's default charset.
				tcpClient.send(data.getBytes());
				
				JSONObject obj = new JSONObject();
				obj.put("code", 1);
				obj.put("msg", "发送成功");
				Utils.doCallback(callbackContext, true, obj.toString()); 
			}
			if (apiKey.equalsIgnoreCase("close")) {
				String tcpid = para.getString("tcpid");
				TcpClient tcpClient = tcpClients.remove(tcpid);
				tcpClient.close();
				JSONObject obj = new JSONObject();
				obj.put("code", 2);
				obj.put("msg", "关闭成功");
				Utils.doCallback(callbackContext, false, obj.toString()); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives data from the TcpClients made by this task's create call and forwards msg.obj with
	 * code 0 through that call's callbackContext.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("code", 0);
				obj.put("data", msg.obj);
				Utils.doCallback(callbackContext, true, obj.toString()); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
