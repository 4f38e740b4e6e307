/*
 * Abstract base for game tab fragments. It takes event, adsync, Facebook request, user score and
 * common game callbacks. Subclasses must supply request failure and delay settings, a friend's
 * border image (given a default), handling of vote post responses, and the current event id.
 */
package com.drarivex.game.ui.fragments;

import com.drarivex.game.engine.requests.EventListener;
import com.drarivex.game.engine.requests.RequestUserScoreListener;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.VoteResponseJson;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.game.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.ui.fragments.TabFragment;

public abstract class GameFragment extends TabFragment
        implements EventListener,
                    GameAdsyncListener,
                    FacebookHelper.RequestTaskListener,
                    RequestUserScoreListener,
                    CommonGameListener {
    public abstract int getRequestFailsAllowed();
    public abstract int getRequestDelaySuccess();
    public abstract int getBorderResourceForFriend(EventJson.EventFriends friend, int defaultImage);
    public abstract void updateFromPostCall(VoteResponseJson postResponse);
    public abstract long getCurrentEventId();
}
