/*
 * Exchanges the OAuth verifier for an access token and reports it to OnReceivedAccessToken from
 * onPostExecute, which AsyncTask runs on the UI thread. doInBackground records the status code
 * before it returns null, so onPostExecute can pass the code on.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;
    /**
     * Only a TwitterException overwrites this, so it stays -1 for an IllegalStateException.
     */
    private int mErrorCode = -1;

    public TwitterAccessTokenTask(Twitter twitter, String oauthVerifier, OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        try {
            // twitter4j pairs the verifier with the request token that this Twitter instance
            // obtained earlier. The caller must therefore pass the same instance that ran the
            // request-token step.
            return mTwitter.getOAuthAccessToken(mOauthVerifier);
        } catch (IllegalStateException e) {
            Log.error(TwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterAccessTokenTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
        }
        // Both kinds of failure collapse into null, which onPostExecute reports as onFailed with
        // the HTTP status code (-1 when there is none).
        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed(mErrorCode);
        }
    }

    /**
     * Exactly one of these methods runs for each task that completes without being cancelled.
     */
    public interface OnReceivedAccessToken {
        public void onReceivedAccessToken(AccessToken accessToken);
        public void onFailed(int responseCode);
    }
}
