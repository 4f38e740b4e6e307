package com.drarivex.shared.engine.social.twitter.listeners;

import java.util.List;

/**
 * Result of a GetTwitProxyTimeline fetch. Called on the task's background thread. The list may
 * hold null entries for tweets whose raw JSON could not be parsed.
 */
public interface OnTwitProxyReceivedStatus
{
	public void onReceivedStatuses(List<twitter4j.Status> statuses);
	public void onFailed(int errorCode);
}
