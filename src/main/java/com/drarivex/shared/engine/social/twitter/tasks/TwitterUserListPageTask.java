/*
 * Fetches one page of statuses from a Twitter list, chosen by a numeric list id, and reports to
 * the nested OnReceivedStatuses listener. Failures carry no error code or retry time. Either
 * caught exception becomes a null result and a bare onFailed call.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>>
{
	private final Twitter                          mTwitter;
	private final Paging                           mPaging;
	/**
	 * This is the nested interface declared below, not the listeners-package OnReceivedStatuses,
	 * whose onFailed takes an error code and a reset time.
	 */
	private final TwitterUserListPageTask.OnReceivedStatuses mListener;
	private final int                              mUserListId;

	public TwitterUserListPageTask(final Twitter twitter, final int userListId, final Paging paging, final TwitterUserListPageTask.OnReceivedStatuses listener)
	{
		mTwitter = twitter;
		mPaging = paging;
		mListener = listener;
		mUserListId = userListId;
	}

	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params)
	{
		try
		{
			return mTwitter.getUserListStatuses(mUserListId, mPaging);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterUserListPageTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterUserListPageTask.class, "TwitterException", e);
		}

		return null;
	}

	protected void onPostExecute(ResponseList<twitter4j.Status> statuses)
	{
		if (statuses != null)
		{
			mListener.onReceivedStatuses(statuses);
		}
		else
		{
			mListener.onFailed();
		}
	}

	/**
	 * Each onPostExecute call invokes exactly one of these methods, chosen by whether the fetched
	 * page is null.
	 */
	public interface OnReceivedStatuses
	{
		public void onReceivedStatuses(ResponseList<twitter4j.Status> statuses);
		public void onFailed();
	}
}
