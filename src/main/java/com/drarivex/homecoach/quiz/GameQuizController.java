/*
 * Drives a live quiz screen that shows a poll or a trivia question in one reusable sub-view,
 * chosen from the server event's state string. Each server update goes through safeServerUpdate.
 * When the event is new, it clears avatar borders, sets the quiz type and reveal mode, adds choice
 * sets to the pool outside reveal states, and then switches the view stage. switchViewStage logs
 * analytics, tears down the other sub-views, resets the status panel style and calls displayPage.
 * displayPage starts and adds the sub-view only the first time it becomes current. attachView
 * creates that sub-view and finds its holder layout; until it runs, displayPage has no view to
 * show.
 */
package com.drarivex.homecoach.quiz;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.util.ArrayList;

public class GameQuizController extends GameController {
    /**
     * canHandleState accepts exactly these four strings. The two reveal variants turn on reveal
     * mode.
     */
    public static final String STATE_LIVE_POLL = "live_poll";
    public static final String STATE_LIVE_POLL_REVEAL = "live_poll_reveal";
    public static final String STATE_LIVE_TRIVIA = "live_trivia";
    public static final String STATE_LIVE_TRIVIA_REVEAL = "live_trivia_reveal";

    public static enum QuizType {
        POLL,
        TRIVIA
    }

    public static enum ViewStage {
        PLAY_POLL,
        PLAY_TRIVIA
    }
    /**
     * Walked by destroyAllViewsBut and cleared in onDestroyView. After attachView it holds the
     * single poll/trivia view.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<>();
    private GameSubViewBase mCurrentSubView = null;
    /**
     * Records the stage most recently chosen by switchViewStage. voteOnPoll passes it on when
     * refreshing.
     */
    private ViewStage mCurrentView = ViewStage.PLAY_POLL;

    /**
     * True only while the last new event was in a reveal state. In that mode getEventChoiceSet
     * reads choices from the event's results.
     */
    private boolean mRevealMode = false;
    private FrameLayout mHolderView;
    private GameQuizPoll mPollTriviaView;
    private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;

    private QuizType mQuizType = QuizType.POLL;

    public GameQuizController(CommonGameListener owner) {
        super(owner);
    }

    @Override
    public boolean canHandleState(String state) {
        // The state must be non-null, because equals is called on it.
        return state.equals(STATE_LIVE_POLL) || state.equals(STATE_LIVE_POLL_REVEAL) ||
                state.equals(STATE_LIVE_TRIVIA) || state.equals(STATE_LIVE_TRIVIA_REVEAL);
    }

    @Override
    public void restoreState(Bundle bundle) {
        // nothing
    }

    @Override
    public void restoreFromSavedPrefs() {
        // nothing
    }

    @Override
    public String getBundleKey() {
        return "";
    }


    public QuizType getQuizType() {
        return mQuizType;
    }

    public void setQuizType(QuizType quizType) {
        mQuizType=quizType;
    }

    public boolean isRevealMode() {
        return mRevealMode;
    }

    /**
     * Stores the style before notifying the listener, which receives this controller and can read
     * the new value through statusPanelType.
     */
    public void updateFriendsPanelStyle(StatusPanelType newStyle) {
        mStatusStyle = newStyle;
        mGameListener.updateFriendsPanelStyle(this);
    }

    @Override
    public StatusPanelType statusPanelType() {
        return mStatusStyle;
    }


    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // An update counts as new when there is no previous event, when the state string differs,
        // or when the id of poll 0 differs. For example, two live_poll events with different poll
        // 0 ids still count as new.
        boolean is_new = false;

        // state change. dump old state. event change. dump state.
        if (mLastEvent == null ||
                !mLastEvent.state.equals(result.state) || (
                        mLastEvent != null && result.getPollID(0) != mLastEvent.getPollID(0)
                )
        ) {

            // Borders colored by earlier votes are cleared whenever the question or the state
            // changes.
            mGameListener.resetUsersAvatarBorder();


            mLastEvent = result;
            is_new = true;

            // Both trivia states, the reveal included, select TRIVIA; every other handled state
            // selects POLL.
            if (mLastEvent.state.equals(STATE_LIVE_TRIVIA) || mLastEvent.state.equals(STATE_LIVE_TRIVIA_REVEAL)) {
                setQuizType(QuizType.TRIVIA);
            } else {
                setQuizType(QuizType.POLL);
            }


            // Reveal states only set the flag. Other states pool each poll's choice set, using the
            // polls array when present and otherwise the single poll through getPoll(0).
            if (mLastEvent.state.equals(STATE_LIVE_POLL_REVEAL) || mLastEvent.state.equals(STATE_LIVE_TRIVIA_REVEAL)) {
                mRevealMode = true;
            } else {
                mRevealMode = false;
                if(result.data.polls != null){
                    for(EventPollJson poll : result.data.polls){
                        addChoiceSetToPool(poll.choice_set);
                    }
                } else if (result.data.poll != null) {
                    EventPollJson poll = result.getPoll(0);
                    addChoiceSetToPool(poll.choice_set);
                }
            }

        }

        // update contents
        updateEventWithPendingValues(result);

        // select proper page
        if (is_new) {
            // The stage switches, and analytics are logged, only for new events. A repeated update
            // of the same state and poll just refreshes the content.
            if (getQuizType() == QuizType.POLL) {
                switchViewStage(ViewStage.PLAY_POLL);
            } else if (getQuizType() == QuizType.TRIVIA) {
                switchViewStage(ViewStage.PLAY_TRIVIA);
            }
        }

        // update new conent to current view
        if (mCurrentSubView == mPollTriviaView && (getQuizType() == QuizType.POLL || getQuizType() == QuizType.TRIVIA)) {
            // On a new event, displayPage has already pushed mLastEvent, which is this same
            // result, so the sub-view receives it twice.
            mCurrentSubView.safeServerUpdate(result);
        }

        // Assigned even when the update is not new, so vote refreshes and color lookups always see
        // the latest data.
        mLastEvent = result;
    }

    @Override
    public Bundle getBundle(Bundle outState) {
        return outState;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_quiz;
    }

    @Override
    public void attachView(View view) {
        // The container is looked up in mView, not in the view argument.
        mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);

        mPollTriviaView = new GameQuizPoll();
        mPollTriviaView.setParent(this);

        mGameSubViews.add(mPollTriviaView);

        setActivityTitle("");

        mGameListener.resetUsersAvatarBorder();
    }

    @Override
    public void onDestroyView() {
        // make sure we're not leaking views.
        destroyAllViewsBut(null);
        // Runs after destroyAllViewsBut(null), so every sub-view has been destroyed and removed
        // before the list is emptied.
        mGameSubViews.clear();
        mHolderView.removeAllViews();
        mHolderView = null;
        mPollTriviaView = null;

        super.onDestroyView();
    }

    @Override
    public void voteOnPoll(EventPollJson.EventChoiceSet choiceid) {
        super.voteOnPoll(choiceid);

        // make sure we update everything immediately after a vote
        updateViewEventData(mCurrentView, mLastEvent);
    }


    /**
     * Turns a choice id into a color through the order-based mapping below and hands it to the
     * listener.
     */
    public void setUsersAvatarBorder(String choiceid){
        mGameListener.setUsersAvatarBorder(getFriendCircleColorForChoice(choiceid));

    }

    /**
     * If the page's view is already current, it only refreshes it. Otherwise it makes the view
     * current, starts it when an activity is available, adds its view to the holder, pushes the
     * last event and animates it in.
     */
    private void displayPage(ViewStage page) {

        GameSubViewBase view = null;
        if (page == ViewStage.PLAY_POLL || page == ViewStage.PLAY_TRIVIA) {
            view = mPollTriviaView;
        }
        if (view != null) {
            if (mCurrentSubView == view) {
                mCurrentSubView.safeServerUpdate(mLastEvent);
            } else {
                mCurrentSubView = view;

                // Without an activity, start is skipped. The view is then added only if getView
                // already returns one.
                if(mGameListener != null && mGameListener.getActionBarActivity() != null) {
                    mCurrentSubView.start(mGameListener.getActionBarActivity().getLayoutInflater());
                }
                if (mCurrentSubView.getView() != null) {
                    mHolderView.addView(mCurrentSubView.getView());
                }
                mCurrentSubView.safeServerUpdate(mLastEvent);
                mCurrentSubView.doAnimateViewIn();
            }
        }

    }

    private void updateViewEventData(ViewStage page, EventJson event) {
        if (mCurrentSubView != null) {
            mCurrentSubView.safeServerUpdate(mLastEvent);
        }
    }

    /**
     * Clearing mCurrentSubView makes the next displayPage start and add the view again instead of
     * only refreshing it.
     */
    private void destroyPage(GameSubViewBase page) {
        if (page != null) {
            page.onDestroyView();
            if (page.getView() != null) {
                mHolderView.removeView(page.getView());
            }
            if (mCurrentSubView == page) {
                mCurrentSubView = null;
            }
        }
    }

    /**
     * Passing mPollTriviaView keeps the only listed sub-view. Passing null destroys every
     * sub-view.
     */
    private void destroyAllViewsBut(GameSubViewBase but) {
        for (GameSubViewBase subView : mGameSubViews) {
            if (subView != but) {
                destroyPage(subView);
            }
        }
    }

    private void switchViewStage(ViewStage newPage) {
        mCurrentView = newPage;

        // The two cases differ only in the analytics call and the stage passed to displayPage.
        switch (mCurrentView) {
            case PLAY_POLL: {

                EchoAnalytics.getInstance().logPoll();

                destroyAllViewsBut(mPollTriviaView);
                updateFriendsPanelStyle(StatusPanelType.FRIENDS);
                displayPage(ViewStage.PLAY_POLL);
                break;

            }


            case PLAY_TRIVIA: {
                EchoAnalytics.getInstance().logTrivia();

                destroyAllViewsBut(mPollTriviaView);
                updateFriendsPanelStyle(StatusPanelType.FRIENDS);
                displayPage(ViewStage.PLAY_TRIVIA);
                break;
            }
        }

    }

    @Override
    public int getFriendCircleColorForChoice(String choice) {
        int color;

        // Stays 0 when there are no choices or none matches, which sends the lookup to the default
        // case.
        int order = 0;

        final EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();

        if (choices != null) {
            for (EventPollJson.EventChoiceSet choiceSet : choices) {
                if (choiceSet.choice.equals(choice)) {
                    order = choiceSet.order;
                    break;
                }
            }
        }

        // For example, a choice with order 3 maps to green, while order 5 or an unmatched choice
        // falls back to the superclass color.
        switch (order) {
            case 1:
                color = R.color.social_item_border_quiz_pink;
                break;
            case 2:
                color = R.color.social_item_border_quiz_orange;
                break;
            case 3:
                color = R.color.social_item_border_quiz_green;
                break;
            case 4:
                color = R.color.social_item_border_quiz_blue;
                break;
            default:
                color = super.getFriendCircleColorForChoice(choice);
                break;
        }

        return color;
    }

    @Override
    public int getCurrentShowingPollIndex() {
        // Requires a current sub-view, which exists only after displayPage has shown one and
        // before destroyPage clears it.
        return mCurrentSubView.getCurrentShowingPollIndex();
    }

    private EventPollJson.EventChoiceSet[] getEventChoiceSet() {
        EventPollJson.EventChoiceSet[] choices = null;

        if (mLastEvent != null && mLastEvent.data != null) {
            // In reveal mode with results present, choices come from the first result's
            // choice_set. Otherwise they come from getChoices(0). With no event or no data, the
            // method returns null.
            if (isRevealMode() && mLastEvent.data.results != null) {
                choices = mLastEvent.data.results[0].choice_set;
            } else {
                choices = mLastEvent.getChoices(0);
            }
        }

        return choices;
    }
}
