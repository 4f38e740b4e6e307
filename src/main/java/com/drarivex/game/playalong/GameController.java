/*
 * Base for controllers that each own one screen of the game activity. start inflates
 * getLayoutResID and hands the view to attachView, and mView stays non-null from then until
 * onDestroyView, which is what attached reports. serverUpdate sends events to safeServerUpdate
 * only while attached, but always stores the latest one in mLastEvent for
 * GameSubViewBase.getLastEvent. Votes and pool changes are forwarded to the CommonGameListener
 * given to the constructor.
 */
package com.drarivex.game.playalong;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;

public abstract class GameController {
    public enum StatusPanelType { NONE, FRIENDS, DUAL_RATER_FRIENDS }

    protected EventJson mLastEvent;
    protected CommonGameListener mGameListener;
    protected ViewGroup mView;

    public GameController(CommonGameListener parent)
    {
        mGameListener = parent;
    }

    public CommonGameListener getGameListener() {
        return mGameListener;
    }

    /**
     * Needs a non-null listener and activity, unlike getActivity, which tolerates a null listener.
     */
    public void setActivityTitle(String title) {
        mGameListener.getActionBarActivity().setTitle(title);
    }

    public ActionBarActivity getActivity() {
        return mGameListener != null ? mGameListener.getActionBarActivity() : null;
    }

    public void start(LayoutInflater inflater) {
        Log.debug(getClass(), "onStart");

        // With a null root, the layout's own root layout_ attributes are not applied.
        mView = (ViewGroup) inflater.inflate(getLayoutResID(), null);

        attachView(mView);
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {
        Log.debug(getClass(), "onStop");
    }

    /**
     * Must follow start, because mView is dereferenced. Afterwards attached is false, so later
     * updates are only stored, and the stored event is cleared.
     */
    public void onDestroyView() {
        mView.removeAllViews();
        mView = null;
        mLastEvent = null;
    }

    public void onDestroy() {
        Log.debug(getClass(), "onDestroy");
    }

    public boolean attached() {
        return mView != null;
    }

    public abstract String getBundleKey();
    public abstract Bundle getBundle(Bundle savedInstanceState);

    public void serverUpdate(EventJson result) {
        
        if (attached()) {
            safeServerUpdate(result);
        }

        // Set the last event result so someone that comes online later can use it
        mLastEvent = result;
    }
    /**
     * By default this caches the user's name, avatar URL and score, each only when non-null. Each
     * of the four subclasses shown overrides it with an empty body, which skips this caching.
     */
    public void safeServerUpdate(EventJson result) {

        // If profile returned, cache its values
        if (result != null && result.data != null && result.data.user != null) {
            if (result.data.user.name != null)
                GameUtils.setDrarivexUserName(result.data.user.name);
            if (result.data.user.avatar_url != null)
                GameUtils.setDrarivexUserAvatarUrl(result.data.user.avatar_url);

            // Also update user score here
            if (result.data.user.score != null)
                GameUtils.setUserScore(result.data.user.score);
        }
    }

    public View getView() {
        return mView;
    }

    protected abstract int getLayoutResID();
    public abstract boolean canHandleState(String state);
    public abstract void restoreState(Bundle savedInstanceState);
    public abstract void restoreFromSavedPrefs();
    public abstract void attachView(View v);

    public abstract StatusPanelType statusPanelType();

    /**
     * Returns the default border whatever the choice or value is. Subclasses can override it.
     */
    public int getFriendCircleColorForChoice(String choice) {
        return R.color.social_item_border_default;
    }

    public int getFriendCircleColorForValue(int value) {
        return R.color.social_item_border_default;
    }

    public void refreshFriendsPanel() {
        mGameListener.refreshFriendsPanel();
    }

    public int getCurrentShowingPollIndex() {
        return 0;
    }

    //CALLBACKS
    public void userPressedHelp() {
        // Technically, this doesn't need to be implemented
    }

    public void userPressedRestartGame() {
        // Technically, this doesn't need to be implemented
    }

    public void onFacebookAuthenticated() {
        // Technically, this doesn't need to be implemented
    }

    /**
     * After forwarding, the vote is counted once on the stored event by choice id. With no
     * listener, nothing happens.
     */
    public void voteOnPoll(EventPollJson.EventChoiceSet choice) {
        if (mGameListener != null) {
            mGameListener.voteOnPoll(choice);
            // Also count the vote in the last event right away
            if(mLastEvent != null) {
                incrementChoiceValueAndUpdate(mLastEvent, choice.id, 1);
            }
        }
    }

    public void voteOnNumericPoll(String voteUrl, Integer value) {
        if (mGameListener != null)
            mGameListener.voteOnNumericPoll(voteUrl, value);
    }

    protected void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choices) {
        if (mGameListener != null)
            mGameListener.addChoiceSetToPool(choices);
    }

    /**
     * This and the other forwarding helpers do nothing when the listener is null.
     */
    protected void incrementChoiceValueAndUpdate(EventJson result, long choiceId, int incrementValue) {
        if (mGameListener != null)
            mGameListener.incrementChoiceValueAndUpdate(result, choiceId, incrementValue);
    }

    protected void updateEventWithPendingValues(EventJson result) {
        if (mGameListener != null)
            mGameListener.updateEventWithPendingValues(result);
    }

    public void handleIntroDismissed() {
        if (mGameListener != null)
            mGameListener.handleIntroDismissed();
    }

    public void setUsersAvatarBorder(int color) {
        if (mGameListener != null)
            mGameListener.setUsersAvatarBorder(color);
    }
}
