/*
 * Drives the rater game screen for the server states "rater" and "rater_reveal", which
 * canHandleState accepts. attachView builds a single RaterPlayalong sub-view, registers it in the
 * sub-view list and switches to the RATER stage, which tears down every other sub-view before
 * showing it inside the view_container frame. Server events go first to the base controller and
 * then to the current sub-view, and the last accepted event is kept so a newly started or reshown
 * sub-view can be brought up to date at once.
 */
package com.drarivex.homecoach.rater;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;

import java.util.ArrayList;

public class RaterController extends GameController {

    private RaterPlayalong mRaterPlayalong = null;
    private FrameLayout mHolderView = null;

    public enum ViewStage {
        RATER,
    }

    /**
     * Every sub-view created by attachView; destroyAllViewsBut walks this list, and onDestroyView
     * empties it after destroying each entry.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<>();
    /**
     * The sub-view now placed in mHolderView, or null; displayPage compares it by identity and
     * destroyPage clears it.
     */
    private GameSubViewBase mCurrentSubView = null;

    @Override
    public boolean canHandleState(String q_state) {
        // Null or empty states are rejected first, so equals never runs on null.
        if (q_state == null || q_state.isEmpty())
            return false;
        return (q_state.equals("rater")
            || q_state.equals("rater_reveal"));
    }

    @Override
    public StatusPanelType statusPanelType() {
        return StatusPanelType.FRIENDS;
    }

    @Override
    public int getFriendCircleColorForValue(int value) {
        int circle_color;
        // A value of 0 keeps the base controller's colour instead of red; otherwise 30 gives order
        // 1 (orange) and 80 gives order 3 (green).
        if (value == 0) {
            circle_color = super.getFriendCircleColorForValue(value);
        } else {
            // Each band of 25 maps to a colour; anything from 75 up is green.
            int order = value / 25;
            switch (order) {
                case 0:
                    circle_color = R.color.social_item_border_rater_red;
                    break;
                case 1:
                    circle_color = R.color.social_item_border_rater_orange;
                    break;
                case 2:
                    circle_color = R.color.social_item_border_rater_yellow;
                    break;
                default:
                    circle_color = R.color.social_item_border_rater_green;
                    break;
            }
        }
        return circle_color;
    }

    public RaterController(CommonGameListener parent) {
        super(parent);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_playalong_container;
    }

    @Override
    public void restoreState(Bundle bundle) { }
    @Override
    public Bundle getBundle(Bundle outState) { return outState; }
    @Override
    public String getBundleKey() { return null; }
    @Override
    public void restoreFromSavedPrefs() { }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        if (result != null && result.state != null) {
            if (mCurrentSubView != null) {
                mCurrentSubView.safeServerUpdate(result);
            }
            // Only events with a state are stored, so displayPage always replays the latest usable
            // event.
            mLastEvent = result;
        }
    }

    @Override
    public void attachView(View v) {
        setActivityTitle("");
        // The frame is looked up in mView, not in the passed view, and must exist before
        // switchViewStage adds the sub-view to it.
        mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);
        mRaterPlayalong = new RaterPlayalong();
        mRaterPlayalong.setParent(this);
        mGameSubViews.add(mRaterPlayalong);
        switchViewStage(ViewStage.RATER);
    }

    /** Shows the sub-view for a stage, or refreshes it if it is already the current one.
     * @param p ViewStage to show
     */
    private void displayPage(ViewStage p) {
        GameSubViewBase new_view = null;
        if (p == ViewStage.RATER) {
            new_view = mRaterPlayalong;
        }

        // Reshowing the current sub-view only refreshes it, so it is never started or added to the
        // frame twice.
        if (mCurrentSubView == new_view) {
            mCurrentSubView.safeServerUpdate(mLastEvent);
            return;
        }

        mCurrentSubView = new_view;

        // Without an activity there is no inflater, so the sub-view becomes current but is not
        // started or attached.
        if (getActivity() != null && mCurrentSubView != null) {
            mCurrentSubView.start(getActivity().getLayoutInflater());
            if (mCurrentSubView.getView() != null) {
                mHolderView.addView(mCurrentSubView.getView());
            }
            // Replays the last event so the new sub-view shows current data before its entry
            // animation.
            mCurrentSubView.safeServerUpdate(mLastEvent);
            mCurrentSubView.doAnimateViewIn();
        }
    }

    private void destroyPage(GameSubViewBase page) {
        if (page != null) {
            page.onDestroyView();
            if (page.getView() != null)
                mHolderView.removeView(page.getView());
            // Clearing the current reference lets a later displayPage start the same sub-view
            // again instead of only refreshing it.
            if (mCurrentSubView == page)
                mCurrentSubView = null;
        }
    }

    private void destroyAllViewsBut(GameSubViewBase page) {
        for (GameSubViewBase view : mGameSubViews) {
            if (view != page)
                destroyPage(view);
        }
    }

    private void switchViewStage (ViewStage s) {
        switch (s) {
            case RATER:
                destroyAllViewsBut(mRaterPlayalong);
                displayPage(ViewStage.RATER);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Passing null matches no entry, so every sub-view is destroyed before the list is
        // cleared.
        destroyAllViewsBut(null);
        mGameSubViews.clear();
        mHolderView.removeAllViews();
        mHolderView = null;
        setActivityTitle("");
        super.onDestroyView();
    }
}
