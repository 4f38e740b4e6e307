/*
 * Shows the competition entry screen, locked to sensor-driven landscape on tablets and portrait on
 * phones, with an up arrow in the action bar that finishes it. On tablets, the competition
 * fragment's parent container acts as a dialog. dispatchTouchEvent finishes the activity when a
 * press begins outside that container's hit rectangle, then passes the event on as usual.
 */
package com.drarivex.gamecards.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.ui.fragments.CompetitionFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

public class CompetitionActivity extends AnalyticsActivity {

    // Lifecycle ======================================================================================================

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (Utils.isTablet()) {
            setContentView(R.layout.activity_enter_competition);
        } else {
            setContentView(R.layout.activity_enter_competition);
        }

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // configured only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        //
        // Sort the options.
        //
        if (item.getItemId() == android.R.id.home) {

            // The home press is not consumed here, and the superclass result is still returned
            // after finish().
            closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
        if (Utils.isTablet()) {
            // The fragment is looked up on every event. If it is missing or has no view yet,
            // tapping outside does not close the screen.
            final Rect dialogBounds = new Rect();

            final CompetitionFragment competitionFragment = ((CompetitionFragment) getSupportFragmentManager().findFragmentById(R.id.competitionFragment));
            if (competitionFragment != null && competitionFragment.getView() != null) {
                final View view = (View) competitionFragment.getView().getParent();
                if (view != null) {
                    view.getHitRect(dialogBounds);

                    final int touchX = (int) ev.getX();
                    final int touchY = (int) ev.getY();
                    // Only ACTION_DOWN counts, so a gesture that starts inside and drags out never
                    // closes the screen. Example: with bounds (100,50)-(700,500), a press at
                    // (40,300) finishes the activity, and one at (400,300) does not.
                    if (!dialogBounds.contains(touchX, touchY) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                        finish();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets no result, so a caller waiting on this activity receives RESULT_CANCELED with no data.
     */
    public void closeActivity() {
        finish();
    }
}
