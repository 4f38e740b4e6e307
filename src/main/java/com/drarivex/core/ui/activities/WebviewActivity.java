/*
 * Shows a web page in a WebviewFragment, as a landscape popup on tablets or a portrait full screen
 * on phones. onCreate reads the URL from EXTRA_URL and looks up the fragment; onStart then loads
 * that URL, so the page is loaded again each time the screen is started. On tablets a press
 * outside the fragment's container closes the screen, and the Up button closes it on any device.
 */
package com.drarivex.core.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.core.R;
import com.drarivex.core.ui.fragments.WebviewFragment;
import com.drarivex.shared.engine.Utils;

public class WebviewActivity extends SponsoredAnalyticsActivity
{
	/**
	 * Callers put the page address in the intent under this key; a missing or empty value means
	 * nothing is loaded.
	 */
	public static final String EXTRA_URL = "URL";

	private WebviewFragment mFragment;
	private String mUrl;

	@Override
	protected void onStart()
	{
		super.onStart();

		if (mFragment != null)
		{
			// Null and empty URLs are skipped, so an intent without EXTRA_URL leaves the fragment
			// untouched.
			if (mUrl != null && !mUrl.isEmpty())
			{
				mFragment.loadUrl(mUrl);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Utils.isTablet())
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.tablet_popup_webview);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setContentView(R.layout.activity_webview);
		}

		FragmentManager fm = getSupportFragmentManager();
		mFragment = (WebviewFragment) fm.findFragmentById(R.id.webviewFragment);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent() != null)
		{
			mUrl = getIntent().getStringExtra(EXTRA_URL);
		}
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
	{
		// Tapping outside the dialog will close it

		if (Utils.isTablet())
		{
			Rect dialogBounds = new Rect();

			WebviewFragment fragment = (WebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webviewFragment);

			View v = null;
			if (fragment != null)
			{
				if (fragment.getView() != null)
				{
					if (fragment.getView().getParent() != null)
					{
						// The fragment's parent view stands for the popup frame, so its hit
						// rectangle is the area where a press keeps the screen open; if the
						// fragment or its view is missing, no touch closes it.
						v = (View) fragment.getView().getParent();
					}
				}
			}

			if (v != null)
			{
				v.getHitRect(dialogBounds);

				if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))
				{
					// Tapped outside dialog so close
					if (ev.getAction() == MotionEvent.ACTION_DOWN)
					{
						finish();
					}
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
