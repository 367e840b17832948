package com.quaverel.aihome;

import org.json.JSONObject;

public class ProtocolTransfer {
    /**
     * Passes a cloud JSON object through unchanged, returning the same instance.
     */
    public static JSONObject transferCloudToDevice(JSONObject jsonObject){
        JSONObject result = jsonObject;

        return result;
    }
}
