package com.drarivex.shared.engine.social.twitter;

import java.util.ArrayList;

/**
 * An ordered group of tweets that TweetStore keeps in step when a tweet is replaced, for example
 * by the user's own retweet.
 */
public class TweetCollection extends ArrayList<twitter4j.Status> {

    /**
     * Replace the tweet that has the same id as the new tweet, keeping its position.
     *
     * @param newTweet tweet with same id
     */
    public void replaceTweet(final twitter4j.Status newTweet) {
        replaceTweet(newTweet.getId(), newTweet);
    }

    /**
     * Replace the tweet with the old id by the new tweet, keeping its position.
     *
     * @param oldStatusId old id to replace
     * @param newTweet    new tweet
     */
    public void replaceTweet(final long oldStatusId, final twitter4j.Status newTweet) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId() == oldStatusId) {
                set(i, newTweet);
                return;
            }
        }
    }
}
