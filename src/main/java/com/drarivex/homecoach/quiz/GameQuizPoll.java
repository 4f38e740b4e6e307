/*
 * Shows one trivia or poll question with up to four answer choices, a countdown bar for timed
 * trivia, a waiting overlay and the revealed results. Server data arrives through
 * safeServerUpdate, which replaces the stored event only when its state or poll id changes and
 * then calls setupForNextQuestion to fill the choices, start the timer and jump to the reveal if
 * the user already voted. Taps come back through userClickedQuizChoice, which votes via the
 * parent, saves the chosen choice id and switches to the reveal display. Preferences keyed by
 * event id and poll id remember answered, seen and timed-out questions across updates and view
 * rebuilds. The countdown runs on a java.util.Timer whose task posts each tick to mHandler, and
 * attachView must run before any update because it creates the views and the four choices.
 */
package com.drarivex.homecoach.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameQuizPoll extends GameSubViewBase implements GameQuizChoiceListener {
    /**
     * Tick period of the countdown; each tick subtracts exactly this amount from mMSLeft, so the
     * bar updates four times a second.
     */
    private final int COUNTDOWN_DELAY_MS = 250;
    /**
     * Fallback trivia duration, read from the game config when this object is built and used
     * whenever a poll's own time is not positive.
     */
    private final int DEFAULT_MAX_TIME_MS = GameConfig.getInstance().getGameConfigJson().triviaMaxTimeInMillis;

    private FrameLayout mTimerHolder = null;
    private View mTimeLeft = null;
    private RelativeLayout mTimesUpHolder = null;
    private FrameLayout mLayoutWaiting;
    private TextView mTextWaitSubtitle;
    private TextView mTitle;
    private TextView mQuestion = null;

    private TextView mHomeCoachTitle;
    private ImageView mHeaderImage;
    private TextView mHeadingTitle;
    /**
     * Holders found in attachView, index-aligned with mQuizChoices, so position i in both lists
     * refers to the same on-screen choice.
     */
    private final ArrayList<FrameLayout> mQuizChoiceHolders = new ArrayList<>();
    private final ArrayList<GameQuizChoice> mQuizChoices = new ArrayList<>();
    /**
     * Position of the user's saved vote within the current choice set, or -1 when there is none;
     * it is always re-derived from preferences, never set directly from a tap.
     */
    private int mUserChoiceIndex = -1;

    private Resources  mResources;

    private TextView mScore;

    /**
     * mMaxTime is the full length of the current timed question and mMSLeft the time remaining;
     * their ratio drives the bar width.
     */
    private int mMaxTime = DEFAULT_MAX_TIME_MS;
    private int mMSLeft = DEFAULT_MAX_TIME_MS;
    /**
     * Receives the ticks posted from the Timer thread so view updates run on this handler's
     * thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mCountdownTimer;
    private TimerTask mCountdownTimerTask;
    /**
     * True only for a trivia question that is unanswered, not in reveal mode and not previously
     * timed out; it gates the countdown and rejects taps after time runs out.
     */
    private boolean mTimedPoll = false;

    /**
     * Last accepted server event; every poll, choice and id getter below reads from it.
     */
    private EventJson mServerData = null;

    public GameQuizPoll() {
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_quiz_poll;
    }

    /**
     * Finds all views, builds one GameQuizChoice per holder with the colour at the same position
     * in ChoiceColor, and wires the score area to the scoreboard.
     */
    @Override
    public void attachView(View view) {
        mResources = AppContextProvider.getContext().getResources();
        LayoutInflater inf = (LayoutInflater) AppContextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTimerHolder = (FrameLayout)view.findViewById(R.id.layout_timer);
        mTimeLeft = view.findViewById(R.id.timeleft);
        mTimesUpHolder = (RelativeLayout)view.findViewById(R.id.layout_times_up);

        mLayoutWaiting = (FrameLayout)view.findViewById(R.id.layout_waiting);
        mTextWaitSubtitle = (TextView)view.findViewById(R.id.text_wait_subtitle);
        // Hiding reads neither the parent's quiz type nor server data, so it works before the
        // first update.
        showWaitingOverlay(false);

        mTitle =  (TextView)view.findViewById(R.id.text_title);
        mQuestion = (TextView)view.findViewById(R.id.text_question);

        // Each choice is created inside its own holder layout
        mQuizChoiceHolders.add( (FrameLayout) view.findViewById(R.id.layout_choice_1));
        mQuizChoiceHolders.add( (FrameLayout) view.findViewById(R.id.layout_choice_2));
        mQuizChoiceHolders.add( (FrameLayout) view.findViewById(R.id.layout_choice_3));
        mQuizChoiceHolders.add( (FrameLayout) view.findViewById(R.id.layout_choice_4));

        for(int i=0; i < mQuizChoiceHolders.size(); i++) {
            GameQuizChoice.ChoiceColor color = GameQuizChoice.ChoiceColor.values()[i];

            // Create Choices
            GameQuizChoice new_choice = new GameQuizChoice();
            new_choice.setListener(this);
            new_choice.createChoice(inf, mQuizChoiceHolders.get(i));
            new_choice.setColor(color);
            new_choice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);
            new_choice.setChoiceIndex(i);

            mQuizChoices.add(new_choice);
        }

        mHomeCoachTitle = (TextView)view.findViewById(R.id.homecoach_title);
        mHeadingTitle = (TextView)view.findViewById(R.id.text_quiz_title);
        mHeaderImage = (ImageView)view.findViewById(R.id.presenter_avatar);

        mScore = (TextView) view.findViewById(R.id.your_score_points);

        LinearLayout scoreLayout = (LinearLayout) view.findViewById(R.id.player_score_layout);

        // The layout may not contain a score area; when it does, a tap opens ScoreboardActivity
        // for a result, using the REQUEST_PLAY_NOW code and the parent's activity.
        if (scoreLayout != null) {
            scoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int resultCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
                    Activity activity = mParent.getActivity();
                    Intent i = new Intent(activity, ScoreboardActivity.class);

                    activity.startActivityForResult(i, resultCode);
                }
            });
        }
    }

    /**
     * Tears down state tied to the inflated views.
     */
    @Override
    public void onDestroyView() {
        // Stop the timer before the views it updates are released
        stopCountdownTimer();

        // Cleanup
        mTimerHolder = null;
        mTimesUpHolder = null;
        mServerData = null;
        mQuestion = null;
        // Clearing both lists matters because attachView appends to them; without this a second
        // attach would leave eight choices instead of four.
        mQuizChoices.clear();
        mQuizChoiceHolders.clear();
    }

    /**
     * Shows or hides the "waiting for reveal" overlay; when shown, its subtitle is the trivia
     * string for trivia quizzes and the poll string otherwise.
     */
    private void showWaitingOverlay(boolean show) {
        if(show) {
            mLayoutWaiting.setVisibility(View.VISIBLE);

            String subtitle;

            if (((GameQuizController)mParent).getQuizType() == GameQuizController.QuizType.TRIVIA)
                subtitle = mResources.getString(R.string.quiz_waitreveal_trivia);
            else
                subtitle = mResources.getString(R.string.quiz_waitreveal_poll);

            mTextWaitSubtitle.setText(subtitle);
        } else
            mLayoutWaiting.setVisibility(View.GONE);
    }

    private boolean isRevealMode() {
        return ((GameQuizController)mParent).isRevealMode();
    }

    /**
     * Reads poll 0 straight from the event, not through getPoll, so it does not depend on reveal
     * mode. Example: show_result 1 and a saved vote at index 2 reveals at once; show_result 0
     * waits for reveal mode.
     */
    private boolean isInstantReveal() {
        // Reveal right away if the poll allows it and the user has answered or ran out of time
        EventPollJson poll = mServerData.getPoll(0);
        return (poll != null && (poll.show_result == 1 || poll.show_result == -1) && ((mUserChoiceIndex >= 0) || userRanOutOfTimeForPoll()));
    }

    /**
     * True once the parent is in reveal mode or the current poll allows an instant reveal.
     */
    private boolean shouldRevealAnswer() {
            return isRevealMode() || isInstantReveal();
    }

    @Override
    public void doAnimateViewIn() {
    }

    /**
     * Rebuilds the screen only for a new state or poll. Example: two updates both in state
     * "live_trivia" with poll id 17 skip the rebuild, and only the score and any poll reveal
     * refresh.
     */
    @Override
    public void safeServerUpdate(EventJson result) {
        if (result != null) {
            // Runs on every non-null update, even when nothing else changes.
            GameUtils.getAnimatedScoreIfNew(mScore);

            long pollid;

            // In reveal mode the id comes from the first result entry, otherwise from poll 0,
            // matching how getPollID reads the stored event.
            if (isRevealMode())
                pollid = result.data.results[0].id;
            else
                pollid = result.getPollID(0);

            // Stays -1 when nothing is stored, but the null check below already forces a rebuild
            // in that case.
            long prevpollid = -1;

            if (mServerData != null)
                if (isRevealMode() && mServerData.data.results != null)
                    prevpollid = mServerData.data.results[0].id;
                else
                    prevpollid = mServerData.getPollID(0);

            // Only if state or poll changes
            if (mServerData == null || !mServerData.state.equals(result.state) || pollid != prevpollid) {
                showWaitingOverlay(false);

                // Must be stored before indexIfUserAnsweredPoll and setupForNextQuestion, which
                // both read mServerData.
                mServerData = result;

                // Update the homecoach title for the current quiz type.
                if (mHomeCoachTitle != null) {
                    if (((GameQuizController) mParent).getQuizType() == GameQuizController.QuizType.POLL) {
                        mHomeCoachTitle.setText(mResources.getString(R.string.poll_homecoach_title));
                    } else {
                        mHomeCoachTitle.setText(mResources.getString(R.string.trivia_homecoach_title));
                    }
                }

                // Clears the host activity's title while this view is showing.
                mParent.setActivityTitle("");

                // First check if user has answered this poll before.
                mUserChoiceIndex = indexIfUserAnsweredPoll();

                // Set up trivia state.
                if (((GameQuizController)mParent).getQuizType() == GameQuizController.QuizType.TRIVIA ) {

                    if (mTitle != null && result.getPoll(0) != null && result.getPoll(0).data != null
                            && result.getPoll(0).data.title != null) {
                        mTitle.setText(result.getPoll(0).data.title);
                    }

                    // Example: a saved vote at index 1 gives mUserChoiceIndex 1, so the question
                    // is untimed and no countdown starts.
                    mTimedPoll = mUserChoiceIndex < 0 && !isRevealMode() && !userRanOutOfTimeForPoll();
                    if(mHeadingTitle != null) {
                        mHeadingTitle.setText(mResources.getString(R.string.titleTrivia));
                    }

                    if (mHeaderImage != null) {
                        mHeaderImage.setImageResource(R.drawable.presenter2_header);
                    }

                }
                // Set up poll state.
                else if (((GameQuizController)mParent).getQuizType() == GameQuizController.QuizType.POLL) {

                    if (mTitle != null && result.getPoll(0) != null && result.getPoll(0).data != null
                            && result.getPoll(0).data.title != null) {
                        mTitle.setText(result.getPoll(0).data.title);
                    }

                    // Polls are never timed.
                    mTimedPoll = false;
                    if(mHeadingTitle != null) {
                        mHeadingTitle.setText(mResources.getString(R.string.titlePoll));
                    }
                    if (mHeaderImage != null) {
                        mHeaderImage.setImageResource(R.drawable.presenter1_header);
                    }

                }

                // Set up the choice views for the new question
                setupForNextQuestion();
            }

            // Polls being revealed refresh their results on every update.
            if(((GameQuizController)mParent).getQuizType() == GameQuizController.QuizType.POLL && shouldRevealAnswer()) {
                mServerData = result;
                updatePollRevealResults(mUserChoiceIndex);
            }
        }
    }

    /**
     * Index 3 is the last of the four holders. Replaying the stored event has the same state and
     * id, so it skips the rebuild and only refreshes the score and any poll reveal before the font
     * sizes are recomputed.
     */
    @Override
    public void choiceLayoutCompleted(int choice_index) {
        // Once the last choice is laid out, refresh and align the font sizes
        if (choice_index == 3 && mServerData != null) {
            safeServerUpdate(mServerData);
            resetChoiceFontSizes();
            alignChoiceFontSizes();
        }
    }

    /**
     * Reads the default label size from the parent activity's resources and applies it to every
     * choice.
     */
    private void resetChoiceFontSizes() {
        // Reset Font sizes. They are modified by the underlying class so we need to read them each time.
        float default_size = mParent.getActivity().getResources().getDimension(R.dimen.quiz_choice_label);

        for(GameQuizChoice gamechoice : mQuizChoices) {
            gamechoice.setLabelFontSize(default_size);
        }
    }

    /**
     * Applies the smallest label size to all choices so they match. Example: sizes 18, 14, 16 and
     * 18 all become 14.
     */
    private void alignChoiceFontSizes() {
        float smallest_font = calculateSmallestFontSize();

        for(GameQuizChoice gamechoice : mQuizChoices) {
            gamechoice.setLabelFontSize(smallest_font);
        }
    }

    private float calculateSmallestFontSize() {
        // Starts above any real font size; with no choices the sentinel itself is returned.
        float smallest = 999999f;

        for(GameQuizChoice gamechoice : mQuizChoices) {
            if (gamechoice.getLabelFontSize() < smallest) {
                smallest = gamechoice.getLabelFontSize();
            }
        }

        return smallest;
    }

    /**
     * Handles a tap from a choice view.
     */
    @Override
    public void userClickedQuizChoice(int choice_index) {
        // Only let the user vote if no reveal is showing, they haven't voted yet
        // and a timed poll hasn't run out of time.

        if(!shouldRevealAnswer() && mUserChoiceIndex < 0 && !userRanOutOfTimeForPoll() && !(mTimedPoll && mMSLeft <= 0)) {

            // Stopping first means no tick can expire the question while the vote is being
            // handled.
            stopCountdownTimer();

            EventPollJson.EventChoiceSet choices[] = getEventChoiceSet();
            // Taps at positions beyond the server's choice set are ignored.
            if (choices != null && choice_index < choices.length) {
                long choiceid = choices[choice_index].id;
                mParent.voteOnPoll(choices[choice_index]);

                long eventid = mServerData.eventid;
                // Stores the choice id rather than its position, so indexIfUserAnsweredPoll can
                // find it again by id after any later update.
                GameUtils.saveLongPref("game_quiz_" + eventid + "_poll_" + getPollID() + "_answered", choiceid);
                // Reads the saved id back, so mUserChoiceIndex matches exactly what later updates
                // will restore.
                mUserChoiceIndex = indexIfUserAnsweredPoll();

                // For trivia this shows the pending selection with the waiting overlay until the
                // answer is revealed; for polls it shows vote shares.
                setupForRevealAnswer(choice_index);

                // Analytics follow the case-insensitive event state; any other state logs nothing.
                if (mServerData.state.equalsIgnoreCase("live_poll")) {
                    EchoAnalytics.getInstance().logUserAnsweredPoll(getPollID(), choice_index);
                } else if (mServerData.state.equalsIgnoreCase("live_trivia")) {
                    EchoAnalytics.getInstance().logUserAnsweredTrivia(getPollID(), choice_index);
                }
            }
        }
    }

    /**
     * True only when countdownTimerCallback stored the -2 marker for this event and poll; the
     * default -1 means time never ran out.
     */
    private boolean userRanOutOfTimeForPoll() {
        return  GameUtils.getIntPref("quiz_timer_expired_" + mServerData.eventid + "_"
                + getPollID(), -1) == -2;
    }

    /**
     * Maps the saved choice id back to its position. Example: saved id 502 with choice ids 501,
     * 502, 503 gives 1; no saved vote (-1) or no matching id gives -1.
     */
    private int indexIfUserAnsweredPoll() {
        EventPollJson.EventChoiceSet choices[] = getEventChoiceSet();

        long eventid = mServerData.eventid;

        long last_voted_choiceid = GameUtils.getLongPref("game_quiz_" + eventid + "_poll_"
                + getPollID() + "_answered", -1);

        if (last_voted_choiceid >= 0) {
            int index = 0;
            for(EventPollJson.EventChoiceSet choice : choices) {
                if (choice.id == last_voted_choiceid)
                    return index;
                index++;
            }
        }

        return -1;
    }

    /**
     * Runs only when the views exist and the server sent no more choices than the four holders.
     * Example: three choices fill the first three holders and hide the fourth.
     */
    private void setupForNextQuestion() {
        EventPollJson.EventChoiceSet choices[] = getEventChoiceSet();
        mParent.refreshFriendsPanel();

        if (mQuestion != null && !mQuizChoices.isEmpty() && choices != null && choices.length <= mQuizChoices.size()) {

            mQuestion.setText(getPollQuestion());

            // Remember that we've seen this poll.
            long eventid = mServerData.eventid;
            // Marks this poll as seen, storing its id as the value.
            GameUtils.saveLongPref("game_quiz_" + eventid + "_poll_" + getPollID() + "_seen", getPollID());

            // Reset Font sizes. They are modified by the underlying class so we need to read them each time.
            resetChoiceFontSizes();
            int index = 0;
            for(EventPollJson.EventChoiceSet choice : choices) {
                GameQuizChoice gamechoice = mQuizChoices.get(index);
                if (gamechoice.getView() != null) {
                    gamechoice.getView().setVisibility(View.VISIBLE);
                }
                gamechoice.setLabel(choice.choice);

                if (((GameQuizController) mParent).getQuizType() == GameQuizController.QuizType.POLL)
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.POLL);
                else
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);

                // Make sure we reset the background to unselected and remove any text
                gamechoice.setChoiceSelected(false, false, false, false, false, false, false, 0.0f);

                index++;
            }

            // Aligns the sizes only after every label has its new text.
            alignChoiceFontSizes();

            if( index < mQuizChoices.size() ) {
                for (int i = index; i < mQuizChoices.size(); i++) {
                    GameQuizChoice gamechoice = mQuizChoices.get(i);
                    if (gamechoice.getView() != null) {
                        // INVISIBLE rather than GONE keeps the unused holder's space, so the
                        // layout does not shift.
                        gamechoice.getView().setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (mTimedPoll) {
                mTimerHolder.setVisibility(View.VISIBLE);
                // The server time is in seconds. Example: 15 gives 15000 ms; zero or a negative
                // value falls back to the config default.
                if (getPoll().data.time > 0) {
                    mMaxTime = (int) (getPoll().data.time * 1000);
                } else {
                    mMaxTime = DEFAULT_MAX_TIME_MS;
                }

                mMSLeft = mMaxTime;
                // Starts with a full-width bar.
                setTimerWidth(1f);

                if (mUserChoiceIndex < 0) {
                    startCountdownTimer();
                }
            }
            else {
                mTimerHolder.setVisibility(View.GONE);
                stopCountdownTimer();
            }
            // Hides a "time's up" overlay left over from the previous question.
            mTimesUpHolder.setVisibility(View.GONE);

            // An already-answered question or a reveal goes straight to the results display.
            if(mUserChoiceIndex >= 0 || shouldRevealAnswer()) {
                setupForRevealAnswer(mUserChoiceIndex);
            }
        }
    }

    /**
     * Polls show vote shares; trivia shows per-choice flags, always with a full fill of 1.0.
     */
    private void setupForRevealAnswer(int choice_index) {
        if (((GameQuizController)mParent).getQuizType() == GameQuizController.QuizType.POLL) {
            updatePollRevealResults(choice_index);
        } else {
            // For Trivia Questions, we show the correct answer only.
            int index = 0;
            EventPollJson.EventChoiceSet choices[] = getEventChoiceSet();
            for (EventPollJson.EventChoiceSet choice : choices) {
                GameQuizChoice gamechoice = mQuizChoices.get(index);
                float pct = 1.0f;

                boolean interim=false;

                // Interim marks a vote that is placed but not yet revealed.
                if (choice_index>=0 && !shouldRevealAnswer()) {
                    interim = true;
                }

                // Mark the user's own choice so its appearance can be updated
                boolean selected=false;
                boolean correct=false;

                // Only the user's own choice is selected, and its label is also passed to the
                // parent for the user's avatar border.
                if (choice_index == index)
                    selected=true;

                if (choice_index == index)
                    ((GameQuizController)mParent).setUsersAvatarBorder( choice.choice );

                // The correct flag is taken from the server only once revealing, so the answer
                // never leaks early.
                if (shouldRevealAnswer())
                    correct=choice.is_correct;

                // Passes correct, selected, not-selected, correct again, interim, reveal,
                // selected-and-revealed, and the fill fraction, in that order.
                gamechoice.setChoiceSelected(correct, selected, !selected, correct, interim , shouldRevealAnswer(), choice_index == index && shouldRevealAnswer(), pct);

                index++;
            }

            // The overlay stays up while a vote waits for the reveal.
            if (shouldRevealAnswer())
                showWaitingOverlay(false);
            else
                showWaitingOverlay(true);
        }
    }

    /**
     * Two passes: the first totals the votes, the second sets each choice's share. Example: votes
     * 3, 1, 0 and 4 total 8, giving 0.375, 0.125, 0 and 0.5.
     */
    private void updatePollRevealResults(long choice_index) {
        int index = 0;

        EventPollJson.EventChoiceSet choices[] = getEventChoiceSet();

        // First pass, how many votes?
        int total_votes = 0;
        for (EventPollJson.EventChoiceSet choice : choices) {
            total_votes += getChoiceVotes(choice);
        }

        // Second pass, show each choice with its share of the votes
        for (EventPollJson.EventChoiceSet choice : choices) {
            GameQuizChoice gamechoice = mQuizChoices.get(index);

            float pct;
            boolean interim=false;

            boolean filled=false;

            // The user's own choice is drawn filled, and its label is sent to the parent for the
            // avatar border.
            if (choice_index == index) {
                filled=true;
                ((GameQuizController) mParent).setUsersAvatarBorder(choice.choice);
            }
            if (choice_index >= 0 && !shouldRevealAnswer()) {
                    interim = true;
            }
            // A server percentage of zero or more wins over the computed share, so 40 gives 0.4.
            // When the total is zero, every share is 0, even with percentages present.
            if (total_votes > 0) {
                if (choice.percentage == null || choice.percentage.intValue() < 0) {
                    pct = (float) getChoiceVotes(choice) / total_votes;
                }
                else {
                    pct = choice.percentage.intValue() / 100f;
                }
            }
            else {
                pct = 0;
            }

            // Polls have no correct answer, so both correct flags are always false.
            gamechoice.setChoiceSelected(filled, shouldRevealAnswer(), !filled,  false, interim , shouldRevealAnswer(), false, pct);
            index++;
        }

        if (shouldRevealAnswer())
            showWaitingOverlay(false);
        else
            showWaitingOverlay(true);
    }

    /**
     * Returns null in reveal mode or without data; only live poll data has a poll object here.
     */
    private EventPollJson getPoll() {
        EventPollJson poll = null;

        if (mServerData != null && mServerData.data != null && !isRevealMode())
            poll = mServerData.getPoll(0);

        return poll;
    }

    /**
     * Returns -1 without data; in reveal mode it reads the first result entry, otherwise poll 0.
     */
    private long getPollID() {
        long pollid =  -1;

        if (mServerData != null && mServerData.data != null )
            if (isRevealMode() && mServerData.data.results != null)
                pollid = mServerData.data.results[0].id;
            else
                pollid =  mServerData.getPollID(0);

        return pollid;
    }

    /**
     * Returns the empty string when no event data is stored.
     */
    private String getPollQuestion() {
        String strQuestion = "";

        if (mServerData != null && mServerData.data != null)
            if (isRevealMode() && mServerData.data.results != null)
                strQuestion = mServerData.data.results[0].question;
            else
                strQuestion = mServerData.getPollQuestion(0);

        return strQuestion;
    }

    /**
     * Returns the first result's choice set in reveal mode, otherwise poll 0's choices, or null
     * without data.
     */
    private EventPollJson.EventChoiceSet[] getEventChoiceSet() {
        EventPollJson.EventChoiceSet[] eventChoiceSet = null;

        if (mServerData != null && mServerData.data != null)
            if (isRevealMode() && mServerData.data.results != null)
                eventChoiceSet = mServerData.data.results[0].choice_set;
            else
                eventChoiceSet = mServerData.getChoices(0);

        return eventChoiceSet;
    }

    /**
     * Reveal mode counts come from result, live counts from votes, and a null choice counts as 0.
     */
    private int getChoiceVotes(EventPollJson.EventChoiceSet choice) {
        return (choice == null) ? 0 : ((isRevealMode()) ? choice.result : choice.votes);
    }

    /**
     * With the pivot at the left edge, the bar shrinks toward its left end as pct falls.
     */
    private void setTimerWidth(float pct) {
        // Scale the bar from its left edge
        mTimeLeft.setPivotX(0);
        mTimeLeft.setScaleX(pct);
    }

    /**
     * Can be called repeatedly. Besides cancelling the timer and task, it removes ticks already
     * posted to the handler so none runs after the stop.
     */
    public synchronized void stopCountdownTimer() {
        DJ.getDJ().stopMediaSound(DJ.SFX.TRIVIA_DURING);

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        if (mCountdownTimerTask != null) {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask = null;
        }
        mHandler.removeCallbacks(mCountdownTimerTick);
    }

    /**
     * Stopping first guarantees at most one timer and one task at a time.
     */
    public synchronized void startCountdownTimer() {
        stopCountdownTimer();

        DJ.getDJ().playMediaSound(DJ.SFX.TRIVIA_DURING, true);

        // Always null here after the stop above.
        if (mCountdownTimer == null) {
            mCountdownTimer = new Timer();
            mCountdownTimerTask = new TimerTask() {
                public void run() {
                    // TimerTask runs on the Timer's own thread; posting the tick moves the view
                    // work to mHandler's thread.
                    mHandler.post(mCountdownTimerTick);
                }
            };
            // run immediately, then every COUNTDOWN_DELAY_MS
            mCountdownTimer.schedule(mCountdownTimerTask, 0, COUNTDOWN_DELAY_MS);
        }
    }

    private final Runnable mCountdownTimerTick = new Runnable() {
        public void run() {
            countdownTimerCallback();
        }
    };

    /**
     * Example: with 15000 ms, the immediate first tick leaves 14750 ms and a width of about 0.983;
     * the 60th tick reaches 0.
     */
    private void countdownTimerCallback() {
        mMSLeft -= COUNTDOWN_DELAY_MS;
        float pct = ((float)mMSLeft)/mMaxTime;

        setTimerWidth(pct);
        if (mMSLeft <= 0) {
            // Stop Timer
            stopCountdownTimer();

            // Expiry is recorded only while no reveal is showing.
            if (shouldRevealAnswer() == false) {
                // Remember that the user ran out of time so we don't put them back into this poll.
                EventPollJson poll = mServerData.getPoll(0);
                // The -2 marker makes userRanOutOfTimeForPoll true, so later updates leave the
                // question untimed and taps are rejected.
                GameUtils.saveIntPref("quiz_timer_expired_"
                        + mServerData.eventid + "_" + poll.id, -2);

                // Show choices so user knows what question and choices were but they will be greyed out.
                setupForRevealAnswer(mUserChoiceIndex);
            }

            // Remove timer bar
            mTimerHolder.setVisibility(View.GONE);

            // Put up "TIME'S UP" overlay to let user know.
            mTimesUpHolder.setVisibility(View.VISIBLE);

            // Zooms the "time's up" overlay in with a bounce.
            Animation zoomInAnimation = AnimationUtils.loadAnimation(
                    AppContextProvider.getContext(),
                    R.anim.zoom_in_with_bounce);
            mTimesUpHolder.startAnimation(zoomInAnimation);
        }
    }

    /**
     * Releases the sound player for the trivia countdown sound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DJ.getDJ().releasePlayer(DJ.SFX.TRIVIA_DURING);
    }
}
