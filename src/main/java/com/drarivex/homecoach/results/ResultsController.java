/*
 * Hosts the play-along results screen: it accepts only the three results states, and on each
 * server event it forwards the payload to a single summary sub-view held in a frame container.
 * attachView creates the summary and registers it, so it must run before any server update reaches
 * switchViewStage or displayPage. Each event is stored in mLastEvent, switches to the summary
 * stage (which tears down every other registered sub-view before showing the summary) and is then
 * passed to whichever sub-view is current. onDestroyView destroys all registered sub-views and
 * drops the container.
 */
package com.drarivex.homecoach.results;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;

import java.util.ArrayList;

public class ResultsController extends GameController
{
    public ResultsController(CommonGameListener gameListener)
    {
        super(gameListener);
    }

    @Override
    public boolean canHandleState(String gameState)
    {
        // Matching is exact and case-sensitive, so "Live_Results" is rejected; a null or empty
        // state is rejected before any comparison.
        return gameState != null && !gameState.isEmpty() &&
                (gameState.contentEquals("live_results")
                        || gameState.contentEquals("knockout_results")
                        || gameState.contentEquals("battle_results"));
    }

    public void updateFriendsPanelStyle(StatusPanelType statusStyle) {
        // The style is stored before the listener is told, so a listener that reads
        // statusPanelType() on the passed controller already sees the new value.
        mStatusStyle = statusStyle;
        mGameListener.updateFriendsPanelStyle(this);
    }

    @Override
    public StatusPanelType statusPanelType() { return mStatusStyle; }

    // Views
    private GameSubViewBase mCurrentSubView;
    /**
     * Frame that sub-view roots are added to and removed from; it is nulled in onDestroyView.
     */
    private FrameLayout mHolderView;
    /**
     * Every sub-view this controller owns; destroyAllViewsBut walks it, so a sub-view not added
     * here is never torn down by this controller.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<>();

    /**
     * Starts as NONE and is set back to NONE each time the summary stage is entered.
     */
    private StatusPanelType mStatusStyle = StatusPanelType.NONE;
    private ResultsSummary mResultsSummary;
    /**
     * Only one stage exists, so every switchViewStage call ends on the summary page.
     */
    public enum ViewStage {
        SUMMARY,
    }

    @Override
    public void restoreState(Bundle bundle) {}
    @Override
    public void restoreFromSavedPrefs() {}

    @Override
    protected int getLayoutResID()
    {
        return R.layout.homecoach_playalong_container;
    }

    @Override
    public void attachView(View rootView)
    {
        mHolderView = (FrameLayout)mView.findViewById(R.id.view_container);

        // A new summary is built on each attach and given this controller as its parent.
        mResultsSummary = new ResultsSummary();
        mResultsSummary.setParent(this);

        mGameSubViews.add(mResultsSummary);
    }

    @Override
    public String getBundleKey()
    {
        return "";
    }

    @Override
    public Bundle getBundle(Bundle bundle)
    {
        return null;
    }

    @Override
    public void safeServerUpdate(EventJson payload) {
        // The superclass sees every payload, null ones included, before this class filters them.
        super.safeServerUpdate(payload);
        if (payload != null) {
            // The payload is kept so that a sub-view shown later by displayPage receives the same
            // event.
            mLastEvent = payload;

            if (payload.state.equals("battle_results")
                    || payload.state.equals("knockout_results")
                    || payload.state.equals("live_results")) {
                // Any other non-null state skips the stage switch but is still forwarded to the
                // current sub-view.
                switchViewStage(ViewStage.SUMMARY);
            }
            updateViewEventData();
        }
    }

    private void updateViewEventData()
    {
        if (mCurrentSubView != null)
        {
            // Nothing is sent when no sub-view is current, for example after destroyPage has
            // cleared it.
            mCurrentSubView.safeServerUpdate(mLastEvent);
        }
    }

    private void switchViewStage(ViewStage newViewStage)
    {
        switch(newViewStage)
        {
            case SUMMARY:
                // Other sub-views are destroyed before the summary is shown, so only the summary's
                // root stays in the holder.
                destroyAllViewsBut(mResultsSummary);
                displayPage(ViewStage.SUMMARY);
                updateFriendsPanelStyle(StatusPanelType.NONE);
                break;
        }
    }

    /**
     * Display the given page - might have just destroyed it for the sake of memory footprint,
     * so rebuild if needed.
     * @param page which page user wants to see
     */
    private void displayPage(ViewStage page)
    {
        GameSubViewBase newView = null;
        switch (page)
        {
            case SUMMARY:
                newView = mResultsSummary;
                break;
        }
        // Comparing references lets a repeat request for the visible page skip start() and
        // addView, which would otherwise add its root to the holder a second time.
        if (mCurrentSubView == newView)
        {
            //if the view is already active then don't do anything else just tell it we have received an update
            mCurrentSubView.safeServerUpdate(mLastEvent);
        }
        else
        {
            mCurrentSubView = newView;
            if (mCurrentSubView != null)
            {
                // The root is added only when start produced one, and the stored event is pushed
                // before the entry animation runs.
                mCurrentSubView.start(getActivity().getLayoutInflater());
                if (mCurrentSubView.getView() != null)
                    mHolderView.addView(mCurrentSubView.getView());
                mCurrentSubView.safeServerUpdate(mLastEvent);
                mCurrentSubView.doAnimateViewIn();
            }
        }
    }

    private void destroyPage(GameSubViewBase viewToDestroy)
    {
        if (viewToDestroy != null)
        {
            // The sub-view is told first, then its root is detached; clearing the current
            // reference stops updateViewEventData from forwarding to it.
            viewToDestroy.onDestroyView();
            if (viewToDestroy.getView() != null) {
                mHolderView.removeView(viewToDestroy.getView());
            }
            if (mCurrentSubView == viewToDestroy)
            {
                mCurrentSubView = null;
            }
        }
    }

    private void destroyAllViewsBut(GameSubViewBase destroySpare)
    {
        //clean up any already existing views that might be taking up large amounts of memory
        for (GameSubViewBase view : mGameSubViews)
        {
            // Passing null spares nothing, which is how onDestroyView destroys every registered
            // sub-view.
            if (view != destroySpare)
            {
                destroyPage(view);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------//
    //  View Handling
    //-----------------------------------------------------------------------------------------------//
    @Override
    public void onDestroyView()
    {
        // Sub-views are destroyed while mHolderView is still set, because destroyPage removes
        // their roots from it.
        destroyAllViewsBut(null);
        mGameSubViews.clear();

        mHolderView.removeAllViews();
        mHolderView = null;

        // Dropping the summary means a later attachView builds a new one.
        mResultsSummary = null;

        super.onDestroyView();
    }
}
