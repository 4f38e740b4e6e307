package com.drarivex.shared.engine.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Backend behind AnalyticsWrapper. Timed events are keyed by eventId, so onEndTimedEvent must get
 * the same id that onStartTimedEvent was given.
 */
public interface AnalyticsLogger {
    void onStart(Context context);

    void onEnd(Context context);

    // For use in conjunction with analytics activity helper.
    // Do not call directly.
    void onScreenStart(String screenName);

    // For use in conjunction with analytics activity helper.
    // Do not call directly.
    void onScreenEnd(String screenName);

    void onLogEvent(String eventId, Map<String, String> parameters);

    void onLogEvent(String eventId);

    void onStartTimedEvent(String eventId, Map<String, String> parameters);

    void onEndTimedEvent(String eventId);

    void onError(String eventId, Throwable tr);

    void onError(String eventId, Map<String, String> parameters);

}
