package com.drarivex.core.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.core.ui.fragments.VoteReportFragment;
import com.drarivex.shared.engine.Utils;

/**
 * Hosts VoteReportFragment, the voting problem report form; the fragment finishes this activity
 * after a successful submit.
 */
public class VoteReportActivity extends SponsoredAnalyticsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Utils.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VoteReportFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
