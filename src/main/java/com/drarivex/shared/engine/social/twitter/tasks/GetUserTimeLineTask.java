package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.Twitter;

/**
 * Fetches one page of the signed-in user's own timeline: a TwitterUserTimeLinePageTask with no
 * user id.
 */
public class GetUserTimeLineTask extends TwitterUserTimeLinePageTask
{
	public GetUserTimeLineTask(final Twitter twitter, final Paging paging, final OnReceivedStatuses listener)
	{
		super(twitter, 0, paging, listener);
	}
}
