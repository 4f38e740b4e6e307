/*
 * Holds the state of one post to the event server: its target URL, whether it is a vote, the value
 * or number of pending votes to send, and how many times sending failed. Each constructor
 * normalises the URL against the shared config's server access point, so the shared config must be
 * loaded first.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.shared.engine.SharedConfig;

public class EventPostPendingObject
{
    private boolean  mIsVote = true;
    private String mVoteURL;
    private int    mValue;
    private int    mVotesPending;

    private long   mId = -1; // id of the item voted on, -1 if unset
    private int    mAttempts = 0;

    /**
     * Copies the vote state of another pending request.
     */
    public EventPostPendingObject(EventPostPendingObject object)
    {
        // Copies the vote fields only. The copy starts with zero attempts and an id of -1.
        mVotesPending = object.getPendingVotes();
        mVoteURL = object.getVoteURL();
        mIsVote = object.isVote();
        mValue = object.getValue();

        validateUrl();
    }

    public EventPostPendingObject(String url, int value)
    {
        // Value posts carry one pending vote and are marked as non-votes, so EventPostRequest
        // sends the value instead of the count.
        this.mVotesPending = 1;
        this.mIsVote = false;
        this.mValue = value;
        mVoteURL = url;

        validateUrl();
    }

    public EventPostPendingObject(String url, long id)
    {
        // Built this way, the object stays a vote with zero pending votes until
        // incrementPendingVotes is called.
        mVoteURL = url;
        this.mId = id;

        validateUrl();
    }

    public int getAttempts(){ return mAttempts; }
    public void incrementFailedAttempts(){ mAttempts += 1; }

    public void incrementPendingVotes(){ ++mVotesPending; }
    public int getPendingVotes(){ return mVotesPending; }
    public int getValue(){ return mValue; }

    /**
     * Clears only the pending count. The attempts count and URL are left unchanged.
     */
    public void reset(){ mVotesPending = 0; }

    public String getVoteURL()          { return mVoteURL; }
    public boolean isVote()             { return mIsVote; }
    public long getId()                 { return mId; }
    public void setId( long inId )      { mId = inId; }

    private void validateUrl() // Makes the vote url a full API url, prefixing the server access point and scheme if missing
    {
        String serverAccessPoint = SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint;
        if ( !mVoteURL.contains(serverAccessPoint) )
        {
            mVoteURL = serverAccessPoint + mVoteURL;
        }

        if ( !mVoteURL.contains("http") )
        {
            mVoteURL = "http://" + mVoteURL;
        }
    }
}
