/*
 * Shows a player profile screen. It is locked to landscape on tablets and portrait on phones, with
 * an up arrow in the action bar. Activity results carrying request code 8602 are handed to the
 * FacebookHelper fragment tagged "FACEBOOK_FRAG" before normal result handling. Up, and on tablets
 * a press left or right of the profile fragment's container, both go through closeActivity, which
 * reports RESULT_CANCELED. closeActivityWithResult reports RESULT_OK with an empty intent.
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
import com.drarivex.gamecards.ui.fragments.PlayerProfileFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

public class PlayerProfileActivity extends AnalyticsActivity {

    /**
     * Compared in onActivityResult. A Facebook flow started with any other request code never has
     * its result forwarded to the helper.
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
            setContentView(R.layout.activity_player_profile);
        } else {
            setContentView(R.layout.activity_player_profile);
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
            // Found by tag, not id. If no fragment is attached under "FACEBOOK_FRAG", the result
            // skips the helper but still reaches super.
            final FacebookHelper helper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }

        // super runs for every request code, so results for fragments started through this
        // activity are still dispatched.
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

            final PlayerProfileFragment playerProfileFragment = ((PlayerProfileFragment) getSupportFragmentManager().findFragmentById(R.id.playerProfileFragment));
            if (playerProfileFragment != null && playerProfileFragment.getView() != null) {
                final View view = (View) playerProfileFragment.getView().getParent();
                if (view != null) {
                    // The hit rectangle of the fragment's parent container, not of the fragment's
                    // own root view, marks the dialog area.
                    view.getHitRect(dialogBounds);

                    // Only touches left or right of the dialog close it.
                    final int touchX = (int) ev.getX();
                    // Example: with bounds left 100 and right 700, a press at x=50 or x=750 closes
                    // the screen whatever its y. A press at x=400 passes through, even far above
                    // or below the dialog.
                    if ((touchX < dialogBounds.left || touchX > dialogBounds.right) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                        closeActivity();
                    }
                }
            }
        }
        // The event is still delivered to the views after closeActivity.
        return super.dispatchTouchEvent(ev);
    }

    // UI events ======================================================================================================

    public void closeActivity() {
        // The intent is empty but non-null, so the caller gets data with no extras.
        final Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void closeActivityWithResult(final String opponentProfileId) {
        final Intent returnIntent = new Intent();
        // RESULT_OK with an empty intent tells the caller only that the screen ended successfully.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
