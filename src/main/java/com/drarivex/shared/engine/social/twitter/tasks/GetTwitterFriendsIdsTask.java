package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Loads the ids of the accounts the user follows and reports them on the main thread. Any failure
 * reaches onFailed without details.
 */
public class GetTwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs> {
    private final Twitter mTwitter;
    private final OnReceivedTwitterFriendsIdsListener mListener;

    public GetTwitterFriendsIdsTask(Twitter twitter, OnReceivedTwitterFriendsIdsListener listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected IDs doInBackground(Void... params) {
        try {
            // Cursor -1 asks for the first page. Only that one page is returned to the listener.
            return mTwitter.getFriendsIDs(-1);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(IDs twitterFriendsIds) {
        if (twitterFriendsIds != null) {
            mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
        } else {
            mListener.onFailed();
        }
    }

    public interface OnReceivedTwitterFriendsIdsListener {
        public void onReceivedTwitterFriendsIds(long[] twitterFriendsIds);
        public void onFailed();
    }
}
