/*
 * Shows a list of recent challenges, locked to landscape on tablets and portrait on phones, with
 * an up arrow that cancels. The two closeActivityWithResult overloads are picked at compile time
 * by the type of their second argument. One returns an opponent under "opponent" and the other a
 * challenge under "challenge", both with RESULT_OK. The caller tells them apart by which extra is
 * present.
 */
package com.drarivex.gamecards.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

public class RecentChallengesActivity extends AnalyticsActivity {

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
            setContentView(R.layout.activity_recent_challenges);
        } else {
            setContentView(R.layout.activity_recent_challenges);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Clears any custom view so only the standard title and up arrow show.
            actionBar.setCustomView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        //
        // Sort the options.
        //
        if (item.getItemId() == android.R.id.home) {
            // The home press is not consumed; the superclass result is still returned.
            closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    // UI events ======================================================================================================

    public void closeActivity() {
        final Intent returnIntent = new Intent();
        // An explicit RESULT_CANCELED with an empty, non-null intent.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void closeActivityWithResult(final String opponentProfileId, final GameUserJson opponentProfile) {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("opponent", opponentProfile);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * A bare null second argument would not compile, because it matches both overloads. Callers
     * must pass a typed reference.
     */
    public void closeActivityWithResult(final String opponentProfileId, final GameRecentChallengesJson opponentProfile) {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("challenge", opponentProfile);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
