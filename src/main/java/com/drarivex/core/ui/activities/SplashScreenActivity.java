/*
 * Splash screen that logs the device type, sets orientation, fires sponsorship tracking and starts
 * the raw config load, then moves on after a fixed delay. When mUseABTesting is set, the delay
 * instead leads to creating an Insights instance and requesting a layout variation, and both the
 * completion and the error of that request continue onward. proceed is the single exit point,
 * starting MainActivity and finishing the splash.
 */
package com.drarivex.core.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.drarivex.core.R;
import com.drarivex.core.engine.requests.RawConfigRequest;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class SplashScreenActivity extends AnalyticsActivity
{
	private boolean     mUseABTesting       = false;
	private AmazonInsights mInsightsInstance = null;
	private ABTestClient   mABClient         = null;
	private EventClient    mEventClient      = null;

	/**
	 * Delay before leaving the splash: 2000 ms, so the runnable below fires about two seconds
	 * after onCreate posts it.
	 */
	private static final long SPLASH_DELAY_MS = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Utils.isTablet())
		{

			AppAnalytics.getInstance().onLogEvent("App: Running on Tablet");

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			AppAnalytics.getInstance().onLogEvent("App: Running on Phone");

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_splash_screen);

		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPLASH);

		RawConfigRequest rawConfigRequest = new RawConfigRequest();
		rawConfigRequest.doLoadRawConfig();

		// Posted to the decor view, so the runnable runs on the UI thread once SPLASH_DELAY_MS has
		// passed.
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mUseABTesting)
				{
					setupAmazonAB();
				}
				else
				{
					proceed();
				}

			}
		}, SPLASH_DELAY_MS);


		AppAnalytics.getInstance().onSponsorSplashScreenShown();
		EchoAnalytics.getInstance().logSplashScreen();
	}

	public void onDestroy()
	{
		Log.d(getLocalClassName(), "onDestroy()");

		super.onDestroy();
	}

	/**
	 * Finishing right after startActivity takes the splash off the back stack, so Back from
	 * MainActivity does not return to it.
	 */
	private void proceed()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

		finish();
	}

	@Override protected void onResume()
	{
		AppAnalytics.getInstance().onLogEvent("Splash:SplashScreenActivity:onResume");
		super.onResume();
	}

	private void setupAmazonAB()
	{
		InsightsCredentials credentials = AmazonInsights.newCredentials("YOUR_INSIGHTS_PUBLIC_KEY", "YOUR_INSIGHTS_PRIVATE_KEY");

		mInsightsInstance = AmazonInsights.newInstance(credentials, getApplicationContext());

		mABClient = mInsightsInstance.getABTestClient();
		mEventClient = mInsightsInstance.getEventClient();


		requestABVariation();
	}

	/**
	 * Both callbacks call proceed, so a failed variation request still reaches the main screen;
	 * the event is recorded without waiting for either callback.
	 */
	private void requestABVariation()
	{
		mABClient.getVariations("Test Layouts").setCallback(new InsightsCallback<VariationSet>()
		{
			@Override
			public void onComplete(VariationSet variations)
			{
				Variation navVariation = variations.getVariation("Test Layouts");
				String navVariable = navVariation.getVariableAsString("navLayout", "default");
				proceed();
			}

			@Override
			public void onError(InsightsError error)
			{
				super.onError(error);
				proceed();
			}
		});

		Event eventNavLayout = mEventClient.createEvent("eventNavLayout");
		mEventClient.recordEvent(eventNavLayout);
	}
}
