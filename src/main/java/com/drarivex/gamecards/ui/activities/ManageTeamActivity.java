/*
 * Hosts a team-management screen built around one ManageTeamFragment. onCreate places it in the
 * content frame, and onDestroy removes it again. Both the up button and back call the fragment's
 * pushPlayersHandToServer(false) instead of finishing directly. They fall back to finish() only
 * when no fragment is held. closeActivityWithResult returns an opponent to the caller under the
 * "opponent" extra with RESULT_OK.
 */
package com.drarivex.gamecards.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.fragments.ManageTeamFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

public class ManageTeamActivity extends AnalyticsActivity {

    /**
     * Set in onCreate and cleared in onDestroy. While it is non-null, back and up delegate to the
     * fragment instead of finishing.
     */
    private ManageTeamFragment mFragmentManageTeam = null;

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
            setContentView(R.layout.activity_manage_team);
        } else {
            setContentView(R.layout.activity_manage_team);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(null);
        }

        // replace, not add, leaves a single fresh fragment in the frame even when a recreated
        // activity restored an old one. commitAllowingStateLoss lets the commit go through even if
        // state has already been saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mFragmentManageTeam = new ManageTeamFragment();
        transaction.replace(R.id.content_frame, mFragmentManageTeam);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // getActivity() is null once the fragment is detached, and in that case no removal
        // transaction is built.
        if (mFragmentManageTeam != null && mFragmentManageTeam.getActivity() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mFragmentManageTeam);
            transaction.commitAllowingStateLoss();
        }

        mFragmentManageTeam = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        //
        // Sort the options.
        //
        if (item.getItemId() == android.R.id.home) {
            // While a fragment is held, no finish() happens on this path.
            if (mFragmentManageTeam != null) {
                mFragmentManageTeam.pushPlayersHandToServer(false);
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so the default back behaviour does not run. The
        // screen finishes here only when no fragment is held.
        if (mFragmentManageTeam != null) {
            mFragmentManageTeam.pushPlayersHandToServer(false);
        } else {
            finish();
        }
    }

    // UI events ======================================================================================================

    public void closeActivityWithResult(final String opponentProfileId, final GameUserJson opponentProfile) {
        // The caller reads the profile back from the "opponent" extra. putExtra accepts it only
        // because GameUserJson matches one of its Serializable or Parcelable overloads.
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("opponent", opponentProfile);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
