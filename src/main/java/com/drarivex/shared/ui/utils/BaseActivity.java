/*
 * Keeps a record, on the shared BaseApp, of which activity is currently in front, and tells the
 * app once when it comes back from the background. onResume registers this activity. onPause and
 * onDestroy clear that record only while it still points at this activity. onStart checks the
 * static BaseApp.wasInBackground flag and runs the app-level and activity-level foreground
 * callbacks.
 */
package com.drarivex.shared.ui.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity
{
    protected BaseApp mBaseApp;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The application object must be a BaseApp, or this cast throws ClassCastException; every
        // later lifecycle hook relies on this field being set here.
        mBaseApp = ( BaseApp ) this.getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBaseApp.setCurrentActivity( this );
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The static flag is reset before the callbacks run, so only the first activity to start
        // after the return handles the event.
        if ( mBaseApp != null && BaseApp.wasInBackground )
        {
            BaseApp.wasInBackground = false;
            mBaseApp.handleOnAppComeToForeground();

            onAppComeToForground();
        }
    }

    /**
     * Empty by default; subclasses override it to react after BaseApp has handled the return to
     * the foreground.
     */
    protected void onAppComeToForground() {}

    private void clearReferences() {
        FragmentActivity currActivity = mBaseApp.getCurrentActivity();

        // Clearing only when this activity is the one registered means that a late onPause or
        // onDestroy of an activity that is no longer current does not erase the newer
        // registration.
        if ( currActivity != null && currActivity.equals( this ) ) {
            mBaseApp.setCurrentActivity( null );
        }
    }
}
