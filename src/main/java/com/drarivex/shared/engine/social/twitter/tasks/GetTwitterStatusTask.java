/*
 * Loads a single tweet by id on the AsyncTask background thread and reports on the UI thread:
 * onReceivedStatus with the tweet, or onFailed with no detail when either exception was caught.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetTwitterStatusTask extends AsyncTask<Void, Void, Status> {
    private final Twitter mTwitter;
    private final OnReceivedStatus mListener;
    private final long mStatusId;

    public GetTwitterStatusTask(Twitter twitter, long statusId, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mStatusId = statusId;
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        try {
            return mTwitter.showStatus(mStatusId);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterStatusTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterStatusTask.class, "TwitterException", e);
        }
        // null is the only failure signal onPostExecute sees.
        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status status) {
        if (status != null) {
            mListener.onReceivedStatus(status);
        } else {
            mListener.onFailed();
        }
    }

    public interface OnReceivedStatus {
        public void onReceivedStatus(twitter4j.Status status);

        public void onFailed();
    }
}
