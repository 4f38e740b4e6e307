/*
 * Stand-in for socket.io-java-client's connection (io.socket.SocketIO), the 0.x API the app was
 * written against. It hands on to the served io.socket:socket.io-client (io.socket.client.IO and
 * Socket), which does the connecting, buffering and decoding: the URL's path is the namespace,
 * emits made before the connection opens are sent once it does, and every event the server sends
 * on the namespace reaches IOCallback ("message" events through onMessage, others through on).
 */
package io.socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIO {
    private final Socket mSocket;
    private final String mNamespace;

    public SocketIO(String url) throws MalformedURLException {
        String path = new URL(url).getPath();
        mNamespace = path.isEmpty() ? "/" : path;
        try {
            mSocket = IO.socket(url);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    public void connect(final IOCallback callback) {
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        Emitter.Listener errorListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object error = args.length > 0 ? args[0] : null;
                Throwable cause = error instanceof Throwable ? (Throwable) error : null;
                callback.onError(new SocketIOException(String.valueOf(error), cause));
            }
        };
        mSocket.on(Socket.EVENT_CONNECT_ERROR, errorListener);
        mSocket.on(Socket.EVENT_ERROR, errorListener);

        // The served client has no listener for every event, so the decoded packets of this
        // namespace are read as the manager passes them on.
        mSocket.io().on(Manager.EVENT_PACKET, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Packet<?> packet = (Packet<?>) args[0];
                if (!mNamespace.equals(packet.nsp)
                        || (packet.type != Parser.EVENT && packet.type != Parser.BINARY_EVENT)
                        || !(packet.data instanceof JSONArray)) {
                    return;
                }
                JSONArray data = (JSONArray) packet.data;
                String event = data.optString(0);
                Object[] eventArgs = new Object[data.length() > 0 ? data.length() - 1 : 0];
                for (int i = 0; i < eventArgs.length; i++) {
                    Object arg = data.opt(i + 1);
                    eventArgs[i] = JSONObject.NULL.equals(arg) ? null : arg;
                }
                if (Socket.EVENT_MESSAGE.equals(event) && eventArgs.length > 0) {
                    if (eventArgs[0] instanceof JSONObject) {
                        callback.onMessage((JSONObject) eventArgs[0], null);
                    } else {
                        callback.onMessage(String.valueOf(eventArgs[0]), null);
                    }
                } else {
                    callback.on(event, null, eventArgs);
                }
            }
        });

        mSocket.connect();
    }

    public void emit(String event, Object... args) {
        mSocket.emit(event, args);
    }

    public void disconnect() {
        mSocket.disconnect();
    }
}
