/*
 * Loads one page of statuses from a list, chosen by id, using the given Paging. On a
 * TwitterException it records the HTTP status code and the retry-after value so that onFailed can
 * pass them on. An IllegalStateException leaves both values at -1. Results and failures reach the
 * listener on the UI thread through onPostExecute.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetTwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<Status>> {
	
    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;
    private final Paging mPaging;
    private final int mUserListId;
    private int mErrorCode;
    private int mResetTime;
    
    public GetTwitterUserListPageTask(Twitter twitter, int userListId, Paging paging, OnReceivedStatuses listener) {
    	// -1 marks "no value"; twitter4j can also report -1 for either field when the response
    	// lacks it.
    	mErrorCode = -1;
    	mResetTime = -1;
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
        mUserListId = userListId;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            return mTwitter.getUserListStatuses( mUserListId, mPaging);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterUserListPageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterUserListPageTask.class, "TwitterException", e);
            // Written on the background thread and read in onPostExecute on the UI thread;
            // AsyncTask makes these writes visible there.
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        if (statuses != null) {
            mListener.onReceivedStatuses(statuses);
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
