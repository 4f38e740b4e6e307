package com.drarivex.core.engine.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one MediaPlayer at a time and reports start, middle, end, start/stop changes and a 250 ms
 * progress tick to a single listener, each tagged with this player's id.
 */
public class AdvancedMediaPlayer
{
	private static int mLastId = 0;
	
	private MediaPlayer mediaPlayer;
	
	private boolean playing = false;
	private boolean readytoplay = false;
	
	private boolean playWhenReady = false;
	
	private final Handler mHandler = new Handler();
	
	private boolean passedFromStart = false;
	private boolean passedHalfWay = false;
	private boolean passedToEnd = false;
	
	private int mId = 0;
	
	private TimerTask mTimerTask;
	private Timer mTimer;
	
	private AdvancedMediaPlayerListener mListener;
	
	public AdvancedMediaPlayer()
	{
		// Ids come from a static counter, so the first player created gets 1 and each later one
		// gets the next integer.
		mLastId++;
		mId = mLastId;
	}
	
	public int getPlayerId()
	{
		return mId;
	}
	
	/**
	 * Clearing the passed flags lets the start, middle and end events fire once more for the next
	 * song.
	 */
	private void resetSong()
	{
		setPlaying(false);
		setReadyToPlay(false);
		
		passedFromStart = false;
		passedHalfWay = false;
		passedToEnd = false;
	}
	
	public void addListener(AdvancedMediaPlayerListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Becoming ready also reports a stop, so the listener hears mediaStoppedPlaying whenever
	 * preparation finishes.
	 */
	private void setReadyToPlay(boolean ready)
	{
		readytoplay = ready;
		
		if(readytoplay)
		{
			setPlaying(false);
		}
	}
	
	/**
	 * The listener is notified on every call, even when the state hasn't changed.
	 */
	private void setPlaying(boolean play)
	{
		playing = play;
		
		if(playing)
		{
			if(mListener != null)
			{
				mListener.mediaStartedPlaying(mId);
			}
		}
		else
		{
			if(mListener != null)
			{
				mListener.mediaStoppedPlaying(mId);
			}
		}
	}
	
	public boolean isPlaying()
	{
		return (mediaPlayer != null ? mediaPlayer.isPlaying() : false);
	}
	
	public void prepareSong(String songurl, boolean playwhenready)
	{
		resetSong();
		
		prepareSongUrl(songurl, playwhenready);
	}
	
	/**
	 * Any previous player is released first, so each wrapper owns at most one MediaPlayer. If
	 * setDataSource or prepareAsync throws, the error is only printed and no prepared callback
	 * arrives.
	 */
	private void prepareSongUrl(String songUrl, boolean playwhenready)
	{
		releaseMediaPlayer();
		
		stopTimer();
		
		playWhenReady = playwhenready;
		
		mediaPlayer = new MediaPlayer();
		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// Listen for when the song is prepared
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				setReadyToPlay(true);
				
				// Is the preferred method of playback set to Play When Ready and we're stopped?
				if(playWhenReady)
				{
					// Set that we're playing
					setPlaying(true);
					
					// Play the song
					playPreparedSong(true);
				}
				
				if(mListener != null)
				{
					float duration = mediaPlayer.getDuration();
					mListener.mediaLoaded(mId, duration);
				}
			}
		});
		
		// The timer stops on completion so no ticks follow the end event.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// This isn't playing anymore
				setPlaying(false);
				
				// Stop the timer
				stopTimer();
				
				// Have we passed to end?
				if(!passedToEnd)
				{
					// We've now passed to end
					passedToEnd = true;
					
					if(mListener != null)
					{
						mListener.mediaPlayedToEnd(mId);
					}
				}
				
			}
		});
		
		try
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.setDataSource(songUrl);
				mediaPlayer.prepareAsync();
			}
		}
		catch(IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
		catch(IllegalStateException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void playPreparedSong(boolean play)
	{
		if(mediaPlayer != null)
		{
			if(play)
			{
				// With false, an already running timer is kept rather than rescheduled.
				startTimer(false);
				
				mediaPlayer.start();
				
				if(!passedFromStart)
				{
					// We've now passed from start
					passedFromStart = true;
					
					if(mListener != null)
					{
						mListener.mediaPlayingFromStart(mId);
					}
				}
			}
			else
			{
				stopTimer();
				
				// Not ready to play? Then we definitely shouldn't be autoplaying when we load
				if(!readytoplay)
					playWhenReady = false;
				
				mediaPlayer.pause();
			}
		}
	}
	
	public void resetPlayback()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.seekTo(0);
		}
	}
	
	public void startPlayback()
	{
		if(mediaPlayer != null && !readytoplay)
		{
			playWhenReady = true;
			return;
		}
		
		setPlaying(true);
		// playPreparedSong gets the flag just set, so true here starts playback and false in
		// stopPlayback pauses it.
		playPreparedSong(playing);
	}
	
	public void stopPlayback()
	{
		setPlaying(false);
		playPreparedSong(playing);
	}
	
	private void releaseMediaPlayer()
	{
		if(mediaPlayer != null)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void destroyPlayer()
	{
		releaseMediaPlayer();
		
		stopTimer();
	}
	
	
	synchronized public void stopTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	synchronized public void startTimer(boolean restart)
	{
		if(restart)
		{
			stopTimer();
		}
		
		// When restart is false, a running timer is left alone, so repeated starts never stack
		// extra tasks.
		if(mTimer == null || restart)
		{
			// recreate new
			mTimer = new Timer();
			
			// reset task with new one
			mTimerTask = new TimerTask() {
				public void run()
				{
					// TimerTask runs on the Timer's own thread, and posting moves the update to
					// the thread the Handler was created on.
					mHandler.post(mUpdateInUI);
				}
			};
			
			// schedule task
			mTimer.schedule(mTimerTask, 0l, 250l);
		}
	}
	
	/*
	 * Posted by the timer task so the progress update runs on the handler's thread.
	 */
	private final Runnable mUpdateInUI = new Runnable(){
		
		@Override
		public void run()
		{
			updateInUI();
		}
	};
	
	/*
	 * Reports the halfway point and the playback tick to the listener
	 */
	private void updateInUI()
	{
		// Ticks that arrive after release are dropped here.
		if(mediaPlayer == null)
			return;
		
		// Work out how far along we are
		float curPos = mediaPlayer.getCurrentPosition();
		float duration = mediaPlayer.getDuration();
		
		// Longer than half? and haven't passed halfway in this mode yet?
		if(curPos > (duration / 2f) && !passedHalfWay)
		{
			// We've now passed halfway
			passedHalfWay = true;
			
			if(mListener != null)
			{
				mListener.mediaPlayedToMiddle(mId);
			}
		}
		
		if(mListener != null)
		{
			mListener.mediaPlaybackTick(mId, curPos, duration);
		}
	}
	
}
