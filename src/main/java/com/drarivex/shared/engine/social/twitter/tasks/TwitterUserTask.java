/*
 * Looks up a Twitter user profile by numeric id in the background and delivers it to the nested
 * OnReceivedTwitterUser listener. Any IllegalStateException or TwitterException is logged and
 * becomes a null result, which turns into a parameterless onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterUserTask extends AsyncTask<Void, Void, User>
{
	private final Twitter               mTwitter;
	private final long                  mUserId;
	private final OnReceivedTwitterUser mListener;

	public TwitterUserTask(final Twitter twitter, final long userId, final OnReceivedTwitterUser listener)
	{
		mTwitter = twitter;
		mUserId = userId;
		mListener = listener;
	}

	@Override
	protected User doInBackground(Void... voids)
	{
		try
		{
			return mTwitter.showUser(mUserId);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterUserTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterUserTask.class, "TwitterException", e);
		}

		return null;
	}

	protected void onPostExecute(User user)
	{
		if (user != null)
		{
			mListener.onReceivedTwitterUser(user);
		}
		else
		{
			mListener.onFailed();
		}
	}

	/**
	 * Each completed task calls exactly one of these methods, depending on whether showUser
	 * returned a User.
	 */
	public interface OnReceivedTwitterUser
	{
		public void onReceivedTwitterUser(User user);
		public void onFailed();
	}
}
