package com.drarivex.core.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.core.R;
import com.drarivex.core.ui.fragments.ContestantsFragment;
import com.drarivex.shared.engine.Utils;

/**
 * Hosts ContestantsFragment, opened on the contestant whose index in the complete contestant list
 * arrives in EXTRA_CONTESTANT_INDEX.
 */
public class ContestantsActivity extends SponsoredAnalyticsActivity
{
	public static final String EXTRA_CONTESTANT_INDEX = "EXTRA_CONTESTANT_INDEX";

	private static final String FRAGMENT_TAG = "ContestantsFragment";

	private ContestantsFragment mFragment;
	/**
	 * The index still to select; -1 once it is applied or when there is none.
	 */
	private int mPendingIndex = -1;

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

		if (savedInstanceState == null)
		{
			mFragment = new ContestantsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment, FRAGMENT_TAG).commit();

			if (getIntent() != null)
			{
				mPendingIndex = getIntent().getIntExtra(EXTRA_CONTESTANT_INDEX, -1);
			}
		}
		else
		{
			// A recreated fragment keeps its own selection.
			mFragment = (ContestantsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	/**
	 * The fragment's view, and with it the contestant list, exists only once super.onStart has
	 * run, so the index is applied here, on the first start only.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (mFragment != null && mPendingIndex >= 0)
		{
			mFragment.setContestantByIndex(mPendingIndex);

			// The carousel is turned to the same contestant without animation.
			ViewPager carousel = (ViewPager) findViewById(R.id.contestant_carousel);
			if (carousel != null)
			{
				carousel.setCurrentItem(mPendingIndex, false);
			}
			mPendingIndex = -1;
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
