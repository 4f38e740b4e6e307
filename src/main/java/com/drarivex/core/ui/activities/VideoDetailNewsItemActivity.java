/*
 * Tablet popup for a video news item, with its layout and fragment ids supplied to the
 * NewsItemActivity base. It starts the full video screen for result under MainActivity's request
 * code, and when that screen returns it tells MainActivity the video has finished. sInstance
 * exposes the live instance from onCreate until onDestroy.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.fragments.NewsItemFragment;

public class VideoDetailNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener
{
	public static VideoDetailNewsItemActivity sInstance = null;

	public static void launch(Activity fromActivity, NewsItem newsItem)
	{
		launch(fromActivity, newsItem, VideoDetailNewsItemActivity.class);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.tablet_popup_video_detail;
	}

	@Override
	protected int getFragmentId()
	{
		return R.id.videoDetailNewsItemFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// MainActivity is notified whenever the video returns, whatever the result code.
		if (requestCode == MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE)
		{
			MainActivity.sInstance.videoActivityFinished();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    // Set only after super.onCreate has run, and cleared in onDestroy before super.onDestroy.
	    sInstance = this;
    }

	@Override
	protected void onDestroy()
	{
		sInstance = null;

		super.onDestroy();
	}

	public void launchVideoNewsItemActivity(NewsItem newsItem)
	{
		VideoNewsItemActivity.launchForResult(this, newsItem, MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE);
	}
}
