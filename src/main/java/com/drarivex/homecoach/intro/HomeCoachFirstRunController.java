/*
 * Routes the enter-profile server state to its single sub view and owns that view's life cycle
 * inside a holder frame. attachView creates the sub view and registers it. The first server
 * update, seen while mLastEvent is still null, switches to the ENTER_PROFILE stage. That switch
 * destroys every other registered page, then starts the chosen one, adds it to the holder and
 * animates it in. Each later update is only stored and forwarded to the current page.
 * onDestroyView tears the pages down before it clears the holder.
 */
package com.drarivex.homecoach.intro;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.engine.types.HomeCoachState;

import java.util.ArrayList;

/**
 * Controller for the Home Coach 'controller'
 * This class is responsible for passing events off to the subpages
 *
 */
public class HomeCoachFirstRunController extends GameController {
    /**
     * Only one stage exists, so every switch lands on the enter-profile page.
     */
    public enum ViewStage {
        ENTER_PROFILE
    }

    //page views
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();;
    private HomeCoachEnterProfile mEnterProfileView;
    private GameSubViewBase mCurrentSubView;

    private FrameLayout mHolderView; //holds the current sub view

    /**
     * Only set here, so statusPanelType returns NONE.
     */
    private StatusPanelType mStatusStyle = StatusPanelType.NONE;

    public HomeCoachFirstRunController(CommonGameListener listener) {
        super(listener);
    }

    @Override
    public boolean canHandleState(String state) {
        boolean result = false;
        // A case-insensitive match against ENTER_PROFILE; null and all other states return false.
        if (state != null && state.equalsIgnoreCase(HomeCoachState.ENTER_PROFILE)) {
            result = true;
        }
        return result;
    }

    @Override
    public StatusPanelType statusPanelType() {
        return mStatusStyle;
    }

    @Override
    public void restoreState(Bundle bundle) {

    }

    @Override
    public void restoreFromSavedPrefs() {}

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_playalong_container;
    }

    @Override
    public void attachView(View view) {
        // The container is looked up on mView, which is the controller's own inflated layout,
        // rather than on the parameter.
        mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);

        //setup enter profile view
        mEnterProfileView = new HomeCoachEnterProfile();
        // The parent must be set before the page starts, since HomeCoachEnterProfile.attachView
        // uses mParent to get the activity.
        mEnterProfileView.setParent(this);
        mGameSubViews.add(mEnterProfileView);
    }

    @Override
    public String getBundleKey() {
        return "";
    }

    @Override
    public Bundle getBundle(Bundle bundle) {
        return null;
    }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // The switch runs before mLastEvent is updated. On the first call the page therefore
        // receives the old null event from displayPage, and the new event arrives through
        // updateViewEventData a moment later. For example, if event A arrives first, the page is
        // started with null and then updated with A.
        if (mLastEvent == null) {
            switchViewStage(ViewStage.ENTER_PROFILE);
        }

        //apply the state
        mLastEvent = result;

        // Later events only reach the page that is already showing; no stage switch happens after
        // the first one.
        updateViewEventData();
    }

    private void updateViewEventData() {
        if (mCurrentSubView != null) {
            mCurrentSubView.safeServerUpdate(mLastEvent);
        }
    }

    private void switchViewStage(ViewStage stage) {
        switch (stage) {
            case ENTER_PROFILE:
                // Every other page is destroyed first, so the holder only ever contains the page
                // being shown.
                destroyAllViewsBut(mEnterProfileView);
                displayPage(ViewStage.ENTER_PROFILE);
                break;
        }
    }

    private void displayPage(ViewStage page) {
        GameSubViewBase view = null;
        if (page == ViewStage.ENTER_PROFILE) {
            view = mEnterProfileView;
        }

        // If the page is already current it is only updated; it is not restarted or added to the
        // holder a second time.
        if (mCurrentSubView == view) {
            mCurrentSubView.safeServerUpdate(mLastEvent);
        } else {
            mCurrentSubView = view;

            if (mCurrentSubView != null) {
                // start is expected to build the page's view; the view is only added to the holder
                // if start produced one.
                mCurrentSubView.start(getActivity().getLayoutInflater());

                if (mCurrentSubView.getView() != null) {
                    mHolderView.addView(mCurrentSubView.getView());
                }

                mCurrentSubView.safeServerUpdate(mLastEvent);
                // The page receives the event before its animate-in call.
                mCurrentSubView.doAnimateViewIn();
            }
        }
    }

    private void destroyPage(GameSubViewBase view) {
        if (view != null) {
            view.onDestroyView();
            if (view.getView() != null) {
                // The page's view is removed from the holder, so mHolderView must still be set
                // when this runs.
                mHolderView.removeView(view.getView());
            }

            if (mCurrentSubView == view) {
                // Clearing the current page makes the next displayPage treat it as new and rebuild
                // it.
                mCurrentSubView = null;
            }
        }
    }

    private void destroyAllViewsBut(GameSubViewBase view) {
        for (GameSubViewBase subview : mGameSubViews) {
            if (subview != view) {
                destroyPage(subview);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Passing null destroys every page. This has to happen before the holder is cleared and
        // nulled, because destroyPage uses mHolderView.
        destroyAllViewsBut(null);
        mGameSubViews.clear();

        mHolderView.removeAllViews();
        mHolderView = null;

        mEnterProfileView = null;
        super.onDestroyView();
    }

}
