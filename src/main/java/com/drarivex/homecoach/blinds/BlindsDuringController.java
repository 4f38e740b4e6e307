/*
 * Drives the live blind-audition screens from server event updates. safeServerUpdate adds new poll
 * choice sets to the pool, stores the event in mLastEvent, and maps the event's state string to a
 * ViewStage. switchViewStage destroys every sub-view except the one that stage needs, then
 * displayPage either refreshes the kept sub-view or starts it, adds its view to the holder
 * FrameLayout, feeds it mLastEvent and animates it in. attachView must run before any stage
 * switch, because the holder and both sub-views are null until then. Each stage also sets the
 * friends panel style through the game listener.
 */
package com.drarivex.homecoach.blinds;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.GameUtils;

import java.util.ArrayList;

public class BlindsDuringController extends GameController 
{
	/**
	 * Every sub-view built in attachView, in order play-along then summary, so that
	 * destroyAllViewsBut can walk all of them.
	 */
	private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();
	/**
	 * Stages mapped from server state strings; the current one also changes the circle colour for
	 * the "here" choice.
	 */
	public enum ViewStage {
		STARTING_SOON,
		SINGING_NEXT,
		SINGING_NOW,
		AUDITION_SUMMARY,
		WEEKLY_RESULTS
	};
	
	private BlindsSummary mWeekSummaryView;
	private BlindsDuringPlayAlong mPlayAlongView;
	
	/**
	 * The sub-view whose view is currently inside mHolderView, or null when none is shown.
	 */
	private GameSubViewBase mCurrentSubView = null;
	/**
	 * STARTING_SOON has no case in switchViewStage, so entering it only records the stage and
	 * leaves the shown sub-view as it is.
	 */
	private ViewStage mCurrentView = ViewStage.STARTING_SOON;
	
	private FrameLayout mHolderView;
	private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;

	public BlindsDuringController(CommonGameListener listener) {
		super(listener);
	}

	@Override
	public boolean canHandleState(String state) {
		// "blind_starting" is not accepted here, although safeServerUpdate has a branch for it.
		if (state != null && !state.isEmpty()) return (state.contentEquals("blind_next") || state.contentEquals("blind_during") || 
				   state.contentEquals("blind_reveal") || state.contentEquals("blind_results"));
		
		return false;
	}
	
	@Override
	public void safeServerUpdate(EventJson newEventData) 
	{
		super.safeServerUpdate(newEventData);
		
		// did pool of friends change, if so add to the tracking variable
		if (newEventData != null)
		{
			// Choice sets are added only when the state or the first poll ID differs from the
			// previous event. For example, a second "blind_during" update with the same poll 0 ID
			// skips the loop, so the same choices are not added again.
			if ((mLastEvent == null || !mLastEvent.state.equals(newEventData.state) || newEventData.getPollID(0) != mLastEvent.getPollID(0)) && newEventData.data != null && newEventData.data.polls != null) 
			{
				for (EventPollJson poll : newEventData.data.polls) 
				{
					addChoiceSetToPool(poll.choice_set); 
				}
			}
			
			// This must be set before switching stages, because displayPage and the sub-views are
			// fed mLastEvent.
			mLastEvent = newEventData; 
	
			if (newEventData.state.equals("blind_starting"))
			{
				switchViewStage(ViewStage.STARTING_SOON);
			}
			else if (newEventData.state.equals("blind_next"))
			{
				switchViewStage(ViewStage.SINGING_NEXT);
			}
			else if (newEventData.state.equals("blind_during"))
			{
				switchViewStage(ViewStage.SINGING_NOW);
			}
			else if (newEventData.state.equals("blind_reveal"))
			{
				// the special case here is going from during to reveal 
				if (mCurrentSubView == mPlayAlongView && !mPlayAlongView.isMiniRevealShowing() && mCurrentView == ViewStage.SINGING_NOW)
				{
					// just update the scores
					mPlayAlongView.setupForMiniReveal(); 
				}
				else 
				{
					// otherwise go to the sub-views normally 
					switchViewStage(ViewStage.AUDITION_SUMMARY);
				}
			}
			else if (newEventData.state.equals("blind_results"))
			{
				switchViewStage(ViewStage.WEEKLY_RESULTS);
			}
		}
	}
	
	/**
	 * Stores the style, then hands this controller to the listener; statusPanelType() returns the
	 * stored value.
	 */
	public void updateFriendsPanelStyle(StatusPanelType newStyle)
	{
		mStatusStyle = newStyle;
		mGameListener.updateFriendsPanelStyle(this);
	}
	
	@Override
	public StatusPanelType statusPanelType() { return mStatusStyle; }
	
	/**
	 * Nothing is saved and restoreState and restoreFromSavedPrefs are empty, so after recreation
	 * the stage comes only from the next server update.
	 */
	@Override
	public Bundle getBundle(Bundle bundle) 
	{
		return bundle;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) 
	{
		
	}
	
	@Override
	public void restoreFromSavedPrefs() {
	}

	@Override
	public String getBundleKey() {
		return "";
	}

	@Override
	protected int getLayoutResID() 
	{
		return R.layout.homecoach_playalong_container; 
	}
	
	@Override
	public void attachView(View rootView) 
	{
		// Looks up the container through mView rather than the rootView argument.
		mHolderView = (FrameLayout) mView.findViewById(R.id.view_container); 
		
		mPlayAlongView = new BlindsDuringPlayAlong(); 
		mPlayAlongView.setParent(this);
		mWeekSummaryView = new BlindsSummary(); 
		
		Bundle args = new Bundle(); 
		// false selects the live-results form of the summary; the preview controller passes true.
		args.putBoolean("EXTRA_IS_PREVIEW", false); 
		
		mWeekSummaryView.setArguments(args); 
		mWeekSummaryView.setParent(this);
		
		mGameSubViews.add(mPlayAlongView); 
		mGameSubViews.add(mWeekSummaryView); 
	}
	
	@Override
	public void onDestroyView() {
		// Destroys each sub-view before clearing the list. After this, mHolderView is null, so no
		// stage switch may happen until attachView runs again.
		destroyAllViewsBut(null); 
		
		mGameSubViews.clear();
		mHolderView.removeAllViews();
		mHolderView = null;
		mPlayAlongView = null; 
		mWeekSummaryView = null; 
		
		super.onDestroyView();
	}
	
	@Override
	public void voteOnPoll(EventPollJson.EventChoiceSet choice) 
	{
		super.voteOnPoll(choice);
		// Re-sends the same last event so the shown sub-view reflects the new vote.
		updateViewEventData(); 
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Display and destroy logic 
	private void displayPage(ViewStage page)
	{
		GameSubViewBase viewToAdd = null; 
		// SINGING_NEXT, SINGING_NOW and AUDITION_SUMMARY all share the play-along view;
		// STARTING_SOON leaves viewToAdd null.
		if (page == ViewStage.SINGING_NEXT || page == ViewStage.SINGING_NOW || page == ViewStage.AUDITION_SUMMARY)
		{
			viewToAdd = mPlayAlongView; 
		}
		else if (page == ViewStage.WEEKLY_RESULTS)
		{
			viewToAdd = mWeekSummaryView; 
		}
		
		// When the target is already shown (for example SINGING_NEXT to SINGING_NOW), the view is
		// only refreshed, not restarted or animated again.
		if (mCurrentSubView == viewToAdd)
		{
			mCurrentSubView.safeServerUpdate(mLastEvent);
		}
		else 
		{
			mCurrentSubView = viewToAdd; 
			
			if (mCurrentSubView != null) 
			{
				// getActivity() is not checked here, so this needs the controller to be attached
				// to an activity.
				mCurrentSubView.start(getActivity().getLayoutInflater()); 
				
				if (mCurrentSubView.getView() != null)
					mHolderView.addView(mCurrentSubView.getView()); 
					
				// The event data is applied before the entrance animation runs.
				mCurrentSubView.safeServerUpdate(mLastEvent);
				
				mCurrentSubView.doAnimateViewIn(); 
			}
		}
	}
	
	private void updateViewEventData() 
	{
		if (mCurrentSubView != null)
			mCurrentSubView.safeServerUpdate(mLastEvent);
	}
	
	private void destroyPage(GameSubViewBase pageToDestroy) 
	{
		if (pageToDestroy != null) 
		{
			pageToDestroy.onDestroyView();
			
			if (pageToDestroy.getView() != null) 
				mHolderView.removeView(pageToDestroy.getView());
			
			// Clearing the current reference makes the next displayPage treat that view as new and
			// start it again.
			if (mCurrentSubView == pageToDestroy) 
				mCurrentSubView = null; 
		}
	}
	
	private void destroyAllViewsBut(GameSubViewBase viewToKeep) 
	{
		for (GameSubViewBase page : mGameSubViews) { if (page != viewToKeep) destroyPage(page); }
	}
	
	/**
	 * The view that is kept survives the teardown, so moving between play-along stages reuses the
	 * same instance.
	 */
	private void switchViewStage(ViewStage stage) 
	{
		mCurrentView = stage;
		
		switch (mCurrentView)
		{
		case SINGING_NEXT:
			destroyAllViewsBut(mPlayAlongView);
			displayPage(ViewStage.SINGING_NEXT);
			// The friends panel shows during both singing stages and is hidden (NONE) for the
			// summary and the weekly results.
			updateFriendsPanelStyle(StatusPanelType.FRIENDS); 			
			break; 
		case SINGING_NOW:
			destroyAllViewsBut(mPlayAlongView);
			displayPage(ViewStage.SINGING_NOW);
			
			updateFriendsPanelStyle(StatusPanelType.FRIENDS); 			
			break; 
		case AUDITION_SUMMARY:
			destroyAllViewsBut(mPlayAlongView);
			displayPage(ViewStage.AUDITION_SUMMARY); 
		
			updateFriendsPanelStyle(StatusPanelType.NONE); 
			break; 
		case WEEKLY_RESULTS:
			destroyAllViewsBut(mWeekSummaryView);
			displayPage(ViewStage.WEEKLY_RESULTS); 
		
			updateFriendsPanelStyle(StatusPanelType.NONE); 
			break; 
		}
	}
	
	@Override
	public int getFriendCircleColorForChoice(final String choice) 
	{
		if (choice.equalsIgnoreCase("turned"))
		{
			return R.color.social_item_border_green; 
		}
		else if (choice.equalsIgnoreCase("here"))
		{
			// "here" is neutral while a contestant is singing and red in every other stage, for
			// example AUDITION_SUMMARY.
			if (mCurrentView == ViewStage.SINGING_NOW)
				return R.color.social_item_border_default;
			
			return R.color.social_item_border_red; 
		}
		
		return super.getFriendCircleColorForChoice(choice); 
	}
	
	@Override
	public void userPressedHelp() 
	{
		// Clears the stored tip-shown flag, then re-applies mLastEvent so the stage mapping runs
		// again and the current sub-view is refreshed.
		GameUtils.saveBooleanPref("blind_during_tx_tipshown", false); 
		safeServerUpdate(mLastEvent); 
	}

	public void shareResult() 
	{
		// Does nothing after onDestroyView has cleared the summary view.
		if (mWeekSummaryView != null) 
			mWeekSummaryView.shareResult();
	}
}
