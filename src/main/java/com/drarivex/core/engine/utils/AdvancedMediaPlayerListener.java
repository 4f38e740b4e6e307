/*
 * Callbacks a media player sends, each tagged with that player's id, for load with duration,
 * start, halfway and end milestones, play-state changes and periodic position ticks.
 */
package com.drarivex.core.engine.utils;

public interface AdvancedMediaPlayerListener
{
	public void mediaLoaded(int audioplayerid, float duration);
	public void mediaPlayingFromStart(int audioplayerid);
	public void mediaPlayedToMiddle(int audioplayerid);
	public void mediaPlayedToEnd(int audioplayerid);

	public void mediaStartedPlaying(int audioplayerid);
	public void mediaStoppedPlaying(int audioplayerid);
	
	public void mediaPlaybackTick(int audioplayerid, float currentposition, float duration);

}
