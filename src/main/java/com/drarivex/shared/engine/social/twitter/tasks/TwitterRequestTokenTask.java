/*
 * Starts the OAuth sign-in by asking Twitter for a request token tied to the app's callback URL,
 * then reports the token or an error to OnReceivedRequestToken. The callback is read from the
 * twitter_callback string resource through AppContextProvider inside doInBackground, so the
 * constructor needs no Context.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterRequestTokenTask extends ParallelAsyncTask<Void, Void, RequestToken> {
    private final Twitter mTwitter;
    private final OnReceivedRequestToken mListener;
    /**
     * Twitter's own error message. It stays null after an IllegalStateException, or when Twitter
     * sent no message.
     */
    private String mError;
    private int mErrorCode = -1;

    public TwitterRequestTokenTask(Twitter twitter, OnReceivedRequestToken listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected RequestToken doInBackground(Void... params) {
        try {
        	
        	Context ctx = AppContextProvider.getContext();
        	String twitter_callback = ctx.getResources().getString( R.string.twitter_callback);
            // Twitter sends the user back to this callback after sign-in, carrying the verifier
            // that the access-token step needs.
            return mTwitter.getOAuthRequestToken(twitter_callback);
        } catch (IllegalStateException e) {
            Log.error(TwitterRequestTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterRequestTokenTask.class, "TwitterException", e);
            mError = e.getErrorMessage();
            mErrorCode = e.getStatusCode();
        }
        return null;
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        if (requestToken != null) {
            mListener.onReceivedRequestToken(requestToken);
        } else {
            mListener.onFailed(mError, mErrorCode);
        }
    }

    public interface OnReceivedRequestToken {
        public void onReceivedRequestToken(RequestToken requestToken);

        /**
         * error may be null and responseCode -1, because both keep their initial values unless a
         * TwitterException was caught.
         */
        public void onFailed(String error, int responseCode);
    }
}
