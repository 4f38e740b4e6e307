/*
 * Fetches the lists returned for a user id on the AsyncTask background thread and reports them on
 * the UI thread. When either exception is caught, the result is null and the listener gets
 * onFailed with no error detail. Errors are logged with the Android logger under this class's
 * name.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class GetTwitterUserListsTask extends AsyncTask<Void, Void, List<UserList>> {
    /**
     * The fully qualified class name, used as the logcat tag.
     */
    public static final String TAG = GetTwitterUserListsTask.class.getCanonicalName();
    private final Twitter mTwitter;
    private final OnReceivedUserLists mListener;
    private final long mUserId;

    public GetTwitterUserListsTask(Twitter twitter, long userId, OnReceivedUserLists listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    @Override
    protected List<UserList> doInBackground(Void... params) {
        try {
            return mTwitter.getUserLists(mUserId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<UserList> userLists) {
        if (userLists != null) {
            mListener.onReceivedUserLists(userLists);
        } else {
            mListener.onFailed();
        }
    }

    public interface OnReceivedUserLists {
        public void onReceivedUserLists(List<UserList> userLists);

        public void onFailed();
    }
}
