/*
 * A singleton SDK client that fetches a service's list of front-end URLs over HTTPS and opens a
 * WebSocket to one of them at random. It then exchanges JSON messages that have "headers"
 * (transactionId, action) and a "body". The flow is init → _getWfe → _serviceConnect → a "connect"
 * message; the server's "connect" reply stores the variable snapshot, sets the status to 1 and
 * fires the init callback. All state is static and shared: status flags, socket, ids, the
 * transaction counter and the callback maps. An 8-second loop refetches and reconnects while the
 * status is -2; api replies are matched by transactionId, and "publish" messages update variables.
 */
package com.sybenor.SDK;

import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TEC {

    /**
     * Code 0 means success with data. Negative codes in this class are -1 (already connected, or
     * not connected for api), -2 (connection in progress), -3 (socket open failed), -1201 (bad
     * serviceId) and -1202 (bad userId).
     */
    public interface ApiResponseHandler {
        void callback(int code, Object data);
    }

    /**
     * Created eagerly; every field is static, so the instance only gives access to the shared
     * state.
     */
    private static TEC ourInstance = new TEC();
    private static final String TAG = "TEC_SDK";
    /**
     * Replaced wholesale by the body of each "connect" reply and updated key by key by "publish"
     * messages.
     */
    private static JSONObject _vars = new JSONObject();
    /**
     * Set by _getWfe just before it calls _serviceConnect, which reads it.
     */
    private static String _wfeUrl = "";

    // -1 - disconnected
    // 0  - connecting
    // 1  - connected
    // -2 - connection failed or lost - try again
    private static int _connStatus = -1;
    /**
     * 1 while a reconnect-loop timer is pending, so that only one loop runs at a time.
     */
    private static int _reconnecting = 0;
    /**
     * 1 from the start of a socket open until it fails, the socket closes or ends, or a forced
     * reconnect or the loop resets it.
     */
    private static int _wsConnecting = 0;

    private static String _userId = "";
    private static String _serviceId = "";

    /**
     * Pre-incremented for each api call, so the first call uses "2". The connect message sends the
     * current value without incrementing it.
     */
    private static int _tid = 1;
    /**
     * Seconds since the epoch, refreshed by every inbound socket message; init compares against it
     * to detect a long idle gap.
     */
    private static int _lastActivityTime = (int) (System.currentTimeMillis() / 1000L);

    ////////////////////////////////
    // SOCKET VARIABLES
    ////////////////////////////////
    private static WebSocket _webSocket;
    /**
     * Kept after init, so a later successful reconnect fires it again with 0 and each failed
     * socket open fires it with -3.
     */
    private static ApiResponseHandler _initCb;

    ////////////////////////////////
    // CALLBACK ARRAYS
    ////////////////////////////////
    private static HashMap<String, ApiResponseHandler> _cbArray = new HashMap<String, ApiResponseHandler>();
    /**
     * One handler per variable name; registering the same name again replaces the earlier handler.
     */
    private static HashMap<String, ApiResponseHandler> _onVarRegArray = new HashMap<String, ApiResponseHandler>();


    public static TEC getInstance() {
        return ourInstance;
    }

    private TEC() {}

    /**
     * The stored serviceId is cleared first, so forceReconnect only closes the socket and the SDK
     * stays disconnected until the next init.
     */
    public void disconnect() {
        _serviceId = "";
        forceReconnect();
    }

    /**
     * Drops the current socket and, if a serviceId is stored, refetches the config and makes sure
     * the retry loop is running.
     */
    private void forceReconnect() {
        Log.d(TAG,"Force reconnect");

        if(_webSocket != null) {
            _webSocket.close();
            _webSocket = null;
            Log.d(TAG,"Socket closed");
        }

        // Clearing the flag here lets the _serviceConnect call that follows the config fetch open
        // a new socket.
        _wsConnecting = 0;
        _connStatus = -1;

        if(_serviceId != ""){
            Log.d(TAG,"Connect again");
            _getWfe(_serviceId);

            // Starts the loop only when no timer is pending, so two loops never run in parallel.
            if(_reconnecting == 0) {
                _reconnectLoop();
            }

        }
    }

    public void init(String serviceId, String userId, final ApiResponseHandler cb) {
        Log.d(TAG, "TEC init v.1.1.6");


        // Example: if the last message arrived at t=1000 and init runs at t=1070, lag is 70 (>
        // 61). A check is posted for 10 s later; at t=1080 lag2 is 80 (> 70), so it forces a
        // reconnect unless a message arrived in between. new Handler() uses the calling thread's
        // Looper, so init must run on a thread that has one.
        int lag = ((int) (System.currentTimeMillis() / 1000L) - _lastActivityTime);

        if (lag > 61) {
            Log.d(TAG, "time lag = " + lag);
            final Handler longLagHandler = new Handler();
            longLagHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int lag2 = ((int) (System.currentTimeMillis() / 1000L) - _lastActivityTime);
                    Log.d(TAG, "time lag2 = " + lag2);

                    if(lag2 > 70) {
                        Log.d(TAG, "inactive > 70s - reconnect...");
                        forceReconnect();
                    }
                }
            }, 10000);
        }

        // connected -> return cb(-1) - already connected
        if(_connStatus == 1) {
            Log.d(TAG,"Connection already opened");
            cb.callback(-1, null);
        }

        // in progress -> wait some time, then reconnect
        else if(_connStatus == 0){
            Log.d(TAG,"Connection in progress");

            // The caller gets -2 at once. If the status is still not 1 after 1.5 s and a serviceId
            // is stored, the pending attempt is abandoned by a forced reconnect.
            cb.callback(-2, null);

            final Handler forceReconnectHandler = new Handler();
            forceReconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(_connStatus != 1 && _serviceId != "") {
                        Log.d(TAG,"force reconnect...");
                        forceReconnect();
                    }
                }
            }, 1500);
        }


        // ok, try to connect
        else {

            // check params
            if(serviceId.length() < 1 || serviceId.length() > 16) {
                // serviceId must be 1–16 characters and userId 1–64; length() is called on both,
                // so neither may be null.
                Log.d(TAG,"Incorrect serviceId");
                cb.callback(-1201, null);
            }

            else if(userId.length() < 1 || userId.length() > 64) {

                Log.d(TAG,"Incorrect userId");
                cb.callback(-1202, null);
            }
            else {
                ///////////////////////////
                // PARAMS OK - connect
                ///////////////////////////
                _serviceId = serviceId;
                _userId = userId;

                // Save callback
                _initCb = cb;

                // The config fetch leads to the socket open. Calling the loop is harmless if one
                // is already running, because it returns without action while the flag is 1.
                _getWfe(_serviceId);
                _reconnectLoop();
            }
        }
    }

    /**
     * Fails with -1 unless the server has acknowledged "connect". Otherwise it wraps data under a
     * fresh transactionId; for example, with _tid at 5 it sends
     * {"headers":{"transactionId":"6","action":api},"body":data}.
     */
    public void api(String api, JSONObject data, ApiResponseHandler cb) {
        if(_connStatus != 1) {
            cb.callback(-1, "SDK not connected");
        }
        else {
            try {
                String msgData = data.toString();
                String tid = Integer.toString(++_tid);
                String callData = "{\"headers\":{\"transactionId\":\"" + tid + "\",\"action\":\"" + api + "\"},\"body\":" + msgData + "}";

                // Save callback
                synchronized (_cbArray) {
                    // Stored before sending so that a fast reply can always find its callback; the
                    // reply handler removes it under the same lock.
                    _cbArray.put(tid, cb);
                }

                _webSocket.send(callData);
            }

            catch(Exception e) {
                Log.d(TAG, "API ERROR = " + e);
            }
        }
    }

    /**
     * Called with code 0 and the new value whenever a "publish" message for that name arrives.
     */
    public void onUpdateVar(String varName, ApiResponseHandler cb) {
        // Save callback
        _onVarRegArray.put(varName, cb);
    }

    /**
     * Returns the live object that "connect" replaces and "publish" mutates, so later reads see
     * updates.
     */
    public JSONObject getVars() {
        return _vars;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////
    private static void _reconnectLoop() {

        // Already armed; returning here keeps a single timer chain.
        if(_reconnecting == 1) {
        // skip...
        }

        else {
            _reconnecting = 1;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Only a failed or lost connection (-2) with a stored serviceId triggers a
                    // retry. The stale socket is closed first so its callbacks no longer matter
                    // and the open guard is cleared.
                    if(_connStatus == -2 && _serviceId != "") {
                        Log.d(TAG, "reconnecting...");
                        if (_webSocket != null) {
                            _webSocket.close();
                            _webSocket = null;
                            _wsConnecting = 0;
                            Log.d(TAG, "Socket closed");
                        }

                        _getWfe(_serviceId);
                    }

                    // The flag is cleared just before the recursive call so that the call gets
                    // past the check and re-arms the timer. The loop therefore never stops and
                    // only acts when the status is -2 and a serviceId is stored.
                    _reconnecting = 0;
                    _reconnectLoop();
                }
            }, 8000);
        }
    }

    /**
     * Opens the socket to _wfeUrl with the "wss" protocol. The status stays 0 until the server
     * answers the "connect" message.
     */
    private static void _serviceConnect() {
        // This refuses a second concurrent socket open. The flag is cleared by a failed open,
        // close/end callbacks, forceReconnect and the reconnect loop.
        if(_wsConnecting == 1) {
            Log.d(TAG, "WS already connecting, abort");
        }

        else {
            _wsConnecting = 1;

            Log.d(TAG, "WS connecting on = " + android.os.Process.myTid());
            AsyncHttpClient.getDefaultInstance().websocket(_wfeUrl, "wss", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex != null) {
                        // Reports -3 to the init callback and marks the status -2 so the reconnect
                        // loop retries within 8 s.
                        _initCb.callback(-3, null);
                        Log.d(TAG, "ERROR ws onCompleted = " + ex);
                        _connStatus = -2;
                        _wsConnecting = 0;
                    } else {
                        _webSocket = webSocket;

                        // The socket is open but the session is not; _socketData sets the status
                        // to 1 when the "connect" reply arrives.
                        _connStatus = 0;

                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                            public void onStringAvailable(String s) {
                                _socketData(s);
                            }
                        });

                        Log.d(TAG, "ws connected to " + _wfeUrl);

                        // init connection
                        String msg = "{\"headers\":{\"transactionId\":\"" + _tid + "\", \"action\": \"connect\"},\"body\":{\"serviceId\":" + JSONObject.quote(_serviceId) + ", \"deviceId\":" + JSONObject.quote(_userId) + "}}";
                        // serviceId and userId (sent as deviceId) go through JSONObject.quote, so
                        // they are escaped as JSON strings.
                        webSocket.send(msg);

                        // Both close and end mark the status -2, which is the only state the
                        // reconnect loop acts on.
                        webSocket.setClosedCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception e) {
                                Log.d(TAG, "ERROR setClosedCallback = " + e);
                                _connStatus = -2;
                                _wsConnecting = 0;
                            }
                        });

                        webSocket.setEndCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception e) {
                                Log.d(TAG, "ERROR setEndCallback = " + e);
                                _connStatus = -2;
                                _wsConnecting = 0;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Any inbound text, even malformed JSON, counts as activity for the idle check in init.
     */
    private static void _socketData(String msg) {
        _lastActivityTime = ((int) (System.currentTimeMillis() / 1000L));

        // parse data into JSON
        JSONObject jsData;
        try {
            jsData = new JSONObject(msg);
        }

        catch (JSONException e) {
            Log.d(TAG,"JSON error");
            return;
        }

        // has ACTION
        String action;
        try {
            // A message without headers.action is dropped.
            action = jsData.getJSONObject("headers").getString("action");
        }

        catch (JSONException e) {
            Log.d(TAG,"res error - no action");
            return;
        }


        // CONNECT CALLBACK
        if(action.equals("connect")) {
            try {
                // The body becomes the whole variable snapshot. If the body is missing, the status
                // and callback are left untouched.
                _vars = jsData.getJSONObject("body");
                _connStatus = 1;

                // init callback
                _initCb.callback(0, null);

            }

            catch (JSONException e) {
                Log.d(TAG, "init error - no body");
            }
        }

        // PUBLISH CALLBACK - update variables
        else if (action.equals("publish")) {
            try {
                // Needs body.varName and body.value; if either is missing, the exception is caught
                // and the message is ignored.
                JSONObject messageBody = jsData.getJSONObject("body");
                String varName = messageBody.getString("varName");
                Object varValue = messageBody.get("value");

                Log.d(TAG, "varName=" + varName + ", varValue=" + varValue);

                // update vars
                _vars.put(varName, varValue);


                // OnVar callback
                if(_onVarRegArray.containsKey(varName)) {
                    _onVarRegArray.get(varName).callback(0, varValue);
                }

            }
            catch(Exception e) {
                Log.d(TAG,"publish error");
            }
        }

        // API CALLBACK
        else {
            // Any other action is treated as an api reply. The callback is removed, so it fires at
            // most once, and replies with an unknown transactionId are ignored.
            try {
                String tid = jsData.getJSONObject("headers").getString("transactionId");
                JSONObject body = jsData.getJSONObject("body");

                // callback registered for this transaction? remove cb from array
                ApiResponseHandler apiCb;
                synchronized (_cbArray) {
                    apiCb = _cbArray.remove(tid);
                }
                if(apiCb != null) {
                    // callback
                    apiCb.callback(0, body);
                }
            }

            catch(Exception e) {
                Log.d(TAG,"res error - tid/data"+e);
            }
        }
    }

    /**
     * Fetches the config JSON, gathers its chunks, and when the response ends picks one entry of
     * the "wfe" array and connects to it. Every failure marks the status -2 for the loop.
     */
    private static void _getWfe(String sid) {
        try {
            String url = "https://config.sdk-host.example/cfg--" + sid + ".json";
            AsyncHttpClient.getDefaultInstance().execute(url, new HttpConnectCallback() {
                // Accumulates response chunks across data callbacks, because the body may arrive
                // in several pieces.
                String res="";
                @Override
                public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                    try {
                        response.setDataCallback(new DataCallback() {
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                String s = res + bb.readString();
                                res = s;
                            }
                        });

                        response.setEndCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                try {
                                    JSONArray wfes = new JSONObject(res).getJSONArray("wfe");
                                    int noOfWfes = wfes.length();
                                    // Math.random() is in [0,1), so the index is 0..n-1. For
                                    // example, with 3 entries and 0.7, floor(2.1) gives 2, the
                                    // third entry. An empty array makes getString(0) throw, which
                                    // sets the status to -2.
                                    int randWfeId = (int) Math.floor(Math.random() * noOfWfes);
                                    String wfe = wfes.getString(randWfeId);
                                    _wfeUrl = wfe;

                                    // connect
                                    _serviceConnect();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // An unparsable config or a missing "wfe" array leaves no URL
                                    // to open, so the loop is left to retry.
                                    _connStatus = -2;
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        Log.d(TAG, "_getWfe onConnectCompleted error - " + e);
                        // Any exception while attaching the response callbacks is caught here and
                        // marks the status -2.
                        _connStatus = -2;
                    }
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "config error " + e);
            _connStatus = -2;
        }
    }

}
