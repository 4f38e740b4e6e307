/*
 * Event logger that sends sessions, events, timed events and errors to FlurryAgent. The
 * constructor reads the app id and two switches from resources into static fields and checks that
 * they agree. Every later call does nothing unless the Flurry switch is on. Screen start and end
 * calls are accepted but not forwarded.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class FlurryLogging implements AnalyticsLogger {
    public static boolean isDebug;

    public static String FLURRY_APP_ID = "";
    public static boolean ENABLE_FLURRY = false;
    public static boolean ENABLE_FLURRY_EXCEPTIONS = false;

    /**
     * Each construction overwrites the static settings. It throws IllegalStateException when
     * Flurry is on with an empty id resource, or when exception capture is on while Flurry is off.
     */
    public FlurryLogging() {
        Context ctx = AppContextProvider.getContext();
        FLURRY_APP_ID = ctx.getResources().getString(R.string.flurry_id);
        ENABLE_FLURRY = ctx.getResources().getBoolean(R.bool.enable_flurry);
        ENABLE_FLURRY_EXCEPTIONS = ctx.getResources().getBoolean(R.bool.enable_flurry_exceptions);
        if(FLURRY_APP_ID.isEmpty() && ENABLE_FLURRY)
            throw new IllegalStateException(this.getClass().getSimpleName() + " FlurryID must be set if enabled");
        if(ENABLE_FLURRY_EXCEPTIONS && !ENABLE_FLURRY)
            throw new IllegalStateException(this.getClass().getSimpleName() + " Flurry must be enabled if exception logging is enabled");
    }

    @Override
    public void onStart(Context context) {
        if(ENABLE_FLURRY) {
            // Uncaught-exception capture is set before the session is opened, on every start.
            FlurryAgent.setCaptureUncaughtExceptions(ENABLE_FLURRY_EXCEPTIONS);
            FlurryAgent.onStartSession(context, FLURRY_APP_ID);
        }
    }

    @Override
    public void onEnd(Context context) {
        if(ENABLE_FLURRY)
            FlurryAgent.onEndSession(context);

    }

    @Override
    public void onScreenStart(String screenName) {
        // dont have this in flurry
    }

    @Override
    public void onScreenEnd(String screenName) {
        // dont have this in flurry
    }

    @Override
    public void onLogEvent(String eventId, Map<String, String> parameters) {
        if(ENABLE_FLURRY)
            FlurryAgent.logEvent(eventId, parameters);

    }

    @Override
    public void onLogEvent(String eventId) {
        if(ENABLE_FLURRY)
            FlurryAgent.logEvent(eventId);
    }

    @Override
    public void onStartTimedEvent(String eventId, Map<String, String> parameters) {
        if(ENABLE_FLURRY)
            FlurryAgent.logEvent(eventId, parameters, true);
    }

    @Override
    public void onEndTimedEvent(String eventId) {
        if(ENABLE_FLURRY)
            FlurryAgent.endTimedEvent(eventId);
    }

    @Override
    public void onError(String eventId, Throwable tr) {
        if(ENABLE_FLURRY) {
            // The full stack trace is written into a string and sent as the message, with the
            // throwable's class name as the error class.
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            FlurryAgent.onError(eventId, sw.toString(), tr.getClass().getName());
        }
    }

    @Override
    public void onError(String eventId, Map<String, String> parameters) {
        // The map must be non-null, since its toString becomes the message; the error class is
        // left empty.
        if(ENABLE_FLURRY)
            FlurryAgent.onError(eventId, parameters.toString(), "");
    }


}
