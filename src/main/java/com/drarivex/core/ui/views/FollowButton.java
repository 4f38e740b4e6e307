/*
 * A follow toggle with three mutually exclusive looks: the follow icon, the followed icon, or a
 * progress spinner while a request is busy. The constructor inflates cv_follow_btn into this view.
 * onFinishInflate looks up the three children and shows the not-following state, and setBusy and
 * setFollowing then switch among them.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drarivex.core.R;

public class FollowButton extends RelativeLayout
{
	private ImageView mFollow = null;
	private ImageView mFollowed = null;
	private ProgressBar mProgress = null;
	private boolean mBusy = false;

	public FollowButton(Context context)
	{
		this(context, null);
	}

	public FollowButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FollowButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.cv_follow_btn, this, true);
	}

	/**
	 * Needs the children found in onFinishInflate, since the fields are null before that; isBusy
	 * stays true until setFollowing is called.
	 */
	public void setBusy()
	{
		mBusy = true;
		mProgress.setVisibility(View.VISIBLE);
		mFollow.setVisibility(View.GONE);
		mFollowed.setVisibility(View.GONE);
	}

	public boolean isBusy()
	{
		return mBusy;
	}

	public void setFollowing(boolean following)
	{
		// Any call to setFollowing ends the busy state and hides the spinner, whichever icon it
		// then shows.
		mBusy = false;
		mProgress.setVisibility(View.GONE);
		if (following)
		{
			mFollow.setVisibility(View.GONE);
			mFollowed.setVisibility(View.VISIBLE);
		}
		else
		{
			mFollow.setVisibility(View.VISIBLE);
			mFollowed.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (!isInEditMode())
		{
			mFollow = (ImageView)findViewById(R.id.twitter_follow);
			mFollowed = (ImageView)findViewById(R.id.twitter_followed);
			mProgress = (ProgressBar)findViewById(R.id.follow_btn_progress);

			setFollowing(false);
		}
	}
}
