/*
 * Holds the state of one CoAP client id for CoAPWorker: the Californium client, the method and
 * observe flag from request, the content format, the JavaScript callbacks registered by on, and
 * the observe relation set by end. It has only plain getters and setters, with no locking.
 */
package com.quaverel.aihome.socket.coap.bean;

import org.apache.cordova.CallbackContext;
import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapObserveRelation;

public class CoapClientBean {

    private CoapClient coapClient;
    private CallbackContext responseCallback;
    private CallbackContext errorCallback;
    /**
     * request always overwrites this default with its required method parameter.
     */
    private String method = "GET";
    /**
     * Null until end starts observing; close treats a non-null value as the sign that end built an
     * endpoint of its own.
     */
    private CoapObserveRelation coapObserveRelation = null;

    public CoapObserveRelation getCoapObserveRelation() {
        return coapObserveRelation;
    }

    public void setCoapObserveRelation(CoapObserveRelation coapObserveRelation) {
        this.coapObserveRelation = coapObserveRelation;
    }

    public boolean isObserve() {
        return observe;
    }

    public void setObserve(boolean observe) {
        this.observe = observe;
    }

    private boolean observe = false;
    /**
     * Content format for POST and PUT; request never sets it, so it stays 0 unless
     * setContentFormat is called.
     */
    private int contentFormat = 0;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(int contentFormat) {
        this.contentFormat = contentFormat;
    }

    public CoapClient getCoapClient() {
        return coapClient;
    }

    public void setCoapClient(CoapClient coapClient) {
        this.coapClient = coapClient;
    }

    public CallbackContext getResponseCallback() {
        return responseCallback;
    }

    public void setResponseCallback(CallbackContext responseCallback) {
        this.responseCallback = responseCallback;
    }

    public CallbackContext getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(CallbackContext errorCallback) {
        this.errorCallback = errorCallback;
    }
}
