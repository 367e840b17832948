// Stand-in for Apache Cordova's PluginResult (the host program is not rebuilt here):
// a status, a message and whether the callback stays open.
package org.apache.cordova;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final String encodedMessage;
    private final String strMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.strMessage = message;
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.strMessage = message.toString();
        this.encodedMessage = strMessage;
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.strMessage = message.toString();
        this.encodedMessage = strMessage;
    }

    /** Binary results travel as base64, as Cordova's bridge sends them. */
    public PluginResult(Status status, byte[] data) {
        this.status = status;
        this.strMessage = Base64.encodeToString(data, Base64.NO_WRAP);
        this.encodedMessage = JSONObject.quote(strMessage);
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status.ordinal();
    }

    /** The message as the JavaScript side receives it (JSON text). */
    public String getMessage() {
        return encodedMessage;
    }

    /** The message as plain text: the string, the JSON text, or the base64 of binary data. */
    public String getStrMessage() {
        return strMessage;
    }
}
