package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Posts a status update in the background and reports the created status on the UI thread. On
 * failure the listener gets a message to show the user.
 */
public class TwitterStatusUpdateTask extends AsyncTask<Void, Void, twitter4j.Status>
{
	private final Twitter          mTwitter;
	private final StatusUpdate     mStatusUpdate;
	private final OnReceivedStatus mListener;
	private       String           mErrorMessage;

	public TwitterStatusUpdateTask(final Twitter twitter, final StatusUpdate statusUpdate, final OnReceivedStatus listener)
	{
		mTwitter = twitter;
		mStatusUpdate = statusUpdate;
		mListener = listener;
	}

	@Override
	protected twitter4j.Status doInBackground(Void... voids)
	{
		try
		{
			return mTwitter.updateStatus(mStatusUpdate);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterStatusUpdateTask.class, "IllegalStateException", e);
			mErrorMessage = e.getMessage();
		}
		catch (TwitterException e)
		{
			Log.error(TwitterStatusUpdateTask.class, "TwitterException", e);
			// Twitter's own message (e.g. a duplicate status) when it sent one, else the exception's.
			mErrorMessage = (e.getErrorMessage() != null) ? e.getErrorMessage() : e.getMessage();
		}

		return null;
	}

	/**
	 * Runs on the UI thread. Null means one of the caught exceptions occurred.
	 */
	protected void onPostExecute(twitter4j.Status status)
	{
		if (status != null)
		{
			mListener.onReceivedStatus(status);
		}
		else
		{
			mListener.onFailed(mErrorMessage);
		}
	}

	/**
	 * Called on the UI thread, once for each task that is not cancelled.
	 */
	public interface OnReceivedStatus
	{
		public void onReceivedStatus(twitter4j.Status status);
		public void onFailed(String message);
	}
}
