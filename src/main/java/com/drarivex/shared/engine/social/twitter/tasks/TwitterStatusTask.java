/*
 * Loads a single tweet by id in the background and hands it, or a failure code, to an
 * OnReceivedStatus listener. A null result from doInBackground marks failure. The HTTP status from
 * a TwitterException is kept in mErrorCode for onPostExecute to pass on.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatus;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterStatusTask extends AsyncTask<Void, Void, twitter4j.Status>
{
	private final Twitter          mTwitter;
	private final OnReceivedStatus mListener;
	/**
	 * Remains -1 when the failure was an IllegalStateException rather than a TwitterException.
	 */
	private       int              mErrorCode = -1;
	private final long             mStatusId;

	public TwitterStatusTask(final Twitter twitter, final long statusId, final OnReceivedStatus listener)
	{
		mTwitter = twitter;
		mListener = listener;
		mStatusId = statusId;
	}

	@Override
	protected twitter4j.Status doInBackground(Void... voids)
	{
		try
		{
			return mTwitter.showStatus(mStatusId);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterStatusTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterStatusTask.class, "TwitterException", e);
			mErrorCode = e.getStatusCode();
		}

		return null;
	}

	protected void onPostExecute(twitter4j.Status status)
	{
		if (status != null)
		{
			mListener.onReceivedStatus(status);
		}
		else
		{
			mListener.onFailed(mErrorCode);
		}
	}
}
