/*
 * Keeps one Twitter session for the app: a twitter4j client, the library's shared stream, the
 * account id, the screen name and a set of friend ids. refresh builds the client if needed, sets
 * the consumer key and secret from app resources, then loads the stored access token and secret
 * from preferences. When both are stored it marks the account signed in and starts background
 * tasks whose callbacks later fill the id and the friend set. signIn saves a new token and calls
 * refresh, while signOut clears the clients, cookies, preferences and in-memory state, and
 * isFriend answers false while signed out.
 */
package com.drarivex.shared.engine.social.twitter;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterFriendsIdsTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterIdTask;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.AuthorizationFactory;
import twitter4j.conf.ConfigurationContext;

public class TwitterAccount {

    /**
     * Built once by refresh, or replaced whenever createTwitterInstance is called.
     */
    private Twitter mTwitter;
    private TwitterStream mTwitterStream;
    /**
     * -1 means unknown; it is reset before each id request and on sign out, and is set only when
     * TwitterIdTask reports success.
     */
    private long mId = -1;
    private String mScreenName;

    /**
     * Successful fetches add ids without clearing first, so two fetches merge their results; a
     * failed fetch empties the set.
     */
    private Set<Long> mFriendsIds = new HashSet<Long>();
    /**
     * True only when both the token and the secret were found in preferences on the last refresh.
     */
    private boolean mSignedIn;

    TwitterAccount(Context context) {
        refresh(context);
    }

    public void refresh(Context context) {
        // An existing client is kept, so its consumer and token stay in place until they are
        // overwritten.
        if (mTwitter == null) {
            createTwitterInstance(false);
        }
        // The stream is the library singleton, so every caller of getTwitterStream shares one
        // stream object.
        mTwitterStream = TwitterStreamFactory.getSingleton();
        setUpOAuthConsumer();
        setUpOAuthAccessToken(context);
    }

    public void setUpOAuthAccessToken(Context context) {

        // get stored auth details
        String accessToken = GameUtils.getStringPref("twitter_access_token", null);
        String accessTokenSecret = GameUtils.getStringPref("twitter_access_token_secret", null);
        mScreenName = GameUtils.getStringPref("screenname", null);

        // Both values must be non-null; the screen name may be null, and getScreenName then
        // returns "".
        if (accessToken != null && accessTokenSecret != null) {
            setUpOAuthAccessToken(accessToken, accessTokenSecret);
            mSignedIn = true;
            // Both requests run asynchronously, so right after this call mId is still -1 and the
            // friend set may be empty.
            requestTwitterId();
            requestTwitterFriendsIds();
        } else {
            mSignedIn = false;
        }
    }

    /**
     * refresh passes false because it sets the consumer and token itself right afterwards; true
     * applies both here using the app context.
     */
    public void createTwitterInstance(boolean config) {
        mTwitter = new TwitterFactory().getInstance(AuthorizationFactory.getInstance(ConfigurationContext.getInstance()));
        if (config) {
            setUpOAuthConsumer();
            setUpOAuthAccessToken(AppContextProvider.getContext());
        }
    }

    public void requestTwitterId() {
        // Reset first so that getUserId returns -1 while the request is in flight and after it
        // fails, since onFailed leaves mId untouched.
        mId = -1;
        TwitterIdTask getIdTask = new TwitterIdTask(mTwitter, new TwitterIdTask.OnReceivedTwitterId() {
            @Override
            public void onReceivedTwitterId(long twitterId) {
                mId = twitterId;
            }

            @Override
            public void onFailed() {
                // do nothing
            }
        });
        getIdTask.execute();
    }

    public void requestTwitterFriendsIds() {
        TwitterFriendsIdsTask getFriendsIdsTask = new TwitterFriendsIdsTask(mTwitter, new TwitterFriendsIdsTask.OnReceivedTwitterFriendsIdsListener() {
            @Override
            public void onReceivedTwitterFriendsIds(long[] twitterFriendsIds) {
                Log.debug(TwitterAccount.class, "Received twitter friends list, size=" + twitterFriendsIds.length);
                // Ids are added on top of any already present, including ones added by addFriend.
                for (long friend : twitterFriendsIds) {
                    mFriendsIds.add(friend);
                }
            }

            @Override
            public void onFailed(int errorCode, int resetTime) {
                Log.debug(TwitterAccount.class, "Failed to fetch twitter friends list: " + errorCode);
                // Only errorCode is logged; resetTime is dropped.
                mFriendsIds.clear();
            }
        });
        getFriendsIdsTask.execute();
    }

    /**
     * Sets the consumer key and secret from the app resources. Does not save any data to stored preferences.
     */
    private void setUpOAuthConsumer() {
        // set k/s
        String twitter_key = "";
        String twitter_secret = "";
        
        Context ctx = AppContextProvider.getContext(); 
        
        // Without a context, empty strings are passed as the key and secret.
        if( ctx != null ){
        	twitter_key = ctx.getResources().getString( R.string.twitter_consumer_key);
        	twitter_secret = ctx.getResources().getString( R.string.twitter_consumer_secret);
        }
        // twitter4j throws IllegalStateException when a consumer is already set, so a reused
        // client keeps its first key pair.
        try {
            mTwitter.setOAuthConsumer( twitter_key, twitter_secret );
        } catch (IllegalStateException ignored) {
            // do nothing
        }
        try {
            mTwitterStream.setOAuthConsumer( twitter_key, twitter_secret );
        } catch (IllegalStateException ignored) {
            // do nothing
        }
    }

    /**
     * Each object gets its own AccessToken; a failure on one is logged and the other is still set.
     */
    private void setUpOAuthAccessToken(String accessToken, String accessTokenSecret) {
        try {
            mTwitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
        } catch (IllegalStateException e) {
            Log.error(TwitterAccount.class, "IllegalStateException", e);
        }
        try {
            mTwitterStream.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
        } catch (IllegalStateException e) {
            Log.error(TwitterAccount.class, "IllegalStateException", e);
        }
    }

    /**
     * Stores the OAuth access token and screen name, then refreshes sign in state.
     *
     * @param context     The current context.
     * @param accessToken The access token (discovered from OAuth).
     */
    public void signIn(Context context, AccessToken accessToken) {
        String theToken = accessToken.getToken();
        String theTokenSecret = accessToken.getTokenSecret();

        // On either exception mScreenName stays null, so no name from an earlier account gets
        // saved below.
        mScreenName = null;
        try {
            // Reads the name from mTwitter as it is currently configured, before the new token is
            // stored and applied by refresh.
            mScreenName = mTwitter.getScreenName();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        // store auth details
        GameUtils.saveStringPref("twitter_access_token", theToken);
        GameUtils.saveStringPref("twitter_access_token_secret", theTokenSecret);
        // A null name is stored as null, the same value clearStoredAuthDetails writes.
        GameUtils.saveStringPref("screenname", mScreenName);
        // refresh reads back the values just saved, marks the account signed in and restarts the
        // id and friend requests.
        refresh(context);
    }

    public void signOut() {
        // clear authentication data
        mTwitter.setOAuthAccessToken(null);
        mTwitterStream.setOAuthAccessToken(null);
        // Shuts down the shared singleton stream, which also affects any other holder of that
        // stream.
        mTwitterStream.shutdown();

        // clean up the cookies
        CookieSyncManager.createInstance(AppContextProvider.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // clear stored auth details
        clearStoredAuthDetails();
        mSignedIn = false;
        mId = -1;
        mScreenName = null;

        mFriendsIds.clear();
    }

    private void clearStoredAuthDetails() {
        GameUtils.saveStringPref("twitter_access_token", null);
        GameUtils.saveStringPref("twitter_access_token_secret", null);
        GameUtils.saveStringPref("screenname", null);
    }
    
    public void removeFriend(long id) {
        // Only a local edit; a later friend fetch adds the id back if the server still returns it.
        mFriendsIds.remove(id);
    }

    public void addFriend(long id) {
        mFriendsIds.add(id);
    }

    public boolean isFriend(User user) {
        // Parsed as (!signedIn || user == null) ? false : contains; for example, signed in with a
        // null user gives false, and signed out gives false for any user.
        return !isSignedIn() || (user == null) ? false : mFriendsIds.contains(user.getId());
    }

    public boolean isFriend(long userId) {
        return !isSignedIn() ? false : mFriendsIds.contains(userId);
    }

    public long getUserId() {
        return mId;
    }
    
    public boolean isSignedIn() {
        return mSignedIn;
    }

    public Twitter getTwitter() {
        return mTwitter;
    }

    public TwitterStream getTwitterStream() {
        return mTwitterStream;
    }

	public String getScreenName() {
		// Never returns null, so callers can concatenate the result directly.
		return mScreenName == null ? "" : mScreenName;
	}

}
