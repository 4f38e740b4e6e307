package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Exchanges the OAuth verifier for an access token on a background thread and reports the result
 * on the main thread. The Twitter instance must be the one that obtained the request token.
 */
public class GetTwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;

    public GetTwitterAccessTokenTask(Twitter twitter, String oauthVerifier, OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        try {
            return mTwitter.getOAuthAccessToken(mOauthVerifier);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterAccessTokenTask.class, "TwitterException", e);
        }
        // Both kinds of failure collapse into null, which onPostExecute reports as onFailed with
        // no detail.
        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed();
        }
    }

    public interface OnReceivedAccessToken {
        public void onReceivedAccessToken(AccessToken accessToken);
        public void onFailed();
    }
}
