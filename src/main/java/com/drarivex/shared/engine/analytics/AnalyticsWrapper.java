/*
 * Base for app-level analytics. The constructor builds one event logger and one crash logger, and
 * each method forwards to one of them only when it is non-null. Event and timed-event starts first
 * pass their parameter map through the subclass's addGenericParams. Error, end-timed and crash
 * calls are passed on unchanged. Subclasses add named events on top of these methods.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import java.util.Map;

public abstract class AnalyticsWrapper {
    /**
     * Both loggers are public and non-final, so callers may replace either one or set it to null,
     * and the null checks below then turn the matching calls into no-ops.
     */
    public AnalyticsLogger analyticsLogger = null;
    public CrashLogger crashLogger = null;
    public AnalyticsWrapper() {
        analyticsLogger = new FlurryLogging();
        crashLogger = new CrashlyticsLogger();
    }

    // For use in conjunction with the activity helper
    // do not call directly
    public void onStart(Context context) {
        if (analyticsLogger != null)
            analyticsLogger.onStart(context);
    }

    // For use in conjunction with the activity helper
    // do not call directly
    public void onEnd(Context context) {
        if (analyticsLogger != null)
            analyticsLogger.onEnd(context);
    }

    public void onLogEvent(String eventId, Map<String, String> parameters) {
        if (analyticsLogger != null)
            analyticsLogger.onLogEvent(eventId, addGenericParams(parameters));
    }

    public void onLogEvent(String eventId) {
        // A null map still goes through addGenericParams, so the logger receives its two-argument
        // call and never its single-argument overload from this path.
        onLogEvent(eventId, null);
    }

    public void onStartTimedEvent(String eventId) {
        onStartTimedEvent(eventId, null);
    }

    public void onStartTimedEvent(String eventId, Map<String, String> parameters) {
        if (analyticsLogger != null)
            analyticsLogger.onStartTimedEvent(eventId, addGenericParams(parameters));
    }

    public void onEndTimedEvent(String eventId) {
        if (analyticsLogger != null)
            analyticsLogger.onEndTimedEvent(eventId);
    }

    public void onError(String eventId, Throwable tr) {
        if (analyticsLogger != null)
            analyticsLogger.onError(eventId, tr);
    }

    public void onError(String eventId, Map<String, String> parameters) {
        if (analyticsLogger != null)
            analyticsLogger.onError(eventId, parameters);
    }

    /**
     * Called on every event and timed-event start; whatever map it returns is what the logger
     * receives.
     */
    protected abstract Map<String, String> addGenericParams(Map<String, String> parameters);

    public void onHandledException(Exception e) {
        if (crashLogger != null)
            crashLogger.onHandledException(e);
    }

    public void setUserId(String userId) {
        if (crashLogger != null)
            crashLogger.setUserId(userId);
    }
}
