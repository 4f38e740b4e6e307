/*
 * Runs Twitter.getId off the main thread and hands the outcome to an OnReceivedTwitterId on the
 * main thread. doInBackground returns the id boxed as a Long, and onPostExecute calls
 * onReceivedTwitterId or onFailed depending on whether that Long is null. Unlike the other Twitter
 * tasks, it keeps no error code, so onFailed takes no arguments.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Looks up the authenticated user's numeric id on a background thread.
 */
public class TwitterIdTask extends AsyncTask<Void, Void, Long> {
    private final Twitter mTwitter;
    private final OnReceivedTwitterId mListener;

    public TwitterIdTask(Twitter twitter, OnReceivedTwitterId listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            return mTwitter.getId();
        } catch (IllegalStateException e) {
            Log.error(TwitterIdTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterIdTask.class, "TwitterException", e);
        }
        // null marks failure. A real id is unboxed and passed to onReceivedTwitterId.
        return null;
    }

    @Override
    protected void onPostExecute(Long twitterId) {
        if (twitterId != null) {
            mListener.onReceivedTwitterId(twitterId);
        } else {
            mListener.onFailed();
        }
    }

    public interface OnReceivedTwitterId {
        public void onReceivedTwitterId(long twitterId);

        public void onFailed();
    }
}
