/*
 * Wraps one Android MediaPlayer at a time, loading audio from a URL or from raw bytes written to a
 * cache file, preparing it asynchronously and reporting to one listener tagged with a per-instance
 * id. Each prepareSong call discards the previous player and timer, builds a new player with
 * prepared, completion and error callbacks, and only then sets the data source. Playback begins in
 * onPrepared when requested, or later through startPlayback. While playing, a Timer fires every
 * 250 ms and posts to a Handler, which reports ticks and the halfway point. The start, middle and
 * end notices each fire at most once per prepared song, until resetSong clears their flags.
 */
package com.drarivex.shared.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AdvancedMediaPlayer
 * 
 * Wrapper for MediaPlayer with advanced listening features
 *
 */
public class AdvancedMediaPlayer {


	/**
	 * AdvancedMediaPlayerListener Listener interface
	 *
	 */
	public interface AdvancedMediaPlayerListener {
		public void mediaError(String error);
		public void mediaLoaded(int iid, float duration);
		public void mediaStartedPlaying(int iid);
		public void mediaStoppedPlaying(int iid);
		/**
		 * Position and duration come from MediaPlayer in milliseconds; this is called on every 250
		 * ms timer tick while the timer runs.
		 */
		public void mediaPlaybackTick(int iid, float currentProgress, float duration);
		public void mediaPlayingFromStart(int iid);
		public void mediaPlayedToMiddle(int iid);
		public void mediaPlayedToEnd(int iid);
	}
	
	private MediaPlayer mediaPlayer;
	
	/**
	 * Holds a single listener, so addListener replaces any earlier one rather than adding to a
	 * list.
	 */
	private AdvancedMediaPlayerListener mListener;
	private boolean mPlaying = false;
	private boolean mReadyToPlay = false;
	/**
	 * Set by prepareSong, or by startPlayback when called before preparation ends, and read in
	 * onPrepared to decide whether to start at once.
	 */
	private boolean mPlayWhenReady = false;
	
	/**
	 * Created on the constructing thread's Looper; timer ticks run on the Timer thread and are
	 * posted here, so listener ticks arrive on that Looper's thread.
	 */
	private final Handler mHandler = new Handler();
	
	private boolean passedFromStart = false;
	private boolean passedHalfWay = false;
	private boolean passedToEnd = false;
	
	private int mId = 0;
	/**
	 * Shared by all instances; each constructor increments it, so players get ids 1, 2, 3 in
	 * creation order.
	 */
	private static int mLastId = 0;
	
	public AdvancedMediaPlayer() {
		mLastId += 1;
		mId = mLastId;
	}
	
	/**
	 * Reports mediaStoppedPlaying to the listener even when nothing was playing, because
	 * setPlaying always notifies.
	 */
	private void resetSong() {
		setPlaying(false);
		setReadyToPlay(false);
		
		passedFromStart = false;
		passedHalfWay = false;
		passedToEnd = false;
	}
	
	public void addListener(AdvancedMediaPlayerListener listener) {
		mListener = listener;
	}
	
	/**
	 * Becoming ready also marks the player as not playing, so onPrepared sends a stopped notice
	 * before any autoplay sends a started one.
	 */
	private void setReadyToPlay(boolean isReady) {
		mReadyToPlay = isReady;
		if(mReadyToPlay) {
			setPlaying(false);
		}
	}
	
	private void setPlaying(boolean playing) {
		mPlaying = playing;
		
		if(mPlaying) {
			if(mListener != null) mListener.mediaStartedPlaying(mId);
		} else {
			if(mListener != null) mListener.mediaStoppedPlaying(mId);
		}
	}
	
	/**
	 * Asks the underlying player, not mPlaying, so it stays false before preparation and after
	 * completion.
	 */
	public boolean isPlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());
	}
	
	/**
	 * Keeps the player but marks it unprepared, so a later startPlayback only records
	 * mPlayWhenReady until a new preparation finishes.
	 */
	public void reset() {
		if(mediaPlayer != null) {
			mediaPlayer.reset();
			mReadyToPlay = false;
		}
	}
	
	public boolean isPrepared() {
		return mReadyToPlay;
	}
	
	/**
	 * Order matters: prepareSongActual must create the new player before setData, since setData
	 * uses mediaPlayer.
	 */
	public void prepareSong(byte[] song, boolean playwhenready) {
		resetSong();
		
		prepareSongActual(playwhenready);
		
		setData(song);
	}
	
	public void prepareSong(String songurl, boolean playwhenready) {
		resetSong();
		
		prepareSongActual(playwhenready);
		
		setData(songurl);
	}
	
	private void setData(String songUrl) {
		try {
			if(mediaPlayer != null) {
				mediaPlayer.setDataSource(songUrl);
				mediaPlayer.prepareAsync();
			}
		}
		catch(Exception e) {
			AppAnalytics.getInstance().onHandledException(e);
			Log.debug(this.getClass(), "#$# setData exception: " + e.getMessage());
			if(mListener != null) mListener.mediaError(e.getMessage());
		}
	}
	
	/**
	 * The bytes go to a single cache file, preview.mp3, which each call overwrites. The player is
	 * given its file descriptor, and the stream is closed once setDataSource returns.
	 */
	private void setData(byte[] songStream) {
		try {
			mediaPlayer.reset();
			String previewPath = AppContextProvider.getContext().getCacheDir() + "/preview.mp3";
			File path = new File(previewPath);
			
			// ISO-8859-1 maps each byte to one char, so the bytes are written back unchanged
			writeFile(path, new String(songStream, "ISO-8859-1"));
			FileInputStream fis = new FileInputStream(path);
			
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mediaPlayer.prepareAsync();
		} catch (IOException ex) {
			Log.debug(this.getClass(), "#$# setData exception 2: " + ex.getMessage());
			AppAnalytics.getInstance().onHandledException(ex);
			if(mListener != null) mListener.mediaError(ex.getMessage());
		}
	}
	
	/**
	 * Null arguments throw IllegalArgumentException. Writing with ISO-8859-1 turns each char back
	 * into one byte, matching the decoding in setData. The writer is closed in finally even if
	 * write fails.
	 */
	public static void writeFile( File file, String contents )
            throws FileNotFoundException, UnsupportedEncodingException {
        if( file == null || contents == null ) {
            throw new IllegalArgumentException();
        }

        final PrintWriter out;
        out = new PrintWriter(
                new OutputStreamWriter( new FileOutputStream( file ), "ISO-8859-1" ), true );
        try {
            out.write( contents );
        } finally {
            out.close();
        }
    }
	
	/**
	 * Releases any old player and cancels the old timer first, so callbacks from a previous song
	 * cannot reach this one. The new player's callbacks read the shared fields above.
	 */
	private void prepareSongActual(boolean playwhenready) {
		releaseMediaPlayer();
		
		stopTimer();
		
		mPlayWhenReady = playwhenready;
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				setReadyToPlay(true);
				// When autoplay was requested, playback starts before mediaLoaded is sent, so the
				// listener sees loaded after started.
				if(mPlayWhenReady) {
					setPlaying(true);
					playPreparedSong(true);
				}
				
				if(mListener != null) {
					float duration = (float)mediaPlayer.getDuration(); 
					mListener.mediaLoaded(mId, duration);
				}
			}
		});
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				setPlaying(false);
				
				stopTimer();
				
				// The flag makes mediaPlayedToEnd fire once per prepared song, even if completion
				// repeats after replaying.
				if(!passedToEnd) {
					passedToEnd = true;
					if(mListener != null) mListener.mediaPlayedToEnd(mId);
				}
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
				Exception e = new Exception(message);
				
				Log.debug(this.getClass(), "#$# " + message);
				AppAnalytics.getInstance().onHandledException(e);
				
				stopTimer();
				
				if(mListener != null) mListener.mediaError(message);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
	}
	
	private void playPreparedSong(boolean play) {
		if(mediaPlayer != null) {
			if(play) {
				// Passing false keeps an existing timer running instead of making a second one
				// after resuming from a pause.
				startTimer(false);
				
				mediaPlayer.start();
				
				if(!passedFromStart) {
					passedFromStart = true;
					
					if(mListener != null) mListener.mediaPlayingFromStart(mId);
				}
			} else {
				stopTimer();
				
				// Pausing before preparation ends also cancels the pending autoplay, so onPrepared
				// will not start playback.
				if(!mReadyToPlay) {
					mPlayWhenReady = false;
				}
				
				mediaPlayer.pause();
			}
		}
	}
	
	public void resetPlayback() {
		if(mediaPlayer != null) {
			mediaPlayer.seekTo(0);
		}
	}
	
	/**
	 * While a player exists but is still preparing, the request is only recorded; onPrepared
	 * carries it out later.
	 */
	public void startPlayback() {
		if(mediaPlayer != null && !mReadyToPlay) {
			mPlayWhenReady = true;
			return;
		}
		
		setPlaying(true);
		playPreparedSong(mPlaying);
	}
	
	public void stopPlayback() {
		setPlaying(false);
		// mPlaying is false here, so this always takes the pause branch.
		playPreparedSong(mPlaying);
	}
	
	private void releaseMediaPlayer() {
		if(mediaPlayer != null) {
			// stop is called only while playing; release follows in every case and clears the
			// field so later calls see no player.
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void destroyPlayer() {
		releaseMediaPlayer();
		
		stopTimer();
	}
	
	//
	// Implement AdvancedMediaPlayer-specific TaskTimer here
	//
	private Timer mTimer;
	private TimerTask mTimerTask;
	
	/**
	 * Synchronized with startTimer on this instance. Both the Timer and its task are cancelled and
	 * cleared, so startTimer(false) will then create a fresh pair.
	 */
	public synchronized void stopTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * With restart false an existing timer is kept; otherwise a new one fires at once and then
	 * every 250 ms.
	 */
	public synchronized void startTimer(boolean restart) {
		if(restart) stopTimer();
		if(mTimer == null || restart) {
			
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				public void run() {
					mHandler.post(mUpdateInUI);
				}
			};
			mTimer.schedule(mTimerTask, 0, 250);
		}
	}
	
	final private Runnable mUpdateInUI = new Runnable() {
		public void run() {
			updateInUI();
		}
	};
	
	private void updateInUI() {
		if(mediaPlayer != null) {
			float curPos = (float) mediaPlayer.getCurrentPosition();
			float duration = (float) mediaPlayer.getDuration();
			// Fires the middle notice once, on the first tick past half the duration: with 30000
			// ms the first tick above 15000 ms triggers it.
			if(curPos > (duration / 2.f) && !passedHalfWay) {
				passedHalfWay = true;
				if(mListener != null) mListener.mediaPlayedToMiddle(mId);
			}
			
			if(mListener != null) mListener.mediaPlaybackTick(mId, curPos, duration);
		}
	}
	
}
