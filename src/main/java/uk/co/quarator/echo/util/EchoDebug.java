package uk.co.quarator.echo.util;

import android.util.Log;

/**
 * Echo's debug switch. Off by default; a "debug" config value above zero turns it on for the
 * process. In debug mode errors are thrown instead of only logged.
 */
public class EchoDebug {

    private static final String TAG = "Echo";

    public static boolean DEBUG_ENABLED = false;

    public static void enable() {
        DEBUG_ENABLED = true;
    }

    /**
     * Logs the error; in debug mode also throws it as an IllegalArgumentException.
     */
    @Deprecated
    public static void reportError(String message) {
        Log.e(TAG, message);
        if (DEBUG_ENABLED) {
            throw new IllegalArgumentException(message);
        }
    }
}
