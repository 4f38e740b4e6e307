/*
 * Fetches a page of a user's tweets through the engine's ParallelAsyncTask base and reports to an
 * OnReceivedStatuses listener. The user id picks the request: a positive id asks for that user's
 * timeline, and any other value asks for the authenticated account's own. Details from a
 * TwitterException are kept in fields and passed to onFailed along with the null result.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterUserTimeLinePageTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>>
{
	private       int              mErrorCode = -1;
	private       int              mResetTime = -1;
	private final Twitter          mTwitter;
	private final long             mUserId;
	private final Paging           mPaging;
	private final OnReceivedStatuses mListener;

	public TwitterUserTimeLinePageTask(final Twitter twitter, final long userId, final Paging paging, final OnReceivedStatuses listener)
	{
		// Logs the id at construction to show which timeline the task will request.
		Log.debug(TwitterUserTimeLinePageTask.class, "userId=" +  userId);
		mTwitter = twitter;
		mUserId = userId;
		mPaging = paging;
		mListener = listener;
	}

	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params)
	{
		try
		{
			// An id of 0 or -1 fails this test and falls through to getUserTimeline(mPaging), the
			// authenticating user's timeline.
			if (mUserId > 0)
			{System.out.println("return" + mTwitter.getUserTimeline(mUserId, mPaging));
				return mTwitter.getUserTimeline(mUserId, mPaging);
			}
			else
			{System.out.println("return2" + mTwitter.getUserTimeline(mPaging));
				return mTwitter.getUserTimeline(mPaging);
			}
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterUserTimeLinePageTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterUserTimeLinePageTask.class, "TwitterException", e);
			// The HTTP status and retry-after value come from the exception, and both stay -1
			// after an IllegalStateException.
			mErrorCode = e.getStatusCode();
			mResetTime = e.getRetryAfter();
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
			// Receives (-1, -1) when no TwitterException was caught.
			mListener.onFailed(mErrorCode, mResetTime);
		}
	}
}
