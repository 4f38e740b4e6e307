/*
 * Fetches one page of the signed-in account's home timeline off the main thread and reports the
 * result to an OnReceivedStatuses listener. doInBackground stores any TwitterException details in
 * fields, and onPostExecute reads them. A null result is the only failure signal.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterHomeTimeLinePageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>>
{
	/**
	 * Stays -1 unless a TwitterException was caught, so after an IllegalStateException the
	 * listener receives (-1, -1).
	 */
	private int                   mErrorCode = -1;
	private int                   mResetTime = -1;
	private final Twitter         mTwitter;
	private final Paging          mPaging;
	private final OnReceivedStatuses mListener;

	public TwitterHomeTimeLinePageTask(final Twitter twitter, final Paging paging, final OnReceivedStatuses listener)
	{
		mTwitter = twitter;
		mPaging = paging;
		mListener = listener;
	}

	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params)
	{
		try
		{
			return mTwitter.getHomeTimeline(mPaging);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterHomeTimeLinePageTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterHomeTimeLinePageTask.class, "TwitterException", e);
			mErrorCode = e.getStatusCode();
			mResetTime = e.getRetryAfter();
		}

		// This is reached only after a caught exception, and the null sends onPostExecute to
		// onFailed.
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
			mListener.onFailed(mErrorCode, mResetTime);
		}
	}
}
