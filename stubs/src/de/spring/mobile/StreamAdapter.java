/*
 * Stand-in for the spring Streams SDK's stream adapter (de.spring.mobile.StreamAdapter): what a
 * tracked stream asks the player for, position and duration in seconds, size, and player and
 * screen details (Meta).
 */
package de.spring.mobile;

public interface StreamAdapter {
    int getPosition();

    int getDuration();

    int getWidth();

    int getHeight();

    Meta getMeta();

    interface Meta {
        int getScreenWidth();

        int getScreenHeight();

        String getPlayerName();

        String getPlayerVersion();
    }
}
