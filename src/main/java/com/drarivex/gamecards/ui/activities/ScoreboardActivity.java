/*
 * Shows the scoreboard, locked to landscape on tablets and portrait on phones, with an up arrow
 * that cancels through closeActivity. Results carrying request code 8602 are forwarded to the
 * FacebookHelper fragment tagged "FACEBOOK_FRAG", then to normal handling. On tablets, a press
 * that begins outside the scoreboard fragment's container finishes the activity.
 * closeActivityWithResult returns an opponent under "opponent" with RESULT_OK.
 */
package com.drarivex.gamecards.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.fragments.ScoreboardFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

public class ScoreboardActivity extends AnalyticsActivity {

    /**
     * Compared in onActivityResult. Only results started with this code reach the Facebook helper.
     */
    private static final int FACEBOOK_REQUEST_CODE = 8602;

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
            setContentView(R.layout.activity_scoreboard);
        } else {
            setContentView(R.layout.activity_scoreboard);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        //
        // Pass the Facebook results to the Facebook helper.
        //
        if (requestCode == FACEBOOK_REQUEST_CODE) {
            // Looked up by tag. When no helper is attached, the result skips it but still reaches
            // super.
            final FacebookHelper helper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Called for every request code, so fragment results are still dispatched normally.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        //
        // Sort the options.
        //
        if (item.getItemId() == android.R.id.home) {

            closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
        if (Utils.isTablet()) {
            final Rect dialogBounds = new Rect();

            // Looked up on every event. A missing fragment, or one with no view yet, turns
            // tap-outside closing off.
            final ScoreboardFragment scoreboardFragment = ((ScoreboardFragment) getSupportFragmentManager().findFragmentById(R.id.scoreboardFragment));
            if (scoreboardFragment != null && scoreboardFragment.getView() != null) {
                final View view = (View) scoreboardFragment.getView().getParent();
                if (view != null) {
                    view.getHitRect(dialogBounds);

                    final int touchX = (int) ev.getX();
                    final int touchY = (int) ev.getY();
                    // Only ACTION_DOWN counts. Example: with bounds (100,50)-(700,500), a press at
                    // (400,20) lies above the container and finishes the activity, and one at
                    // (400,300) does not.
                    if (!dialogBounds.contains(touchX, touchY) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                        // finish() is called directly here, so no result is set and the caller
                        // receives RESULT_CANCELED.
                        finish();
                    }
                }
            }
        }
        // The event is dispatched as usual even after finish().
        return super.dispatchTouchEvent(ev);
    }

    // UI events ======================================================================================================

    public void closeActivity() {
        final Intent returnIntent = new Intent();
        // An explicit RESULT_CANCELED with an empty intent, so the caller's data has no extras.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void closeActivityWithResult(final String opponentProfileId, final GameUserJson opponentProfile) {
        final Intent returnIntent = new Intent();
        // The caller reads the opponent back from the "opponent" extra.
        returnIntent.putExtra("opponent", opponentProfile);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
