package com.drarivex.shared.engine.social.twitter;

import android.os.Handler;
import android.os.Looper;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserFavouritesTask;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserTimeLineTask;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.ResponseList;

/**
 * This is the core data processing class for getting a timeline of tweets
 * from the graph of people specified in social_config.
 * <p/>
 * Two different queries are made to Twitter.  One for your user timeline, and one for the shared twit proxy.
 */

public class TweetStore {
    // Status (tweet) comparator for sorting in reverse chronological order
    static Comparator<twitter4j.Status> sTweetComparator = new Comparator<twitter4j.Status>() {
        @Override
        public int compare(final twitter4j.Status lhs, final twitter4j.Status rhs) {
            // The arguments are swapped, which reverses Status's natural order so the newest
            // tweets come first.
            return (rhs.compareTo(lhs));
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance related vars and constants
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static TweetStore sStore = null;
    private static int TWITTER_POLL_FREQUENCY = 3;
    private final TwitterAccount mTwitterAccount;
    private int mPollCount = 0;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // Filters for the tweets
    private String[] mFilterTerms;
    private ArrayList<Long> mDoNotFilterUserIds = new ArrayList<Long>();
    private ArrayList<Long> mApplyFilterUserIds = new ArrayList<Long>();
    /**
     * The key is the original status ID and the value is the ID of the user's own retweet of it.
     */
    private HashMap<Long, Long> mUserRetweets = new HashMap<Long, Long>();
    private Set<Long> mUserFavourites = new HashSet<Long>();
    /**
     * The highest user timeline tweet ID seen, used as since_id. A value of 0 means none yet.
     */
    private long mMaxUserTimeLineTweetID;
    // Delegate of this Tweet Store
    private WeakReference<TweetStoreListener> mListener = null;
    // Data structures for tweets
    private final List<twitter4j.Status> mOrderedTweets = new ArrayList<twitter4j.Status>();
    private final List<twitter4j.Status> mTimelineTweets = new ArrayList<twitter4j.Status>();
    private final List<TweetCollection> mCollections = new ArrayList<TweetCollection>();
    private final HashSet<Long> mBackfillQueue = new HashSet<Long>();
    // Data structure for users
    private final HashMap<Long, twitter4j.User> mUsers = new HashMap<Long, twitter4j.User>();
    private boolean mStarted = false;
    // Networking related vars
    private GetTwitProxyTimeline mTwitProxyTimelineTask = null;
    private GetUserTimeLineTask mGetUserTimeLineTask = null;
    private GetUserFavouritesTask mGetUserFavouritesTask = null;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    // Polling handler; the user timelines are only refreshed every TWITTER_POLL_FREQUENCY polls
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // mPollCount is pre-incremented, so with a poll frequency of 3 only polls 3, 6, 9 and
            // so on also refresh the user timeline and favourites. The proxy timeline is refreshed
            // on every poll. startPolling resets the count to 0 and does a full refresh itself.
            refreshAllTweetFeeds(++mPollCount % TWITTER_POLL_FREQUENCY == 0);
        }
    };

    /**
     * Constructor for TweetStore.
     * Set up a twitter account.
     */

    public TweetStore() {
        Log.debug(TweetStore.class, "Creating TwitterAccount");
        mTwitterAccount = new TwitterAccount(AppContextProvider.getContext());
    }

    /**
     * Get the instance of the TweetStore.
     * This class is designed as a Singleton.
     *
     * @return static TweetStore
     */

    public static TweetStore getInstance() {
        // The instance is created lazily on first call, with no locking.
        if (sStore == null)
            sStore = new TweetStore();
        return sStore;
    }

    /**
     * Sets up all the filtering data structures once we have known how the filters are defined
     *
     * @param filterTerms
     */

    public void setFilterTerms(final String[] filterTerms) {
        Log.debug(TweetStore.class, "setFilterTerms=" + Arrays.toString(filterTerms));
        this.mFilterTerms = filterTerms;
        // The caller's array is lower-cased in place, using the same locale as the tweet text, so
        // matching ignores case. filterTerms must not be null.
        for (int i = 0; i < this.mFilterTerms.length; i++) {
            this.mFilterTerms[i] = this.mFilterTerms[i].toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Builds the user ids into data structures when a social config is downloaded.
     */

    public void updateFromSocialConfig() {
        Log.debug(TweetStore.class, "updateFromSocialConfig");
        // State is cleared first so the user ID lists are rebuilt from scratch and do not collect
        // duplicates from earlier configs. Clearing also resets the since_id watermark.
        cleanUp();
        final SocialConfigJson socialConfigJson = SocialConfig.getInstance().getSocialConfigJson();
        setFilterTerms(socialConfigJson.filterTerms);
        for (SocialConfigJson.AccountsCollection accountsCollection : socialConfigJson.accountsCollection) {
            final boolean filter = accountsCollection.applyTermsFilter;
            for (SocialConfigJson.Account accounts : accountsCollection.accounts) {
                if (filter) {
                    mApplyFilterUserIds.add(accounts.userID);
                } else {
                    mDoNotFilterUserIds.add(accounts.userID);
                }
            }
        }
        restart();
    }

    /**
     * Clean up all the state if the social config changes.
     */

    private synchronized void cleanUp() {
        Log.debug(TweetStore.class, "cleanUp");
        mBackfillQueue.clear();
        mCollections.clear();
        mUsers.clear();
        mOrderedTweets.clear();
        mTimelineTweets.clear();
        mDoNotFilterUserIds.clear();
        mApplyFilterUserIds.clear();
        mUserRetweets.clear();
        mUserFavourites.clear();
        mMaxUserTimeLineTweetID = 0;
    }

    /**
     * Start the tweet store
     */

    public void start() {
        Log.debug(TweetStore.class, "start");
        if (!mStarted) {
            mStarted = true;
            startNetworking();
        }
    }

    /**
     * Stop the tweet store
     */

    public void stop() {
        Log.debug(TweetStore.class, "stop");
        mStarted = false;
        stopNetworking();
    }

    /**
     * Stop and start networking
     */

    public void restart() {
        Log.debug(TweetStore.class, "restart");
        stopNetworking();
        startNetworking();
    }

    /**
     * Clean all the user ids and other state related to the tweets.
     */

    public void reset() {
        Log.debug(TweetStore.class, "reset");
        updateFromSocialConfig();
    }

    /**
     * Starts polling for tweets if the store is started and there is an internet connection.
     */

    private void startNetworking() {
        if (mStarted) {
            Log.debug(TweetStore.class, "startNetworking");
            if (Utils.hasInternet()) {
                startPolling();
            }
        }
    }

    /**
     * Refresh the tweet feed by pulling down the twit proxy json.
     */

    private void refreshTwitProxyTimeline() {
        Log.debug(TweetStore.class, "refreshTwitProxyTimeline");
        requestTwitProxyTimeline();
    }

    /**
     * Refresh the user's timeline.
     */

    private void refreshUserTimeline() {
        Log.debug(TweetStore.class, "refreshUserTimeline");
        requestUserTimelineTweetsFromTwitterRESTApi();
    }

    /**
     * Refresh the user's favourites
     */

    private void refreshUserFavourites() {
        Log.debug(TweetStore.class, "refreshUserFavourites");
        requestUserFavourites();
    }

    /**
     * Clear the poll handler
     */

    private void cancelPollEvent() {
        Log.debug(TweetStore.class, "cancelPollEvent");
        if (mMainThreadHandler != null && mPollRunnable != null) {
            // Only the pending poll is cancelled. Requests already in flight still finish and
            // deliver their results.
            mMainThreadHandler.removeCallbacks(mPollRunnable);
        }
    }

    /**
     * Register the polling event.
     * Uses 'socialTwitterPollInterval' (seconds) from the shared config to see how often twitter should be polled.
     */

    private void registerPollEvent() {
        mMainThreadHandler.removeCallbacks(mPollRunnable);
        // Removing first keeps exactly one poll pending. The seconds are multiplied by a long, so
        // 60 seconds becomes 60000L ms with no int overflow.
        mMainThreadHandler.postDelayed(mPollRunnable, SharedConfig.getInstance().getSharedConfigJson().socialTwitterPollInterval * 1000L);
        Log.debug(TweetStore.class, "RegisterPollEvent interval: " + SharedConfig.getInstance().getSharedConfigJson().socialTwitterPollInterval + "sec");
    }

    /**
     * Get your tweets from the Twitter REST API, returns 200 tweets at a time.
     */

    private void requestUserTimelineTweetsFromTwitterRESTApi() {
        Log.debug(TweetStore.class, "requestUserTimelineTweetsFromTwitterRESTApi");
        // A non-null task means a request is in flight. It keeps at most one user timeline request
        // running at a time.
        if (this.mGetUserTimeLineTask == null && getAccount().isSignedIn()) {
            final Paging paging = new Paging();
            paging.setCount(200);
            // A watermark of 0 means no tweet has been seen yet, for example right after cleanUp.
            // In that case no since_id is sent and the newest 200 tweets are fetched.
            if (mMaxUserTimeLineTweetID > 0) {
                paging.setSinceId(mMaxUserTimeLineTweetID);
            }
            this.mGetUserTimeLineTask = new GetUserTimeLineTask(getAccount().getTwitter(), paging, new OnReceivedStatuses() {
                @Override
                public void onReceivedStatuses(ResponseList<twitter4j.Status> statuses) {
                    Log.debug(TweetStore.class, "GetUserTimeLineTask:onReceivedStatuses: size=" + statuses.size());
                    handleTweets(statuses, TweetSource.USER_TIMELINE);
                    mGetUserTimeLineTask = null;
                }

                @Override
                public void onFailed(final int errorCode, final int resetAfter) {
                    AppAnalytics.getInstance().twitterError(errorCode);
                    Log.debug(TweetStore.class, "GetUserTimeLineTask:onFailed:error: " + errorCode + " resetAfter: " + resetAfter);
                    // While the retry is pending, mGetUserTimeLineTask stays non-null. That blocks
                    // regular polls from starting a second request until the delayed retry clears
                    // it. A resetAfter of 15 waits 15 * 1000 = 15000 ms.
                    if (resetAfter > 0) {
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGetUserTimeLineTask = null;
                                requestUserTimelineTweetsFromTwitterRESTApi();
                            }
                        }, resetAfter * 1000);
                    } else {
                        mGetUserTimeLineTask = null;
                        notifyListenerOfNoTweets();
                    }
                }
            });
            this.mGetUserTimeLineTask.executeInParallel();
        }
    }

    /**
     * Get the user's favourites from the Twitter REST API.
     */

    private void requestUserFavourites() {
        if (this.mGetUserFavouritesTask == null && getAccount().isSignedIn()) {
            this.mGetUserFavouritesTask = new GetUserFavouritesTask(getAccount().getTwitter(), new OnReceivedStatuses() {
                @Override
                public void onReceivedStatuses(ResponseList<twitter4j.Status> statuses) {
                    Log.debug(TweetStore.class, "GetUserFavouritesTask: size=" + statuses.size());
                    handleFavourites(statuses);
                    mGetUserFavouritesTask = null;
                }

                @Override
                public void onFailed(final int errorCode, final int resetAfter) {
                    AppAnalytics.getInstance().twitterError(errorCode);
                    Log.debug(TweetStore.class, "GetUserFavouritesTask:onFailed:error: " + errorCode + " resetAfter: " + resetAfter);
                    // Same rule as the timeline retry: the task field stays set until the delayed
                    // retry runs, so polls in between do nothing.
                    if (resetAfter > 0) {
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGetUserFavouritesTask = null;
                                requestUserFavourites();
                            }
                        }, resetAfter * 1000);
                    } else {
                        mGetUserFavouritesTask = null;
                    }
                }
            });
            this.mGetUserFavouritesTask.executeInParallel();
        }
    }

    /**
     * Download the json file from the twitproxy url defined in the shared config json.
     */

    private void requestTwitProxyTimeline() {
        Log.debug(TweetStore.class, "requestTwitProxyTimeline");
        if (mTwitProxyTimelineTask == null) {
            mTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus() {
                @Override
                public void onReceivedStatuses(List<twitter4j.Status> statuses) {
                    Log.debug(TweetStore.class, "TwitProxyTimelineTask:onReceivedStatuses:size=" + statuses.size());
                    handleTweets(statuses, TweetSource.TWIT_PROXY);
                    mTwitProxyTimelineTask = null;
                }

                @Override
                public void onFailed(int errorCode) {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + errorCode);
                    notifyListenerOfNoTweets();
                    mTwitProxyTimelineTask = null;
                }
            });
            final SharedConfigJson configJson = SharedConfig.getInstance().getSharedConfigJson();
            mTwitProxyTimelineTask.executeInParallel(configJson.socialTwitproxyUrl);
        }
    }

    /**
     * Stop all networking.
     */

    private void stopNetworking() {
        Log.debug(TweetStore.class, "stopNetworking");
        cancelPollEvent();
    }

    /**
     * Reset the poll count and refresh all the tweet feeds.
     */

    private void startPolling() {
        Log.debug(TweetStore.class, "startPolling");
        mPollCount = 0;
        stopNetworking();
        refreshAllTweetFeeds();
    }

    /**
     * Remove a tweet from the data structures
     *
     * @param statusId
     */

    protected void removeTweetById(final long statusId) {
        // Because tweetWithID also matches retweets, passing an original's ID can remove a stored
        // retweet of it.
        final twitter4j.Status status = tweetWithID(statusId);
        if (status != null) {
            mOrderedTweets.remove(status);
        }
        notifyListenerOfTweets();
    }

    /**
     * Grab a tweet based on its ID.
     * For retweets the ID is also checked against the original retweeted status ID.
     *
     * @param id
     * @return the status if it's found
     */

    public twitter4j.Status tweetWithID(final long id) {
        for (final twitter4j.Status status : mOrderedTweets) {
            // A retweet also matches on its original's ID. Because of this, an original and its
            // retweets are treated as the same tweet for de-duplication and lookup.
            if (status.getId() == id || (status.isRetweet() && status.getRetweetedStatus().getId() == id)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Replace a tweet based on the ID of the new tweet
     *
     * @param newTweet tweet with same id
     */

    public void replaceTweet(final twitter4j.Status newTweet) {
        Log.debug(TweetStore.class, "replaceTweet:newTweet=" + newTweet.getId());
        for (final TweetCollection tweetCollection : mCollections) {
            tweetCollection.replaceTweet(newTweet);
        }

        for (final twitter4j.Status status : mOrderedTweets) {
            if (status.getId() == newTweet.getId()) {
                Log.debug(TweetStore.class, "replaceTweet:replacingInOrderedTweets:" + newTweet.getId());
                // The replacement goes into the same index without re-sorting, so the list order
                // stays as it was. Only the first match is replaced.
                final int index = mOrderedTweets.indexOf(status);
                mOrderedTweets.remove(index);
                mOrderedTweets.add(index, newTweet);
                break;
            }
        }
        notifyListenerOfTweets();
    }

    /**
     * Replace a tweet based on a known old and new ID.
     *
     * @param oldStatusId old id to replace
     * @param newTweet    new tweet
     */

    public void replaceTweet(final long oldStatusId, final twitter4j.Status newTweet) {
        Log.debug(TweetStore.class, "replaceTweet:oldStatusId=" + oldStatusId + " newTweet=" + newTweet.getId());
        for (final TweetCollection tweetCollection : mCollections) {
            tweetCollection.replaceTweet(oldStatusId, newTweet);
        }

        for (final twitter4j.Status status : mOrderedTweets) {
            if (status.getId() == oldStatusId) {
                Log.debug(TweetStore.class, "replaceTweet:replacingInOrderedTweets:oldStatusId=" + oldStatusId);
                final int index = mOrderedTweets.indexOf(status);
                mOrderedTweets.remove(index);
                mOrderedTweets.add(index, newTweet);
                break;
            }
        }
        notifyListenerOfTweets();
    }

    /**
     * Return user for this userID.
     *
     * @param id
     * @return the user for tweet
     */

    public twitter4j.User userWithID(final long id) {
        return mUsers.get(id);
    }

    /**
     * Simple check if the tweet store has any tweets.
     *
     * @return true if the ordered list of tweets is > 0
     */

    public boolean hasTweets() {
        return mOrderedTweets.size() > 0;
    }

    /**
     * Get a deep copy of all the tweets the system has gathered so far.
     *
     * @return a list of all the tweets we've gathered so far.
     */

    public synchronized List<twitter4j.Status> getAllTweets() {
        final long startTime = System.currentTimeMillis();
        // This stays null when writing or reading the stream throws, and null is what gets
        // returned then.
        Object tweetsCopy = null;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bos);
            // Serializing and reading back gives the caller a copy of the statuses that is
            // separate from the store's list. The cost grows with the number of tweets stored.
            out.writeObject(mOrderedTweets);
            out.flush();
            out.close();

            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            tweetsCopy = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        Log.debug(TweetStore.class, "getAllTweets (deep copy) took: " + (System.currentTimeMillis() - startTime) + "ms");
        return (List<twitter4j.Status>) tweetsCopy;
    }

    /**
     * Access the Account Class
     *
     * @return this store's Twitter Account
     */

    public TwitterAccount getAccount() {
        return mTwitterAccount;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DATA PROCESSION METHODS
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add the tweet to the list if it passes the filter for its source.
     *
     * @param tweet    to filter
     * @param fromUser where the tweet comes from
     * @return the new tweet, or null if it was not added
     */

    private synchronized twitter4j.Status filterTweet(final twitter4j.Status tweet, final TweetSource fromUser) {
        // Tweets the user composed go through the same rules as the user's timeline. Everything
        // else is judged by the proxy account lists.
        if (fromUser == TweetSource.USER_TIMELINE || fromUser == TweetSource.USER_COMPOSED_TWEET) {
            if (!filterTimelineTweet(tweet)) {
                return null;
            }
        } else {
            if (!filterTwitProxy(tweet)) {
                return null;
            }
        }
        // If we already have this cached, abort
        if (tweetWithID(tweet.getId()) != null) {
            return null;
        } // If this is a retweet and we already have the item, abort
        else if (tweet.isRetweet() && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
            return null;
        } else {
            mOrderedTweets.add(tweet);
            // Re-sorting after every insert keeps mOrderedTweets newest first at all times.
            // tweetWithID and the since_id logic depend on this order. Each insert costs a full
            // sort.
            Collections.sort(mOrderedTweets, sTweetComparator);
            // Cache the user object in case it changes
            if (!mUsers.containsKey(tweet.getUser().getId())) {
                mUsers.put(tweet.getUser().getId(), tweet.getUser());
            }
        }
        return tweet;
    }

    /**
     * Tells you if a tweet should be kept or not.
     *
     * @param tweet
     * @return true if the tweet should be kept by twit proxy filter
     */

    private boolean filterTwitProxy(final twitter4j.Status tweet) {
        boolean returnValue = false;
        final String text = tweet.getText().toLowerCase(Locale.ENGLISH);
        // If we don't have the tweet or user store the tweet
        if (tweetWithID(tweet.getId()) == null && tweet.getUser() != null) {
            // A user in neither list is always dropped. Terms are only checked for users in the
            // apply-filter list.
            if (mDoNotFilterUserIds.contains(tweet.getUser().getId())) {
                returnValue = true;
            } else if (mApplyFilterUserIds.contains(tweet.getUser().getId())) {
                // This needs setFilterTerms to have run with a non-null array. Matching is by
                // substring against lower-cased text, so one term hit is enough.
                for (final String term : mFilterTerms) {
                    if (text.contains(term)) {
                        returnValue = true;
                        break;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Checks if a tweet should be kept or not.
     *
     * @param tweet
     * @return true if the tweet should be kept by timeline filter
     */

    private boolean filterTimelineTweet(final twitter4j.Status tweet) {
        boolean returnValue = false;

        // Record the user's own retweet
        if (tweet.isRetweetedByMe()) {
            // The retweet is recorded before the duplicate check, so it is recorded again for
            // tweets already stored. Each call also posts a listener update.
            addRetweet(tweet.getId(), tweet.getCurrentUserRetweetId());
        }
        final String text = tweet.getText().toLowerCase(Locale.ENGLISH);
        if (tweetWithID(tweet.getId()) == null) {
            if (getAccount().isSignedIn()) {
                if (tweet.isRetweetedByMe()) {
                    if ((tweet.isRetweet() && tweetWithID(tweet.getRetweetedStatus().getId()) != null) || tweetWithID(tweet.getId()) != null) {
                        return false;
                    } else {
                        return true;
                    }
                } // If this is my retweet of a tweet we already have, drop it
                else if (tweet.isRetweet() && (tweet.getUser().getId() == getAccount().getUserId()) && tweetWithID(tweet.getRetweetedStatus().getId()) != null) {
                    return false;
                } // If this is my tweet, autograb it
                else if (tweet.getUser().getId() == getAccount().getUserId()) {
                    return true;
                } // If it's a retweet of my stuff, autograb it
                else if (tweet.isRetweet() && tweet.getRetweetedStatus().getUser().getId() == getAccount().getUserId()) {
                    return true;
                } // If it's a @mention of my stuff, autograb it
                else if (text.contains(getAccount().getScreenName().toLowerCase(Locale.UK))) {
                    return true;
                }
            }
            // If this is a retweet and we already have the original tweet, cancel the item
            if (tweet.isRetweet() && (tweetWithID(tweet.getRetweetedStatus().getId()) != null)) {
                returnValue = false;
            } else {
                // Otherwise grab based on any other terms...
                if (mFilterTerms != null) {
                    for (final String term : mFilterTerms) {
                        if (text.contains(term)) {
                            returnValue = true;
                            break;
                        }
                    }
                } else // Or return true as no terms to filter on
                {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    public void addUserTweet(twitter4j.Status status) {
        // A composed tweet is accepted by the timeline filter when it is the signed-in user's own
        // tweet.
        processTweets(Arrays.asList(status), TweetSource.USER_COMPOSED_TWEET);
    }

    /**
     * Process the incoming tweets.
     *
     * @param tweetArray
     */

    private void processTweets(final List<twitter4j.Status> tweetArray, final TweetSource source) {
        Log.debug(TweetStore.class, "processTweets size=" + tweetArray.size() + " source=" + source.toString());
        final long startTime = System.currentTimeMillis();
        boolean newTweets = false;
        // Big processing method
        for (final twitter4j.Status statusToCheck : tweetArray) {
            final twitter4j.Status newTweet = filterTweet(statusToCheck, source);
            if (newTweet != null) {
                newTweets = true;
            }
        }

        if (tweetArray.size() > 0) {
            // The first status in the batch is taken as the newest, because timeline responses
            // list newest first. The watermark advances even when every tweet in the batch was
            // filtered out, so those tweets are not requested again through since_id.
            final long latestTweetId = tweetArray.get(0).getId();

            // Only the user timeline moves the since_id watermark. Proxy and composed tweets never
            // change it.
            if (source == TweetSource.USER_TIMELINE && latestTweetId > mMaxUserTimeLineTweetID) {
                mMaxUserTimeLineTweetID = latestTweetId;
            }
        }
        Log.debug(TweetStore.class, "processTweets took " + (System.currentTimeMillis() - startTime) + "ms");
        if (newTweets) {
            notifyListenerOfTweets();
        } else {
            notifyListenerOfNoTweets();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // EVENT HANDLERS
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends a message to the delegate indicating there were no new tweets.
     */

    private void notifyListenerOfNoTweets() {
        Log.debug(TweetStore.class, "notifyListenerOfNoTweets");
        // This calls the listener on the caller's thread, unlike notifyListenerOfTweets, which
        // posts to the main thread.
        if (mListener != null && mListener.get() != null) {
            mListener.get().tweetStoreNoNewTweets();
        }
    }

    /**
     * Sends an update message to the listeners.
     */

    private void notifyListenerOfTweets() {
        Log.debug(TweetStore.class, "notifyListenerOfTweets");
        // Posting to the main looper delivers the update on the main thread even when tweets are
        // processed elsewhere.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null && mListener.get() != null) {
                    mListener.get().tweetStoreTweetsUpdated();
                }
            }
        });
    }

    /**
     * Set the tweet store listener.
     *
     * @param listener
     */

    public void setListener(TweetStoreListener listener) {
        Log.debug(TweetStore.class, "setListener");
        if (listener == null) {
            mListener = null;
        } else {
            // Only a weak reference is held, so the listener can be collected. Updates stop once
            // it is gone.
            mListener = new WeakReference<TweetStoreListener>(listener);
        }
    }

    /**
     * Take some tweets and handle them with the tweet store.
     *
     * @param statuses
     * @param source
     */

    private void handleTweets(final List<twitter4j.Status> statuses, final TweetSource source) {
        Log.debug(TweetStore.class, "handleTweets size=" + statuses.size() + " source=" + source.toString());
        processTweets(statuses, source);
    }

    private void handleFavourites(final ResponseList<twitter4j.Status> statuses) {
        Log.debug(TweetStore.class, "handleFavourites size=" + statuses.size());
        int newFavourites = 0;
        for (final twitter4j.Status status : statuses) {
            if (addFavourite(status.getId())) {
                newFavourites++;
            }
        }
        // Listeners are told only when at least one favourite is new. If there are no tweets to
        // show, they are not told at all.
        if (newFavourites > 0 && hasTweets()) {
            notifyListenerOfTweets();
        }
    }

    public synchronized List<twitter4j.Status> getTimelineTweets() {
        Log.debug(TweetStore.class, "getTimelineTweets");
        return mTimelineTweets;
    }

    /**
     * Main method to execute a refresh of all data sources.
     */

    public void refreshAllTweetFeeds() {
        refreshAllTweetFeeds(true);
    }

    /**
     * Refresh the twit proxy timeline and register the next poll.
     *
     * @param includeUserTimelines also refresh the user's own timeline and favourites when signed in.
     */
    public void refreshAllTweetFeeds(boolean includeUserTimelines) {
        // Favourites are only refreshed together with the user timeline, and only when signed in.
        if (mTwitterAccount.isSignedIn() && includeUserTimelines) {
            refreshUserTimeline();
            refreshUserFavourites();
        }
        refreshTwitProxyTimeline();
        registerPollEvent();
    }

    public void addRetweet(final long originalStatus, final long usersRetweet) {
        Log.debug(TweetStore.class, "addRetweet RetweetedStatus=" + originalStatus + " UserRetweet=" + usersRetweet);
        mUserRetweets.put(originalStatus, usersRetweet);
        notifyListenerOfTweets();
    }

    public long getUserRetweet(final long originalStatus) {
        return mUserRetweets.get(originalStatus);
    }

    public void removeRetweet(final long originalStatus) {
        Log.debug(TweetStore.class, "removeRetweet of RetweetedStatus=" + originalStatus);
        mUserRetweets.remove(originalStatus);
        notifyListenerOfTweets();
    }

    public Boolean hasUserRetweeted(final long originalStatus) {
        return mUserRetweets.containsKey(originalStatus);
    }

    public boolean addFavourite(final long statusId) {
        Log.debug(TweetStore.class, "addFavourite Status=" + statusId);
        // This returns false when the ID was already a favourite. handleFavourites counts new
        // favourites this way.
        return mUserFavourites.add(statusId);
    }

    public void removeFavourite(final long statusId) {
        Log.debug(TweetStore.class, "removeFavourite Status=" + statusId);
        mUserFavourites.remove(statusId);
        notifyListenerOfTweets();
    }

    public Boolean isUserFavourite(final long statusId) {
        return mUserFavourites.contains(statusId);
    }


    /**
     * Interface defining what a TweetStoreListener should do.
     */

    public interface TweetStoreListener {
        void tweetStoreNoNewTweets();

        void tweetStoreTweetsUpdated();
    }


    /**
     * Where does the tweet originally come from
     */

    public enum TweetSource {
        USER_TIMELINE,
        TWIT_PROXY,
        USER_COMPOSED_TWEET;
    }

}
