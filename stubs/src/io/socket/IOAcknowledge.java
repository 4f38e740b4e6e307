/*
 * Stand-in for socket.io-java-client's acknowledgement (io.socket.IOAcknowledge), the 0.x API the
 * app was written against. The app never acknowledges a message, so it has no member and SocketIO
 * passes null.
 */
package io.socket;

public interface IOAcknowledge {
}
