/*
 * Plays the game's audio through three channels held by one shared instance from getDJ. Short
 * clips and voice lines are loaded into a SoundPool on a worker thread by LoadSoundPool, and
 * playSoundFX maps each SFX event to one clip, often picked at random from a set, once the loaded
 * flag is set. Longer clips each get their own MediaPlayer field, which playMediaSound,
 * stopMediaSound and releasePlayer create, stop and free. Sounds named by URL are kept as
 * CustomSFX entries in a list that setup creates, prepared asynchronously and started when ready.
 * Until LoadSoundPool stores a Context, none of the channels play anything.
 */
package com.drarivex.gamecards.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Nearly all state lives in instance fields of the one shared object. The pool-loading thread
 * writes the clip ID fields and then the loaded flag, while every other method reads them from the
 * caller's thread.
 */
public class GameCardDJ {

    // the instance of the original Singleton class
    private static GameCardDJ mSingleton = null;

    // random source used to pick voice lines
    private static Random mRandom = new Random();

    // custom sounds played from URLs
    private List<CustomSFX> mCustomRaterSfx;

    /**
     * Creates the instance on the first call and returns that same object afterwards. Construction
     * sets up no audio, so callers still need setup() and LoadSoundPool before any sound can play.
     */
    public static GameCardDJ getDJ() {
        if (mSingleton == null) {
            mSingleton = new GameCardDJ();
        }
        return mSingleton;
    }

    /**
     * Creates the empty list of URL sounds that preLoadCustomSound, playCustomSound and
     * stopCustomSound search. preLoadCustomSound and playCustomSound use the list without a null
     * check, so setup must run before them. Calling it again swaps in a new empty list.
     */
    public void setup() {
        // Create List of Custom Elements
        mCustomRaterSfx = new ArrayList<>();
    }

    /**
     * Releases every player the list holds and then empties the list, so a later play of the same
     * URL starts from a new entry and prepares again. The null check is skipped for the list
     * itself only when setup has never run.
     */
    public void unloadCustomSounds() {
        if (mCustomRaterSfx != null) {
            for (final CustomSFX sfx : mCustomRaterSfx) {
                // Entries whose player is null, because preparation failed or never began, have
                // nothing to release and are passed over.
                if (sfx.mPlayer != null) {
                    sfx.mPlayer.release();
                }
            }
            // The list is cleared after the loop so that no entry keeps a reference to a player
            // that has just been released.
            mCustomRaterSfx.clear();
        }
    }

    /**
     * Builds a MediaPlayer for the entry's URL and starts preparing it. The method returns before
     * the audio is ready, and the listener below finishes the job.
     */
    private void prepareCustomSound(final CustomSFX customSfx) {
        // With no stored Context the method does nothing and leaves mPlayer null, so a later
        // playCustomSound call for the same entry tries again.
        if (mContext != null) {

            Uri myUri = Uri.parse(customSfx.mUrl);
            // The player is stored on the entry before preparation begins. Callers therefore see a
            // non-null mPlayer while mPrepared is still false, which is the state playCustomSound
            // treats as a start to queue.
            customSfx.mPlayer = new MediaPlayer();
            // Sends the URL audio to the music stream, the same stream whose level playSound reads
            // to scale pool clips.
            customSfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                customSfx.mPlayer.setDataSource(mContext, myUri);
            } catch (IOException e) {
                // If the data source cannot be set, the player is released and the field reset to
                // null. The entry then looks never prepared, so the next play request retries from
                // scratch.
                customSfx.mPlayer.release();
                customSfx.mPlayer = null;
                return;
            }
            // Looping is taken from the entry; nothing in this class changes mLooping from its
            // default of false.
            customSfx.mPlayer.setLooping(customSfx.mLooping);
            // The callback marks the entry ready and starts it only if a play request arrived
            // while it was preparing. stopCustomSound clears that request, so a stop issued before
            // readiness keeps the sound silent.
            customSfx.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer m) {
                    customSfx.mPrepared = true;
                    if (customSfx.mPlayWhenPrepared) {
                        customSfx.mPlayer.start();
                    }
                }
            });
            // Asynchronous preparation lets this return at once, including when it is called from
            // the preload task's background thread.
            customSfx.mPlayer.prepareAsync();
        }
    }

    /**
     * Prepares a URL sound ahead of time without playing it. Null or empty URLs are ignored, and a
     * URL already in the list is not loaded a second time.
     */
    public void preLoadCustomSound(final String preLoadUrl) {
        if (preLoadUrl != null && !preLoadUrl.isEmpty()) {

            // Check if element already exists in array
            boolean found = false;
            // Exact string match on the URL. Only entries already in the list count, so a URL
            // whose preload task has not yet delivered its result is not found here.
            for (final CustomSFX sfx : mCustomRaterSfx) {
                if (sfx.mUrl.equals(preLoadUrl)) {
                    found = true;
                    break;
                }
            }

            // If element does not exist, add it
            if (found == false) {
                // The task prepares the entry off the UI thread and adds it to the list in
                // onPostExecute. An AsyncTask instance can be executed only once, so each preload
                // builds a new one.
                final DownloadSFXTask task = new DownloadSFXTask();
                task.execute(preLoadUrl);
            }
        }
    }

    /**
     * Pauses the URL's player and rewinds it to the start, so the next playCustomSound begins from
     * the top. An unknown URL, or an entry without a player, changes nothing.
     */
    public void stopCustomSound(final String url) {
        CustomSFX playSfx = null;

        // Check if element already exists in array
        if (mCustomRaterSfx != null && mCustomRaterSfx.size() > 0) {
            for (final CustomSFX sfx : mCustomRaterSfx) {
                if (sfx.mUrl.equals(url)) {
                    playSfx = sfx;
                    break;
                }
            }
        }

        // Stop and rewind the sound if it has a player
        if (playSfx != null) {
            if (playSfx.mPlayer != null) {
                // Pause plus seekTo(0) keeps the player in its prepared state, unlike stop, so
                // playCustomSound can later call start on it directly.
                playSfx.mPlayer.pause();
                playSfx.mPlayer.seekTo(0);
                // Cleared so that, if preparation is still pending, onPrepared does not start the
                // sound after it has been stopped.
                playSfx.mPlayWhenPrepared = false;
            }
        }
    }

    /**
     * Public entry point that always asks for playback; the private overload takes the play flag
     * as well.
     */
    public void playCustomSound(final String url) {
        playCustomSound(url, true);
    }

    /**
     * Starts the sound for a URL, or queues it to start once ready. A URL seen for the first time
     * is added and prepared, and starts in onPrepared when play is set.
     */
    private void playCustomSound(final String playUrl, final boolean play) {
        // index counts loop steps, so foundIndex ends as the position of the first entry with this
        // URL, or stays -1. For a list of URLs a, b, c and playUrl b, index goes 0 then 1, and the
        // loop stops with foundIndex 1.
        int index = -1;
        int foundIndex = -1;

        // Check if element already exists in array
        if (mCustomRaterSfx != null && mCustomRaterSfx.size() > 0) {
            for (final CustomSFX sfx : mCustomRaterSfx) {
                index++;
                if (sfx.mUrl.equals(playUrl)) {
                    foundIndex = index;
                    break;
                }
            }
        }

        CustomSFX playSfx = null;
        // A URL not seen before gets a new entry added to the list at once, before its player
        // exists, so repeated calls find and reuse that entry.
        if (foundIndex == -1) {
            playSfx = new CustomSFX();
            playSfx.mUrl = playUrl;
            mCustomRaterSfx.add(playSfx);
        } else {
            // get is safe here because foundIndex came from walking this same list in order.
            playSfx = mCustomRaterSfx.get(foundIndex);
        }

        // Three cases: no player yet, so record the request and prepare; a ready player, so start
        // now; a player still preparing, so flag the request and let onPrepared start it.
        if (playSfx.mPlayer == null) {
            // Prepare sound then wait to be played
            playSfx.mPlayWhenPrepared = play;
            prepareCustomSound(playSfx);
        } else {
            // mPrepared is set only by onPrepared, so start is called here only on a player that
            // has finished preparing.
            if (playSfx.mPrepared) {
                playSfx.mPlayer.start();
            } else {
                // The flag is set rather than calling start, because onPrepared will check it when
                // preparation completes.
                playSfx.mPlayWhenPrepared = true;
            }
        }
    }

    // the instance of the SoundPool class
    private SoundPool pool;
    /**
     * Stored by LoadSoundPool and read by playSound, prepareCustomSound and playMediaSound; while
     * it is null those calls play nothing.
     */
    private Context mContext = null;

    /**
     * Lets the older SoundPool constructor, used for devices before Lollipop, compile without a
     * deprecation warning.
     */
    @SuppressWarnings("deprecation")
    public void LoadSoundPool(final Context context) {
        Log.debug(GameCardDJ.class, "loadSoundPool() start");
        // The Context is stored before the pool exists and before loading starts, because
        // loadSoundPoolItem on the worker thread passes it to each load call.
        mContext = context;

        // On Lollipop and later the pool is built with game-usage audio attributes; older versions
        // use the constructor with the music stream. Both allow at most 4 streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            pool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(attr)
                    .build();
        } else {
            // The arguments are the stream cap, the stream type and a srcQuality value of 0.
            pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }

        // Each resource is loaded on a plain worker thread so the caller is not held up. Every
        // returned ID is stored in its own field, or -1 if that load threw.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Log.debug(GameCardDJ.class, "loadSoundPool() loading sounds off UI Thread");
                // Each field receives the SoundPool ID for one raw resource. Adding a clip takes a
                // new field, a line here, a matching line in unLoadSoundPool and a reference
                // wherever it should play.
                mChairTurnID = loadSoundPoolItem(R.raw.chair_turn);
                mCardFlipID = loadSoundPoolItem(R.raw.card_flip);
                mCategorySpinnerID = loadSoundPoolItem(R.raw.category_spinner);
                mBoyGeorgeItsTimeToPlay1ID = loadSoundPoolItem(R.raw.boygeorge_its_time_to_play_the_voice_uk_homecoach_app);
                mBoyGeorgeItsTimeToPlay2ID = loadSoundPoolItem(R.raw.boygeorge_its_time_to_play_the_voice_uk_homecoach_app_ii);
                mBoyGeorgeCongratulationsYouWonID = loadSoundPoolItem(R.raw.boygeorge_congratulations_you_won_that_game);
                mBoyGeorgeGoOnGiveItAnotherGoID = loadSoundPoolItem(R.raw.boygeorge_go_on_give_it_another_go);
                mBoyGeorgeNoWorriesID = loadSoundPoolItem(R.raw.boygeorge_no_worries_play_again);
                mBoyGeorgeOhDearID = loadSoundPoolItem(R.raw.boygeorge_oh_dear_that_was_a_poor_effort);
                mBoyGeorgeOooYoureGoodID = loadSoundPoolItem(R.raw.boygeorge_oooo_youre_good);
                mBoyGeorgeSorryLoveTryAgainID = loadSoundPoolItem(R.raw.boygeorge_sorry_love_try_again);
                mBoyGeorgeThatsABigWinID = loadSoundPoolItem(R.raw.boygeorge_thats_a_biiiig_win);
                mBoyGeorgeWowYoureGoodID = loadSoundPoolItem(R.raw.boygeorge_wow_youre_good);
                mBoyGeorgeGetSpinnyID = loadSoundPoolItem(R.raw.boygeorge_get_spinny);
                mBoyGeorgeItsAllAboutBeingFappulousID = loadSoundPoolItem(R.raw.boygeorge_its_all_about_being_f_app_ulous);
                mBoyGeorgeMayTheBestCoachWinID = loadSoundPoolItem(R.raw.boygeorge_may_the_best_coach_win);
                mBoyGeorgeGettingBetterID = loadSoundPoolItem(R.raw.boygeorge_getting_better);
                mBoyGeorgeGoodID = loadSoundPoolItem(R.raw.boygeorge_good);
                mBoyGeorgeGreatID = loadSoundPoolItem(R.raw.boygeorge_great);
                mBoyGeorgeHuzzahID = loadSoundPoolItem(R.raw.boygeorge_huzzah);
                mBoyGeorgeLoveYourVoiceAndYourShoesBabeID = loadSoundPoolItem(R.raw.boygeorge_love_your_voice_and_your_shoes_babe);
                mBoyGeorgeMostExcellentID = loadSoundPoolItem(R.raw.boygeorge_most_excellent);
                mBoyGeorgeNotBadID = loadSoundPoolItem(R.raw.boygeorge_not_bad);
                mBoyGeorgeOKID = loadSoundPoolItem(R.raw.boygeorge_o_k);
                mBoyGeorgeOhPleaseID = loadSoundPoolItem(R.raw.boygeorge_oh_please);
                mBoyGeorgeOooNowYouveGotMyEarID = loadSoundPoolItem(R.raw.boygeorge_ooo_now_youve_got_my_ear);
                mBoyGeorgeStunningID = loadSoundPoolItem(R.raw.boygeorge_stunning);
                mBoyGeorgeTakeABowKidID = loadSoundPoolItem(R.raw.boygeorge_take_a_bow_kid);
                mBoyGeorgeTakeABowID = loadSoundPoolItem(R.raw.boygeorge_take_a_bow);
                mEmmaItsTimeToPlayID = loadSoundPoolItem(R.raw.emma_its_time_to_play_the_voice_uk_homecoach_app);
                mEmmaDontWorryAboutThisOneJustKeepPlayingID = loadSoundPoolItem(R.raw.emma_dont_worry_about_this_one_just_keep_playing);
                mEmmaOhYouLostButTryAnotherCardID = loadSoundPoolItem(R.raw.emma_oh_you_lost_but_try_another_card);
                mEmmaOhhhhYoureGoodID = loadSoundPoolItem(R.raw.emma_ohhhh_youre_good);
                mEmmaWeLoveAGoodWinID = loadSoundPoolItem(R.raw.emma_we_love_a_good_win);
                mEmmaAhhhhhID = loadSoundPoolItem(R.raw.emma_ahhhhh);
                mEmmaGettingBetterID = loadSoundPoolItem(R.raw.emma_getting_better);
                mEmmaGoodTimesGoID = loadSoundPoolItem(R.raw.emma_good_times_go);
                mEmmaGoodTimesID = loadSoundPoolItem(R.raw.emma_good_times);
                mEmmaGoodID = loadSoundPoolItem(R.raw.emma_good);
                mEmmaGreatID = loadSoundPoolItem(R.raw.emma_great);
                mEmmaNotBadID = loadSoundPoolItem(R.raw.emma_not_bad);
                mEmmaOhhhThatsGreatID = loadSoundPoolItem(R.raw.emma_ohhh_thats_great);
                mEmmaOhhhYippeeID = loadSoundPoolItem(R.raw.emma_ohhhh_yipeee);
                mEmmaOKID = loadSoundPoolItem(R.raw.emma_ok);
                mEmmaOooooID = loadSoundPoolItem(R.raw.emma_ooooo);
                mEmmaPerfectionID = loadSoundPoolItem(R.raw.emma_perfection);
                mEmmaPerrrrfectionID = loadSoundPoolItem(R.raw.emma_perrrrfection);
                mEmmaPrettyGoodID = loadSoundPoolItem(R.raw.emma_pretty_good);
                mEmmaReallyGoodID = loadSoundPoolItem(R.raw.emma_really_good);
                mEmmaSuperFantasticID = loadSoundPoolItem(R.raw.emma_super_fantastic);
                mEmmaYouveGotAFullTeamID = loadSoundPoolItem(R.raw.emma_youve_got_a_full_team);
                mEmmaRememberYouCanAlwaysSwapYourSingersID = loadSoundPoolItem(R.raw.emma_remember_you_can_always_swap_your_singers);
                mEmmaDrawID = loadSoundPoolItem(R.raw.emma_draw);
                mEmmaEvenStevensID = loadSoundPoolItem(R.raw.emma_even_stevens);
                mEmmaItsADeadHeatID = loadSoundPoolItem(R.raw.emma_its_a_dead_heat);
                mMarvinItsTimeToPlayID = loadSoundPoolItem(R.raw.marvin_its_time_to_play_the_voice_uk_homecoach_app);
                mMarvinBadLuckTryAgainThoughID = loadSoundPoolItem(R.raw.marvin_bad_luck_try_again_though);
                mMarvinBadLuckTryAgainID = loadSoundPoolItem(R.raw.marvin_bad_luck_try_again);
                mMarvinGoOnGiveItAnotherTryID = loadSoundPoolItem(R.raw.marvin_go_on_give_it_another_try);
                mMarvinLovingThatID = loadSoundPoolItem(R.raw.marvin_loving_that);
                mMarvinOhNoooPlentyMoreCardsToPlayID = loadSoundPoolItem(R.raw.marvin_oh_nooo_plenty_more_cards_to_play);
                mMarvinTradeYourTeamTryAgainID = loadSoundPoolItem(R.raw.marvin_trade_your_team_try_again);
                mMarvinWowYouAreGoodID = loadSoundPoolItem(R.raw.marvin_wow_you_are_good);
                mMarvinYesCongratulationsYouveWonThatGameID = loadSoundPoolItem(R.raw.marvin_yes_congratulations_youve_won_that_game);
                mMarvinYesFantasticWinID = loadSoundPoolItem(R.raw.marvin_yes_fantastic_win);
                mMarvinBoomID = loadSoundPoolItem(R.raw.marvin_boom);
                mMarvinBuzzAwayID = loadSoundPoolItem(R.raw.marvin_buzz_away);
                mMarvinGoOnHitThatBuzzerID = loadSoundPoolItem(R.raw.marvin_go_on_hit_that_buzzer);
                mMarvinMayTheBestCoachWinID = loadSoundPoolItem(R.raw.marvin_may_the_best_coach_win);
                mMarvinPowID = loadSoundPoolItem(R.raw.marvin_pow);
                mMarvinAlrightID = loadSoundPoolItem(R.raw.marvin_alright);
                mMarvinBetterID = loadSoundPoolItem(R.raw.marvin_better);
                mMarvinEhhhID = loadSoundPoolItem(R.raw.marvin_ehhh);
                mMarvinFreshID = loadSoundPoolItem(R.raw.marvin_fresh);
                mMarvinGettingBetterID = loadSoundPoolItem(R.raw.marvin_getting_better);
                mMarvinILikeItID = loadSoundPoolItem(R.raw.marvin_i_like_it);
                mMarvinNearlyID = loadSoundPoolItem(R.raw.marvin_nearly);
                mMarvinNowThatsWhatImTalkingAboutID = loadSoundPoolItem(R.raw.marvin_now_thats_what_im_talking_about);
                mMarvinOKID = loadSoundPoolItem(R.raw.marvin_ok);
                mMarvinSuperFreshID = loadSoundPoolItem(R.raw.marvin_super_fresh);
                mMarvinThatsRightID = loadSoundPoolItem(R.raw.marvin_thats_right);
                mMarvinYesID = loadSoundPoolItem(R.raw.marvin_yes);
                mMarvinItsATieID = loadSoundPoolItem(R.raw.marvin_its_a_tie);
                mMarvinDrawID = loadSoundPoolItem(R.raw.marvin_draw);
                mMarvinUnbeatableTalentID = loadSoundPoolItem(R.raw.marvin_unbeatable_talent);
                mPalomaItsTimeToPlayID = loadSoundPoolItem(R.raw.paloma_its_time_to_play_the_voice_uk_homecoach_app);
                mPalomaAwwYouLostImSorryID = loadSoundPoolItem(R.raw.paloma_awww_you_lost_im_sorry);
                mPalomaBetterLuckNextTimeID = loadSoundPoolItem(R.raw.paloma_better_luck_next_time);
                mPalomaCongratulationsYouWonThatGameID = loadSoundPoolItem(R.raw.paloma_congratulations_you_won_that_game);
                mPalomaGoOnGiveItAnotherGoID = loadSoundPoolItem(R.raw.paloma_go_on_give_it_another_go);
                mPalomaHmmmNoWorriesID = loadSoundPoolItem(R.raw.paloma_hmmm_no_worries);
                mPalomaNiceOneID = loadSoundPoolItem(R.raw.paloma_nice_one);
                mPalomaPlayAgainID = loadSoundPoolItem(R.raw.paloma_play_again);
                mPalomaThatsAWinnerID = loadSoundPoolItem(R.raw.paloma_thats_a_winner);
                mPalomaWhatAShameID = loadSoundPoolItem(R.raw.paloma_what_a_shame);
                mPalomaWowYoureGoodID = loadSoundPoolItem(R.raw.paloma_wow_youre_good);
                mPalomaYoureTheChampionID = loadSoundPoolItem(R.raw.paloma_youre_the_champion);
                mPalomaGetBuzzingID = loadSoundPoolItem(R.raw.paloma_get_buzzing);
                mPalomaGetSpinnyID = loadSoundPoolItem(R.raw.paloma_get_spinny);
                mPalomaISoooLoveThisAppID = loadSoundPoolItem(R.raw.paloma_i_sooo_love_this_app);
                mPalomaMayTheBestCoachWinID = loadSoundPoolItem(R.raw.paloma_may_the_best_coach_win);
                mPalomaSpinForTheBestID = loadSoundPoolItem(R.raw.paloma_spin_for_the_best);
                mPalomaBetterID = loadSoundPoolItem(R.raw.paloma_better);
                mPalomaExcellentID = loadSoundPoolItem(R.raw.paloma_excellent);
                mPalomaGoooodID = loadSoundPoolItem(R.raw.paloma_goooood);
                mPalomaGreatID = loadSoundPoolItem(R.raw.paloma_great);
                mPalomaILikeItID = loadSoundPoolItem(R.raw.paloma_i_like_it);
                mPalomaILoveIt1ID = loadSoundPoolItem(R.raw.paloma_i_love_it);
                mPalomaiLoveIt2ID = loadSoundPoolItem(R.raw.paloma_i_love_it_ii);
                mPalomaNotBadID = loadSoundPoolItem(R.raw.paloma_not_bad);
                mPalomaOhThatsMyFavouriteID = loadSoundPoolItem(R.raw.paloma_oh_thats_my_favourite);
                mPalomaOkayID = loadSoundPoolItem(R.raw.paloma_okay);
                mPalomaPerfectID = loadSoundPoolItem(R.raw.paloma_perfect);
                mPalomaRightOnID = loadSoundPoolItem(R.raw.paloma_right_on);
                mPalomaThatsItID = loadSoundPoolItem(R.raw.paloma_thats_it);
                mRickyComeOnAndPlayAgainYouCanDoBetterThanThatID = loadSoundPoolItem(R.raw.ricky_come_on_and_play_again_you_can_do_better_than_that);
                mRickyYesYourTeamWonID = loadSoundPoolItem(R.raw.ricky_yes_your_team_won);
                mRickyBeAHomecoachAllWeekLongID = loadSoundPoolItem(R.raw.ricky_be_a_homecoach_all_week_long);
                mRickyComeOnHitThatBuzzerID = loadSoundPoolItem(R.raw.ricky_come_on_hit_that_buzzer);
                mRickyGetInID = loadSoundPoolItem(R.raw.ricky_get_in);
                mRickyMayTheBestCoachWinID = loadSoundPoolItem(R.raw.ricky_may_the_best_coach_win);
                mRickyAlrightID = loadSoundPoolItem(R.raw.ricky_alright);
                mRickyILikeItID = loadSoundPoolItem(R.raw.ricky_i_like_it);
                mRickyILoveItID = loadSoundPoolItem(R.raw.ricky_i_love_it);
                mRickyIReallyLikeItID = loadSoundPoolItem(R.raw.ricky_i_really_like_it);
                mRickyMehhhhhID = loadSoundPoolItem(R.raw.ricky_mehhhhh);
                mRickyThatsWhatImTalkingAboutID = loadSoundPoolItem(R.raw.ricky_thats_what_im_talking_about);
                mRickyThatsMoreLikeItID = loadSoundPoolItem(R.raw.ricky_thats_more_like_it);
                mRickyYeahID = loadSoundPoolItem(R.raw.ricky_yeah);
                mRickyArghManItsADrawID = loadSoundPoolItem(R.raw.ricky_argh_man_its_a_draw);
                mRickyBetterLuckNextTimeID = loadSoundPoolItem(R.raw.ricky_better_luck_next_time);
                mRickyWhatYouLostID = loadSoundPoolItem(R.raw.ricky_what_you_lost);
                mWillItsTimeToPlayID = loadSoundPoolItem(R.raw.william_its_time_to_play_the_voice_uk_homecoach_app);
                mWillBetterLuckNextTimeID = loadSoundPoolItem(R.raw.william_better_luck_next_time);
                mWillGoOnGiveItAnotherWhamID = loadSoundPoolItem(R.raw.william_go_on_give_it_another_wham);
                mWillThatsWhatImTalkingBoutID = loadSoundPoolItem(R.raw.william_thats_what_im_talking_bout);
                mWillWowYoureDopeID = loadSoundPoolItem(R.raw.william_wow_youre_dope);
                mWillYouSlammedThatGameID = loadSoundPoolItem(R.raw.william_you_slammed_that_game);
                mWillGetBuzzinID = loadSoundPoolItem(R.raw.william_get_buzzin);
                mWillIsThatMyRedChairID = loadSoundPoolItem(R.raw.william_is_that_my_red_chair);
                mWillMayTheBestCoachWinID = loadSoundPoolItem(R.raw.william_may_the_best_coach_win);
                mWillEhhhhhID = loadSoundPoolItem(R.raw.william_ehhhhh);
                mWillGettingBetterID = loadSoundPoolItem(R.raw.william_getting_better);
                mWillImDiggingThatID = loadSoundPoolItem(R.raw.william_im_digging_that);
                mWillItsAboutTimeID = loadSoundPoolItem(R.raw.william_its_about_time);
                mWillThatsDopeID = loadSoundPoolItem(R.raw.william_thats_dope);
                mWillThatsFreshID = loadSoundPoolItem(R.raw.william_thats_fresh);
                mWillThatsTheBombID = loadSoundPoolItem(R.raw.william_thats_the_bomb);
                mWillThatsTheDopenessID = loadSoundPoolItem(R.raw.william_thats_the_dopeness);
                mWillUghhhID = loadSoundPoolItem(R.raw.william_ughhh);
                mWillUhHuh1ID = loadSoundPoolItem(R.raw.william_uh_huh);
                mWillUhHuh2ID = loadSoundPoolItem(R.raw.william_uh_huh_ii);
                mWillUhhhhID = loadSoundPoolItem(R.raw.william_uhhhh);
                mWillWhaaaatID = loadSoundPoolItem(R.raw.william_whaaaat);
                mWillYeahID = loadSoundPoolItem(R.raw.william_yeah);

                // Set only after every ID field has been assigned. playSound refuses to play until
                // then, so it never uses a field that still holds its default value of 0.
                mSoundPoolLoaded = true;
                Log.debug(GameCardDJ.class, "loadSoundPool() sounds loaded");
            }
        };

        // The thread is started and not joined, so this method returns while clips are still
        // loading, and pool sounds requested in that window play nothing.
        final Thread t = new Thread(runnable);
        t.start();

        Log.debug(getClass(), "loadSoundPool() end");
    }

    /**
     * Loads one raw resource into the pool, with priority 1, using the stored Context. Any
     * exception is reported to analytics and printed, and -1 is returned; every later use of the
     * ID treats a negative value as absent.
     */
    private int loadSoundPoolItem(int resource_id) {
        int id = -1;
        try {
            id = pool.load(mContext, resource_id, 1);
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Unloads every clip ID, releases the pool, then resets the pool, the custom sounds and the
     * loaded flag. The ID fields keep their old values until the next LoadSoundPool overwrites
     * them, and the cleared flag keeps playSound from using them meanwhile.
     */
    public void unLoadSoundPool() {
        if (pool != null) {
            // Each call skips IDs of -1 left by failed loads.
            unloadSoundPoolItem(mChairTurnID);
            unloadSoundPoolItem(mCardFlipID);
            unloadSoundPoolItem(mCategorySpinnerID);
            unloadSoundPoolItem(mBoyGeorgeItsTimeToPlay1ID);
            unloadSoundPoolItem(mBoyGeorgeItsTimeToPlay2ID);
            unloadSoundPoolItem(mBoyGeorgeCongratulationsYouWonID);
            unloadSoundPoolItem(mBoyGeorgeGoOnGiveItAnotherGoID);
            unloadSoundPoolItem(mBoyGeorgeNoWorriesID);
            unloadSoundPoolItem(mBoyGeorgeOhDearID);
            unloadSoundPoolItem(mBoyGeorgeOooYoureGoodID);
            unloadSoundPoolItem(mBoyGeorgeSorryLoveTryAgainID);
            unloadSoundPoolItem(mBoyGeorgeThatsABigWinID);
            unloadSoundPoolItem(mBoyGeorgeWowYoureGoodID);
            unloadSoundPoolItem(mBoyGeorgeGetSpinnyID);
            unloadSoundPoolItem(mBoyGeorgeItsAllAboutBeingFappulousID);
            unloadSoundPoolItem(mBoyGeorgeMayTheBestCoachWinID);
            unloadSoundPoolItem(mBoyGeorgeGettingBetterID);
            unloadSoundPoolItem(mBoyGeorgeGoodID);
            unloadSoundPoolItem(mBoyGeorgeGreatID);
            unloadSoundPoolItem(mBoyGeorgeHuzzahID);
            unloadSoundPoolItem(mBoyGeorgeLoveYourVoiceAndYourShoesBabeID);
            unloadSoundPoolItem(mBoyGeorgeMostExcellentID);
            unloadSoundPoolItem(mBoyGeorgeNotBadID);
            unloadSoundPoolItem(mBoyGeorgeOKID);
            unloadSoundPoolItem(mBoyGeorgeOhPleaseID);
            unloadSoundPoolItem(mBoyGeorgeOooNowYouveGotMyEarID);
            unloadSoundPoolItem(mBoyGeorgeStunningID);
            unloadSoundPoolItem(mBoyGeorgeTakeABowKidID);
            unloadSoundPoolItem(mBoyGeorgeTakeABowID);
            unloadSoundPoolItem(mEmmaItsTimeToPlayID);
            unloadSoundPoolItem(mEmmaDontWorryAboutThisOneJustKeepPlayingID);
            unloadSoundPoolItem(mEmmaOhYouLostButTryAnotherCardID);
            unloadSoundPoolItem(mEmmaOhhhhYoureGoodID);
            unloadSoundPoolItem(mEmmaWeLoveAGoodWinID);
            unloadSoundPoolItem(mEmmaAhhhhhID);
            unloadSoundPoolItem(mEmmaGettingBetterID);
            unloadSoundPoolItem(mEmmaGoodTimesGoID);
            unloadSoundPoolItem(mEmmaGoodTimesID);
            unloadSoundPoolItem(mEmmaGoodID);
            unloadSoundPoolItem(mEmmaGreatID);
            unloadSoundPoolItem(mEmmaNotBadID);
            unloadSoundPoolItem(mEmmaOhhhThatsGreatID);
            unloadSoundPoolItem(mEmmaOhhhYippeeID);
            unloadSoundPoolItem(mEmmaOKID);
            unloadSoundPoolItem(mEmmaOooooID);
            unloadSoundPoolItem(mEmmaPerfectionID);
            unloadSoundPoolItem(mEmmaPerrrrfectionID);
            unloadSoundPoolItem(mEmmaPrettyGoodID);
            unloadSoundPoolItem(mEmmaReallyGoodID);
            unloadSoundPoolItem(mEmmaSuperFantasticID);
            unloadSoundPoolItem(mEmmaYouveGotAFullTeamID);
            unloadSoundPoolItem(mEmmaRememberYouCanAlwaysSwapYourSingersID);
            unloadSoundPoolItem(mEmmaDrawID);
            unloadSoundPoolItem(mEmmaEvenStevensID);
            unloadSoundPoolItem(mEmmaItsADeadHeatID);
            unloadSoundPoolItem(mMarvinItsTimeToPlayID);
            unloadSoundPoolItem(mMarvinBadLuckTryAgainThoughID);
            unloadSoundPoolItem(mMarvinBadLuckTryAgainID);
            unloadSoundPoolItem(mMarvinGoOnGiveItAnotherTryID);
            unloadSoundPoolItem(mMarvinLovingThatID);
            unloadSoundPoolItem(mMarvinOhNoooPlentyMoreCardsToPlayID);
            unloadSoundPoolItem(mMarvinTradeYourTeamTryAgainID);
            unloadSoundPoolItem(mMarvinWowYouAreGoodID);
            unloadSoundPoolItem(mMarvinYesCongratulationsYouveWonThatGameID);
            unloadSoundPoolItem(mMarvinYesFantasticWinID);
            unloadSoundPoolItem(mMarvinBoomID);
            unloadSoundPoolItem(mMarvinBuzzAwayID);
            unloadSoundPoolItem(mMarvinGoOnHitThatBuzzerID);
            unloadSoundPoolItem(mMarvinMayTheBestCoachWinID);
            unloadSoundPoolItem(mMarvinPowID);
            unloadSoundPoolItem(mMarvinAlrightID);
            unloadSoundPoolItem(mMarvinBetterID);
            unloadSoundPoolItem(mMarvinEhhhID);
            unloadSoundPoolItem(mMarvinFreshID);
            unloadSoundPoolItem(mMarvinGettingBetterID);
            unloadSoundPoolItem(mMarvinILikeItID);
            unloadSoundPoolItem(mMarvinNearlyID);
            unloadSoundPoolItem(mMarvinNowThatsWhatImTalkingAboutID);
            unloadSoundPoolItem(mMarvinOKID);
            unloadSoundPoolItem(mMarvinSuperFreshID);
            unloadSoundPoolItem(mMarvinThatsRightID);
            unloadSoundPoolItem(mMarvinYesID);
            unloadSoundPoolItem(mMarvinItsATieID);
            unloadSoundPoolItem(mMarvinDrawID);
            unloadSoundPoolItem(mMarvinUnbeatableTalentID);
            unloadSoundPoolItem(mPalomaItsTimeToPlayID);
            unloadSoundPoolItem(mPalomaAwwYouLostImSorryID);
            unloadSoundPoolItem(mPalomaBetterLuckNextTimeID);
            unloadSoundPoolItem(mPalomaCongratulationsYouWonThatGameID);
            unloadSoundPoolItem(mPalomaGoOnGiveItAnotherGoID);
            unloadSoundPoolItem(mPalomaHmmmNoWorriesID);
            unloadSoundPoolItem(mPalomaNiceOneID);
            unloadSoundPoolItem(mPalomaPlayAgainID);
            unloadSoundPoolItem(mPalomaThatsAWinnerID);
            unloadSoundPoolItem(mPalomaWhatAShameID);
            unloadSoundPoolItem(mPalomaWowYoureGoodID);
            unloadSoundPoolItem(mPalomaYoureTheChampionID);
            unloadSoundPoolItem(mPalomaGetBuzzingID);
            unloadSoundPoolItem(mPalomaGetSpinnyID);
            unloadSoundPoolItem(mPalomaISoooLoveThisAppID);
            unloadSoundPoolItem(mPalomaMayTheBestCoachWinID);
            unloadSoundPoolItem(mPalomaSpinForTheBestID);
            unloadSoundPoolItem(mPalomaBetterID);
            unloadSoundPoolItem(mPalomaExcellentID);
            unloadSoundPoolItem(mPalomaGoooodID);
            unloadSoundPoolItem(mPalomaGreatID);
            unloadSoundPoolItem(mPalomaILikeItID);
            unloadSoundPoolItem(mPalomaILoveIt1ID);
            unloadSoundPoolItem(mPalomaiLoveIt2ID);
            unloadSoundPoolItem(mPalomaNotBadID);
            unloadSoundPoolItem(mPalomaOhThatsMyFavouriteID);
            unloadSoundPoolItem(mPalomaOkayID);
            unloadSoundPoolItem(mPalomaPerfectID);
            unloadSoundPoolItem(mPalomaRightOnID);
            unloadSoundPoolItem(mPalomaThatsItID);
            unloadSoundPoolItem(mRickyComeOnAndPlayAgainYouCanDoBetterThanThatID);
            unloadSoundPoolItem(mRickyYesYourTeamWonID);
            unloadSoundPoolItem(mRickyBeAHomecoachAllWeekLongID);
            unloadSoundPoolItem(mRickyComeOnHitThatBuzzerID);
            unloadSoundPoolItem(mRickyGetInID);
            unloadSoundPoolItem(mRickyMayTheBestCoachWinID);
            unloadSoundPoolItem(mRickyAlrightID);
            unloadSoundPoolItem(mRickyILikeItID);
            unloadSoundPoolItem(mRickyILoveItID);
            unloadSoundPoolItem(mRickyIReallyLikeItID);
            unloadSoundPoolItem(mRickyMehhhhhID);
            unloadSoundPoolItem(mRickyThatsWhatImTalkingAboutID);
            unloadSoundPoolItem(mRickyThatsMoreLikeItID);
            unloadSoundPoolItem(mRickyYeahID);
            unloadSoundPoolItem(mRickyArghManItsADrawID);
            unloadSoundPoolItem(mRickyBetterLuckNextTimeID);
            unloadSoundPoolItem(mRickyWhatYouLostID);
            unloadSoundPoolItem(mWillItsTimeToPlayID);
            unloadSoundPoolItem(mWillBetterLuckNextTimeID);
            unloadSoundPoolItem(mWillGoOnGiveItAnotherWhamID);
            unloadSoundPoolItem(mWillThatsWhatImTalkingBoutID);
            unloadSoundPoolItem(mWillWowYoureDopeID);
            unloadSoundPoolItem(mWillYouSlammedThatGameID);
            unloadSoundPoolItem(mWillGetBuzzinID);
            unloadSoundPoolItem(mWillIsThatMyRedChairID);
            unloadSoundPoolItem(mWillMayTheBestCoachWinID);
            unloadSoundPoolItem(mWillEhhhhhID);
            unloadSoundPoolItem(mWillGettingBetterID);
            unloadSoundPoolItem(mWillImDiggingThatID);
            unloadSoundPoolItem(mWillItsAboutTimeID);
            unloadSoundPoolItem(mWillThatsDopeID);
            unloadSoundPoolItem(mWillThatsFreshID);
            unloadSoundPoolItem(mWillThatsTheBombID);
            unloadSoundPoolItem(mWillThatsTheDopenessID);
            unloadSoundPoolItem(mWillUghhhID);
            unloadSoundPoolItem(mWillUhHuh1ID);
            unloadSoundPoolItem(mWillUhHuh2ID);
            unloadSoundPoolItem(mWillUhhhhID);
            unloadSoundPoolItem(mWillWhaaaatID);
            unloadSoundPoolItem(mWillYeahID);
            // The pool is released only after all the unloads, because unloadSoundPoolItem calls
            // into this same pool.
            pool.release();
        }

        // Set to null outside the check so the end state is the same whether or not a pool
        // existed; playSound and stopSound both test for null before use.
        pool = null;
        // Custom URL sounds are released in the same teardown, which empties the list that setup
        // created.
        unloadCustomSounds();

        // Cleared last, so playSound returns -1 until a new LoadSoundPool finishes loading.
        mSoundPoolLoaded = false;
    }

    /**
     * Negative IDs mark failed loads and are skipped. The method needs pool to be non-null, which
     * unLoadSoundPool checks before calling it.
     */
    private void unloadSoundPoolItem(int item_id) {
        if (item_id >= 0) {
            pool.unload(item_id);
        }
    }

    /**
     * Plays one pooled clip and returns its stream ID, or -1 when loading has not finished, no
     * Context is stored, the clip ID is negative or the pool is gone. repeat is passed to
     * SoundPool as the loop count; every caller here passes 0, so the clip plays once.
     */
    private int playSound(int id, int repeat) {
        int stream_id = -1;
        if (mSoundPoolLoaded && mContext != null) {
            if (id < 0) {
                stream_id = -1;
            } else {
                // The clip volume follows the device's music stream level as a fraction of its
                // maximum. With the stream at 7 of 15, vol is 7 / 15, about 0.47, for both
                // channels; at 0 of 15 the clip plays silent.
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                float vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The pool is checked again here, so a teardown that ran after the loaded flag was
                // read does not lead to a call on a null pool.
                if (pool != null) {
                    // Started at full volume on both channels, with priority 1, the given repeat
                    // count and normal rate 1; the stream's volume is then lowered to vol right
                    // away.
                    stream_id = pool.play(id, 1, 1, 1, repeat, 1);
                    pool.setVolume(stream_id, vol, vol);
                }
            }
        }
        return stream_id;
    }

    /**
     * Stops a playing stream by its stream ID, not its sound ID; negative IDs and a missing pool
     * are ignored.
     */
    private void stopSound(int id) {
        if (id >= 0 && pool != null) {
            pool.stop(id);
        }
    }

    // booleens to check if the sound pool has loaded.
    private boolean mSoundPoolLoaded = false;

    /**
     * Each ID field below holds the SoundPool sound ID written by the loading thread, -1 after a
     * failed load, and 0 before loading has ever run.
     */
    private int mChairTurnID;
    private int mCardFlipID;
    private int mCategorySpinnerID;
    private int mBoyGeorgeItsTimeToPlay1ID;
    private int mBoyGeorgeItsTimeToPlay2ID;
    private int mBoyGeorgeCongratulationsYouWonID;
    private int mBoyGeorgeGoOnGiveItAnotherGoID;
    private int mBoyGeorgeNoWorriesID;
    private int mBoyGeorgeOhDearID;
    private int mBoyGeorgeOooYoureGoodID;
    private int mBoyGeorgeSorryLoveTryAgainID;
    private int mBoyGeorgeThatsABigWinID;
    private int mBoyGeorgeWowYoureGoodID;
    private int mBoyGeorgeGetSpinnyID;
    private int mBoyGeorgeItsAllAboutBeingFappulousID;
    private int mBoyGeorgeMayTheBestCoachWinID;
    private int mBoyGeorgeGettingBetterID;
    private int mBoyGeorgeGoodID;
    private int mBoyGeorgeGreatID;
    private int mBoyGeorgeHuzzahID;
    private int mBoyGeorgeLoveYourVoiceAndYourShoesBabeID;
    private int mBoyGeorgeMostExcellentID;
    private int mBoyGeorgeNotBadID;
    private int mBoyGeorgeOKID;
    private int mBoyGeorgeOhPleaseID;
    private int mBoyGeorgeOooNowYouveGotMyEarID;
    private int mBoyGeorgeStunningID;
    private int mBoyGeorgeTakeABowKidID;
    private int mBoyGeorgeTakeABowID;
    private int mEmmaItsTimeToPlayID;
    private int mEmmaDontWorryAboutThisOneJustKeepPlayingID;
    private int mEmmaOhYouLostButTryAnotherCardID;
    private int mEmmaOhhhhYoureGoodID;
    private int mEmmaWeLoveAGoodWinID;
    private int mEmmaAhhhhhID;
    private int mEmmaGettingBetterID;
    private int mEmmaGoodTimesGoID;
    private int mEmmaGoodTimesID;
    private int mEmmaGoodID;
    private int mEmmaGreatID;
    private int mEmmaNotBadID;
    private int mEmmaOhhhThatsGreatID;
    private int mEmmaOhhhYippeeID;
    private int mEmmaOKID;
    private int mEmmaOooooID;
    private int mEmmaPerfectionID;
    private int mEmmaPerrrrfectionID;
    private int mEmmaPrettyGoodID;
    private int mEmmaReallyGoodID;
    private int mEmmaSuperFantasticID;
    private int mEmmaYouveGotAFullTeamID;
    private int mEmmaRememberYouCanAlwaysSwapYourSingersID;
    private int mEmmaDrawID;
    private int mEmmaEvenStevensID;
    private int mEmmaItsADeadHeatID;
    private int mMarvinItsTimeToPlayID;
    private int mMarvinBadLuckTryAgainThoughID;
    private int mMarvinBadLuckTryAgainID;
    private int mMarvinGoOnGiveItAnotherTryID;
    private int mMarvinLovingThatID;
    private int mMarvinOhNoooPlentyMoreCardsToPlayID;
    private int mMarvinTradeYourTeamTryAgainID;
    private int mMarvinWowYouAreGoodID;
    private int mMarvinYesCongratulationsYouveWonThatGameID;
    private int mMarvinYesFantasticWinID;
    private int mMarvinBoomID;
    private int mMarvinBuzzAwayID;
    private int mMarvinGoOnHitThatBuzzerID;
    private int mMarvinMayTheBestCoachWinID;
    private int mMarvinPowID;
    private int mMarvinAlrightID;
    private int mMarvinBetterID;
    private int mMarvinEhhhID;
    private int mMarvinFreshID;
    private int mMarvinGettingBetterID;
    private int mMarvinILikeItID;
    private int mMarvinNearlyID;
    private int mMarvinNowThatsWhatImTalkingAboutID;
    private int mMarvinOKID;
    private int mMarvinSuperFreshID;
    private int mMarvinThatsRightID;
    private int mMarvinYesID;
    private int mMarvinItsATieID;
    private int mMarvinDrawID;
    private int mMarvinUnbeatableTalentID;
    private int mPalomaItsTimeToPlayID;
    private int mPalomaAwwYouLostImSorryID;
    private int mPalomaBetterLuckNextTimeID;
    private int mPalomaCongratulationsYouWonThatGameID;
    private int mPalomaGoOnGiveItAnotherGoID;
    private int mPalomaHmmmNoWorriesID;
    private int mPalomaNiceOneID;
    private int mPalomaPlayAgainID;
    private int mPalomaThatsAWinnerID;
    private int mPalomaWhatAShameID;
    private int mPalomaWowYoureGoodID;
    private int mPalomaYoureTheChampionID;
    private int mPalomaGetBuzzingID;
    private int mPalomaGetSpinnyID;
    private int mPalomaISoooLoveThisAppID;
    private int mPalomaMayTheBestCoachWinID;
    private int mPalomaSpinForTheBestID;
    private int mPalomaBetterID;
    private int mPalomaExcellentID;
    private int mPalomaGoooodID;
    private int mPalomaGreatID;
    private int mPalomaILikeItID;
    private int mPalomaILoveIt1ID;
    private int mPalomaiLoveIt2ID;
    private int mPalomaNotBadID;
    private int mPalomaOhThatsMyFavouriteID;
    private int mPalomaOkayID;
    private int mPalomaPerfectID;
    private int mPalomaRightOnID;
    private int mPalomaThatsItID;
    private int mRickyComeOnAndPlayAgainYouCanDoBetterThanThatID;
    private int mRickyYesYourTeamWonID;
    private int mRickyBeAHomecoachAllWeekLongID;
    private int mRickyComeOnHitThatBuzzerID;
    private int mRickyGetInID;
    private int mRickyMayTheBestCoachWinID;
    private int mRickyAlrightID;
    private int mRickyILikeItID;
    private int mRickyILoveItID;
    private int mRickyIReallyLikeItID;
    private int mRickyMehhhhhID;
    private int mRickyThatsWhatImTalkingAboutID;
    private int mRickyThatsMoreLikeItID;
    private int mRickyYeahID;
    private int mRickyArghManItsADrawID;
    private int mRickyBetterLuckNextTimeID;
    private int mRickyWhatYouLostID;
    private int mWillItsTimeToPlayID;
    private int mWillBetterLuckNextTimeID;
    private int mWillGoOnGiveItAnotherWhamID;
    private int mWillThatsWhatImTalkingBoutID;
    private int mWillWowYoureDopeID;
    private int mWillYouSlammedThatGameID;
    private int mWillGetBuzzinID;
    private int mWillIsThatMyRedChairID;
    private int mWillMayTheBestCoachWinID;
    private int mWillEhhhhhID;
    private int mWillGettingBetterID;
    private int mWillImDiggingThatID;
    private int mWillItsAboutTimeID;
    private int mWillThatsDopeID;
    private int mWillThatsFreshID;
    private int mWillThatsTheBombID;
    private int mWillThatsTheDopenessID;
    private int mWillUghhhID;
    private int mWillUhHuh1ID;
    private int mWillUhHuh2ID;
    private int mWillUhhhhID;
    private int mWillWhaaaatID;
    private int mWillYeahID;

    /**
     * Stream ID of the most recent spinner clip started by playSoundFX, kept so stopSoundFX can
     * stop it. Calls that pick a spoken line instead leave it unchanged.
     */
    private int mCategorySpinnerStreamID;

    /**
     * One player for each long clip, chosen by SFX value in playMediaSound, stopMediaSound and
     * releasePlayer. Each field is null when not yet created or already released.
     */
    private MediaPlayer mBackgroundLoopPlayer;
    private MediaPlayer mThisIsTheVoicePlayer;
    private MediaPlayer mRoundResultPlayer;
    private MediaPlayer mGameOverPlayer;
    private MediaPlayer mRoundWinnerPlayer;
    private MediaPlayer mRoundLossDrawPlayer;

    /**
     * Event names shared by the channels. playSoundFX covers the values up to CHAIR_TURN plus
     * GAME_START, while playMediaSound, stopMediaSound and releasePlayer cover BG_LOOP through
     * ROUND_LOSS_DRAW. A value passed to a method with no case for it plays nothing.
     */
    public enum SFX {
        DURING_GAME_DRAW,
        DURING_GAME_LOST,
        DURING_GAME_WON,
        END_GAME_DRAW,
        END_GAME_LOST,
        END_GAME_WON,
        END_GAME_CLEANSWEEP,
        FULL_TEAM,
        SWAP_SINGERS,
        CATEGORY_SPINNER,
        CARD_FLIP,
        CHAIR_TURN,
        BG_LOOP,
        ROUND_RESULT,
        THIS_IS_THE_VOICE,
        GAME_OVER,
        ROUND_WINNER,
        ROUND_LOSS_DRAW,
        GAME_START
    }

    // Prepare the sound clips in the background
    private class DownloadSFXTask extends AsyncTask<String, Void, CustomSFX> {
        /**
         * Returns the entry built for the last URL given; preLoadCustomSound always passes a
         * single URL, so that entry is its own.
         */
        @Override
        protected CustomSFX doInBackground(String... urls) {
            CustomSFX playSfx = null;
            for (String url : urls) {
                playSfx = new CustomSFX();
                playSfx.mUrl = url;
                // false keeps onPrepared from starting the sound; the callback only marks the
                // entry as ready.
                playSfx.mPlayWhenPrepared = false;
                // prepareCustomSound returns right away because the player prepares
                // asynchronously. The entry may still have mPrepared false when it is added.
                GameCardDJ.this.prepareCustomSound(playSfx);
            }

            return playSfx;
        }

        @Override
        protected void onPostExecute(CustomSFX result) {
            // Added on the UI thread, where the list is also read and changed.
            if (result != null) {
                // A null result arises only when no URL was passed, and nothing is added then.
                mCustomRaterSfx.add(result);
            }
        }
    }

    /*
     * Class for the custom SFX
     */
    public class CustomSFX {
        // URL of sound
        String mUrl = "";

        // Media Player Object
        MediaPlayer mPlayer = null;

        // Looping Bool
        Boolean mLooping = false;

        /**
         * Set true only by the onPrepared callback; playCustomSound starts the player directly
         * only when this is true.
         */
        Boolean mPrepared = false;

        /**
         * A pending play request: set by playCustomSound while the player is preparing, cleared by
         * stopCustomSound, and checked by onPrepared.
         */
        Boolean mPlayWhenPrepared = false;
    }

    /**
     * Plays the clip for one pool event. It returns the stream ID only for the single-clip events
     * (FULL_TEAM, SWAP_SINGERS, CARD_FLIP, CHAIR_TURN) and for the spinner branch of
     * CATEGORY_SPINNER; randomly chosen spoken lines, and values without a case, return -1. Each
     * random case draws nextInt(n) over n branches, so each line has a chance of 1/n.
     */
    public int playSoundFX(final SFX id) {
        switch (id) {
            case DURING_GAME_DRAW:
                // choice is declared in this case and reused by the later cases, because the whole
                // switch is one scope. nextInt(6) yields 0 to 5: 0 through 4 pick their own line
                // and 5 falls to the final else, giving six lines at 1/6 each.
                int choice = mRandom.nextInt(6);
                if (choice == 0) {
                    playSound(mPalomaHmmmNoWorriesID, 0);
                } else if (choice == 1) {
                    playSound(mEmmaDrawID, 0);
                } else if (choice == 2) {
                    playSound(mEmmaEvenStevensID, 0);
                } else if (choice == 3) {
                    playSound(mEmmaItsADeadHeatID, 0);
                } else if (choice == 4) {
                    playSound(mMarvinDrawID, 0);
                } else {
                    playSound(mMarvinItsATieID, 0);
                }
                break;
            case DURING_GAME_LOST:
                // Seven outcomes, 0 to 6, with 6 reaching the else.
                choice = mRandom.nextInt(7);
                if (choice == 0) {
                    playSound(mBoyGeorgeGoOnGiveItAnotherGoID, 0);
                } else if (choice == 1) {
                    playSound(mBoyGeorgeNoWorriesID, 0);
                } else if (choice == 2) {
                    playSound(mBoyGeorgeOhDearID, 0);
                } else if (choice == 3) {
                    playSound(mBoyGeorgeSorryLoveTryAgainID, 0);
                } else if (choice == 4) {
                    playSound(mWillBetterLuckNextTimeID, 0);
                } else if (choice == 5) {
                    playSound(mWillGoOnGiveItAnotherWhamID, 0);
                } else {
                    playSound(mRickyComeOnAndPlayAgainYouCanDoBetterThanThatID, 0);
                }
                break;
            case DURING_GAME_WON:
                // Nine outcomes, 0 to 8, with 8 reaching the else.
                choice = mRandom.nextInt(9);
                if (choice == 0) {
                    playSound(mBoyGeorgeOooYoureGoodID, 0);
                } else if (choice == 1) {
                    playSound(mBoyGeorgeThatsABigWinID, 0);
                } else if (choice == 2) {
                    playSound(mBoyGeorgeWowYoureGoodID, 0);
                } else if (choice == 3) {
                    playSound(mEmmaOhhhhYoureGoodID, 0);
                } else if (choice == 4) {
                    playSound(mMarvinWowYouAreGoodID, 0);
                } else if (choice == 5) {
                    playSound(mMarvinYesFantasticWinID, 0);
                } else if (choice == 6) {
                    playSound(mWillThatsWhatImTalkingBoutID, 0);
                } else if (choice == 7) {
                    playSound(mRickyThatsWhatImTalkingAboutID, 0);
                } else {
                    playSound(mWillWowYoureDopeID, 0);
                }
                break;
            case END_GAME_DRAW:
                // Two outcomes: 0 plays the first line and 1 the second.
                choice = mRandom.nextInt(2);
                if (choice == 0) {
                    playSound(mEmmaDontWorryAboutThisOneJustKeepPlayingID, 0);
                } else {
                    playSound(mRickyArghManItsADrawID, 0);
                }
                break;
            case END_GAME_LOST:
                // Eight outcomes, 0 to 7, with 7 reaching the else.
                choice = mRandom.nextInt(8);
                if (choice == 0) {
                    playSound(mEmmaOhYouLostButTryAnotherCardID, 0);
                } else if (choice == 1) {
                    playSound(mMarvinBadLuckTryAgainThoughID, 0);
                } else if (choice == 2) {
                    playSound(mMarvinGoOnGiveItAnotherTryID, 0);
                } else if (choice == 3) {
                    playSound(mMarvinOhNoooPlentyMoreCardsToPlayID, 0);
                } else if (choice == 4) {
                    playSound(mPalomaAwwYouLostImSorryID, 0);
                } else if (choice == 5) {
                    playSound(mPalomaBetterLuckNextTimeID, 0);
                } else if (choice == 6) {
                    playSound(mRickyBetterLuckNextTimeID, 0);
                } else {
                    playSound(mRickyWhatYouLostID, 0);
                }
                break;
            case END_GAME_WON:
                // Eight outcomes, 0 to 7, with 7 reaching the else.
                choice = mRandom.nextInt(8);
                if (choice == 0) {
                    playSound(mBoyGeorgeCongratulationsYouWonID, 0);
                } else if (choice == 1) {
                    playSound(mEmmaOhhhYippeeID, 0);
                } else if (choice == 2) {
                    playSound(mMarvinLovingThatID, 0);
                } else if (choice == 3) {
                    playSound(mMarvinYesCongratulationsYouveWonThatGameID, 0);
                } else if (choice == 4) {
                    playSound(mRickyYesYourTeamWonID, 0);
                } else if (choice == 5) {
                    playSound(mPalomaYoureTheChampionID, 0);
                } else if (choice == 6) {
                    playSound(mPalomaCongratulationsYouWonThatGameID, 0);
                } else {
                    playSound(mWillYouSlammedThatGameID, 0);
                }
                break;
            case END_GAME_CLEANSWEEP:
                // Three outcomes. This event shares one line with DURING_GAME_WON and another with
                // END_GAME_WON.
                choice = mRandom.nextInt(3);
                if (choice == 0) {
                    playSound(mBoyGeorgeThatsABigWinID, 0);
                } else if (choice == 1) {
                    playSound(mWillYouSlammedThatGameID, 0);
                } else {
                    playSound(mMarvinUnbeatableTalentID, 0);
                }
                break;
            case FULL_TEAM:
                // Single-clip events return the stream ID straight from playSound, or -1 if the
                // pool is not ready.
                return playSound(mEmmaYouveGotAFullTeamID, 0);
            case SWAP_SINGERS:
                return playSound(mEmmaRememberYouCanAlwaysSwapYourSingersID, 0);
            case CARD_FLIP:
                return playSound(mCardFlipID, 0);
            case CATEGORY_SPINNER:
                // Four outcomes: 0 to 2 play a spoken line, and only 3 plays the spinner clip and
                // stores its stream so stopSoundFX can stop it. For choice 1, for example, the
                // method returns -1 and mCategorySpinnerStreamID keeps its earlier value.
                choice = mRandom.nextInt(4);
                if (choice == 0) {
                    playSound(mBoyGeorgeGetSpinnyID, 0);
                } else if (choice == 1) {
                    playSound(mPalomaGetSpinnyID, 0);
                } else if (choice == 2) {
                    playSound(mPalomaSpinForTheBestID, 0);
                } else {
                    mCategorySpinnerStreamID = playSound(mCategorySpinnerID, 0);

                    return mCategorySpinnerStreamID;
                }
                break;
            case CHAIR_TURN:
                return playSound(mChairTurnID, 0);
            case GAME_START:
                // Thirteen outcomes, 0 to 12, with 12 reaching the else, so each start line has a
                // chance of 1/13.
                choice = mRandom.nextInt(13);
                if (choice == 0) {
                    playSound(mBoyGeorgeItsAllAboutBeingFappulousID, 0);
                } else if (choice == 1) {
                    playSound(mBoyGeorgeItsTimeToPlay1ID, 0);
                } else if (choice == 2) {
                    playSound(mBoyGeorgeItsTimeToPlay2ID, 0);
                } else if (choice == 3) {
                    playSound(mBoyGeorgeMayTheBestCoachWinID, 0);
                } else if (choice == 4) {
                    playSound(mEmmaItsTimeToPlayID, 0);
                } else if (choice == 5) {
                    playSound(mMarvinItsTimeToPlayID, 0);
                } else if (choice == 6) {
                    playSound(mMarvinMayTheBestCoachWinID, 0);
                } else if (choice == 7) {
                    playSound(mPalomaISoooLoveThisAppID, 0);
                } else if (choice == 8) {
                    playSound(mPalomaItsTimeToPlayID, 0);
                } else if (choice == 9) {
                    playSound(mPalomaMayTheBestCoachWinID, 0);
                } else if (choice == 10) {
                    playSound(mRickyMayTheBestCoachWinID, 0);
                } else if (choice == 11) {
                    playSound(mWillItsTimeToPlayID, 0);
                } else {
                    playSound(mWillMayTheBestCoachWinID, 0);
                }
                break;
        }

        // Reached by every random spoken-line case and by SFX values with no case here. The stream
        // of a random line is not returned, so callers cannot stop it.
        return -1;
    }

    /**
     * Only CATEGORY_SPINNER is handled: it stops the stream stored when the spinner clip last
     * played. Other values are ignored.
     */
    public void stopSoundFX(final SFX id) {
        switch (id) {
            case CATEGORY_SPINNER:
                stopSound(mCategorySpinnerStreamID);
                break;
        }
    }

    /**
     * Plays one long clip on its own MediaPlayer, with the volume taken from the game config for
     * that clip. Any earlier player for the same value is released first, so each SFX has at most
     * one player. With no stored Context, or an SFX without a case here, nothing happens; looping
     * is applied as given.
     */
    public void playMediaSound(final SFX id, final boolean looping) {
        if (mContext != null) {
            switch (id) {
                case BG_LOOP:
                    // Releasing before create means the old player is freed before its field is
                    // overwritten by the new one.
                    if (mBackgroundLoopPlayer != null) {
                        releasePlayer(id);
                    }
                    // MediaPlayer.create returns null when it cannot load the resource, so the
                    // setup below runs only on success and the field stays null otherwise.
                    mBackgroundLoopPlayer = MediaPlayer.create(mContext, R.raw.game_background_loop);
                    if (mBackgroundLoopPlayer != null) {
                        // The same configured level is used for both channels. The background loop
                        // has its own game volume setting, while the three round clips share the
                        // round volume.
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxGameVolume;
                        mBackgroundLoopPlayer.setVolume(volume, volume);
                        mBackgroundLoopPlayer.setLooping(looping);
                        // Playback is started from this prepared callback; start is not called
                        // anywhere else in this method.
                        mBackgroundLoopPlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
                case THIS_IS_THE_VOICE:
                    if (mThisIsTheVoicePlayer != null) {
                        releasePlayer(id);
                    }
                    // Same create, configure and listen steps as BG_LOOP, with its own resource
                    // and the start volume setting.
                    mThisIsTheVoicePlayer = MediaPlayer.create(mContext, R.raw.this_is_the_voice);
                    if (mThisIsTheVoicePlayer != null) {
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxStartVolume;
                        mThisIsTheVoicePlayer.setVolume(volume, volume);
                        mThisIsTheVoicePlayer.setLooping(looping);
                        mThisIsTheVoicePlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
                case ROUND_RESULT:
                    if (mRoundResultPlayer != null) {
                        releasePlayer(id);
                    }
                    // ROUND_RESULT, ROUND_WINNER and ROUND_LOSS_DRAW all read the same round
                    // volume setting.
                    mRoundResultPlayer = MediaPlayer.create(mContext, R.raw.round_result);
                    if (mRoundResultPlayer != null) {
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxRoundVolume;
                        mRoundResultPlayer.setVolume(volume, volume);
                        mRoundResultPlayer.setLooping(looping);
                        mRoundResultPlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
                case GAME_OVER:
                    if (mGameOverPlayer != null) {
                        releasePlayer(id);
                    }
                    // The game-over clip uses the results volume setting.
                    mGameOverPlayer = MediaPlayer.create(mContext, R.raw.game_over);
                    if (mGameOverPlayer != null) {
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxResultsVolume;
                        mGameOverPlayer.setVolume(volume, volume);
                        mGameOverPlayer.setLooping(looping);
                        mGameOverPlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
                case ROUND_WINNER:
                    if (mRoundWinnerPlayer != null) {
                        releasePlayer(id);
                    }
                    // Same steps as ROUND_RESULT, with the winner resource.
                    mRoundWinnerPlayer = MediaPlayer.create(mContext, R.raw.round_winner);
                    if (mRoundWinnerPlayer != null) {
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxRoundVolume;
                        mRoundWinnerPlayer.setVolume(volume, volume);
                        mRoundWinnerPlayer.setLooping(looping);
                        mRoundWinnerPlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
                case ROUND_LOSS_DRAW:
                    if (mRoundLossDrawPlayer != null) {
                        releasePlayer(id);
                    }
                    // Same steps as ROUND_RESULT, with the loss-or-draw resource.
                    mRoundLossDrawPlayer = MediaPlayer.create(mContext, R.raw.round_loss_draw);
                    if (mRoundLossDrawPlayer != null) {
                        float volume = GameCardsConfig.getInstance().getGameConfigJson().gamecardSfxRoundVolume;
                        mRoundLossDrawPlayer.setVolume(volume, volume);
                        mRoundLossDrawPlayer.setLooping(looping);
                        mRoundLossDrawPlayer.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                    }
                    break;
            }
        }
    }

    /**
     * Releases the player for one long clip and nulls its field, so a later playMediaSound creates
     * a new one and stopMediaSound skips it. Null fields and SFX values without a player are
     * ignored.
     */
    public void releasePlayer(final SFX id) {
        switch (id) {
            case BG_LOOP:
                if (mBackgroundLoopPlayer != null) {
                    mBackgroundLoopPlayer.release();
                    mBackgroundLoopPlayer = null;
                }
                break;
            case THIS_IS_THE_VOICE:
                if (mThisIsTheVoicePlayer != null) {
                    mThisIsTheVoicePlayer.release();
                    mThisIsTheVoicePlayer = null;
                }
                break;
            case ROUND_RESULT:
                if (mRoundResultPlayer != null) {
                    mRoundResultPlayer.release();
                    mRoundResultPlayer = null;
                }
                break;
            case GAME_OVER:
                if (mGameOverPlayer != null) {
                    mGameOverPlayer.release();
                    mGameOverPlayer = null;
                }
                break;
            case ROUND_WINNER:
                if (mRoundWinnerPlayer != null) {
                    mRoundWinnerPlayer.release();
                    mRoundWinnerPlayer = null;
                }
                break;
            case ROUND_LOSS_DRAW:
                if (mRoundLossDrawPlayer != null) {
                    mRoundLossDrawPlayer.release();
                    mRoundLossDrawPlayer = null;
                }
                break;
        }
    }

    /**
     * Stops a long clip only if its player exists and reports that it is playing. The player is
     * kept, not released; a stopped MediaPlayer must be prepared again before it can restart, and
     * playMediaSound avoids this by creating a new one.
     */
    public void stopMediaSound(final SFX id) {
        switch (id) {
            case BG_LOOP:
                // The isPlaying check leaves a paused or finished clip as it is.
                if (mBackgroundLoopPlayer != null && mBackgroundLoopPlayer.isPlaying()) {
                    mBackgroundLoopPlayer.stop();
                }
                break;
            case THIS_IS_THE_VOICE:
                if (mThisIsTheVoicePlayer != null && mThisIsTheVoicePlayer.isPlaying()) {
                    mThisIsTheVoicePlayer.stop();
                }
                break;
            case ROUND_RESULT:
                if (mRoundResultPlayer != null && mRoundResultPlayer.isPlaying()) {
                    mRoundResultPlayer.stop();
                }
                break;
            case GAME_OVER:
                if (mGameOverPlayer != null && mGameOverPlayer.isPlaying()) {
                    mGameOverPlayer.stop();
                }
                break;
            case ROUND_WINNER:
                if (mRoundWinnerPlayer != null && mRoundWinnerPlayer.isPlaying()) {
                    mRoundWinnerPlayer.stop();
                }
                break;
            case ROUND_LOSS_DRAW:
                if (mRoundLossDrawPlayer != null && mRoundLossDrawPlayer.isPlaying()) {
                    mRoundLossDrawPlayer.stop();
                }
                break;
        }
    }
}
