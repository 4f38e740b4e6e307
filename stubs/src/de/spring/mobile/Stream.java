/*
 * Stand-in for the spring Streams SDK's tracked stream (de.spring.mobile.Stream): what tracking a
 * StreamAdapter returns; stop() ends the tracking. SpringStreamsWrapper makes it.
 */
package de.spring.mobile;

public interface Stream {
    void stop();
}
