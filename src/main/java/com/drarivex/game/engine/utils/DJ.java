/*
 * A singleton that plays the game's audio through three paths: a SoundPool of four bundled short
 * effects, one MediaPlayer for the bundled trivia track, and one MediaPlayer per URL for custom
 * sounds kept in a list. LoadSoundPool must run first, because it stores the context every path
 * needs and starts a thread that loads the effects. setup must run before preLoadCustomSound or
 * playCustomSound touch the list. unLoadSoundPool tears down all three paths, and the cancel flag
 * it sets through unloadCustomSounds keeps late downloads and new plays out of the list until
 * preLoadCustomSound clears it.
 */
package com.drarivex.game.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.drarivex.game.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DJ {

	/**
	 * TRIVIA_DURING goes through playMediaSound, stopMediaSound and releasePlayer. The other four
	 * go through playSoundFX, which maps each one to its SoundPool sample id.
	 */
	public enum SFX {
		TRIVIA_DURING,
		// SAMPLES
		CHAIRBLINDAUDITION,
		RATEOMETERNOISE,
		RIGHTANSWER,
		VELVETALERTDESCENDING
	}

	private static Random mRandom = new Random();

	private static DJ mSingleton = null;

	/**
	 * Player for TRIVIA_DURING. It is null until playMediaSound creates it and again after
	 * releasePlayer.
	 */
	private MediaPlayer mTriviaDuringPlayer;

	/**
	 * Custom sounds, matched by URL with a linear search that takes the first equal mUrl. The list
	 * is null until setup.
	 */
	private List<CustomSFX> mCustomRaterSfx;

	/**
	 * Set by the loader thread after the four sample ids are assigned. playSound and stopSound do
	 * nothing while it is false.
	 */
	private boolean mSoundPoolLoaded = false;
	/**
	 * Sample ids from SoundPool.load, or -1 when the load threw. Play and unload skip negative
	 * ids.
	 */
	private int mChairBlindAuditionID;
	private int mRateometerNoiseID;
	private int mRightAnswerID;
	private int mVelvetAlertDescendingID;

	private SoundPool pool;
	private boolean mCancelCustomSfxFetch = false;
	/**
	 * Set by LoadSoundPool. Custom preparation, playSound and playMediaSound do nothing while it
	 * is null.
	 */
	private Context mContext = null;

	/**
	 * mPlayer stays null until prepareCustomSound creates it, and again if setDataSource fails.
	 * mPrepared flips in onPrepared, and mPlayWhenPrepared decides whether onPrepared starts
	 * playback.
	 */
	public class CustomSFX {
		String mUrl = "";
		MediaPlayer mPlayer = null;
		Boolean mLooping = false;
		Boolean mPrepared = false;
		Boolean mPlayWhenPrepared = false;
	}

	/**
	 * The instance is created on the first call, and every later call returns that same instance.
	 */
	public static DJ getDJ() {
		if(mSingleton == null) {
			mSingleton = new DJ();
		}
		return mSingleton;
	}

	public void setup() {
		mCustomRaterSfx = new ArrayList<CustomSFX>();
	}

	public void unloadCustomSounds() {
		if(mCustomRaterSfx != null) {
			// The flag is set first so that a pending DownloadSFXTask releases its result instead
			// of adding it. It stays set until preLoadCustomSound clears it.
			mCancelCustomSfxFetch = true;
			for(CustomSFX sfx :  mCustomRaterSfx) {
				if(sfx.mPlayer != null) {
					sfx.mPlayer.release();
				}
			}
			mCustomRaterSfx.clear();
		}
	}

	/**
	 * The player is prepared asynchronously. On an IOException the player is released and mPlayer
	 * is left null, so a later playCustomSound for the same entry tries to prepare it again.
	 */
	private void prepareCustomSound(final CustomSFX customSfx) {
		if (mContext != null) {

			Uri myUri = Uri.parse(customSfx.mUrl);

			customSfx.mPlayer = new MediaPlayer();
			customSfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				customSfx.mPlayer.setDataSource(mContext, myUri);
			}
			catch(IOException e) {
				AppAnalytics.getInstance().onHandledException(e);
				customSfx.mPlayer.release();
				customSfx.mPlayer = null;
				// TODO: add user display to figure out how to signal this error
				return;
			}
			customSfx.mPlayer.setLooping(customSfx.mLooping);
			customSfx.mPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					customSfx.mPrepared = true;
					// The flag is read when the callback fires, so a playCustomSound call made
					// during preparation still starts the sound.
					if (customSfx.mPlayWhenPrepared) {
						customSfx.mPlayer.start();
					}
					return;
				}
			});
			customSfx.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// TODO: add user display to figure out how to signal this error
					String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
					Exception e = new Exception(message);
					AppAnalytics.getInstance().onHandledException(e);
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// an OnCompletionListener.
					return true;
				}
			});

			customSfx.mPlayer.prepareAsync();
		}
	}

	/**
	 * Null, empty and already-listed URLs are ignored. Clearing the cancel flag lets this fetch's
	 * result be kept.
	 */
	public void preLoadCustomSound(String preLoadUrl) {
		if (preLoadUrl == null || preLoadUrl.isEmpty()) {
			return;
		}
		mCancelCustomSfxFetch = false;
		boolean found = false;
		for(CustomSFX sfx : mCustomRaterSfx) {
			if (sfx.mUrl.equals(preLoadUrl)) {
				found = true;
				break;
			}
		}
		if (!found) {
			DownloadSFXTask task = new DownloadSFXTask();
			task.execute(preLoadUrl);
		}
	}

	/**
	 * doInBackground builds one entry per URL with playback off and starts its preparation,
	 * returning the last one. onPostExecute runs on the UI thread and adds the entry, or releases
	 * its player if unloadCustomSounds ran meanwhile.
	 */
	private class DownloadSFXTask extends AsyncTask<String, Void, CustomSFX> {
		protected CustomSFX doInBackground(String... urls) {
			CustomSFX playSfx = null;
			for(String url : urls) {
				playSfx = new CustomSFX();
				playSfx.mUrl = url;
				playSfx.mPlayWhenPrepared = false;
				prepareCustomSound(playSfx);
			}
			return playSfx;
		}

		protected void onPostExecute(CustomSFX result) {
			if (result != null) {
				if (!mCancelCustomSfxFetch) {
					mCustomRaterSfx.add(result);
				} else if (result.mPlayer != null) {
					result.mPlayer.release();
				}
			}
			return;
		}
	}

	/**
	 * Pausing and rewinding, rather than stopping, keeps the player prepared, so playCustomSound
	 * can restart it with seekTo and start. Clearing mPlayWhenPrepared stops a sound that is still
	 * preparing from starting. An unknown URL does nothing.
	 */
	public void stopCustomSound(String url) {
		CustomSFX playSfx = null;
		if((mCustomRaterSfx != null) && (mCustomRaterSfx.size() > 0)) {
			for(CustomSFX sfx : mCustomRaterSfx) {
				if(sfx.mUrl.equals(url)) {
					playSfx = sfx;
					break;
				}
			}
		}
		if ((playSfx != null) && (playSfx.mPlayer != null)) {
			playSfx.mPlayer.pause();
			playSfx.mPlayer.seekTo(0);
			playSfx.mPlayWhenPrepared = false;
		}
	}

	public void playCustomSound(String url) {
		playCustomSound(url, true);
	}

	/**
	 * A prepared sound restarts from 0. A sound still preparing is flagged to start in onPrepared.
	 * With no player yet, preparation starts, and the sound starts in onPrepared when play is set.
	 */
	private void playCustomSound(String playUrl, boolean play) {
			// With the list [a, b] and playUrl b, index becomes 0 and then 1, so foundIndex is 1.
			// It stays -1 when nothing matches.
			int foundIndex = -1;
			int index = -1;
			if((mCustomRaterSfx != null) && (mCustomRaterSfx.size() > 0)) {
				for(CustomSFX sfx : mCustomRaterSfx) {
					index = index + 1;
					if(sfx.mUrl.equals(playUrl)) {
						foundIndex = index;
						break;
					}
				}
			}
			CustomSFX playSfx;
			if(foundIndex == -1) {
				playSfx = new CustomSFX();
				playSfx.mUrl = playUrl;
				// sanity check, dont add items once the custom sounds were unloaded
				if(mCancelCustomSfxFetch == false) {
					mCustomRaterSfx.add(playSfx);
				} else {
					return;
				}
			} else {
				playSfx = mCustomRaterSfx.get(foundIndex);
			}

			// prepare the sfx for playing
			if(playSfx.mPlayer == null) {
				playSfx.mPlayWhenPrepared = play;
				prepareCustomSound(playSfx);
			} else if(playSfx.mPrepared) {
				playSfx.mPlayer.seekTo(0);
				playSfx.mPlayer.start();
			} else {
				playSfx.mPlayWhenPrepared = true;
			}
		 }

	public void releasePlayer(SFX id) {
		switch(id) {
			case TRIVIA_DURING: {
				if(mTriviaDuringPlayer != null) {
					mTriviaDuringPlayer.release();
					mTriviaDuringPlayer = null;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Builds a pool of at most four streams, using AudioAttributes on API 21 and up and the legacy
	 * constructor below that. It then returns at once while another thread loads the samples.
	 */
	public void LoadSoundPool(final Context context) {
			Log.debug(DJ.class, "loadSoundPool() start, creating pool");

			mContext = context;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			    AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
                pool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(attr)
                    .build();
            } else {
                pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0 );
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    Log.debug(DJ.class, "loadSoundPool() loading sounds off UI Thread");
                    mChairBlindAuditionID = loadSoundPoolItem(R.raw.chairblindaudition);
                    mRateometerNoiseID = loadSoundPoolItem(R.raw.rateometernoise);
                    mRightAnswerID = loadSoundPoolItem(R.raw.right_answer);
                    mVelvetAlertDescendingID = loadSoundPoolItem(R.raw.velvet_alert_descending);
                    // Set last, after all four ids are assigned.
                    mSoundPoolLoaded = true;
                    Log.debug(DJ.class, "loadSoundPool() sounds loaded");
                }
            };

            // load the sounds on a background thread instead of the UI thread
            new Thread(runnable).start();

            Log.debug(DJ.class, "loadSoundPool() end");
	}

	/**
	 * Returns the sample id, or -1 when load throws. The load priority is 1.
	 */
	private int loadSoundPoolItem(int resource_id) {
	    int id = -1;
	    try {
		id = pool.load(mContext, resource_id, 1);
	    } catch(Exception e) {
		AppAnalytics.getInstance().onHandledException(e);
		e.printStackTrace();
	    }
	    return id;
	}

	/**
	 * Order: release the trivia player, unload the samples and release the pool, drop the pool,
	 * release custom players, then clear the loaded flag.
	 */
	public void unLoadSoundPool() {
			releasePlayer(SFX.TRIVIA_DURING);
			if (pool != null) {
				unloadSoundPoolItem(mChairBlindAuditionID);
				unloadSoundPoolItem(mRateometerNoiseID);
				unloadSoundPoolItem(mRightAnswerID);
				unloadSoundPoolItem(mVelvetAlertDescendingID);
				pool.release();
			}
			pool = null;

			unloadCustomSounds();

			mSoundPoolLoaded = false;
	}

	private void unloadSoundPoolItem(int item_id) {
	    if(item_id >= 0)
		pool.unload(item_id);
	}

	/**
	 * Returns the stream id, or -1 when the samples are not loaded, there is no context, the
	 * sample id is negative or there is no pool. A repeat of 0 plays the sound once.
	 */
	private int playSound(int id, int repeat) {
		int stream_id = -1;
	    if( !mSoundPoolLoaded || (mContext == null) ) {
    		return stream_id;
	    }
	    if( id < 0 ) {
		return stream_id;
	    }

	    AudioManager am = ( AudioManager ) mContext.getSystemService(Context.AUDIO_SERVICE );

	    // The cast applies to the first operand, so this is float division. For example, a music
	    // volume of 6 with a maximum of 15 gives 0.4, which setVolume then applies to both
	    // channels.
	    float vol = (float) am.getStreamVolume( AudioManager.STREAM_MUSIC ) / am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

	    if( pool != null ) {
		final float sound_speed = 1.0f;
		final float sound_prority = 1.0f;
		stream_id = pool.play( id, sound_prority, sound_prority, 1, repeat, sound_speed );
		pool.setVolume( stream_id, vol, vol );
	    }
	    return stream_id;
	}

	public void playMediaSound(final SFX id, boolean looping) {
			if (mContext != null) {
				switch (id) {
					case TRIVIA_DURING: {
						if (mTriviaDuringPlayer != null) {
							releasePlayer(SFX.TRIVIA_DURING);
						}
						// A new player is created on every call. MediaPlayer.create returns null
						// on failure, and then nothing plays.
						mTriviaDuringPlayer = MediaPlayer.create(mContext, R.raw.trivia_during);
						if (mTriviaDuringPlayer != null) {
							mTriviaDuringPlayer.setLooping(looping);
							// MediaPlayer.create() returns an already prepared player
							mTriviaDuringPlayer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
			}
	}

    	private void stopSound(int id){
	   	 // unLoadSoundPool clears the loaded flag, so this returns before it can reach the nulled
	   	 // pool.
	   	 if( !mSoundPoolLoaded || id < 0 ) {
	   		 return;
		 }

		 pool.stop(id);
	}

	public void stopMediaSound(SFX id) {
		switch (id) {
			case TRIVIA_DURING: {
				if( (mTriviaDuringPlayer != null) && (mTriviaDuringPlayer.isPlaying() == true) ) {
					// A stopped MediaPlayer cannot start again without preparing, but
					// playMediaSound creates a new one anyway.
					mTriviaDuringPlayer.stop();
				}
				break;
			}

			default: {
				break;
			}
		}

	}

    /**
     * Returns the stream id for stopSoundFX, or -1 for TRIVIA_DURING or whenever playSound cannot
     * play.
     */
    public int playSoundFX(SFX id) {
		int myID = -1;
		mRandom.nextBoolean();

		switch (id) {
		    case CHAIRBLINDAUDITION: {
			myID = playSound(mChairBlindAuditionID, 0);
			break;
		    }
		    case RATEOMETERNOISE: {
			myID = playSound(mRateometerNoiseID, 0);
			break;
		    }
		    case RIGHTANSWER: {
			myID = playSound(mRightAnswerID, 0);
			break;
		    }
		    case VELVETALERTDESCENDING: {
			myID = playSound(mVelvetAlertDescendingID, 0);
			break;
		    }

		    default:break;
		}
		return myID;
    }

    public void stopSoundFX(int stream_id){
	    stopSound(stream_id);
    }

}
