package com.drarivex.game.playalong.listeners;

import android.support.v7.app.ActionBarActivity;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.shared.FriendsPanel;

/**
 * Call backs/methods which may be used in multiple game play fragments
 */
public interface CommonGameListener {
    /**
     * @return activity which may be used for view lookups in the activity.
     */
    ActionBarActivity getActionBarActivity();

    /**
     * Implementations restyle the friends panel from the state of the given controller.
     */
    void updateFriendsPanelStyle(GameController controller);

    void showPlayerProfile();

    void refreshFriendsPanel();

    /**
     * Single-colour counterpart of setUserAvatarDualBorder.
     */
    void setUsersAvatarBorder(int border);

    /**
     * Set the border for the user avatar to a split colour.
     * @param left The color (res id) to be displayed on the left side.
     * @param right The color (res id) to be displayed on the right side.
     */
    void setUserAvatarDualBorder(int left, int right);

    void 	resetUsersAvatarBorder();

    /**
     * The parameter name follows field style, but it is the event passed in by the caller.
     */
    void updateEventWithPendingValues(EventJson mEvent);

    /**
     * Call when the intro panel has been dismissed to update any remaining UI state.
     */
    void handleIntroDismissed();

    /**
     * Replaces the current event data with the given instance.
     */
    void overrideEventJson(EventJson newEventJson);

    /**
     * The key selects which choice of the given event is incremented before the UI is updated.
     */
    void incrementChoiceValueAndUpdate(EventJson mEventJson, long mCurrentCount,
                                       int key);

    /**
     * The answer is boxed, so implementations may receive null unless callers rule it out.
     */
    void voteOnNumericPoll(String questionid,
                           Integer answer);

    void voteOnPoll(EventPollJson.EventChoiceSet event);

    void addChoiceSetToPool(EventPollJson.EventChoiceSet[] mChoiceSets);

    /**
     * Access to the game's panel that displays social interactions e.g. friends polling, list of all users.
     */
    FriendsPanel getFriendsPanel();
}
