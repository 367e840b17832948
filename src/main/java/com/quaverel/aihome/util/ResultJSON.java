package com.quaverel.aihome.util;

import app.googlelogin.ResultBuilder;

import org.json.JSONObject;

/**
 * Results in the one shape that ResultBuilder gives.
 */
public class ResultJSON {
    public static JSONObject result(int code, String msg) {
        return ResultBuilder.build(code, msg);
    }

    public static JSONObject result(int code, String msg, Object data) {
        return ResultBuilder.build(code, msg, data);
    }
}
