/*
 * Base for screens whose action bar has a custom view holding a sponsor button: each onStart finds
 * that button and sets its click to open the sponsor link through AppUtils.
 */
package com.drarivex.core.ui.activities;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;

import com.drarivex.core.R;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

/**
 * Analytics Activity that allows for tracking of Sponsors buttons in the header
 */
public class SponsoredAnalyticsActivity extends AnalyticsActivity
{
	public SponsoredAnalyticsActivity()
	{

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ActionBar ab = getSupportActionBar();
		// Screens with no action bar, no custom view, or a custom view lacking the button are left
		// as they are.
		if (ab != null && ab.getCustomView() != null)
		{
			ImageButton sponsorButton = (ImageButton) ab.getCustomView().findViewById(R.id.actionbar_sponsor);
			if (sponsorButton != null)
			{
				final SponsoredAnalyticsActivity activity = this;
				sponsorButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppUtils.showSponsorLink(activity, false);
					}
				});
			}
		}
	}
}
