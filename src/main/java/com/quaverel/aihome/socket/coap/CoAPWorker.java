/*
 * Exposes CoAP client calls to Cordova JavaScript through Californium, and keeps each client in a
 * static map under a generated id. A caller first runs request to store a client with its URL,
 * method and observe flag and get back the id. It then calls on to register response and error
 * callbacks, end to send the request or start observing, and close to cancel and release the
 * client. Results reach JavaScript only through the callbacks stored by on; end uses its own
 * callback only when the id is unknown. The maps and counters are shared static state:
 * createServer and request lock on the class, while close, on and end do not.
 */
package com.quaverel.aihome.socket.coap;

import com.quaverel.aihome.socket.coap.bean.CoapClientBean;
import com.quaverel.aihome.util.ResultJSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Endpoint;
import org.eclipse.californium.core.observe.NotificationListener;
import org.eclipse.californium.elements.exception.ConnectorException;
import org.json.JSONException;
import org.json.JSONObject;

public class CoAPWorker {

    private static final int CoAP_PORT = CoAP.DEFAULT_COAP_PORT;

    /**
     * Holds at most one entry, because createServer returns before creating a server once the map
     * is non-empty.
     */
    private static Map<String, CoapServer> serverMap = new HashMap<>();
    /**
     * Maps each id handed out by request to its client state; on and end read entries, and close
     * removes them.
     */
    private static Map<String, CoapClientBean> clientMap = new HashMap<>();

    /**
     * Counter for server names; only one server is ever stored, so its key is COAP_SERVER_1.
     */
    private static int SERVER_INDEX = 1;
    /**
     * Incremented only inside request's class lock, so ids run COAP_CLIENT_1, COAP_CLIENT_2 and so
     * on.
     */
    private static int CLIENT_INDEX = 1;

    public static void createServer() {
        // Binds the standard CoAP port 5683 once; the started server is kept in serverMap.
        synchronized (CoAPWorker.class) {
            if (!serverMap.isEmpty()) return;
            CoapServer coapServer = new CoapServer(CoAP_PORT);
            coapServer.start();
            serverMap.put("COAP_SERVER_" + SERVER_INDEX++, coapServer);
        }
    }

    /**
     * All three keys are required, observe included; if any is missing or of the wrong type, the
     * error callback gets the JSON message and nothing is stored.
     */
    public static void request(JSONObject para, CallbackContext callbackContext) {
        synchronized (CoAPWorker.class) {
            String url = null;
            String method = null;
            boolean observe = false;
            try {
                url = para.getString("url");
                method = para.getString("method");
                observe = para.getBoolean("observe");
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return;
            }
            // The client is only constructed here; no message is sent until end runs.
            CoapClient coapClient = new CoapClient(url);
            CoapClientBean coapClientBean = new CoapClientBean();
            coapClientBean.setCoapClient(coapClient);
            coapClientBean.setMethod(method);
            coapClientBean.setObserve(observe);
            String coapId = "COAP_CLIENT_" + CLIENT_INDEX++;
            clientMap.put(coapId, coapClientBean);
            // The id string is the success value; JavaScript passes it back as the coap key to on,
            // end and close.
            callbackContext.success(coapId);
        }
    }

    /**
     * Replies 200 OK whether or not the id is known; a known client is removed.
     */
    public static void close(JSONObject para, CallbackContext callbackContext) {
        String coapId = null;
        try {
            coapId = para.getString("coap");
        } catch (JSONException e) {
            // A missing coap key leaves coapId null; the map holds no null key, so nothing is
            // removed and the call falls through to the usual reply.
            e.printStackTrace();
        }
        CoapClientBean coapClientBean = clientMap.remove(coapId);
        if(coapClientBean != null) {
            CoapClient coapClient = coapClientBean.getCoapClient();
            // Cancel the observation before shutting the client down, so the server is told to
            // stop notifying while the client can still send.
            if(coapClientBean.getCoapObserveRelation() != null) {
                coapClientBean.getCoapObserveRelation().proactiveCancel();
            }
            if(coapClient != null) {
                coapClient.shutdown();
                // Only clients that went through the observe branch of end have a relation; the
                // others run on the endpoint the client uses by default, which is not destroyed
                // here.
                if(coapClientBean.getCoapObserveRelation() != null) {
                    coapClient.getEndpoint().destroy(); // the endpoint that end made for observing
                }
            }
        }
        callbackContext.success(ResultJSON.result(200, "OK"));
    }

    public static void on(JSONObject para, CallbackContext callbackContext) {
        String coapId = null;
        String ontype = null;
        try {
            coapId = para.getString("coap");
            ontype = para.getString("ontype");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
            return;
        }
        CoapClientBean coapClientBean = clientMap.get(coapId);
        // The match is exact and case-sensitive, and any other ontype is ignored. A later call
        // with the same ontype replaces the earlier callback. on sends no result of its own, so
        // its callback stays open until answer, fail or a notification uses it.
        if(ontype.equals("response")) {
            coapClientBean.setResponseCallback(callbackContext);
        }
        if(ontype.equals("error")){
            coapClientBean.setErrorCallback(callbackContext);
        }
    }

    /**
     * Runs on the calling thread; a GET, POST, PUT or DELETE blocks until a response arrives or
     * the request times out.
     */
    public static void end(JSONObject para, CallbackContext callbackContext) {
        String coapId = null;
        String playload = null;
        try {
            coapId = para.getString("coap");
            // playload is optional and stays null when absent; GET and DELETE never use it.
            if(para.has("playload")) {
                playload = para.getString("playload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing coap key leaves coapId null and lands in the unknown-id branch below.
        CoapClientBean coapClientBean = clientMap.get(coapId);
        if(coapClientBean == null) {
            callbackContext.error(ResultJSON.result(-1, "COAP不存在"));
            return;
        }
        CoapClient coapClient = coapClientBean.getCoapClient();
        if(coapClientBean.isObserve()) {
            // Each observe call builds a new endpoint with default settings; close destroys it
            // through the stored relation.
            Endpoint endpoint = new CoapEndpoint.Builder().build();
            endpoint.addNotificationListener(new NotificationListener() {
                @Override
                public void onNotification(Request request, Response response) {
                    if(coapClientBean.getResponseCallback() != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new String(response.getPayload()));
                        // Keeping the callback open lets the same JavaScript callback receive
                        // every notification, unlike answer, whose success call ends it.
                        pluginResult.setKeepCallback(true);
                        coapClientBean.getResponseCallback().sendPluginResult(pluginResult);
                    }
                }
            });
            // The endpoint must be set before observe so that the observe request, and the
            // notifications for it, go through the endpoint carrying the listener.
            coapClient.setEndpoint(endpoint);
            // Notification payloads reach JS through the endpoint listener above. This handler
            // only shuts the client down when the resource is reported deleted (2.02).
            coapClientBean.setCoapObserveRelation(coapClient.observe(new CoapHandler() {
                @Override
                public void onLoad(CoapResponse response) {
                    // The relation stays stored after this shutdown, so close still cancels it and
                    // destroys the endpoint.
                    if(response.getCode() == CoAP.ResponseCode.DELETED) {
                        coapClient.shutdown();
                    }
                }

                // onError does nothing, so a failed observation reaches neither callback; the 0
                // passed after the handler asks for content format 0, text/plain.
                @Override
                public void onError() {

                }
            }, 0));
        } else {
            // The method match ignores case. A method other than GET, POST, PUT or DELETE sends
            // nothing and calls no callback. A failure or a request that times out goes to the
            // error callback.
            if(coapClientBean.getMethod().equalsIgnoreCase("GET")) {
                try {
                    // get returns null when no response arrives in time; answer turns that into a
                    // timeout error.
                    CoapResponse coapResponse = coapClient.get();
                    answer(coapClientBean, coapResponse);
                } catch (ConnectorException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                }
            } else if(coapClientBean.getMethod().equalsIgnoreCase("POST")) {
                try {
                    // Sends the payload with the bean's content format, which request leaves at 0.
                    CoapResponse coapResponse = coapClient.post(playload, coapClientBean.getContentFormat());
                    answer(coapClientBean, coapResponse);
                } catch (ConnectorException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                }
            } else if(coapClientBean.getMethod().equalsIgnoreCase("PUT")) {
                try {
                    CoapResponse coapResponse = coapClient.put(playload, coapClientBean.getContentFormat());
                    answer(coapClientBean, coapResponse);
                } catch (ConnectorException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                }
            } else if(coapClientBean.getMethod().equalsIgnoreCase("DELETE")) {
                try {
                    CoapResponse coapResponse = coapClient.delete();
                    answer(coapClientBean, coapResponse);
                } catch (ConnectorException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(coapClientBean, e.getMessage());
                }
            }
        }
    }

    /**
     * The payload is decoded with the platform default charset and sent as a one-shot success;
     * with no response callback registered, the response is dropped.
     */
    private static void answer(CoapClientBean coapClientBean, CoapResponse coapResponse) {
        if(coapResponse == null) {
            fail(coapClientBean, "timeout");
        } else if(coapClientBean.getResponseCallback() != null) {
            coapClientBean.getResponseCallback().success(new String(coapResponse.getPayload()));
        }
    }

    /**
     * Errors go out as ResultJSON code -1 with the message, e.g. a timeout gives code -1 and
     * "timeout"; with no error callback registered, the failure is silent.
     */
    private static void fail(CoapClientBean coapClientBean, String msg) {
        if(coapClientBean.getErrorCallback() != null) {
            coapClientBean.getErrorCallback().error(ResultJSON.result(-1, msg));
        }
    }
}
