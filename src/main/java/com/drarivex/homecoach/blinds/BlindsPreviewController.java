/*
 * Runs the preview play-along. On each update it registers poll choice sets, works out how far
 * through the polls the user got from the saved last-voted choice id, and shows either the
 * play-along or the results sub-view. Progress is kept in preferences: a last-voted id under one
 * fixed key, and a completed flag for each event. Completion, restart and help all go back through
 * safeServerUpdate to choose the stage. Sub-views are built in attachView and torn down in
 * onDestroyView.
 */
package com.drarivex.homecoach.blinds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.GameUtils;

import java.util.ArrayList;

public class BlindsPreviewController extends GameController 
{
	private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();
	public enum ViewStage {
		PLAY_ALONG,
		RESULTS
	};
	
	private BlindsPreviewPlayAlong mPlayAlongView;
	private BlindsSummary mResultsView;

	private GameSubViewBase mCurrentSubView = null;
	
	private FrameLayout mHolderView;
	private StatusPanelType mStatusStyle = StatusPanelType.NONE;
	
	private final ArrayList<EventPostPendingObject> mBlindPostPendingObjects = new ArrayList<EventPostPendingObject>();
	/**
	 * Index in data.polls of the last voted poll; -1 when the saved id matches no choice.
	 */
	private int mLastVotedPollIndex = 0; 
	/**
	 * Forces the next safeServerUpdate to recompute progress even if the first poll ID is
	 * unchanged.
	 */
	private boolean mDoRestart = false;

	public BlindsPreviewController(CommonGameListener listener) {
		super(listener);
	}

	@Override
	public boolean canHandleState(String state) 
	{
		return (state != null && !state.isEmpty() && state.contentEquals("blind_preview")); 
	}
	
	@Override
	public void safeServerUpdate(EventJson newEventData) 
	{
		super.safeServerUpdate(newEventData);
		
		// newEventData must be non-null here, because its eventid is read.
		boolean playalong_completed = GameUtils.getBooleanPref("game_blinds_preview_"+newEventData.eventid+"_completed", false); 
		
		// Progress is recomputed only on the first event, after a restart, or when the first poll
		// ID changes. Otherwise mLastEvent keeps the earlier event object.
		if (mDoRestart || mLastEvent == null || newEventData.getPollID(0) != mLastEvent.getPollID(0))
		{
			mDoRestart = false; 
			
			mLastEvent = newEventData; 
		
			if (newEventData.data.polls != null) 
			{
				for (EventPollJson poll : newEventData.data.polls) 
				{
					addChoiceSetToPool(poll.choice_set); 
				}
			}
			
			long lastvotedid = GameUtils.getLongPref("game_blinds_preview_last_voted_id", -1L); 
			// findLastVotedPollIndexFromId reads mLastEvent, so the assignment above must come
			// first.
			mLastVotedPollIndex = findLastVotedPollIndexFromId(lastvotedid);
			
			// Example: with 5 polls and the saved id found in poll 4, 4+1 >= 5 marks the event
			// completed. If the id is not found, -1+1 = 0 falls short unless there are no polls.
			if (mLastEvent.data.polls != null && mLastVotedPollIndex+1 >= mLastEvent.data.polls.length) 
			{
				// the last poll has been voted on, so the play-along has been completed
				GameUtils.saveBooleanPref("game_blinds_preview_"+mLastEvent.eventid+"_completed", true);
				playalong_completed = true; 
			}
		}
			
		// The stage is applied on every update; when the view is already shown, displayPage does
		// nothing.
		if (playalong_completed)
			switchViewStage(ViewStage.RESULTS); 
		else 
			switchViewStage(ViewStage.PLAY_ALONG); 
	}
	
	public int getLastVotedPollIndex() { return mLastVotedPollIndex; }
	
	@Override
	public StatusPanelType statusPanelType() { return mStatusStyle; }
	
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

	/**
	 * Scans every choice set of every poll, so the last matching poll wins; returns -1 when polls
	 * are null or nothing matches.
	 */
	private int findLastVotedPollIndexFromId(long choiceId) 
	{
		int pollIndex = 0; 
		int lastVotedIndex = -1; 
		
		if (mLastEvent.data.polls == null)
			return lastVotedIndex;
		
		for (EventPollJson poll : mLastEvent.data.polls) 
		{
			for (EventPollJson.EventChoiceSet set : poll.choice_set) 
			{
				if (set.id == choiceId)
					lastVotedIndex = pollIndex; 
			}
			
			++pollIndex; 
		}
		
		return lastVotedIndex;
	}

	@Override
	protected int getLayoutResID() 
	{
		return R.layout.homecoach_playalong_container; 
	}
	
	@Override
	public void attachView(View rootView) 
	{
		mHolderView = (FrameLayout) mView.findViewById(R.id.view_container); 
		
		mPlayAlongView = new BlindsPreviewPlayAlong();
		mPlayAlongView.setParent(this);
		mResultsView = new BlindsSummary(); 
		
		Bundle args = new Bundle(); 
		// true selects the preview form of the summary.
		args.putBoolean("EXTRA_IS_PREVIEW", true); 
		
		mResultsView.setArguments(args); 
		mResultsView.setParent(this);
		
		mGameSubViews.add(mPlayAlongView); 
		mGameSubViews.add(mResultsView); 
	}
	
	@Override
	public void onDestroyView() {
		destroyAllViewsBut(null); 
		
		mGameSubViews.clear();
		mHolderView.removeAllViews();
		mHolderView = null;
		mPlayAlongView = null; 
		mResultsView = null; 
		
		super.onDestroyView();
	}
	
	/**
	 * Saves the choice id so that a later recompute can recover progress; the poll index is
	 * trusted from the caller.
	 */
	public void voteOnPoll(EventPollJson.EventChoiceSet choice, int pollIndex) 
	{
		super.voteOnPoll(choice);
		
		GameUtils.saveLongPref("game_blinds_preview_last_voted_id", choice.id); 
		mLastVotedPollIndex = pollIndex; 
		
		updateViewEventData(); 
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Display and destroy logic 
	private void displayPage(ViewStage page)
	{
		// Unlike the live controller, an already-shown target is not refreshed here;
		// updateViewEventData does that instead.
		GameSubViewBase viewToAdd = null; 
		if (page == ViewStage.PLAY_ALONG)
		{
			viewToAdd = mPlayAlongView; 
		}
		else if (page == ViewStage.RESULTS)
		{
			viewToAdd = mResultsView; 
		}
		
		// Safe check to make sure stuff isn't null, or stuff that should happen gets called twice 
		if (viewToAdd != null && mLastEvent != null && mCurrentSubView != viewToAdd)
		{
			mCurrentSubView = viewToAdd; 
			
			// Without an activity the sub-view is not started or attached, but it still gets the
			// event and the entrance animation.
			if (getActivity() != null)
			{
				mCurrentSubView.start(getActivity().getLayoutInflater()); 
				
				if (mCurrentSubView.getView() != null)
					mHolderView.addView(mCurrentSubView.getView()); 
			}
				
			mCurrentSubView.safeServerUpdate(mLastEvent);
			mCurrentSubView.doAnimateViewIn(); 
		}
	}
	
	private void updateViewEventData() 
	{
		if (mCurrentSubView != null && mLastEvent != null)
			mCurrentSubView.safeServerUpdate(mLastEvent);
	}
	
	private void destroyPage(GameSubViewBase pageToDestroy) 
	{
		if (pageToDestroy != null) 
		{
			pageToDestroy.onDestroyView();
			
			if (pageToDestroy.getView() != null) 
				mHolderView.removeView(pageToDestroy.getView());
			
			if (mCurrentSubView == pageToDestroy) 
				mCurrentSubView = null; 
		}
	}
	
	private void destroyAllViewsBut(GameSubViewBase viewToKeep) 
	{
		for (GameSubViewBase page : mGameSubViews) { if (page != viewToKeep) destroyPage(page); }
	}
	
	private void switchViewStage(ViewStage stage) 
	{
		switch (stage)
		{
		case PLAY_ALONG:
			destroyAllViewsBut(mPlayAlongView);
			displayPage(ViewStage.PLAY_ALONG);
			break; 
		case RESULTS:
			destroyAllViewsBut(mResultsView);
			displayPage(ViewStage.RESULTS); 
			break; 
		}
	}
	
	public void handleUserEnteredName(String name) 
	{
		// only switch the view once a non-empty name has been entered
		if (name.length() > 0)
			switchViewStage(ViewStage.PLAY_ALONG);
	}

	public void handlePlayalongCompleted() 
	{
		if (mLastEvent != null)
		{
			// The saved flag keeps later updates on RESULTS until a restart clears it.
			GameUtils.saveBooleanPref("game_blinds_preview_"+mLastEvent.eventid+"_completed", true);
			switchViewStage(ViewStage.RESULTS);
		}
	}
	
	@Override
	public int getFriendCircleColorForChoice(final String choice) 
	{
		// Matches are exact and case-sensitive, unlike the live controller's ignore-case checks.
		if (choice == null || choice.isEmpty()) return super.getFriendCircleColorForChoice(choice); 
		
		if (choice.contentEquals("turned")) return R.color.social_item_border_green; 
		else if (choice.contentEquals("not_turned")) return R.color.social_item_border_red; 
		
		return super.getFriendCircleColorForChoice(choice); 
	}

	@Override
	public void userPressedHelp() 
	{
		GameUtils.saveBooleanPref("blind_pre_tx_tipshown", false); 
		
		if (mCurrentSubView == mPlayAlongView)
		{
			// Stops the running play-along with false before the update is re-applied; a restart
			// passes true.
			mPlayAlongView.stopCurrentPlayalong(false); 
		}
		
		safeServerUpdate(mLastEvent); 
	}
	
	@Override 
	public void userPressedRestartGame()
	{
		showRestartGamePopup(); 
	}
	
	public void doHowToPlayCompleted() 
	{
		// Destroying every view clears mCurrentSubView, so the following update starts the chosen
		// view again and animates it in.
		destroyAllViewsBut(null); 
		safeServerUpdate(mLastEvent); 
	}

	AlertDialog.Builder mAlertDialog = null;

	public void showRestartGamePopup() 
	{
		GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
		
		mAlertDialog = new AlertDialog.Builder(getActivity());

		mAlertDialog.setTitle(config.voiceRestartTitle);
		mAlertDialog.setMessage(config.voiceRestartMessage);
		mAlertDialog.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		mAlertDialog.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// The restart runs before the dialog is dismissed.
						doRestartGame(); 
						dialog.dismiss();
					}
				});

		mAlertDialog.create();
		mAlertDialog.show();
	}

	private void doRestartGame() 
	{
		// With the flag set and the saved id reset to -1, the recompute finds index -1, so the
		// play-along shows again whenever polls are present.
		mDoRestart = true; 
		
		// Needs mLastEvent, so a server event must have arrived before a restart.
		GameUtils.saveBooleanPref("game_blinds_preview_"+mLastEvent.eventid+"_completed", false);
		GameUtils.saveLongPref("game_blinds_preview_last_voted_id", -1L); 
		
		mLastVotedPollIndex = 0; 
		
		if (mCurrentSubView == mPlayAlongView)
		{
			mPlayAlongView.stopCurrentPlayalong(true); 
		}
		
		safeServerUpdate(mLastEvent); 
	}
}
