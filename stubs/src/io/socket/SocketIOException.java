/*
 * Stand-in for socket.io-java-client's error (io.socket.SocketIOException), the 0.x API the app
 * was written against: what SocketIO hands to IOCallback.onError when the served
 * io.socket:socket.io-client reports a connection or server error.
 */
package io.socket;

public class SocketIOException extends Exception {
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
