/*
 * Stand-in for socket.io-java-client's callback (io.socket.IOCallback), the 0.x API the app was
 * written against: what SocketIO tells about its connection and the messages and events that
 * arrive. Calls come on the socket.io client's event thread.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
