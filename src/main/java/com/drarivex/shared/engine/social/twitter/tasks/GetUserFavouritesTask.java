/*
 * Loads the signed-in account's favourites with one getFavorites call and passes them to an
 * OnReceivedStatuses listener. doInBackground stores any failure details in fields and returns
 * null, and onPostExecute turns that null into onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fetches the signed-in user's favourites. Failures report the status code and the retry-after
 * value.
 */
public class GetUserFavouritesTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>>
{
	/**
	 * Stays -1 when the failure is an IllegalStateException, which carries no status code.
	 */
	private       int              mErrorCode = -1;
	/**
	 * Retry-after seconds; only a TwitterException sets it, otherwise onFailed gets -1.
	 */
	private       int              mResetTime = -1;
	private final Twitter          mTwitter;
	private final OnReceivedStatuses mListener;

	public GetUserFavouritesTask(final Twitter twitter, final OnReceivedStatuses listener)
	{
		mTwitter = twitter;
		mListener = listener;
	}

	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params)
	{
		try
		{
			return mTwitter.getFavorites();
		}
		catch (IllegalStateException e)
		{
			Log.error(GetUserFavouritesTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(GetUserFavouritesTask.class, "TwitterException", e);
			mErrorCode = e.getStatusCode();
			mResetTime = e.getRetryAfter();
		}

		// Both catch branches end here. Null is the only failure signal that onPostExecute checks.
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
