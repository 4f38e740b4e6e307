/*
 * Drives a blind-audition play-along screen: each poll in the server event is one contestant whose
 * audition the user plays and either turns the chair for or lets finish or skips. safeServerUpdate
 * stores the event and picks the starting poll index. setupForNextContestant loads that poll's
 * audio and resets the screen. Media-player callbacks, the play, repeat and skip buttons, and the
 * chair button then move the view to a result. The result screen casts a vote through the parent
 * controller, shows the crowd percentage, and starts a one-shot timer that advances the index
 * until every poll has been shown.
 */
package com.drarivex.homecoach.blinds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.PeopleRater;
import com.drarivex.homecoach.shared.PeopleRaterPerson;
import com.drarivex.homecoach.shared.TheChair;
import com.drarivex.homecoach.utils.HomeCoachUtils;
import com.drarivex.shared.engine.AdvancedMediaPlayer;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.CircleTransform;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the media player's listener, so playback progress, load, end and error
 * events all come back into this view's state machine.
 */
public class BlindsPreviewPlayAlong extends GameSubViewBase implements AdvancedMediaPlayer.AdvancedMediaPlayerListener
{
    /**
     * Replaced by a fresh instance in stopCurrentPlayalong and set to null in onDestroyView, so
     * code that runs after destruction would find no player.
     */
    private AdvancedMediaPlayer mMediaPlayer = null;
    private TextView mTitle = null;
    private TextView mArtistName = null;
    private RelativeLayout mHomeCoachRatings = null;
    private PeopleRater mPeopleRater = null;
    private TextView mResultTextPercent = null;
    private TheChair mTheChair = null;
    private ImageButton mTheButton = null;
    private View mTheButtonLabel = null;
    private RelativeLayout mPlaybackControls = null;
    private TextView mScore;
    private RelativeLayout mArtistsSequenceLayout = null;
    private TextView mAuditionNumber = null;
    private TextView mNumberOfAuditions = null;
    private ImageButton mPlaybackRepeatImage = null;
    private ImageButton mPlaybackPlayPauseImage = null;
    private ImageButton mPlaybackSkipImage = null;

    /**
     * Width in pixels of a full progress bar, read from resources in attachView; -1 until then.
     */
    private int mProgressMaxWidth = -1;
    private View mProgressBar = null;
    private ProgressBar mProgressLoading = null;

    /**
     * Audio URL of the current poll's audition, kept so a play tap can prepare the song again if
     * the player is not prepared.
     */
    private String mCurrentSongUrl;
    /**
     * Created on the thread that builds this object, so mTimerTick posted from the Timer thread
     * runs there instead of on the timer's own thread.
     */
    private final Handler mHandler = new Handler();

    private Timer mPauseTimer;
    private TimerTask mPauseTimerTask;

    /**
     * Zero-based index into mServerData.data.polls; values at or past the poll count mean the
     * play-along is finished.
     */
    private int mCurrentContestantIndex = 0;
    /**
     * True once the user pressed the chair button for the current contestant; it decides between
     * the turned and the not-turned vote and result.
     */
    private boolean mCurrentContestantTurned = false;
    /**
     * Cleared by stopCurrentPlayalong and by a new poll batch; while false, the next server update
     * restarts setup and an audition ending shows no result.
     */
    private boolean mGameInProgress = false;
    /**
     * False for the first contestant after a start or a new batch, so the user must press play;
     * set true on each result so later songs start by themselves in mediaLoaded.
     */
    private boolean mAutoPlayNextSong = false;
    private EventJson mServerData = null;
    /**
     * Id of the contestant now loaded, used for analytics and saved decisions; -1 until a poll
     * with a contestant has been set up.
     */
    private long mContestantId = -1;

    /**
     * Names the three playback buttons so setPlaybackControlEnabled can toggle one of them; any
     * value other than REPEAT or PLAY_PAUSE falls through to the skip button.
     */
    public enum PlaybackControl
    {
        REPEAT,
        PLAY_PAUSE,
        SKIP
    }


    @Override
    protected int getLayoutResID()
    {
        return R.layout.homecoach_blinds_preview_playalong;
    }

    @Override
    public void attachView(View view)
    {
        LayoutInflater inf = (LayoutInflater) AppContextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMediaPlayer = new AdvancedMediaPlayer();
        mMediaPlayer.addListener(this);

        // set the playalong title
        TextView playalongTitle = (TextView) view.findViewById(R.id.homecoach_title);
        if (playalongTitle != null)
        {
            GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
            if (config != null)
            {
                playalongTitle.setText(config.voiceTitleBlindsPreviewPlayalong);
            }
        }

        int avatar_size = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.playalong_large_avatar_size);

        // set the avatar background
        ImageView avatarBg = (ImageView) view.findViewById(R.id.contestant_background);
        if (avatarBg != null)
        {
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_background_avatar).resize(avatar_size, avatar_size).transform(new CircleTransform()).into(avatarBg);
        }
        // set the avatar image
        ImageView avatar = (ImageView) view.findViewById(R.id.contestant_avater);
        if (avatar != null)
        {
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_generic_avatar).resize(avatar_size, avatar_size).transform(new CircleTransform()).into(avatar);
        }

        // create the chair layout
        FrameLayout theChairHolder = null;

        theChairHolder = (FrameLayout) view.findViewById(R.id.chair_container);
        if (theChairHolder != null)
        {
            // The chair needs the parent's activity, so mParent must already be set when
            // attachView runs.
            mTheChair = new TheChair(mParent.getActivity());
            mTheChair.createChair(inf, theChairHolder);
        }

        // set the subtitle
        mTitle = (TextView) view.findViewById(R.id.text_subtitle);
        mArtistName = (TextView) view.findViewById(R.id.text_artist_name);

        // set the score
        mScore = (TextView) view.findViewById(R.id.your_score_points);

        LinearLayout scoreLayout = (LinearLayout) view.findViewById(R.id.player_score_layout);

        if (scoreLayout != null)
        {
            scoreLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Opens the scoreboard for a result under the play-now request code, so the
                    // hosting activity receives the result with that code.
                    int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();

                    Activity activity = mParent.getActivity();
                    Intent intent = new Intent(activity, ScoreboardActivity.class);

                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }

        // set the button listener

        mTheButton = (ImageButton) view.findViewById(R.id.the_button);
        mTheButtonLabel = view.findViewById(R.id.the_button_label);
        if (mTheButton != null)
        {
            // The chair button starts disabled and is only shown and enabled by setButtonVisible
            // once playback of an audition starts.
            mTheButton.setEnabled(false);
            mTheButton.setClickable(false);
            mTheButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    EchoAnalytics.getInstance().logUserTurnedOnBlindsPreview(mContestantId);
                    // Turning records choice order 0 both locally and as a vote; order 1 is used
                    // for not turning in the skip and end-of-song paths.
                    mTheChair.animateChair(TheChair.ChairDirection.TURNED, true);
                    HomeCoachUtils.saveBlindPreviewDecision(mContestantId, 0);
                    doVoteCurrentContestant(0);
                    // Set before the song finishes, so mediaPlayedToEnd and skip see the turn and
                    // do not cast a second vote with order 1.
                    mCurrentContestantTurned = true;
                    showHomeCoachRatings(true);
                    DJ.getDJ().playSoundFX(DJ.SFX.CHAIRBLINDAUDITION);
                }
            });
        }
        // home coach rating bar
        mHomeCoachRatings = (RelativeLayout) view.findViewById(R.id.homecoach_agreement_preview_ratings);
        if (mHomeCoachRatings != null)
        {
            mHomeCoachRatings.setVisibility(View.INVISIBLE);
        }

        RelativeLayout peopleRaterHolder = null;

        peopleRaterHolder = (RelativeLayout) view.findViewById(R.id.peoplerater_preview_container);
        if (peopleRaterHolder != null)
        {
            mPeopleRater = new PeopleRater();
            mPeopleRater.createRater(inf, PeopleRaterPerson.PersonSpacing.PLAYALONG, PeopleRaterPerson.PersonColor.GREEN_RED, peopleRaterHolder);

            mResultTextPercent = (TextView) view.findViewById(R.id.text_percent_same);
        }

        // set up the playback control buttons and their listeners
        mPlaybackControls = (RelativeLayout) view.findViewById(R.id.layout_controls);
        // Unlike most lookups here this one is not null-checked, so the layout must contain the
        // controls container and the three playback buttons.
        mPlaybackControls.setVisibility(View.INVISIBLE);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressMaxWidth = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.blinds_progress_width);

        mProgressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);

        mPlaybackRepeatImage = (ImageButton) view.findViewById(R.id.image_repeat);
        mPlaybackPlayPauseImage = (ImageButton) view.findViewById(R.id.image_play);
        mPlaybackSkipImage = (ImageButton) view.findViewById(R.id.image_skip);

        setPlayPauseToPaused(false);

        setPlaybackControlEnabled(PlaybackControl.REPEAT, false);
        setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, false);
        setPlaybackControlEnabled(PlaybackControl.SKIP, false);

        mPlaybackRepeatImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EchoAnalytics.getInstance().logUserPressedRepeatOnBlindsPreview(mContestantId);
                // Repeat restarts the same audition and empties the progress bar at once instead
                // of waiting for the next tick.
                mMediaPlayer.resetPlayback();
                setProgressWidth(0);
            }
        });

        mPlaybackPlayPauseImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doPlayPauseClick();
            }
        });

        mPlaybackSkipImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EchoAnalytics.getInstance().logUserPressedSkipOnBlindsPreview(mContestantId);
                // A song that is playing is paused first so skipping stops the audio before the
                // result is shown.
                if (mMediaPlayer.isPlaying())
                {
                    doPlayPauseClick();
                }
                // After a turn the vote is already cast, so skip only records a not-turned
                // decision (order 1) when the user never turned.
                if (!mCurrentContestantTurned)
                {
                    HomeCoachUtils.saveBlindPreviewDecision(mContestantId, 1);
                    doVoteCurrentContestant(1);
                }
                setupForContestantResult(mCurrentContestantTurned);
            }
        });

        if (Utils.isTablet())
        {
            LinearLayout tabRestartGameButton = (LinearLayout) view.findViewById(R.id.restart_game_tablet);
            if (tabRestartGameButton != null)
            {
                tabRestartGameButton.setVisibility(View.VISIBLE);
                tabRestartGameButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        doRestartGame();
                    }
                });
            }
        }

        mArtistsSequenceLayout = (RelativeLayout) view.findViewById(R.id.artist_n_of_n_layout);
        mAuditionNumber = (TextView) view.findViewById(R.id.text_audition_n);
        mNumberOfAuditions = (TextView) view.findViewById(R.id.text_total_auditions);
    }

    private void doRestartGame()
    {
        EchoAnalytics.getInstance().logUserPressedRestartOnBlindsPreview();
        ((BlindsPreviewController) mParent).showRestartGamePopup();
    }

    /**
     * Three cases: if the player is not prepared it loads the stored URL and shows the spinner
     * until mediaLoaded; if playing it pauses; otherwise it starts playback and opens up the turn,
     * repeat and skip buttons.
     */
    private void doPlayPauseClick()
    {
        if (!mMediaPlayer.isPrepared())
        {
            // The play button is disabled and hidden while loading so a second tap cannot start
            // another prepare; mediaLoaded or mediaError makes it usable again.
            mMediaPlayer.prepareSong(mCurrentSongUrl, true);
            mProgressLoading.setVisibility(View.VISIBLE);
            mPlaybackPlayPauseImage.setVisibility(View.INVISIBLE);
            mPlaybackPlayPauseImage.setEnabled(false);
            mPlaybackPlayPauseImage.setClickable(false);
        }
        else
        {
            if (mMediaPlayer.isPlaying())
            {
                EchoAnalytics.getInstance().logUserPressedPauseOnBlindsPreview(mContestantId);
                mMediaPlayer.stopPlayback();
                setPlayPauseToPaused(false);
            }
            else
            {
                EchoAnalytics.getInstance().logUserPressedPlayOnBlindsPreview(mContestantId);
                mMediaPlayer.startPlayback();

                // The chair button only appears once the user is listening, and never again for a
                // contestant already turned for.
                if (!mCurrentContestantTurned)
                {
                    setButtonVisible(true);
                }

                setPlaybackControlEnabled(PlaybackControl.REPEAT, true);
                setPlaybackControlEnabled(PlaybackControl.SKIP, true);

                setPlayPauseToPaused(true);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // stop the timer
        stopPauseTimer();
        mHandler.removeCallbacks(mTimerTick);
        mServerData = null;

        if (mMediaPlayer != null)
        {
            mMediaPlayer.destroyPlayer();
            mMediaPlayer = null;
        }
    }


    /**
     * Stops auto-play, timers and audio and swaps in a new player with this as listener. With
     * reset true it restarts from the first poll; with false the game is left stopped, and the
     * next server update sets up the contestant at the current index again.
     */
    public void stopCurrentPlayalong(boolean reset)
    {
        // stop the auto play and stop the playing player
        mAutoPlayNextSong = false;
        mGameInProgress = false;
        stopPauseTimer();
        mHandler.removeCallbacks(mTimerTick);

        // stop/destroy the current player
        if (mMediaPlayer != null)
        {
            mMediaPlayer.destroyPlayer();
            mMediaPlayer = null;
        }
        // reset the player
        mMediaPlayer = new AdvancedMediaPlayer();
        mMediaPlayer.addListener(this);

        setProgressWidth(0);

        if (reset)
        {
            mCurrentContestantIndex = 0;
            mGameInProgress = true;
            setupForNextContestant();
        }
    }

    @Override
    public void safeServerUpdate(EventJson result)
    {
        boolean resumeCurrentContestant = false;

        if (mServerData != null)
        {
            if (mServerData.data.polls[0].id != result.data.polls[0].id)
            {
                resumeCurrentContestant = true;
            }
        }
        else
        {
            resumeCurrentContestant = true;
        }

        if (resumeCurrentContestant)
        {
            // new batch of polls: continue after the last voted poll
            mGameInProgress = false;
            mAutoPlayNextSong = false;
            mCurrentContestantIndex = ((BlindsPreviewController) mParent).getLastVotedPollIndex() + 1;
        }

        // Stored before setup because setupForNextContestant reads the polls from mServerData.
        mServerData = result;

        if (!mGameInProgress) // hasn't started yet
        {
            mGameInProgress = true;
            setupForNextContestant();
        }

        // refresh the score
        GameUtils.getAnimatedScoreIfNew(mScore);
    }

    @Override
    public void doAnimateViewIn()
    {

    }


    /**
     * Finishes the play-along when the index is past the last poll; otherwise clears the turned
     * flag, shows "n / total" (index 2 of 5 polls shows 3 and /5), loads the audio without
     * autoplay and puts the chair, title, buttons and progress back to their start state.
     */
    private void setupForNextContestant()
    {
        if (mServerData != null)
        {
            int num_contestants = mServerData.data.polls.length;

            if (mCurrentContestantIndex >= num_contestants)
            {
                ((BlindsPreviewController) mParent).handlePlayalongCompleted();
            }
            else
            {
                GameConfigJson config = GameConfig.getInstance().getGameConfigJson();

                mCurrentContestantTurned = false;

                if (mArtistsSequenceLayout != null)
                {
                    mArtistsSequenceLayout.setVisibility(View.VISIBLE);
                    if (mAuditionNumber != null)
                    {
                        mAuditionNumber.setText(String.valueOf(mCurrentContestantIndex + 1));
                    }
                    if (mNumberOfAuditions != null)
                    {
                        mNumberOfAuditions.setText("/" + String.valueOf(num_contestants));
                    }
                }

                // for analytics
                EventPollJson polldata = mServerData.getPoll(mCurrentContestantIndex);
                if (polldata != null && polldata.data != null && polldata.data.contestant != null)
                {
                    EchoAnalytics.getInstance().logBlindsPreviewNext(polldata.data.contestant.id);
                }

                // stop the current player
                mMediaPlayer.stopPlayback();

                // grab the current poll JSON object and set up the view with it's data
                if (polldata != null)
                {
                    if (polldata.data != null && polldata.data.contestant != null)
                    {
                        if (polldata.data.contestant.audition != null)
                        {
                            mCurrentSongUrl = polldata.data.contestant.audition;
                            mMediaPlayer.prepareSong(mCurrentSongUrl, false);
                        }
                        if (polldata.data.contestant.short_name != null)
                        {
                            mArtistName.setText(polldata.data.contestant.short_name);
                        }
                        mContestantId = polldata.data.contestant.id;
                    }
                }

                // The spinner stays up and the play button hidden until mediaLoaded reports the
                // new song is ready.
                mProgressLoading.setVisibility(View.VISIBLE);
                mPlaybackPlayPauseImage.setVisibility(View.INVISIBLE);

                if (mHomeCoachRatings != null)
                {
                    mHomeCoachRatings.setVisibility(View.INVISIBLE);
                }

                mPlaybackControls.setVisibility(View.VISIBLE);

                // change the subtitle text
                mTitle.setText(config.voiceSingingNext);
                mTitle.setTextColor(AppContextProvider.getContext().getResources().getColor(R.color.homecoach_subtitle_grey));

                setButtonVisible(false);

                setPlayPauseToPaused(false);
                setPlaybackControlEnabled(PlaybackControl.REPEAT, false);
                setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, false);
                setPlaybackControlEnabled(PlaybackControl.SKIP, false);

                setProgressWidth(0);

                // return the chair to the not-turned position
                mTheChair.animateChair(TheChair.ChairDirection.NOT_TURNED, false);
            }
        }
    }

    /**
     * Visibility alone does not stop taps, so enabled is tied to the same flag; the label copies
     * the button's visibility.
     */
    private void setButtonVisible(boolean visible)
    {
        if (visible)
        {
            mTheButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mTheButton.setVisibility(View.INVISIBLE);
        }
        // the button's word shows and hides with it
        mTheButtonLabel.setVisibility(mTheButton.getVisibility());
        mTheButton.setEnabled(visible);
    }

    /**
     * Shows the crowd result: when turned, the first choice entry's percentage in green colouring,
     * otherwise the second entry's in red. On phones the sequence counter is hidden and the panel
     * background tinted; on tablets the percent text is coloured instead.
     */
    private void showHomeCoachRatings(boolean selected)
    {
        if (mArtistsSequenceLayout != null)
        {
            if (!Utils.isTablet())
            {
                mArtistsSequenceLayout.setVisibility(View.INVISIBLE);
            }
        }
        GameConfigJson config = GameConfig.getInstance().getGameConfigJson();

        setButtonVisible(false);
        if (!selected)
        {
            // animate the chair round even though the user didn't turn
            mTheChair.animateChair(TheChair.ChairDirection.TURNED, false);
        }

        EventPollJson polldata = mServerData.getPoll(mCurrentContestantIndex);

        mTitle.setText(selected ? config.voiceYouTurnedFor : config.voiceYouDidntTurnFor);
        mTitle.setTextColor(AppContextProvider.getContext().getResources().getColor(selected ? R.color.homecoach_subtitle_green : R.color.homecoach_subtitle_red));

        if (selected)
        {
            mResultTextPercent.setText(polldata.choice_set[0].percentage + "%");
            if (!Utils.isTablet())
            {
                mHomeCoachRatings.setBackgroundColor(AppContextProvider.getContext().getResources().getColor(R.color.homecoach_result_green_80pc));
            }
            mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG, PeopleRaterPerson.PersonColor.GREEN_RED);
            mPeopleRater.setPercent(polldata.choice_set[0].percentage);
        }
        else
        {
            mResultTextPercent.setText(polldata.choice_set[1].percentage  + "%");
            if (!Utils.isTablet())
            {
                mHomeCoachRatings.setBackgroundColor(AppContextProvider.getContext().getResources().getColor(R.color.homecoach_result_red_80pc));
            }
            mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG, PeopleRaterPerson.PersonColor.RED_GREEN);
            mPeopleRater.setPercent(polldata.choice_set[1].percentage);
        }

        if (Utils.isTablet())
        {
            mResultTextPercent.setTextColor(AppContextProvider.getContext().getResources().getColor(selected ? R.color.text_green : R.color.homecoach_subtitle_red));
        }

        if (mHomeCoachRatings != null)
        {
            mHomeCoachRatings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the current audition: hides the controls, shows the result and schedules the move to
     * the next contestant after the configured delay, with auto-play on so the next song starts
     * once loaded.
     */
    private void setupForContestantResult(boolean selected)
    {
        EchoAnalytics.getInstance().logBlindsPreviewOver(mContestantId);

        mPlaybackControls.setVisibility(View.INVISIBLE);

        showHomeCoachRatings(selected);

        // start up the pause timer
        mAutoPlayNextSong = true;
        startPauseTimer(GameConfig.getInstance().getGameConfigJson().voiceBlindsDelay);
    }

    /**
     * Runs on the handler thread when the delay ends; it advances the index and either completes
     * the play-along or sets up the next contestant. Missing server data is logged with the index
     * and also ends the play-along.
     */
    private void pauseTimerCallback()
    {
        mCurrentContestantIndex++;

        if (mServerData != null && mServerData.data != null && mServerData.data.polls != null)
        {
            int num_contestants = mServerData.data.polls.length;

            if (mCurrentContestantIndex >= num_contestants)
            {
                ((BlindsPreviewController) mParent).handlePlayalongCompleted();
            }
            else
            {
                setupForNextContestant();
            }
        }
        else
        {
            AppAnalytics.getInstance().blindPreviewPauseTimerCallbackError(mCurrentContestantIndex);
            ((BlindsPreviewController) mParent).handlePlayalongCompleted();
        }

    }

    /**
     * The icon shows the action a tap will perform: a pause icon while playing and a play icon
     * while stopped, with matching accessibility text.
     */
    private void setPlayPauseToPaused(boolean paused)
    {
        if (paused)
        {
            mPlaybackPlayPauseImage.setImageResource(R.drawable.btn_player_action_pause);
            mPlaybackPlayPauseImage.setContentDescription(AppContextProvider.getContext().getString(R.string.contentDescription_blinds_pause));
        }
        else
        {
            mPlaybackPlayPauseImage.setImageResource(R.drawable.btn_player_action_play);
            mPlaybackPlayPauseImage.setContentDescription(AppContextProvider.getContext().getString(R.string.contentDescription_blinds_play));
        }
    }

    private void setPlaybackControlEnabled(PlaybackControl control, boolean enabled)
    {
        if (control == PlaybackControl.REPEAT)
        {
            mPlaybackRepeatImage.setEnabled(enabled);
            mPlaybackRepeatImage.setClickable(enabled);
        }
        else if (control == PlaybackControl.PLAY_PAUSE)
        {
            mPlaybackPlayPauseImage.setEnabled(enabled);
            mPlaybackPlayPauseImage.setClickable(enabled);
        }
        else
        {
            mPlaybackSkipImage.setEnabled(enabled);
            mPlaybackSkipImage.setClickable(enabled);
        }
    }

    /**
     * pct is the played fraction, expected in 0 to 1; with a 400 px maximum, 0.25 gives a 100 px
     * bar, and requestLayout applies the new width.
     */
    private void setProgressWidth(float pct)
    {
        mProgressBar.getLayoutParams().width = (int) (mProgressMaxWidth * pct);
        mProgressBar.requestLayout();
    }

    /**
     * Finds the choice whose order equals choiceOrder (0 turned, 1 not turned) and votes once
     * through the controller with the current index; if no choice matches, no vote is sent.
     */
    private void doVoteCurrentContestant(int choiceOrder)
    {
        EventPollJson pollData = mServerData.getPoll(mCurrentContestantIndex);

        for (EventPollJson.EventChoiceSet choice : pollData.choice_set)
        {
            if (choice.order == choiceOrder)
            {
                ((BlindsPreviewController) mParent).voteOnPoll(choice, mCurrentContestantIndex);
                break;
            }
        }
    }

    @Override
    public void mediaPlayingFromStart(int player_id)
    {
        GameConfigJson config = GameConfig.getInstance().getGameConfigJson();

        mTitle.setText(config.voiceSingingNow);
        mTitle.setTextColor(AppContextProvider.getContext().getResources().getColor(R.color.homecoach_subtitle_grey));

        EchoAnalytics.getInstance().logBlindsPreviewAudition(mContestantId);
    }

    @Override
    public void mediaPlayedToMiddle(int player_id)
    {

    }

    @Override
    public void mediaPlayedToEnd(int player_id)
    {
        setPlayPauseToPaused(false);

        if (!mCurrentContestantTurned)
        {
            HomeCoachUtils.saveBlindPreviewDecision(mContestantId, 1);
            doVoteCurrentContestant(1);
            EchoAnalytics.getInstance().logUserDidNotTurnOnBlindsPreview(mContestantId);
        }

        // The result and auto-advance are skipped once stopCurrentPlayalong(false) has cleared
        // mGameInProgress.
        if (mGameInProgress)
        {
            setupForContestantResult(mCurrentContestantTurned);
        }

        EchoAnalytics.getInstance().logBlindsPreviewOver(mContestantId);
    }

    @Override
    public void mediaLoaded(int player_id, float seconds_total)
    {
        setPlaybackControlEnabled(PlaybackControl.PLAY_PAUSE, true);

        mProgressLoading.setVisibility(View.INVISIBLE);
        mPlaybackPlayPauseImage.setVisibility(View.VISIBLE);

        if (mAutoPlayNextSong)
        {
            EchoAnalytics.getInstance().logAuditionStarted(mContestantId);
            doPlayPauseClick();
        }
    }

    @Override
    public void mediaPlaybackTick(int player_id, float seconds_passed, float seconds_total)
    {
        // Turns the elapsed time into the bar fraction; 30 seconds of a 120 second song gives
        // 0.25.
        float pct = seconds_passed / seconds_total;
        setProgressWidth(pct);
    }

    @Override
    public void mediaStartedPlaying(int player_id)
    {

    }

    @Override
    public void mediaStoppedPlaying(int player_id)
    {

    }

    @Override
    public void mediaError(String error)
    {
        if (mParent != null)
        {
            if (mParent.getActivity() != null)
            {
                mParent.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(AppContextProvider.getContext(), R.string.homecoach_media_playback_error, Toast.LENGTH_LONG).show();

                        setPlayPauseToPaused(false);
                        mPlaybackPlayPauseImage.setEnabled(true);
                        mPlaybackPlayPauseImage.setClickable(true);
                        mPlaybackPlayPauseImage.setVisibility(View.VISIBLE);

                        mProgressLoading.setVisibility(View.INVISIBLE);
                        setProgressWidth(0);

                        mMediaPlayer.reset();
                    }
                });
            }
        }
    }

    /*
     *
     * Timer Methods
     *
     */

    private final Runnable mTimerTick = new Runnable()
    {
        @Override
        public void run()
        {
            stopPauseTimer();
            pauseTimerCallback();
        }
    };


    /**
     * Synchronized with startPauseTimer because the timer and task fields are touched both from
     * the UI path and from onDestroyView; it cancels both and sets them to null.
     */
    public synchronized void stopPauseTimer()
    {
        if (mPauseTimer != null)
        {
            mPauseTimer.cancel();
            mPauseTimer = null;
        }

        if (mPauseTimerTask != null)
        {
            mPauseTimerTask.cancel();
            mPauseTimerTask = null;
        }
    }

    /**
     * Delay is in seconds and becomes milliseconds for both the first run and the period; 3.5
     * becomes 3500 ms. Any earlier timer is cancelled first, so only one delay is pending.
     */
    public synchronized void startPauseTimer(double delay)
    {
        stopPauseTimer();

        if (mPauseTimer == null)
        {
            mPauseTimer = new Timer();

            // set the tick timer
            mPauseTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Posts to the handler so that pauseTimerCallback and its view changes do not
                    // run on the Timer's background thread.
                    mHandler.post(mTimerTick);
                }
            };

            mPauseTimer.schedule(mPauseTimerTask, (long) (delay * 1000), (long) (delay * 1000));
        }
    }

}
