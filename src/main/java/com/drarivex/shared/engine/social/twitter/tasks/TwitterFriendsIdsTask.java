/*
 * Fetches the ids of followed accounts with one getFriendsIDs call. It hands the listener the
 * plain long array, not the IDs wrapper.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Loads the ids of the accounts the user follows and reports them on the main thread. A failure
 * reaches onFailed with the status code and retry-after value (-1 when unknown).
 */
public class TwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs> {
    private final Twitter mTwitter;
    private final OnReceivedTwitterFriendsIdsListener mListener;
    /**
     * Both this and mResetTime start at -1 and are only set by a TwitterException, so an
     * IllegalStateException reaches onFailed as -1, -1.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;

    public TwitterFriendsIdsTask(Twitter twitter, OnReceivedTwitterFriendsIdsListener listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected IDs doInBackground(Void... params) {
        try {
            // -1 is the API cursor for the first page. The task never follows the next cursor in
            // the IDs result, so the listener gets this one page only.
            return mTwitter.getFriendsIDs(-1);
        } catch (IllegalStateException e) {
            Log.error(TwitterFriendsIdsTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterFriendsIdsTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(IDs twitterFriendsIds) {
        if (twitterFriendsIds != null) {
            // getIDs unwraps the array, so the listener never sees the cursor fields.
            mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }

    public interface OnReceivedTwitterFriendsIdsListener {
        public void onReceivedTwitterFriendsIds(long[] twitterFriendsIds);
        public void onFailed(int errorCode, int resetTime);
    }
}
