/*
 * Shows the detail screen for one tweet status, which callers start through launch with the status
 * carried as a serializable intent extra. onCreate picks a popup layout on tablets or a
 * full-screen one on phones, hands the status to the detail fragment, and finishes at once if the
 * extra is absent. A gesture overlay feeds drawn gestures to a library loaded from a raw resource,
 * and a confident "x" opens the server settings screen. On tablets, a press outside the popup's
 * content closes the screen unless the login fragment is showing.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.core.R;
import com.drarivex.core.ui.fragments.SocialItemDetailFragment;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.util.ArrayList;

import twitter4j.Status;

public class SocialItemDetailActivity  extends SponsoredAnalyticsActivity implements GestureOverlayView.OnGesturePerformedListener
{
	private static final String EXTRA_SOCIAL_ITEM_DETAIL = "EXTRA_SOCIAL_ITEM_DETAIL";

	/**
	 * Set true while the window is attached and false once detached, kept in step by the two
	 * window callbacks below.
	 */
	public Boolean mAttached = false;
    private GestureLibrary mLibrary;

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		mAttached = false;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		mAttached = true;
	}

	public static void launch(Activity fromActivity, Status statusItem)
	{
		launch(fromActivity, statusItem, SocialItemDetailActivity.class, null);
	}

	/**
	 * Subclasses pass their own class so the same extra key is read back in onCreate; extras are
	 * merged after the status, so an extras entry under the same key would replace it.
	 */
	protected static void launch(Activity fromActivity, Status statusItem, Class<? extends SocialItemDetailActivity> clazz, Bundle extras)
	{
		Intent intent = new Intent(fromActivity, clazz);
		intent.putExtra(EXTRA_SOCIAL_ITEM_DETAIL, statusItem);

		if (extras != null)
		{
			intent.putExtras(extras);
		}

		fromActivity.startActivity(intent);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);

	    // Layout and orientation are chosen together, so the tablet popup is locked to sensor
	    // landscape and the phone screen to sensor portrait; the banner call below branches on the
	    // same test.
	    if (Utils.isTablet())
	    {
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		    setContentView(R.layout.tablet_popup_twitter_status_detail);
	    }
	    else
	    {
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		    setContentView(R.layout.activity_social_status_item_detail);
	    }

	    if (Utils.isTablet())
	    {
		    AppUtils.hideNextShowBanner(getWindow().getDecorView());
	    }
	    else
	    {
		    AppUtils.updateNextShowBanner(getWindow().getDecorView());
	    }

	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null)
	    {
		    actionBar.setHomeButtonEnabled(true);
		    actionBar.setDisplayHomeAsUpEnabled(true);
	    }

	    SocialItemDetailFragment fragment = (SocialItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.socialDetailFragment);

	    // Without a status there is nothing to show, so the screen closes before the fragment, the
	    // gesture library or the overlay listener are touched.
	    Status status = (Status) getIntent().getSerializableExtra(EXTRA_SOCIAL_ITEM_DETAIL);
	    if (status == null)
	    {
		    finish();
		    return;
	    }

	    fragment.setStatus(status);

        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // The library's "x" has two strokes; the default sequence-sensitive matching reads only a
        // gesture's first stroke.
        mLibrary.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
        // A failed load is only logged, and the overlay listener is still attached below.
        if(!mLibrary.load()) {
            Log.debug(SocialItemDetailActivity.class, "Unable to load gesture library");
        }

        GestureOverlayView gestureOverlayView = (GestureOverlayView) findViewById(R.id.gestureOverlayView);
        gestureOverlayView.addOnGesturePerformedListener(this);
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

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
    {
	    // Tapping outside the dialog will close it

	    if (Utils.isTablet())
	    {
		    // A visible login fragment gets every touch unchanged, so the tap-outside check is
		    // skipped while it is shown.
		    Fragment loginFrag = getSupportFragmentManager().findFragmentByTag("twitter_login");
		    if (loginFrag != null && loginFrag.isVisible())
		    {
			    // We don't want this dispatching if we have a TwitterLoginFragment active
			    return super.dispatchTouchEvent(ev);
		    }

		    Rect dialogBounds = new Rect();
		    View v = getWindow().findViewById(R.id.popup_twitter_status_detail_content);

		    if (v != null)
		    {
			    v.getHitRect(dialogBounds);

			    // Only an ACTION_DOWN outside the content's hit rectangle finishes the screen, so
			    // a touch that begins inside and drags out does not close it; the event is still
			    // passed to super either way.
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
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(SocialItemDetailActivity.class, "onGesturePerformed");

        // Only the first prediction is checked. Example: a first prediction named "X" with score
        // 4.2 opens the settings, since the name match ignores case, while "x" at 2.8, or any
        // other name at any score, does nothing.
        if (predictions.size() > 0) {
            Log.debug(SocialItemDetailActivity.class, "gesture prediction: " + predictions.get(0).name + ", " + predictions.get(0).score);

            if (predictions.get(0).score > 3.0) {
                if (predictions.get(0).name.equalsIgnoreCase("x")) {
                    showDebugSettings();
                }
            }
        }
    }

    /**
     * Starts the server settings screen on top of this one without finishing this screen.
     */
    private void showDebugSettings() {
        Intent settingsIntent = new Intent(this, ServerSettingsActivity.class);
        startActivity(settingsIntent);
    }
}
