/*
 * Runs the play-along screen for one blind audition, switching among three sub-states (next
 * singer, singing now, audition summary) according to the state string of each server event.
 * safeServerUpdate is the entry point. It compares each event with the previous one, then either
 * rebuilds the screen through setupForContestant or only refreshes the live turn percentage. Votes
 * go to the parent's voteOnPoll and are also stored per event and contestant through
 * HomeCoachUtils, so a later event can restore an earlier turn. After a mini reveal, a one-shot
 * Timer posts to a Handler to re-apply the last event. The update paths use layouts that
 * attachView looks up, so attachView has to have run before events arrive.
 */
package com.drarivex.homecoach.blinds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.engine.types.TheVoiceJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.PeopleRater;
import com.drarivex.homecoach.shared.PeopleRaterPerson;
import com.drarivex.homecoach.shared.TheChair;
import com.drarivex.homecoach.utils.HomeCoachUtils;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.CircleTransform;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sub-view that gets its activity and its poll voting from the inherited mParent. All screen state
 * lives in the fields below and is driven by the events passed to safeServerUpdate.
 */
public class BlindsDuringPlayAlong extends GameSubViewBase {

    /**
     * Read once when the object is built. Later code checks it for null before reading any display
     * text or the mini reveal delay.
     */
    final GameConfigJson mConfig = GameConfig.getInstance().getGameConfigJson();
    private final Resources mResources = AppContextProvider.getContext().getResources();

    private TextView mTitle = null;
    private TextView mSubTitle = null;
    private RelativeLayout mBlindsDuringLayout;
    private RelativeLayout mBlindsAuditionSummaryLayout;

    private TextView mArtistName = null;
    private ImageView mAvatar = null;
    private int mAvatarSize;

    private LinearLayout mCoach1 = null;
    private LinearLayout mCoach2 = null;
    private LinearLayout mCoach3 = null;
    private LinearLayout mCoach4 = null;
    private int mCoachAvatarSize;

    private LinearLayout mBonusLayout = null;
    private TextView mBonusTitle = null;
    private TextView mBonusPoints = null;

    private RelativeLayout mAgreeWithHomeCoachRatingsLayout = null;
    private PeopleRater mAgreeWithHomeCoachPeopleRater = null;
    private TextView mAgreementPercent = null;

    private LinearLayout mDuringHomeCoachRatings = null;
    private PeopleRater mDuringPeopleRater = null;
    private TextView mDuringHomeCoachRatingNo = null;

    private TheChair mTheChair = null;
    private ImageButton mTheButton = null;
    private View mTheButtonLabel = null;

    /**
     * Most recent event. Every setup method reads from it, and the three isNew checks compare
     * incoming events against it. onDestroyView sets it to null, which makes the next event count
     * as new.
     */
    private EventJson mLastEvent = null;

    private TextView mScore;

    /**
     * Chosen in safeServerUpdate: "blind_next" maps to SINGING_NEXT, "blind_during" to
     * SINGING_NOW, and any other state to AUDITION_SUMMARY.
     */
    public enum SubStateType {
        SINGING_NEXT,
        SINGING_NOW,
        AUDITION_SUMMARY
    }

    private SubStateType mSubState = SubStateType.SINGING_NEXT;

    /**
     * Stays -1 until a setup method copies an id from next_contestants[0] or from poll 0's
     * contestant. It keys the stored decisions and the analytics calls.
     */
    private long mContestantId = -1;

    /**
     * True once the turned look has been applied for the current contestant. A new event resets
     * it, which lets the stored vote re-apply the turned look.
     */
    private boolean mCurrentContestantTurned = false;
    /**
     * Reloaded from storage on every new event, so a turn made before the view was rebuilt is
     * still known.
     */
    private int mPreviousVote = -1; // -1 = none, 0 = TURNED, 1 = NOT_TURNED

    // Timer to mini-reveal the results after the user implicitly or explicitly turns
    private final Handler mMiniRevealHandler = new Handler();
    /**
     * Set by setupForMiniReveal and cleared only when a new event arrives. While it is true, the
     * "no" label keeps full opacity and score animation is skipped.
     */
    private boolean mMiniReveal = false;
    private Timer mMiniRevealTimer;
    private TimerTask mMiniRevealTimerTask;

    /**
     * Posted through mMiniRevealHandler, so it runs on the thread that created this object rather
     * than on the Timer's background thread, and it can therefore touch views.
     */
    private final Runnable mMiniRevealTimerTick = new Runnable() {
        public void run() {
            miniRevealTimerCallback();
        }
    };


    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_blinds_during_playalong;
    }

    /**
     * Looks up the views and keeps them, and builds the chair and both people raters inside their
     * holders. A view that is not found leaves its field null, and every later use checks that
     * field first.
     */
    @Override
    public void attachView(View v) {

        LayoutInflater inf = (LayoutInflater) AppContextProvider.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mBlindsDuringLayout = (RelativeLayout)v.findViewById(R.id.blind_during_layout);
        mBlindsAuditionSummaryLayout= (RelativeLayout)v.findViewById(R.id.homecoach_audition_summary);

        FrameLayout chairHolder = (FrameLayout)v.findViewById(R.id.chair_container);
        if (chairHolder != null) {
            // The chair needs the parent's activity, so mParent must already be set when the view
            // is attached.
            mTheChair = new TheChair(mParent.getActivity());
            mTheChair.createChair(inf, chairHolder);
        }

        mTheButton = (ImageButton)v.findViewById(R.id.the_button);
        // the button's word, shown and hidden with it
        mTheButtonLabel = v.findViewById(R.id.the_button_label);
        if (mTheButton != null) {
            // Starts disabled. Only setupForContestantSingingNow enables it, which means no turn
            // can be cast before poll 0 exists.
            mTheButton.setEnabled(false);
            mTheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EchoAnalytics.getInstance().logUserTurnedOnBlindsDuring(mContestantId);
                    mCurrentContestantTurned = true;

                    HomeCoachUtils.saveBlindDuringDecision(mLastEvent.eventid, mContestantId, 0);
                    AppAnalytics.getInstance().blindDuringVote(mLastEvent.eventid, mContestantId, 0);

                    mPreviousVote = 0;

                    // Choice order 0 is the TURNED choice of poll 0. doVoteCurrentContestant picks
                    // it by its order field, not by its array index.
                    doVoteCurrentContestant(0);
                    setupForContestantTurned();

                    DJ.getDJ().playSoundFX(DJ.SFX.CHAIRBLINDAUDITION);
                }
            });
        }

		mTitle = (TextView) v.findViewById(R.id.homecoach_title);
		mSubTitle = (TextView) v.findViewById(R.id.text_subtitle);
        mArtistName = (TextView)v.findViewById(R.id.text_artist_name);

        if (mResources != null) {
            mAvatarSize = mResources.getDimensionPixelSize(R.dimen.playalong_large_avatar_size);
        }

        ImageView avatarBackground = (ImageView)v.findViewById(R.id.contestant_background);
        if (avatarBackground != null) {
            // Both the background circle and a generic avatar are drawn right away. The real head
            // image replaces the avatar only after a turn or in the summary.
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_background_avatar).resize(mAvatarSize, mAvatarSize).transform(
                    new CircleTransform()).into(avatarBackground);
            }

        mAvatar = (ImageView)v.findViewById(R.id.contestant_avater);
        if (mAvatar != null) {
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_generic_avatar).resize(mAvatarSize, mAvatarSize).transform(
                    new CircleTransform()).into(mAvatar);
        }

        mScore = (TextView)v.findViewById(R.id.your_score_points);
        LinearLayout scoreLayout = (LinearLayout) v.findViewById(R.id.player_score_layout);
        if (scoreLayout != null) {
            // Tapping the score opens the scoreboard for a result, under the play-now request code
            // taken from the cards fragment.
            scoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
                    Activity activity = mParent.getActivity();
                    Intent intent = new Intent(activity, ScoreboardActivity.class);
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }

        mAgreeWithHomeCoachRatingsLayout = (RelativeLayout)v.findViewById(R.id.homecoach_agreement_ratings);
        if (mAgreeWithHomeCoachRatingsLayout != null) {
            // Stays hidden until a preview decision or the summary gives it a percentage to show.
            mAgreeWithHomeCoachRatingsLayout.setVisibility(View.INVISIBLE);
        }

        RelativeLayout previewRaterHolder = (RelativeLayout)v.findViewById(R.id.peoplerater_preview_container);
        if (previewRaterHolder != null) {
            // Shows how many people made the same choice as the user. Each outcome recolours it to
            // green or red shades later.
            mAgreeWithHomeCoachPeopleRater = new PeopleRater();
            mAgreeWithHomeCoachPeopleRater.createRater(inf, PeopleRaterPerson.PersonSpacing.PLAYALONG,
                    PeopleRaterPerson.PersonColor.GREEN_RED, previewRaterHolder);
            mAgreementPercent = (TextView) v.findViewById(R.id.text_percent_same);
        }

        mDuringHomeCoachRatings = (LinearLayout)v.findViewById(R.id.homecoach_during_homecoach_yes_no_ratings);
        // Shows the live yes/no split while the contestant sings. It stays hidden until the
        // singing-now setup shows it.
        if (mDuringHomeCoachRatings != null) {
            mDuringHomeCoachRatings.setVisibility(View.INVISIBLE);
        }

        RelativeLayout duringRaterHolder = (RelativeLayout)v.findViewById(R.id.peoplerater_during_container);
        if (duringRaterHolder != null) {
            mDuringPeopleRater = new PeopleRater();
            mDuringPeopleRater.createRater(inf, PeopleRaterPerson.PersonSpacing.PLAYALONG,
                    PeopleRaterPerson.PersonColor.GREEN_GREY, duringRaterHolder);
        }

        mDuringHomeCoachRatingNo = (TextView)v.findViewById(R.id.text_no);

        // The four slots line up with coach_decisions[0] to [3] in the audition summary.
        mCoach1 = (LinearLayout)v.findViewById(R.id.blind_reveal_coach1);
        mCoach2 = (LinearLayout)v.findViewById(R.id.blind_reveal_coach2);
        mCoach3 = (LinearLayout)v.findViewById(R.id.blind_reveal_coach3);
        mCoach4 = (LinearLayout)v.findViewById(R.id.blind_reveal_coach4);

        if (mResources != null) {
            mCoachAvatarSize = mResources.getDimensionPixelSize(R.dimen.blinds_coach_avatar_size);
        }

        // The bonus row is used only when all three of these views are found.
        mBonusLayout = (LinearLayout)v.findViewById(R.id.bonus_layout);
        mBonusTitle = (TextView)v.findViewById(R.id.bonus_title);
        mBonusPoints = (TextView)v.findViewById(R.id.bonus_points);
    }

    /**
     * Fills one coach slot. coachAgreed is true when the coach's turned flag matches the user's.
     * For example, if the user turned, the coach turned and the match points are 10, the slot
     * shows 10 at full opacity. If the coach did not turn, the slot shows 0 and its name and
     * avatar are dimmed to 0.4.
     */
    public void updateCoach(LinearLayout coach, TheVoiceJson.EventTheVoiceCoachData data, int score, boolean userTurned) {
        Boolean coachAgreed = userTurned == data.turned;

        // name
        TextView name = (TextView) coach.findViewById(R.id.coach_name);
        if (name != null) {
            name.setText(data.name);
            name.setAlpha(coachAgreed ? 1.0f : 0.4f);
        }

        // score
        TextView scoreValue = (TextView) coach.findViewById(R.id.coach_score);
        if (scoreValue != null) {
            if(coachAgreed) {
                scoreValue.setText(String.valueOf(score));
            } else {
                scoreValue.setText(String.valueOf(0));
            }
        }

        // avatar bg
        ImageView avatarBG = (ImageView) coach.findViewById(R.id.coach_avatar_bg);
        if (avatarBG != null) {
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_background_avatar).resize(mCoachAvatarSize, mCoachAvatarSize)
                    .transform(new CircleTransform()).into(avatarBG);
        }

        // avatar image
        ImageView avatarImage = (ImageView) coach.findViewById(R.id.coach_avatar);
        if (avatarImage != null && data.head_image != null && !data.head_image.isEmpty()) {
            Picasso.with(AppContextProvider.getContext()).load(ParamStringUtils.createParamUrl(data.head_image, mCoachAvatarSize, mCoachAvatarSize))
                    .transform(new CircleTransform()).into(avatarImage);
            // The border colour follows the coach's own decision (green for turned, red for not),
            // not whether the coach agreed with the user.
            avatarImage.setBackgroundResource(data.turned ? R.drawable.circle_avatar_bg_green : R.drawable.circle_avatar_bg_red);
        }

        // avatar holder
        FrameLayout holder = (FrameLayout) coach.findViewById(R.id.avatar_holder);
        if (holder != null) {
            holder.setAlpha(coachAgreed ? 1.0f : 0.4f);
        }
    }

    @Override
    public void onDestroyView() {
        mLastEvent = null;
        stopMiniRevealTimer();
    }

    /**
     * True when there is no previous event. Otherwise it is true only when both states are
     * non-null and differ, ignoring case. For example, "blind_next" followed by "BLIND_NEXT" is
     * not new, and a null state on either side is not new.
     */
    public boolean isNewState(EventJson newEvent) {
        return mLastEvent == null || mLastEvent.state != null && newEvent.state != null &&
                !mLastEvent.state.equalsIgnoreCase(newEvent.state);
    }

    /**
     * True only when both events carry at least one poll and the ids of their first polls differ.
     * An event with no polls therefore never counts as a new poll.
     */
    public boolean isNewPollId(EventJson newEvent) {
        return mLastEvent != null &&
                mLastEvent.data != null &&
                mLastEvent.data.polls != null &&
                mLastEvent.data.polls.length > 0 &&
                newEvent.data != null &&
                newEvent.data.polls != null &&
                newEvent.data.polls.length > 0 &&
                mLastEvent.data.polls[0].id != newEvent.data.polls[0].id;
    }

    /**
     * Same rule as isNewPollId, applied to the first next contestant. A change of upcoming singer
     * inside the same state still rebuilds the screen.
     */
    public boolean isNewNextContestant(EventJson newEvent) {
        return mLastEvent != null &&
                mLastEvent.data != null &&
                mLastEvent.data.next_contestants != null &&
                mLastEvent.data.next_contestants.length > 0 &&
                newEvent.data != null &&
                newEvent.data.next_contestants != null &&
                newEvent.data.next_contestants.length > 0 &&
                mLastEvent.data.next_contestants[0].id != newEvent.data.next_contestants[0].id;
    }

    @Override
    public void safeServerUpdate(EventJson ev) {
        // A null event is ignored entirely, including the score animation.
        if (ev != null) {
            boolean is_new = false;

            // Any one of the three changes resets the reveal and turned flags, so the next
            // contestant starts untouched.
            if (isNewState(ev) || isNewPollId(ev) || isNewNextContestant(ev)) {
                mMiniReveal = false;
                mCurrentContestantTurned = false;
                is_new = true;
            }

            // Stored before any setup runs, because every setup method reads mLastEvent rather
            // than taking the event as a parameter.
            mLastEvent = ev;

            if (is_new) {
                // The match is exact here, so any state other than these two strings selects the
                // summary.
                if (mLastEvent.state.equals("blind_next")) {
                    mSubState = SubStateType.SINGING_NEXT;
                    EchoAnalytics.getInstance().logBlindsDuringNext(mContestantId);
                } else if (mLastEvent.state.equals("blind_during")) {
                    mSubState = SubStateType.SINGING_NOW;
                    EchoAnalytics.getInstance().logBlindsDuringSingingNow(mContestantId);
                } else {
                    mSubState = SubStateType.AUDITION_SUMMARY;
                    EchoAnalytics.getInstance().logBlindsDuringReveal(mContestantId);
                }

                // Runs before the decision lookup because the singing setups update mContestantId,
                // and the lookup below uses that id as its key.
                setupForContestant();

                // Returns -1 when nothing is stored for this event and contestant.
                mPreviousVote = HomeCoachUtils.getBlindDuringDecision(ev.eventid, mContestantId, -1);

                if (mSubState == SubStateType.SINGING_NOW) {
                    // if the user hasn't voted for this contestant yet, vote "NO"
                    if (mPreviousVote == -1) {
                        doVoteCurrentContestant(1);

                        HomeCoachUtils.saveBlindDuringDecision(ev.eventid, mContestantId, 1);
                        AppAnalytics.getInstance().blindDuringVote(ev.eventid, mContestantId, 1);
                        mPreviousVote = 1;
                    }
                }

                // Sets both layouts directly, in addition to whatever the setup method has done.
                if (mSubState == SubStateType.AUDITION_SUMMARY) {
                    mBlindsDuringLayout.setVisibility(View.INVISIBLE);
                    mBlindsAuditionSummaryLayout.setVisibility(View.VISIBLE);
                } else {
                    mBlindsDuringLayout.setVisibility(View.VISIBLE);
                    mBlindsAuditionSummaryLayout.setVisibility(View.INVISIBLE);
                }
            } else if (mSubState == SubStateType.AUDITION_SUMMARY) {
                // Re-rendered on every repeat event. The setup returns early until the event
                // carries four coach decisions and a result, so the summary fills in once they
                // arrive.
                setupForContestantAuditionSummary();
            } else if (mSubState == SubStateType.SINGING_NOW) {
                // On a repeat event while singing, only the live turned percentage is refreshed,
                // taken from choice 0 of poll 0.
                EventPollJson pollData = mLastEvent.getPoll(0);
                int turned_pct = pollData.choice_set[0].percentage;
                mDuringPeopleRater.setPercent(turned_pct);

                if (!mMiniReveal) {
                    // Keeps "no" faded until the mini reveal, which restores full opacity.
                    mDuringHomeCoachRatingNo.setAlpha(0.25f);
                }

                // lock in another stat for this contestant/event if the user has turned previously
                if (mPreviousVote == 0 && !mCurrentContestantTurned) {
                    // After a new event, mPreviousVote of 0 loaded from storage re-applies the
                    // turned look on the first repeat event, because the new-event branch cleared
                    // the flag.
                    mCurrentContestantTurned = true;
                    setupForContestantTurned();
                }
            }

            // Score animation waits until the mini reveal has been cleared by a new event.
            if( !isMiniRevealShowing() ) {
                GameUtils.getAnimatedScoreIfNew(mScore);
            }
        }
    }

    @Override
    public void doAnimateViewIn() {
    }

    /**
     * Shows the other players' choices for the current singer, then schedules one more update
     * after the configured delay. The screen must already be in the singing-now setup, since this
     * re-uses its views.
     */
    public void setupForMiniReveal() {
        mMiniReveal = true;

        // if the user didn't turn, then make them turn
        if (!mCurrentContestantTurned) {
            EchoAnalytics.getInstance().logUserDidNotTurnOnBlindsDuring(mContestantId);
            // Turns the chair toward the user with a false flag and casts no vote. If nothing was
            // stored earlier, the NO vote was already placed when singing began.
            setupForContestantSelected(false);
        }

        // Passes the same event object, so none of the isNew checks fire and the repeat branch
        // runs with mMiniReveal already set.
        safeServerUpdate(mLastEvent);

        if (mDuringPeopleRater != null) {
            // Switches the rater from the green-white used while singing to green-red for the
            // reveal.
            mDuringPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                    PeopleRaterPerson.PersonColor.GREEN_RED);
        }

        if (mDuringHomeCoachRatings != null) {
            mDuringHomeCoachRatings.setVisibility(View.VISIBLE);
        }

        if (mDuringHomeCoachRatingNo != null) {
            mDuringHomeCoachRatingNo.setAlpha(1.0f);
        }

        if (mAgreeWithHomeCoachRatingsLayout != null) {
            mAgreeWithHomeCoachRatingsLayout.setVisibility(View.INVISIBLE);
        }

        if (mConfig != null) { // mini reveal for the configured delay
            // The int cast applies to the config value before the multiply, so any fraction is
            // dropped first. For example, a value of 3 gives a 3000 ms delay.
            startMiniRevealTimer((int) mConfig.voiceBlindsDurDelay * 1000);
        }
    }

    public boolean isMiniRevealShowing() {
        return mMiniReveal;
    }

    /**
     * Hides and disables the button, then moves the chair to TURNED with the given flag. Callers
     * pass true for the user's own turn and false for a forced one.
     */
    private void setupForContestantSelected(boolean turned) {
        if (mTheButton != null) {
            mTheButton.setVisibility(View.INVISIBLE);
            mTheButtonLabel.setVisibility(View.INVISIBLE);
            mTheButton.setEnabled(false);
        }

        if (mTheChair != null) {
            mTheChair.animateChair(TheChair.ChairDirection.TURNED, turned);
        }
    }

    /**
     * Shows the upcoming singer and, if the user saw a preview, how many others made the same
     * preview choice. It returns without changes unless there is a first next contestant, config
     * and resources.
     */
    private void setupForContestantSingingNext() {
        if (mLastEvent == null || mLastEvent.data == null || mLastEvent.data.next_contestants == null
                || mLastEvent.data.next_contestants.length == 0
                || mLastEvent.data.next_contestants[0] == null || mConfig == null || mResources == null) {
            return;
        }

        if (mTitle != null) {
            mTitle.setText(mConfig.voiceTitleBlindsDuringSingingNext);
        }

        if (mBlindsAuditionSummaryLayout != null ) {
            mBlindsAuditionSummaryLayout.setVisibility(View.INVISIBLE);
        }
        if (mBlindsDuringLayout != null ) {
            mBlindsDuringLayout.setVisibility(View.VISIBLE);
        }

        TheVoiceJson.EventContestantData contestant = mLastEvent.data.next_contestants[0];
        // The id comes from the next-contestant list here, while during singing it comes from poll
        // 0.
        mContestantId = contestant.id;

        if (mDuringHomeCoachRatings != null) {
            mDuringHomeCoachRatings.setVisibility(View.INVISIBLE);
        }

        if (mTheButton != null) {
            mTheButton.setEnabled(false);
            mTheButton.setVisibility(View.INVISIBLE);
            mTheButtonLabel.setVisibility(View.INVISIBLE);
        }

        if (mArtistName != null) {
            mArtistName.setText(contestant.short_name);
        }

        if (mAvatar != null ) {
            Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_generic_avatar).placeholder(
                        R.drawable.circle_black).transform(new CircleTransform()).into(mAvatar);
        }

        // Preview decisions are keyed only by contestant. -1 means no preview was seen and 0 means
        // the user turned in the preview.
        int blindPreviewDecision = HomeCoachUtils.getBlindPreviewDecision(mContestantId, -1);

        if (blindPreviewDecision == -1) {
            // if they haven't seen a preview, they won't have an opinion about what
            // the All agreed
            if (mAgreeWithHomeCoachRatingsLayout != null) {
                mAgreeWithHomeCoachRatingsLayout.setVisibility(View.INVISIBLE);
            }

            if (mSubTitle != null) {
                mSubTitle.setTextColor(mResources.getColor(R.color.homecoach_subtitle_grey));
                mSubTitle.setText(mConfig.voiceSingingNext);
            }
        } else if (mLastEvent.data.results != null && mLastEvent.data.results.length != 0 &&
                mLastEvent.data.results[0].choice_set != null && mLastEvent.data.results[0].choice_set.length > 1) {

            boolean turned = (blindPreviewDecision == 0) ? true : false;

            if (mSubTitle != null) {
                mSubTitle.setText(turned ? mConfig.voiceInPreviewYouTurned : mConfig.voiceInPreviewYouDidntTurn);
                mSubTitle.setTextColor(mResources.getColor(turned ? R.color.homecoach_subtitle_green :
                        R.color.homecoach_subtitle_red));
            }

            EventJson.EventResult blindPreviewResults = mLastEvent.data.results[0];

            if (turned) {
                // Turned users see choice 0's percentage. For example, if 62% turned in the
                // preview, the panel shows "62%".
                int percent = blindPreviewResults.choice_set[0].percentage;

                if (mAgreementPercent != null) {
                    mAgreementPercent.setText(percent + "%");
                    // On tablets the percent text is coloured. On phones the panel background is
                    // coloured instead.
                    if(Utils.isTablet()) {
                        mAgreementPercent.setTextColor(mAgreementPercent.getResources().getColor(R.color.homecoach_green));
                    }
                }

                if (!Utils.isTablet() && mAgreeWithHomeCoachRatingsLayout != null ) {
                    mAgreeWithHomeCoachRatingsLayout.setBackgroundColor(mResources.getColor(R.color.homecoach_result_green_80pc));
                }

                if(mAgreeWithHomeCoachPeopleRater != null) {
                    mAgreeWithHomeCoachPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                            Utils.isTablet() ? PeopleRaterPerson.PersonColor.GREEN_WHITE : PeopleRaterPerson.PersonColor.GREEN_GREY);
                    mAgreeWithHomeCoachPeopleRater.setPercent(percent);
                }
            } else {
                // Not-turned users see choice 1's percentage directly, unlike the summary, which
                // works it out from choice 0.
                int percent = blindPreviewResults.choice_set[1].percentage;
                if (mAgreementPercent != null) {
                    mAgreementPercent.setText(percent + "%");
                    if(Utils.isTablet()) {
                        mAgreementPercent.setTextColor(mResources.getColor(R.color.red));
                    }
                }

                if (!Utils.isTablet() && mAgreeWithHomeCoachRatingsLayout != null) {
                    mAgreeWithHomeCoachRatingsLayout.setBackgroundColor(mResources.getColor(R.color.homecoach_result_red_80pc));
                }

                if(mAgreeWithHomeCoachPeopleRater != null) {
                    mAgreeWithHomeCoachPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                            Utils.isTablet() ? PeopleRaterPerson.PersonColor.RED_WHITE : PeopleRaterPerson.PersonColor.RED_GREY);
                    mAgreeWithHomeCoachPeopleRater.setPercent(percent);
                }
            }

            if (mAgreeWithHomeCoachRatingsLayout != null) {
                mAgreeWithHomeCoachRatingsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets up live voting from poll 0: contestant id and name, the starting turned percentage,
     * title texts, and the turn button. It returns without changes if there is no event or no poll
     * 0.
     */
    private void setupForContestantSingingNow() {
        if (mLastEvent == null) {
            return;
        }

        EventPollJson pollData = mLastEvent.getPoll(0);
        if (pollData == null) {
            return;
        }

        if (mBlindsAuditionSummaryLayout != null ) {
            mBlindsAuditionSummaryLayout.setVisibility(View.INVISIBLE);
        }

        if (mBlindsDuringLayout != null ) {
            mBlindsDuringLayout.setVisibility(View.VISIBLE);
        }

        // Resets the avatar to the generic image, since the head image is shown only after a turn.
        Picasso.with(AppContextProvider.getContext()).load(R.drawable.artist_generic_avatar).placeholder(
                R.drawable.circle_black).transform(new CircleTransform()).into(mAvatar);

        if (pollData.data != null) {
            if (pollData.data.contestant != null) {
                mContestantId = pollData.data.contestant.id;
                if (mArtistName != null) {
                    mArtistName.setText(pollData.data.contestant.short_name);
                }
            }

            if (pollData.choice_set != null && pollData.choice_set.length > 0) {
                // Choice 0 holds the turned share. For example, a value of 40 fills the rater to
                // 40 percent.
                int turned_pct = pollData.choice_set[0].percentage;

                if(mDuringPeopleRater != null) {
                    mDuringPeopleRater.setPercent(turned_pct);
                    mDuringPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                            PeopleRaterPerson.PersonColor.GREEN_WHITE);
                }

                if (mDuringHomeCoachRatings != null) {
                    mDuringHomeCoachRatings.setVisibility(View.VISIBLE);
                }

                if (mAgreeWithHomeCoachRatingsLayout != null) {
                    mAgreeWithHomeCoachRatingsLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (mConfig != null) {
            if (mTitle != null) {
                mTitle.setText(mConfig.voiceTitleBlindsDuringPlayalong);
            }

            if (mSubTitle != null && mResources != null) {
                mSubTitle.setText(mConfig.voiceSingingNow);
                mSubTitle.setTextColor(mResources.getColor(R.color.homecoach_subtitle_grey));
            }
        }

        // The only place that enables the turn button. Every other path hides and disables it.
        if (mTheButton != null) {
            mTheButton.setEnabled(true);
            mTheButton.setVisibility(View.VISIBLE);
            mTheButtonLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on mSubState to the matching setup method. For the next and singing-now states it
     * then resets the chair to NOT_TURNED, so each new singer starts with the chair facing away.
     */
    private void setupForContestant() {
        if (mLastEvent == null) {
            return;
        }

        boolean shouldAnimateChair = true;
        if (mSubState == SubStateType.SINGING_NEXT) {
            setupForContestantSingingNext();
        } else if (mSubState == SubStateType.SINGING_NOW) {
            setupForContestantSingingNow();
        } else if (mSubState == SubStateType.AUDITION_SUMMARY) {
            setupForContestantAuditionSummary();
            // The summary leaves the chair as it was at the end of singing.
            shouldAnimateChair = false;
        }

        if (shouldAnimateChair && mTheChair != null) {
            mTheChair.animateChair(TheChair.ChairDirection.NOT_TURNED, false);
        }
    }

    private void setupForContestantAuditionSummary() {
        // Returns without changes unless the event has at least four coach decisions and a first
        // result with a contestant and at least one choice, plus config and resources.
        if (mLastEvent == null || mLastEvent.data == null || mLastEvent.data.coach_decisions == null ||
                mLastEvent.data.coach_decisions.length < 4 || mLastEvent.data.results == null ||
                mLastEvent.data.results[0] == null || mLastEvent.data.results[0].data == null ||
                mLastEvent.data.results[0].data.contestant == null || mLastEvent.data.results[0].choice_set == null ||
                mLastEvent.data.results[0].choice_set.length < 1 || mConfig == null || mResources == null) {
            return;
        }

        if (mTitle != null) {
            mTitle.setText(mConfig.voiceTitleBlindsDuringSummary);
        }

        if (mBlindsDuringLayout != null) {
            mBlindsAuditionSummaryLayout.setVisibility(View.VISIBLE);
        }

        if (mBlindsDuringLayout != null) {
            mBlindsDuringLayout.setVisibility(View.INVISIBLE);
        }

        if (mAgreeWithHomeCoachRatingsLayout != null) {
            mAgreeWithHomeCoachRatingsLayout.setVisibility(View.VISIBLE);
        }

        if (mDuringHomeCoachRatings != null) {
            mDuringHomeCoachRatings.setVisibility(View.INVISIBLE);
        }

        // The summary uses the server's user_turned flag rather than the local
        // mCurrentContestantTurned.
        boolean turned = mLastEvent.data.user_turned;

        if (mSubTitle != null) {
            mSubTitle.setText(turned ? mConfig.voiceYouTurnedFor : mConfig.voiceYouDidntTurnFor);
            mSubTitle.setTextColor(mResources.getColor(turned ? R.color.homecoach_subtitle_green :
                    R.color.homecoach_subtitle_red));
        }

        EventJson.EventResult lastAudition = mLastEvent.data.results[0];

        if (turned) {
            // Agreement comes from choice 0 alone. For example, if 70% turned, a user who turned
            // sees 70% and a user who did not turn sees 100 - 70 = 30%.
            int percent = lastAudition.choice_set[0].percentage;

            if (mAgreementPercent != null) {
                mAgreementPercent.setText(percent + "%");
                if(Utils.isTablet()) {
                    mAgreementPercent.setTextColor(mAgreementPercent.getResources().getColor(R.color.homecoach_green));
                }
            }

            if (mAgreeWithHomeCoachRatingsLayout != null && !Utils.isTablet()) {
                mAgreeWithHomeCoachRatingsLayout.setBackgroundColor(mResources.getColor(R.color.homecoach_result_green_80pc));
            }

            if(mAgreeWithHomeCoachPeopleRater != null) {
                mAgreeWithHomeCoachPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.GREEN_WHITE : PeopleRaterPerson.PersonColor.GREEN_GREY);
                mAgreeWithHomeCoachPeopleRater.setPercent(percent);
            }

        } else {
            int percent = 100 - lastAudition.choice_set[0].percentage;

            if (mAgreementPercent != null) {
                mAgreementPercent.setText(percent + "%");
                if(Utils.isTablet()) {
                    mAgreementPercent.setTextColor(mAgreementPercent.getResources().getColor(R.color.red));
                }
            }

            if (mAgreeWithHomeCoachRatingsLayout != null && !Utils.isTablet()) {
                mAgreeWithHomeCoachRatingsLayout.setBackgroundColor(AppContextProvider.getContext().getResources().getColor(R.color.homecoach_result_red_80pc));
            }

            if(mAgreeWithHomeCoachPeopleRater != null) {
                mAgreeWithHomeCoachPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.PLAYALONG,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.RED_WHITE : PeopleRaterPerson.PersonColor.RED_GREY);
                mAgreeWithHomeCoachPeopleRater.setPercent(percent);
            }
        }

        if (mArtistName != null) {
            mArtistName.setText(lastAudition.data.contestant.short_name);
        }

        // The head image must be non-empty to be loaded. Otherwise the avatar keeps its current
        // image.
        if (mAvatar !=null && !lastAudition.data.contestant.head_image.isEmpty() ) {
            Picasso.with(AppContextProvider.getContext()).load(ParamStringUtils.createParamUrl(lastAudition.data.contestant.head_image,
                    mAvatarSize, mAvatarSize)).fit().placeholder(R.drawable.circle_black).transform(
                    new CircleTransform()).into(mAvatar);
        }

        // Example event.data
        // "next_contestants": [ ... ] -> next_contestants[0] = person 1
        // "coach_decisions": [ {" ... ] -> coach_decisions[0] = coach 1, etc..
        // "results": [ ... ] -> results[0] contains the result stats and info about the contestant


        // for each coach, show their avatar with a border and their name. Highlight them in green
        // if they turned (or red if they didn't). Show the appropriate score in large text below
        // the avi (if they agree).
        int scorePerCoach = mLastEvent.data.coach_match_points;

        TheVoiceJson.EventTheVoiceCoachData[] decisions = mLastEvent.data.coach_decisions;
        // Exactly four slots are filled; the guard above ensures at least four decisions exist,
        // and any extra decisions are ignored.
        updateCoach(mCoach1, decisions[0], scorePerCoach, turned);
        updateCoach(mCoach2, decisions[1], scorePerCoach, turned);
        updateCoach(mCoach3, decisions[2], scorePerCoach, turned);
        updateCoach(mCoach4, decisions[3], scorePerCoach, turned);

        if(mBonusLayout != null && mBonusPoints != null && mBonusTitle != null) {
            // The bonus row appears only when the event flags a preview bonus. Its title and
            // colour follow the user's own turn.
            if(mLastEvent.data.show_preview_bonus) {
                mBonusTitle.setText(turned ? mConfig.voiceBonusTurnedInPreview : mConfig.voiceBonusDidntTurnInPreview);
                mBonusTitle.setTextColor(turned ?
                        mResources.getColor(R.color.homecoach_subtitle_green) :
                        mResources.getColor(R.color.homecoach_subtitle_red));
                mBonusPoints.setText(String.valueOf(mLastEvent.data.preview_bonus));
                mBonusLayout.setVisibility(View.VISIBLE);
            } else {
                mBonusLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies the turned look: hides the button, turns the chair with a true flag, shows the "you
     * turned for" subtitle and loads the contestant's head image from poll 0. The image step is
     * skipped when the poll, its contestant or the image path is missing or empty.
     */
    private void setupForContestantTurned() {
        if (mTheButton != null) {
            mTheButton.setVisibility(View.INVISIBLE);
            mTheButtonLabel.setVisibility(View.INVISIBLE);
            mTheButton.setEnabled(false);
        }

        if (mTheChair != null) {
            mTheChair.animateChair(TheChair.ChairDirection.TURNED, true);
        }

        if (mSubTitle != null && mConfig != null && mResources != null) {
            mSubTitle.setText(mConfig.voiceYouTurnedFor);
            mSubTitle.setTextColor(mResources.getColor(R.color.homecoach_subtitle_green));
        }

        if (mLastEvent == null || mAvatar == null) {
            return;
        }

        EventPollJson poll = mLastEvent.getPoll(0);
        if (poll == null || poll.data == null || poll.data.contestant == null ||
                poll.data.contestant.head_image.isEmpty()) {
            return;
        }

        Picasso.with(AppContextProvider.getContext()).load(ParamStringUtils.createParamUrl(poll.data.contestant.head_image,
                mAvatarSize, mAvatarSize)).placeholder(R.drawable.circle_black).transform(
                new CircleTransform()).into(mAvatar);
    }

    /**
     * Sends the first choice of poll 0 whose order equals choiceorder to the parent. If no choice
     * matches, nothing is sent.
     */
    private void doVoteCurrentContestant(int choiceorder) { // 0 = TURNED, 1 = NOT_TURNED
        if (mLastEvent == null || mParent == null) {
            return;
        }

        EventPollJson polldata = mLastEvent.getPoll(0);
        for (EventPollJson.EventChoiceSet choice : polldata.choice_set ) {
            if (choice.order == choiceorder) {
                mParent.voteOnPoll(choice);
                break;
            }
        }
    }

    /**
     * Cancels both the Timer and its task and drops them. It is synchronized together with
     * startMiniRevealTimer, so a start and a stop cannot interleave.
     */
    public synchronized void stopMiniRevealTimer() {
        if(mMiniRevealTimer != null) {
            mMiniRevealTimer.cancel();
            mMiniRevealTimer = null;
        }
        if(mMiniRevealTimerTask != null) {
            mMiniRevealTimerTask.cancel();
            mMiniRevealTimerTask = null;
        }
    }

    /**
     * Schedules a single run after delayMS milliseconds. Stopping first means at most one reveal
     * tick is pending at a time.
     */
    public synchronized void startMiniRevealTimer(int delayMS) {
        stopMiniRevealTimer();

        if(mMiniRevealTimer == null) {
            mMiniRevealTimer = new Timer();
            mMiniRevealTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread only posts to the Handler. The view work happens in
                    // mMiniRevealTimerTick on the Handler's thread.
                    mMiniRevealHandler.post(mMiniRevealTimerTick);
                }
            };

            mMiniRevealTimer.schedule(mMiniRevealTimerTask, delayMS);
        }
    }

    /**
     * Drops the finished timer, then re-applies the last event. mMiniReveal stays set, so this
     * again takes the repeat branch and skips the score animation.
     */
    private void miniRevealTimerCallback() {
        stopMiniRevealTimer();
        safeServerUpdate(mLastEvent);
    }
}
