/*
 * Forwards each activity life-cycle step to an AnalyticsActivityHelper. On the way up (create,
 * start, resume), BaseActivity runs first and then the helper. On the way down (pause, stop,
 * destroy), the helper runs first and then BaseActivity.
 */
package com.drarivex.shared.engine.analytics;

import android.os.Bundle;

import com.drarivex.shared.ui.utils.BaseActivity;

/**
 * Base of every activity: BaseActivity's current-activity and foreground handling, with the
 * activity life-cycle passed on to an AnalyticsActivityHelper.
 */
public class AnalyticsActivity extends BaseActivity
{
    private AnalyticsActivityHelper mAnalyticsHelper;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The helper exists only from here on, so every later callback depends on onCreate having
        // completed first.
        mAnalyticsHelper = new AnalyticsActivityHelper( this );
        mAnalyticsHelper.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnalyticsHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsHelper.onResume();
    }

    @Override
    protected void onPause() {
        // The helper is called before super here, the reverse of onResume's order.
        mAnalyticsHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mAnalyticsHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAnalyticsHelper.onDestroy();
        super.onDestroy();
    }
}
