/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): sessions, events, timed
 * events and errors are written to the device log. Nothing is sent to Flurry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sCaptureUncaughtExceptions;
    /** Start time of each timed event still running, by event id. */
    private static final Map<String, Long> sTimedEvents = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.d(TAG, "init " + apiKey);
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        // The flag only shows up in the session-start log line; unlike the Flurry SDK, which
        // reports uncaught exceptions to Flurry when capture is on, this stub installs no uncaught
        // exception handler.
        sCaptureUncaughtExceptions = capture;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.d(TAG, "session start " + apiKey + " (uncaught exceptions " + (sCaptureUncaughtExceptions ? "captured" : "not captured") + ")");
    }

    public static synchronized void onEndSession(Context context) {
        Log.d(TAG, "session end " + sApiKey);
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) {
            sTimedEvents.put(eventId, System.currentTimeMillis());
        }
        Log.d(TAG, "event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
    }

    public static synchronized void endTimedEvent(String eventId) {
        Long start = sTimedEvents.remove(eventId);
        if (start != null) {
            Log.d(TAG, "event " + eventId + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "error " + errorId + " " + errorClass + ": " + message);
    }
}
