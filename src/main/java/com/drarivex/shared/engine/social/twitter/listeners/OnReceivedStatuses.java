package com.drarivex.shared.engine.social.twitter.listeners;

import twitter4j.ResponseList;

/**
 * Result of a task that loads a page of statuses from the Twitter REST API. On failure the status
 * code and the retry-after seconds are passed on, each -1 when unknown.
 */
public interface OnReceivedStatuses
{
	public void onReceivedStatuses(ResponseList<twitter4j.Status> statuses);
	public void onFailed(int errorCode, int resetAfter);
}
