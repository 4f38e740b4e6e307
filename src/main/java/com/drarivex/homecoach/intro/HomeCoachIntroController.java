/*
 * Controls the intro screen for the NOTHING state by choosing between a blinds intro page and an
 * other intro page. Each server update picks a stage from the event's show_type: BLIND or
 * BLIND_PREVIEW selects the blinds page, and anything else, or a null event, selects the other
 * page. Switching a stage destroys the page that is not wanted, then either updates the current
 * page or starts a fresh one in the holder frame. attachView must run before any update, because
 * it creates both pages and sets their parent. onDestroyView destroys both pages before it drops
 * the holder.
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
import com.drarivex.homecoach.engine.types.HomeCoachShowType;
import com.drarivex.homecoach.engine.types.HomeCoachState;

import java.util.ArrayList;

/**
 * Controller for the Home Coach 'controller'
 * This class is responsible for passing events off to the subpages
 *
 */
public class HomeCoachIntroController extends GameController {
    public enum ViewStage {
        /**
         * BLINDS covers both the preview and the live blinds show types; OTHER covers everything
         * else.
         */
        BLINDS, OTHER
    }

    /**
     * Both pages are registered here so that destroyAllViewsBut reaches them.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();
    private HomeCoachIntroOther mOtherIntroView;
    private HomeCoachIntroBlinds mBlindsIntroView;
    private GameSubViewBase mCurrentSubView = null;

    private FrameLayout mHolderView;; //holds the current sub view

    /**
     * Only set here, so statusPanelType reports NONE.
     */
    private StatusPanelType mStatusStyle = StatusPanelType.NONE;

    public HomeCoachIntroController(CommonGameListener listener) {
        super(listener);
    }

    @Override
    public boolean canHandleState(String state) {
        boolean result = false;
        // Only NOTHING is claimed, compared ignoring case; a null state returns false.
        if (state != null && state.equalsIgnoreCase(HomeCoachState.NOTHING)) {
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
    public String getBundleKey() {
        return "";
    }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // A null event keeps the previous mLastEvent and moves to the other page.
        if (result == null) {
            switchViewStage(ViewStage.OTHER);
        } else {
            //apply the state
            mLastEvent = result;

            //make sure we are on the correct page
            if (result.data != null && result.data.show_type != null && (result.data.show_type.equalsIgnoreCase(HomeCoachShowType.BLIND) || result.data.show_type.equalsIgnoreCase(HomeCoachShowType.BLIND_PREVIEW))) {
                switchViewStage(ViewStage.BLINDS);
            } else {
                switchViewStage(ViewStage.OTHER);
            }
        }
    }

    @Override
    public Bundle getBundle(Bundle bundle) {
        // The incoming bundle is returned without change, so no state is saved.
        return bundle;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_playalong_container;
    }

    @Override
    public void attachView(View view) {
        // The holder is found on the controller's own layout, mView.
        mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);

        //setup blinds intro view
        mBlindsIntroView = new HomeCoachIntroBlinds();
        // The parent is set so the pages can call back into this controller; HomeCoachIntroBlinds
        // uses it for handleIntroDismissed.
        mBlindsIntroView.setParent(this);

        //setup other intro view
        mOtherIntroView = new HomeCoachIntroOther();
        mOtherIntroView.setParent(this);

        mGameSubViews.add(mBlindsIntroView);
        mGameSubViews.add(mOtherIntroView);
    }

    @Override
    public void onDestroyView() {
        // All pages are destroyed while mHolderView is still set, because destroyPage removes
        // their views from it.
        destroyAllViewsBut(null);
        mGameSubViews.clear();

        mHolderView.removeAllViews();
        mHolderView = null;
        mOtherIntroView = null;
        mBlindsIntroView = null;

        super.onDestroyView();
    }

    private void displayPage(ViewStage page) {
        GameSubViewBase view = null;
        if (page == ViewStage.BLINDS) {
            view = mBlindsIntroView;
        } else if (page == ViewStage.OTHER) {
            view = mOtherIntroView;
        }
        // The blinds page is only shown once an event exists, while the other page can be shown
        // with a null event.
        if (view != null &&
                (page != ViewStage.BLINDS || mLastEvent != null)) {
            if (mCurrentSubView == view) {
                mCurrentSubView.safeServerUpdate(mLastEvent);
            } else {
                mCurrentSubView = view;
                // Without an activity, the page still becomes current and is updated and animated,
                // but it is not started or added to the holder.
                if (getActivity() != null) {
                    mCurrentSubView.start(getActivity().getLayoutInflater());

                    if (mCurrentSubView.getView() != null) {
                        mHolderView.addView(mCurrentSubView.getView());
                    }
                }

                mCurrentSubView.safeServerUpdate(mLastEvent);
                mCurrentSubView.doAnimateViewIn();
            }
        }
    }

    private void updateViewEventData() {
        // This only forwards when there is both a current page and a stored event.
        if (mCurrentSubView != null && mLastEvent != null) {
            mCurrentSubView.safeServerUpdate(mLastEvent);
        }
    }

    private void destroyPage(GameSubViewBase view) {
        if (view != null) {
            // The page's onDestroyView runs first; for the blinds page, that cancels its dismiss
            // timer.
            view.onDestroyView();
            if (view.getView() != null) {
                mHolderView.removeView(view.getView());
            }

            if (mCurrentSubView == view) {
                // Clearing the current page forces a full restart the next time this page is
                // displayed.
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

    private void switchViewStage(ViewStage stage) {
        switch (stage) {
            case BLINDS:
                // Destroying the other page first means that switching stages always restarts the
                // target page. Staying on the same stage keeps the current page, which then only
                // receives the event.
                destroyAllViewsBut(mBlindsIntroView);
                displayPage(ViewStage.BLINDS);
                break;
            case OTHER:
                destroyAllViewsBut(mOtherIntroView);
                displayPage(ViewStage.OTHER);
                break;
        }
    }
}
