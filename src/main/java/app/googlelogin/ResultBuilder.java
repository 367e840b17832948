/*
 * Wraps a status code, a message and an optional payload into one JSON object. Every public
 * factory passes through the private result method, so the overloads differ only in the static
 * type of payload they accept.
 */
package app.googlelogin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one shape of a result sent to the web side: {"code": int, "msg": string, "data": any},
 * "data" left out when there is none.
 */
public class ResultBuilder {
    private static JSONObject result(int code, String msg, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // A null message becomes an empty string so that "msg" is always present, because
            // JSONObject.put with a null value would drop the key instead.
            json.put("msg", msg == null ? "" : msg);
            // Without a payload the "data" key is left out entirely rather than set to null, so
            // readers must test whether it is there.
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            // put throws JSONException for invalid values such as a NaN or infinite number; it is
            // rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public static JSONObject build(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject build(int code, String msg, Object data) {
        return result(code, msg, data);
    }

    public static JSONObject error(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject create(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject createWithData(int code, String msg, JSONObject data) {
        return result(code, msg, data);
    }

    public static JSONObject buildInt(int code, String msg, int data) {
        // The int is boxed to an Integer, which JSONObject stores as a JSON number.
        return result(code, msg, data);
    }

    public static JSONObject buildString(int code, String msg, String data) {
        return result(code, msg, data);
    }

    public static JSONObject buildObject(int code, String msg, JSONObject data) {
        return result(code, msg, data);
    }

    public static JSONObject buildArray(int code, String msg, JSONArray data) {
        return result(code, msg, data);
    }

    public static JSONObject buildBoolean(int code, String msg, boolean data) {
        return result(code, msg, data);
    }
}
