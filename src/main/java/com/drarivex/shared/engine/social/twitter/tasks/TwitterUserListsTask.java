/*
 * Retrieves the Twitter lists returned for a user id in the background and passes them to the
 * nested OnReceivedUserLists listener. Errors go to Android's own Log under a class-name tag, not
 * to the engine Log the sibling tasks use. A failure reaches the listener as a parameterless
 * onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class TwitterUserListsTask extends AsyncTask<Void, Void, ResponseList<UserList>>
{
	/**
	 * Holds the canonical class name, which both catch blocks use as the Android log tag.
	 */
	public static final String TAG = TwitterUserListsTask.class.getCanonicalName();
	private final Twitter mTwitter;
	private final long    mUserId;
	private final OnReceivedUserLists mListener;

	public TwitterUserListsTask(final Twitter twitter, final long userId, final OnReceivedUserLists listener)
	{
		mTwitter = twitter;
		mUserId = userId;
		mListener = listener;
	}

	@Override
	protected ResponseList<UserList> doInBackground(Void... voids)
	{
		try
		{
			return mTwitter.getUserLists(mUserId);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.e(TAG, "TwitterException", e);
		}

		// Null after either exception, which onPostExecute maps to onFailed with no detail.
		return null;
	}

	protected void onPostExecute(ResponseList<UserList> userLists)
	{
		if (userLists != null)
		{
			mListener.onReceivedUserLists(userLists);
		}
		else
		{
			mListener.onFailed();
		}
	}

	public interface OnReceivedUserLists
	{
		public void onReceivedUserLists(ResponseList<UserList> userLists);
		public void onFailed();
	}
}
