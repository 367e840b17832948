/*
 * Singleton that routes plugin requests to one active IoHandler and matches each reply to the
 * Cordova callback that sent it. switchIoMode starts a handler on its own thread, and only local
 * mode starts one. toDevice and toCloud tag each outgoing JSON with a numeric reqid and store the
 * CallbackContext under that id. handleResponse completes the stored callback when a reply carries
 * the same reqid. Other messages reach the single long-lived registered callback through
 * handleReportMsg. lockCallback guards that callback, lockIo guards the handler and mode, and the
 * map's monitor guards pending requests and the id counter.
 */
package com.quaverel.aihome;

import com.quaverel.aihome.io.local.IoHandlerLocal;
import com.quaverel.aihome.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class IoManager {

    private final ReentrantLock lockCallback = new ReentrantLock();
    String mCallbackId;
    CallbackContext mCallbackContext;
    Map<String, CallbackContext> msgCallbackContextMap = new HashMap<String, CallbackContext>();
    /**
     * The counter increases by one on every send attempt, including failed ones, so ids run "10",
     * "11" and so on.
     */
    long curMessageId = 10;

    private final ReentrantLock lockIo = new ReentrantLock();
    IoHandler ioHandler = null;
    int curIoMode = -1;


    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly built instance.
     */
    private static volatile IoManager instance = null;

    public static IoManager getInstance() {
        if (instance == null) {
            synchronized (IoManager.class) {
                if (instance == null) {
                    instance = new IoManager();
                }
            }
        }
        return instance;
    }

    private IoManager() {

    }

    public void registerCallback(String callbackId, CallbackContext callbackContext) {
        lockCallback.lock();
        try {
            // A previous callback is closed with success() before it is replaced. The nested lock
            // works because ReentrantLock lets the same thread lock it again, and when no callback
            // is registered the call does nothing.
            unregisterCallback(mCallbackId);
            mCallbackId = callbackId;
            mCallbackContext = callbackContext;

            PluginResult result = new PluginResult(PluginResult.Status.OK, "register ok");
            // keepCallback leaves the channel open, so handleReportMsg can send more results
            // through it later.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);

        } finally {
            lockCallback.unlock();
        }
    }

    public void unregisterCallback(String callbackId) {

        lockCallback.lock();
        try {
            if (mCallbackId != null && mCallbackId.equals(callbackId)) {
                if (mCallbackContext != null) {
                    mCallbackContext.success();
                    mCallbackContext = null;
                }

                mCallbackId = null;
            }
        } finally {
            lockCallback.unlock();
        }
    }


    public void switchIoMode(int mode) {
        switch (mode) {
            case Constants.IOMode_Cloud: {
                switchToCloud();
                break;
            }
            case Constants.IOMode_Local: {
                switchToLocal();
                break;
            }
        }
    }

    void switchToLocal() {
        lockIo.lock();

        try {
            // Returning here stops a repeated call from starting a second handler thread.
            if (curIoMode == Constants.IOMode_Local) {
                return;//already in local mode
            }

            curIoMode = Constants.IOMode_Local;

            if (ioHandler != null) {
                // The old handler is told to quit before the new one starts, so two handlers are
                // never both in use.
                ioHandler.quit();
            }
            ioHandler = new IoHandlerLocal();
            new Thread(ioHandler).start();
        } finally {
            lockIo.unlock();
        }

    }

    void switchToCloud() {
    }

    public void stopIo() {
        lockIo.lock();
        try {
            if (ioHandler != null) {
                ioHandler.quit();
            }
            // Resetting the mode to -1 lets the next switchToLocal start a fresh handler instead
            // of returning early.
            curIoMode = -1;
            ioHandler = null;
        } finally {
            lockIo.unlock();
        }
    }

    public void toDevice(JSONObject jsonObject, CallbackContext callbackContext) {
        JSONObject outputJsonObject = new JSONObject();
        // Sending and storing the callback happen under the same monitor that handleResponse uses,
        // so a fast reply cannot be looked up before its callback is in the map.
        synchronized (msgCallbackContextMap) {
            String msgid = String.valueOf(curMessageId++);
            try {
                String deviceid = jsonObject.getString("devid");
                outputJsonObject.put("reqid", msgid);
                // The request is wrapped, so id 10 sends {"reqid":"10","data":{...original...}}.
                // If no handler is running, the resulting NullPointerException is caught and
                // reported as a failure.
                outputJsonObject.put("data", jsonObject);
                int res = ioHandler.toDevice(deviceid, outputJsonObject);
                if (res != Constants.SendMsg_OK) {
                    Utils.doCallback(callbackContext, false, "send_rescode=" + res);
                    return;
                }
            } catch (Throwable e) {
                Utils.doCallback(callbackContext, false, e.getMessage());
                return;
            }
            msgCallbackContextMap.put(msgid, callbackContext);
        }
    }

    public void toCloud(JSONObject jsonObject, CallbackContext callbackContext) {
        synchronized (msgCallbackContextMap) {
            String msgid = String.valueOf(curMessageId++);
            int res;
            try {
                // Unlike toDevice, this writes reqid into the caller's own object rather than
                // wrapping it.
                jsonObject.put("reqid", msgid);
                res = ioHandler.toCloud(jsonObject);
                if (res != Constants.SendMsg_OK) {
                    Utils.doCallback(callbackContext, false, "send_rescode=" + res);
                    return;
                }
            } catch (Exception e) {
                Utils.doCallback(callbackContext, false, e.getMessage());
                return;
            }
            msgCallbackContextMap.put(msgid, callbackContext);
        }

    }

    public void handleResponse(JSONObject jsonObject) {
        synchronized (msgCallbackContextMap) {
            String msgid;
            try {
                // A message without a reqid makes getString throw, so it is forwarded as a report
                // with the prefix "response-".
                msgid = jsonObject.getString("reqid");
                CallbackContext callbackContext = msgCallbackContextMap.get(msgid);
                if (callbackContext != null) {
                    callbackContext.success(jsonObject.toString());
                    // Removing the entry means a duplicate reply is ignored, and a reply with an
                    // unknown id is dropped in the same way.
                    msgCallbackContextMap.remove(msgid);
                }
            } catch (Throwable e) {
                handleReportMsg("response-" + jsonObject.toString());
            }
        }
    }

    public void handleReportMsg(String message) {
        lockCallback.lock();
        try {
            if (mCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, message);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        } finally {
            lockCallback.unlock();
        }
    }

}
