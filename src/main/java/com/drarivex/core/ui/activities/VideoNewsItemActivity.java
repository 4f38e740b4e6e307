/*
 * Full-screen video player for a news item, built on NewsItemActivity with its own layout and
 * fragment ids. It can be launched plainly or for result; in the second case the caller's
 * onActivityResult runs once onVideoFinished finishes this screen.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.fragments.VideoNewsItemFragment;

public class VideoNewsItemActivity extends NewsItemActivity implements VideoNewsItemFragment.VideoNewsItemFragmentListener
{
    public static void launch(Activity fromActivity, NewsItem newsItem)
    {
        launch(fromActivity, newsItem, VideoNewsItemActivity.class);
    }

	public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode)
	{
		launchForResult(fromActivity, newsItem, VideoNewsItemActivity.class, requestCode);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            // Clearing the custom view leaves the action bar without any custom header content
            // during playback.
            actionbar.setCustomView(null);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_video_news_item;
    }

    @Override
    protected int getFragmentId()
    {
        return R.id.videoNewsItemFragment;
    }

	@Override
	public void onVideoFinished()
	{
		finish();
	}
}
