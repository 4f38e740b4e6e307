/*
 * Forwards an activity's start and stop to the shared AppAnalytics instance. onStart opens the
 * analytics session and then logs a ScreenStart event named by the activity's simple class name.
 * onStop logs ScreenEnd before ending the session, and the other callbacks do nothing.
 */
package com.drarivex.shared.engine.analytics;

import android.app.Activity;

/**
 * Hook into activity life-cycle
 */
public class AnalyticsActivityHelper {
    private final Activity mActivity;
    private final AppAnalytics mAnalytics = AppAnalytics.getInstance();

    public AnalyticsActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreate() {
    }

    public void onStart() {
        mAnalytics.onStart(mActivity);
        mAnalytics.onScreenStart(mActivity.getClass().getSimpleName());
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mAnalytics.onScreenEnd(mActivity.getClass().getSimpleName());
        mAnalytics.onEnd(mActivity);
    }

    public void onDestroy() {
    }
}
