package com.drarivex.shared.engine.social.twitter.listeners;

/**
 * Result of a task that loads a single status. Called on the UI thread, once for each task that is
 * not cancelled.
 */
public interface OnReceivedStatus
{
	public void onReceivedStatus(twitter4j.Status status);
	public void onFailed(int errorCode);
}
