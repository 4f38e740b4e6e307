package com.drarivex.shared.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Application base: holds the current activity and tells BaseActivity, through wasInBackground,
 * when the app comes to the foreground: at its first start, and back after all its activities
 * stopped.
 */
public class BaseApp extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set at the start, as the first activity brings the app to the foreground, and when the app
     * has gone to the background; BaseActivity.onStart clears it and calls
     * handleOnAppComeToForeground.
     */
    public static boolean wasInBackground = true;

    private ActionBarActivity mCurrentActivity = null;

    /**
     * Counts the started activities. It is kept apart from this class's own callbacks, which
     * subclasses override.
     */
    private final ActivityLifecycleCallbacks mStartedCounter = new ActivityLifecycleCallbacks()
    {
        private int mStarted = 0;

        @Override
        public void onActivityStarted( Activity activity ) {
            // Another activity is still visible, so this start is a plain activity change and
            // not a return to the foreground.
            if ( mStarted > 0 ) {
                wasInBackground = false;
            }
            mStarted++;
        }

        @Override
        public void onActivityStopped( Activity activity ) {
            if ( mStarted > 0 ) {
                mStarted--;
            }
            if ( mStarted == 0 ) {
                wasInBackground = true;
            }
        }

        @Override
        public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {}

        @Override
        public void onActivityResumed( Activity activity ) {}

        @Override
        public void onActivityPaused( Activity activity ) {}

        @Override
        public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {}

        @Override
        public void onActivityDestroyed( Activity activity ) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks( mStartedCounter );
        registerActivityLifecycleCallbacks( this );
    }

    public ActionBarActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity( ActionBarActivity currentActivity ) {
        mCurrentActivity = currentActivity;
    }

    /**
     * Called once by the first activity started when the app comes to the foreground.
     */
    public void handleOnAppComeToForeground() {}

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {}

    @Override
    public void onActivityStarted( Activity activity ) {}

    @Override
    public void onActivityResumed( Activity activity ) {}

    @Override
    public void onActivityPaused( Activity activity ) {}

    @Override
    public void onActivityStopped( Activity activity ) {}

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {}

    @Override
    public void onActivityDestroyed( Activity activity ) {}
}
