/*
 * Loads one page of statuses from a list that is named by its owner's user id and slug. It first
 * fetches that user's lists, takes the first list whose slug matches exactly, and then requests
 * that list's statuses with the given Paging. A TwitterException records the status code and
 * retry-after for onFailed; the result reaches the listener on the UI thread.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.util.Log;

import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class TwitterGetUsersListSlugTask extends ParallelAsyncTask<Void, Void, ResponseList<Status>> {

    public static final String TAG = TwitterGetUsersListSlugTask.class.getCanonicalName();

    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;
    private final Paging mPaging;
    private final long mUserId;
    private final String mSlug;
    private int mErrorCode;
    private int mResetTime;
    /**
     * Per task, so the list id found belongs only to this task's user id and slug.
     */
    private long mListId = -1;

    public TwitterGetUsersListSlugTask(Twitter twitter, long id, Paging paging, String slug, OnReceivedStatuses listener) {
        mErrorCode = -1;
        mResetTime = -1;
        mTwitter = twitter;
        mUserId = id;
        mPaging = paging;
        mSlug = slug;
        mListener = listener;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        try {
            // The list is looked up on every run. If no slug matches, the task returns null and
            // reports onFailed with both codes at -1.
            if( mListId < 0 ){
                ResponseList<UserList> lists = mTwitter.getUserLists(mUserId);
                for( UserList userList : lists ){
                    // The match is case-sensitive and the first matching list wins.
                    if( userList.getSlug().equals( mSlug)){
                       mListId = userList.getId();
                       // The log tag is the list id, and the message joins the list id and user id
                       // with no separator, so list 42 and user 7 print as 427.
                       android.util.Log.d(Long.toString(mListId), "List id for twiiter from where we are getting tweet id = "+Long.toString(mListId)+mUserId );
                        return mTwitter.getUserListStatuses(mListId, mPaging);
                    }
                }
            }else{
                // Uses a known list id and skips the lookup request.
                return mTwitter.getUserListStatuses(mListId, mPaging);
            }

		} catch (IllegalStateException e) {
			Log.e(TAG,"IllegalStateException", e);
		} catch (TwitterException e) {
			Log.e(TAG, "TwitterException", e);
			// Same handling as in GetTwitterUserListPageTask: -1 stays when the exception carries
			// no value.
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
