/*
 * A press-and-hold rating control shown as a fragment. While the button is held, a Timer posts
 * ticks to the main thread. Each tick swings a 0–100 progress value up and down, redraws an arc
 * and a percentage, and maps that percentage to one of four labelled ribbons. Releasing the button
 * saves and votes the shown percentage through the listener. safeServerUpdate switches between
 * rating mode and reveal mode, restores any stored rating for the poll, loads sounds and keeps the
 * shown total from going down. createRater must run before safeServerUpdate, because
 * safeServerUpdate uses mLayoutRater without a null check.
 */
package com.drarivex.homecoach.shared;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.shared.SweepImageDrawable;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.utils.HomeCoachUtils;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class Rater extends Fragment {

	// SWING
	private static final float RATER_SWING_UP_INCREMENT = 1.f;
	/**
	 * Progress falls three times faster than it rises. At 25 ms per tick, a climb from 0 to 100
	 * takes 100 ticks (about 2.5 s), and a fall takes 34 ticks.
	 */
	private static final float RATER_SWING_DOWN_INCREMENT = 3.f;

	// TIMING
	private static final int FRAME_DURATION = 25;

	// main
	protected View			mView;
	protected OnRaterInteractionListener mListener;
	protected int mPollIndex = 0;
	protected EventJson mLastEvent;
	/**
	 * Set to 0 when the state or poll changes; otherwise it only goes up, through server totals or
	 * a local vote.
	 */
	private   int       	mCurrentTotalRatings;

	// totals and result text
	private TextView		mTotalRatings 			= null;
	private TextView		mUserPercentageRating 	= null;
	/**
	 * Fraction from 0 to 1 of the last shown percentage. It is -1 until first set and is set to 0
	 * on each press.
	 */
	private float			mDisplayedPercentage 	= -1;

	// rating text
	protected TextView 		mYourRatingTitle		= null;
	
	// rater
	private RelativeLayout	mLayoutRater			= null;
	
	private int				mZeroValue 				= 0;
	private int				mMaxValue 				= 100;
	/**
	 * Number of ticks after release that the arc holds still before draining: 5 ticks of 25 ms.
	 */
	private int				mMaxPauseValue 			= 5;
	private int				mProgressValue 			= 0;
	private int				mPauseValue 			= mMaxPauseValue;	

	// rating bar
	private ImageView		mRateButton				= null;
	private boolean			mButtonPressed;
	private boolean			mValueIncreasing;
	/**
	 * Choice indexes 0–3 into the poll labels; -1 means no rating.
	 */
	private int				mUserRating 			= -1;
	protected  int 			mDisplayedRating		= -1;
	private int				mRaterSfxStreamId		= -1;

	// audio
    private String      mUpSfxUrl;

	// timer
	private Timer 			mButtonPressedTimer 	= null;
	private TimerTask 		mButtonPressedTimerTask = null;

	// arc
	private SweepImageDrawable mRaterArc			= null;

	// reveal layout vars
	protected boolean 	mRevealMode = false;
	protected boolean   mViewSetup  = false;

	//User rating result view
	protected LinearLayout 	mYourRatingLayout 	  		= null;
	protected TextView		mHoldToRate      			= null;
	protected TextView		mUserRatingBanner			= null;
	protected TextView		mUserRevealPercentage 		= null;
			
	//Other ratings result view
	protected LinearLayout 	mOtherRatingLayout 			= null;
	protected TextView		mOtherRatingBanner			= null;
	protected TextView		mOtherRatingPercentage 		= null;	

	/**
	 * A Handler built with no looper argument binds to the looper of the constructing thread.
	 * Timer ticks are posted through it so that view changes run there and not on the Timer's own
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	
	// Create runnable for posting
	private final Runnable mUpdateResults = new Runnable() {
		// One tick: step the progress, then draw the arc for its fraction. For example, 37 of 100
		// gives 0.37.
		public void run() {
			buttonRepeat();
			setRatingArcRadiusPct((float)mProgressValue / mMaxValue);
		}
	};

	/**
	 * Returns the view stored by createRater, not the one held by Fragment.
	 */
	public View getView() {
		return mView;
	}

	/**
	 * Set the callback
	 */
	public void setListener(OnRaterInteractionListener listener)
	{
		mListener = listener;
	}

	/**
	 * Set the index of the poll this rater uses
	 */
	public void setPollIndex(int pollIndex)
	{
		mPollIndex = pollIndex;
	}

	/**
	 * This is required to set up the rater 
	 * once the parent is in place
	 */
	protected void setupRater()
	{

		// mView must already be set. findViewById gives null for ids absent from the layout, so
		// most of the lookups below are null-checked before use.
		mLayoutRater 				= (RelativeLayout) mView.findViewById(R.id.layout_rater);
		mYourRatingLayout 			= (LinearLayout) mView.findViewById(R.id.your_rating_layout);
		mHoldToRate 				= (TextView) mView.findViewById(R.id.hold_to_rate);

		if(mHoldToRate != null){
			mHoldToRate.setVisibility(View.VISIBLE);	
		}
			
		mUserRatingBanner 			= (TextView) mView.findViewById(R.id.your_rating);
		
		if(mUserRatingBanner != null){
			mUserRatingBanner.setVisibility(View.GONE);	
		}

		mUserRevealPercentage 		= (TextView) mView.findViewById(R.id.reveal_your_rating_percentage);
		mOtherRatingLayout 		    = (LinearLayout) mView.findViewById(R.id.homecoach_rating_layout);

		if(mOtherRatingLayout != null){
			mOtherRatingLayout.setVisibility(View.GONE);
		}
			
		mOtherRatingBanner 			= (TextView) mView.findViewById(R.id.other_homecoaches_rating);
		mOtherRatingPercentage	 	= (TextView) mView.findViewById(R.id.other_homecoaches_rating_percentage);

		mYourRatingTitle			= (TextView) mView.findViewById(R.id.your_rating_title);
		if (AppContextProvider.getContext().getResources().getBoolean(R.bool.rater_show_your_rating)){
			if(mYourRatingTitle != null){
				mYourRatingTitle.setVisibility(View.VISIBLE);
			}
		}

		mTotalRatings 				= (TextView) mView.findViewById(R.id.total_ratings);
		mUserPercentageRating 		= (TextView) mView.findViewById(R.id.user_rating_percentage);
		mRaterArc 					= (SweepImageDrawable) mView.findViewById(R.id.image_rater_arc);
		mRateButton					= (ImageView) mView.findViewById(R.id.rater_button);
		
		if(mRateButton != null){

			mRateButton.setEnabled(true);

			mRateButton.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View pView, MotionEvent event) { 
	
					switch (event.getAction()) {
					// A press clears the shown rating and resets the release pause, then takes the
					// first step at once. The progress itself is not reset. If the drain timer is
					// still running from the last release, that timer is reused and the value
					// climbs from where it is.
					case MotionEvent.ACTION_DOWN:
						mButtonPressed   = true;
						mValueIncreasing = true;

						mUserRating = -1;
						mDisplayedRating = -1;
						mDisplayedPercentage = 0;
						mPauseValue = mMaxPauseValue;

                        if (mUpSfxUrl != null && !mUpSfxUrl.isEmpty())
                        {
                            DJ.getDJ().playCustomSound(mUpSfxUrl);
                        }

						buttonRepeat();

						if(mButtonPressedTimer == null){
							startButtonTimer(false, FRAME_DURATION);
						}
						break;
					// Release and cancel both end the hold, and ending the hold casts a vote.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						stopRater();
						break;
					case MotionEvent.ACTION_MOVE:
						return true;
					}
					return false;
				}
			});
		}

		// Draws the arc at fraction 0 (a 40-degree sweep). The flag stops createRater from running
		// setup a second time.
		setRatingArcRadiusPct(0);
		mProgressValue = mZeroValue;
		mViewSetup = true;
	}

	/**
	 * This is required for the rater to inflate itself
	 * into the new parent
	 */
	public void createRater(LayoutInflater inflater,
			ViewGroup container)
	{
		// With a non-null container, inflate attaches the layout and returns the container itself.
		// So mView, and every lookup made through it, covers the whole container.
		mView = inflater.inflate(R.layout.homecoach_shared_rater_fragment, container);

		// isInEditMode is true inside the layout editor, where setup is skipped.
		if(!mView.isInEditMode() && !mViewSetup){
			setupRater();
		}
	}

	public void safeServerUpdate(EventJson pEvent)
	{

		if (pEvent == null || pEvent.state == null)
			return;

		// Only these two states, in any letter case, count as reveal mode. Every other state is
		// rating mode.
		mRevealMode = (pEvent.state.equalsIgnoreCase("rater_reveal") || pEvent.state.equalsIgnoreCase("battle_rater_reveal"));

		// if this is a new state or poll, reset the total count and restore the stored rating
		if (mLastEvent == null || !mLastEvent.state.equals(pEvent.state) ||
				(!mRevealMode && pEvent.getPollID(mPollIndex) != mLastEvent.getPollID(mPollIndex)) ||
				(mRevealMode && pEvent.data.results[mPollIndex].id != mLastEvent.data.results[mPollIndex].id)
				)
		{
			// mLastEvent is replaced only when the state or poll id changes. Later updates in the
			// same state leave it holding the first event, and voteOnNumericPoll reads that
			// event's poll.
			mLastEvent = pEvent;
			mCurrentTotalRatings = 0;

			if (mRevealMode == true)
			{
			
				mLayoutRater.setVisibility(View.GONE);
				
				// In reveal mode, the stored rating and fraction are read by event id and result
				// id, with -1 when absent. A stored fraction of 0.634 is shown as "63%".
				mUserRating = HomeCoachUtils.getRaterRating(pEvent.eventid, pEvent.data.results[mPollIndex].id, -1);
				mDisplayedPercentage = HomeCoachUtils.getRaterPercentage(pEvent.eventid, pEvent.data.results[mPollIndex].id, -1);

				if(mUserRevealPercentage != null){
					
					if (mDisplayedPercentage > 0)
					{
						mUserRevealPercentage.setVisibility(View.VISIBLE);
						mUserRevealPercentage.setText(String.valueOf((int)(mDisplayedPercentage*100)) + "%");
					}
					else
					{
						mUserRevealPercentage.setVisibility(View.INVISIBLE);
					}
				}

				setDisplayedYourRating(mUserRating);
				
				if(mOtherRatingLayout != null){
					mOtherRatingLayout.setVisibility(View.VISIBLE);	
				}
					
				// The other users' result plays its sound only in the plain "rater_reveal" state,
				// not in the battle reveal.
				setDisplayedOtherRating(pEvent.data.results[mPollIndex].result.value, pEvent.data.results[mPollIndex].result.choice, 
						pEvent.state.equalsIgnoreCase("rater_reveal"),pEvent.data.results[mPollIndex].data.sfx);
			}
			else
			{
				
				mLayoutRater.setVisibility(View.VISIBLE);
				mUserRating = HomeCoachUtils.getRaterRating(pEvent.eventid, pEvent.getPollID(mPollIndex), -1);
				// Here the missing-fraction default is 0, not -1. Because the button is up,
				// updateUserRatingPercentage only shows the text and does not pick a new ribbon.
				mDisplayedPercentage = HomeCoachUtils.getRaterPercentage(pEvent.eventid, pEvent.getPollID(mPollIndex), 0);

				if(mUserRevealPercentage != null){
					mUserRevealPercentage.setVisibility(View.GONE);
				}

				setDisplayedYourRating(mUserRating);
				if(mOtherRatingLayout != null){
					mOtherRatingLayout.setVisibility(View.GONE);	
				}
				
					
				updateUserRatingPercentage(mDisplayedPercentage);
				
			}

			// The avatar border gets the stored fraction as a whole percent. For example, 0.5
			// gives 50, and both -1 and 0 give 0.
			if (mDisplayedPercentage > 0)
			{
				if (mListener != null) {
					mListener.setUserAvatarBorderForPoll((int)(mDisplayedPercentage*100), mPollIndex);
				}
			}
			else
			{
				if (mListener != null) {
					mListener.setUserAvatarBorderForPoll(0, mPollIndex);
				}
			}
		}

		if (!mRevealMode && pEvent.getPoll(mPollIndex) != null)
		{
			EventPollJson poll = pEvent.getPoll(mPollIndex);

			// The hold sound is swapped only when its URL changes, and the old one is stopped
			// first. A poll with no hold sound stops and clears the current one.
			if (poll.data != null && poll.data.up_sfx != null && !poll.data.up_sfx.isEmpty())
			{
			    if (mUpSfxUrl != null && !mUpSfxUrl.isEmpty())
			    {
			        if (!mUpSfxUrl.contentEquals(poll.data.up_sfx))
			        {
			            DJ.getDJ().stopCustomSound(mUpSfxUrl);

			            mUpSfxUrl = poll.data.up_sfx;
			            DJ.getDJ().preLoadCustomSound(mUpSfxUrl);
			        }
			    }
			    else
			    {
			        mUpSfxUrl = poll.data.up_sfx;
			        DJ.getDJ().preLoadCustomSound(mUpSfxUrl);
			    }

			    if (mRaterSfxStreamId >= 0)
			    {
			        DJ.getDJ().stopSoundFX(mRaterSfxStreamId);
			        mRaterSfxStreamId = -1;
			    }
			}
			else
			{
			    if (mUpSfxUrl != null && !mUpSfxUrl.isEmpty())
			    {
			        DJ.getDJ().stopCustomSound(mUpSfxUrl);
			    }

			    mUpSfxUrl = null;
			}

			// Each update preloads every per-choice sound of the poll.
			if (poll.data != null && poll.data.sfx != null)
			{
				for (String sfxUrl : poll.data.sfx)
				{
					DJ.getDJ().preLoadCustomSound(sfxUrl);
				}
			}
		}
		int lTotal;
		if (mRevealMode)
		{
			lTotal = pEvent.data.results[mPollIndex].total_votes;
		}
		else
		{
			EventPollJson lPoll = pEvent.getPoll(mPollIndex);
			lTotal = (lPoll != null) ? lPoll.total_votes : 0;
		}

		// don't let the total vote count go backwards
		// in the case of a new poll it is already at 0 thanks to the block above

		mCurrentTotalRatings = Math.max(lTotal, mCurrentTotalRatings);

		if (mTotalRatings != null) {
			mTotalRatings.setText(GameUtils.createFormattedOrdinalNumber(mCurrentTotalRatings));
		}
	}

	public void voteOnRater(String pVoteUrl, int pRating){

		if (mListener != null) {
			mListener.onRaterVote(pVoteUrl, pRating);
		}
		
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mListener 			 = null;
		// Stopping the timer ends the ticks that would otherwise touch views released here.
		// Clearing mViewSetup lets the next createRater run setup again.
		stopButtonTimer();

		mRaterArc			 = null;
		mTotalRatings 		 = null;
		mRateButton			 = null;
		mLayoutRater		 = null;
		mViewSetup 			 = false;
	}

	private void stopRater()
	{
			mButtonPressed    = false;
			mValueIncreasing  = false;
			
			// Was set and visible when button pressed, so set here	
			mUserRating = mDisplayedRating;

            if (mUpSfxUrl != null && !mUpSfxUrl.isEmpty())
            {
                DJ.getDJ().stopCustomSound(mUpSfxUrl);
            }

			if (mRaterSfxStreamId >= 0)
			{
				DJ.getDJ().stopSoundFX(mRaterSfxStreamId);
				mRaterSfxStreamId = -1;
			}

			// The vote is the shown fraction as a whole percent, so 0.62 becomes 62.
			voteOnNumericPoll((int) (mDisplayedPercentage * 100));
	}

	public void voteOnNumericPoll(Integer pRating){
		// A rating of 0 saves and sends nothing. So do a "nothing" state and an event without this
		// poll.
		if (mLastEvent == null || pRating == 0 || mLastEvent.state.equals("nothing") || mLastEvent.getPoll(mPollIndex) == null)
		{
			return;
		}

		EventPollJson poll = mLastEvent.getPoll(mPollIndex);
		
		long eventId = poll.event_id;
		long pollId = poll.id;
		
		// Both the choice index and the fraction are stored under the poll's event id and poll id.
		HomeCoachUtils.saveRaterRating(eventId, pollId, mDisplayedRating);
		
		HomeCoachUtils.saveRaterPercentage(eventId, pollId, mDisplayedPercentage);
			

		String custom_url = "";
		// A sound plays only when the chosen index falls inside the poll's per-choice sound list.
		if (poll.data != null && poll.data.sfx != null && mDisplayedRating < poll.data.sfx.length && mDisplayedRating > -1)
		{
		    custom_url = poll.data.sfx[mDisplayedRating];
		}

		if (mListener != null) {
			mListener.setUserAvatarBorderForPoll(pRating, mPollIndex);
		}

		playSFXForRating(mDisplayedRating, custom_url);

		// The local total is raised at once. The next server update keeps whichever total is
		// larger.
		mCurrentTotalRatings++;

		if (mTotalRatings != null){
			mTotalRatings.setText(GameUtils.createFormattedOrdinalNumber(mCurrentTotalRatings));
		}

		// The vote and the analytics event happen only with a non-empty vote URL. In the battle
		// state, poll index 0 is logged as left and any other index as right.
		if((poll.vote_url != null) && (!poll.vote_url.isEmpty())){
			voteOnRater(poll.vote_url, pRating);
			if(mUserRatingBanner != null){
				if (mLastEvent != null && mLastEvent.state != null)
				{
					if (mLastEvent.state.equalsIgnoreCase("rater"))
					{
						EchoAnalytics.getInstance().logUserRated(mUserRatingBanner.getText().toString(), mLastEvent.state, pRating, poll.id);
					}
					else if (mLastEvent.state.equalsIgnoreCase("battle_rater"))
					{
						if (mPollIndex == 0)
						{
							EchoAnalytics.getInstance().logUserRatedLeftBattle(mUserRatingBanner.getText().toString(), mLastEvent.state, pRating, poll.id);
						}
						else
						{
							EchoAnalytics.getInstance().logUserRatedRightBattle(mUserRatingBanner.getText().toString(), mLastEvent.state, pRating, poll.id);
						}
					}
				}
			}
		}
	}

	private void setRatingArcRadiusPct(float pPercentage)
	{
		if (mRaterArc != null)
		{
			// The second angle sweeps from 40 to 320 degrees. A fraction of 0 gives 40, 0.5 gives
			// 180 and 1 gives 320.
			mRaterArc.setAngles(0, (pPercentage * 280) + 40);
		}
		
		// The percentage text follows the arc only while the button is held. During the drain
		// after release, it keeps the released value.
		if (mButtonPressed){
			updateUserRatingPercentage(pPercentage);
		}
		
	}

	private void updateUserRatingPercentage(float pPercentage)
	{
		mUserPercentageRating.setVisibility(View.VISIBLE);
		if (mUserPercentageRating != null)
		{
			mDisplayedPercentage = pPercentage;
			mUserPercentageRating.setText((int)(pPercentage * 100) + "%");
			mUserPercentageRating.invalidate();
		}
		
		int updatedRating = -1;
		// Fraction bands: below 0.25 is 0, below 0.5 is 1, below 0.75 is 2, and up to 1 is 3. For
		// example, 0.62 gives choice 2. The ribbon changes only while the button is held.
		if ((pPercentage > 0) && (pPercentage <= 1) && mButtonPressed)
		{
			if (pPercentage < 0.25f)
			{
				updatedRating = 0;
			}
			else if (pPercentage     < 0.50) 
			{
				updatedRating = 1;
			}
			else if (pPercentage     < 0.75)
			{
				updatedRating = 2;
			}
			else if (pPercentage     <= 1)
			{
				updatedRating = 3;
			}
		}		
		
		if ((updatedRating != mDisplayedRating) && mButtonPressed)
		{
			setDisplayedYourRating(updatedRating);
		}
	}
	
	public synchronized void stopButtonTimer() {
		if(mButtonPressedTimer!=null)
		{
			mButtonPressedTimer.cancel();
			mButtonPressedTimer = null;
		}
		if(mButtonPressedTimerTask!=null)
		{
			mButtonPressedTimerTask.cancel();
			mButtonPressedTimerTask = null;
		}
	}

	/**
	 * With restart false and a timer already running, the call does nothing. The first tick comes
	 * after rateMS, then one every rateMS.
	 */
	public synchronized void startButtonTimer(boolean restart, int rateMS) {
		if(restart)
		{
			stopButtonTimer();
		}
		if(mButtonPressedTimer==null || restart)
		{
			mButtonPressedTimer = new Timer();

			mButtonPressedTimerTask = new TimerTask() {
				public void run() {
					mHandler.post(mUpdateResults);
				}
			};

			mButtonPressedTimer.schedule(mButtonPressedTimerTask, rateMS, rateMS);
		}
	}

	private void buttonRepeat()
	{
		// After release, the value waits out the pause, then drains by 3 per tick. The timer stops
		// once the value reaches zero.
		if(!mButtonPressed)
		{
			if(mPauseValue > 0) {
				mPauseValue--;
			}
			else 
			{
				mProgressValue -= RATER_SWING_DOWN_INCREMENT;
				if(mProgressValue <= mZeroValue) 
				{
					mProgressValue  = mZeroValue;
					stopButtonTimer();
				}
			}
		}
		else
		{
			if(mValueIncreasing)
			{
				// While held, the value swings back and forth. For example, 99 becomes 100 and the
				// direction reverses, then it goes 97, 94 and so on down to 0, where it rises
				// again and replays the hold sound.
				mProgressValue += RATER_SWING_UP_INCREMENT;

				if(mProgressValue >= mMaxValue)
				{
					if (mRaterSfxStreamId >= 0)
					{
						DJ.getDJ().stopSoundFX(mRaterSfxStreamId);
						mRaterSfxStreamId = -1;
					}
					else
					{
                        DJ.getDJ().stopCustomSound(mUpSfxUrl);
					}
					mProgressValue   = mMaxValue;
					mValueIncreasing = false;
				}
			}
			else
			{
				mProgressValue -= RATER_SWING_DOWN_INCREMENT;
				if(mProgressValue <= mZeroValue)
				{
					mProgressValue   = mZeroValue;
					mValueIncreasing = true;

                    if (mUpSfxUrl != null && !mUpSfxUrl.isEmpty())
                    {
                        DJ.getDJ().playCustomSound(mUpSfxUrl);
                    }
				}
			}
		}
	}

	/**
	 * Only the URL decides what plays. A null or empty URL plays nothing.
	 */
	protected void playSFXForRating(int rating, String custom_url)
	{
		if ((custom_url != null) && (custom_url.length() > 0))
		{
			DJ.getDJ().playCustomSound(custom_url);
		}
	}

	protected void setDisplayedYourRating(int rating)
	{
		// Nothing changes, including mDisplayedRating, unless there is an event. In rating mode
		// that event also needs this poll; in reveal mode it needs this result entry.
		if ((mLastEvent != null) &&
				(mRevealMode || (mLastEvent.getPoll(mPollIndex) != null)) &&
				(!mRevealMode || (mLastEvent.data.results[mPollIndex] != null)))
		{
			mDisplayedRating = rating;

			if (mRevealMode)
			{
				mYourRatingTitle.setText(R.string.rater_your_rating_was);
			}
			else
			{
				mYourRatingTitle.setText(R.string.rater_your_rating);
			}

			String[] choices;
			if (mRevealMode)
			{
				choices  = mLastEvent.data.results[mPollIndex].data.choices;
			}
			else
			{
				choices  = mLastEvent.getNumericPollLabels(mPollIndex);
			}

			// An index within the labels shows a ribbon coloured by index, from red at 0 to green
			// at 3, and hides the hint. Otherwise the hint text depends on the mode.
			if (mDisplayedRating != -1 && mDisplayedRating < choices.length )
			{
				int ribbonresource = R.drawable.red_rater_ribbon;
				String newText = choices[mDisplayedRating];

				switch(mDisplayedRating) {
				case 0:
					ribbonresource = R.drawable.red_rater_ribbon;
					break;
				case 1:
					ribbonresource = R.drawable.orange_rater_ribbon;
					break;
				case 2:
					ribbonresource = R.drawable.yellow_rater_ribbon;
					break;
				case 3:
					ribbonresource = R.drawable.green_rater_ribbon;
					break;
				}
				
			    mUserRatingBanner.setText(newText);
			    mUserRatingBanner.setBackgroundResource(ribbonresource);
			    mUserRatingBanner.setVisibility(View.VISIBLE);		
			    mHoldToRate.setVisibility(View.GONE);	
			    
			}
			else
			{
				if (mRevealMode)
				{
					mHoldToRate.setText(R.string.rater_you_didnt_rate);
				}
				else
				{
					mHoldToRate.setText(R.string.rater_hold_to_rate);
				}
				mYourRatingLayout.setVisibility(View.VISIBLE);		
				mHoldToRate.setVisibility(View.VISIBLE);	
				mUserRatingBanner.setVisibility(View.GONE);	
			}
		}
	}

	protected void setDisplayedOtherRating(int pValue, String pChoice, boolean playSfx, String[] customSfx)
	{
		//Pick the ribbon and sfx index for the value
		int ribbonId = R.drawable.red_rater_ribbon;
		int sfxId = 0;

		// pValue is a whole percent. For example, 50 gives yellow and sound index 2, and any value
		// below 25, including negative ones, gives red.
		if(pValue < 25)
		{
			ribbonId = R.drawable.red_rater_ribbon;
			sfxId = 0;
		}
		else if(pValue < 50)
		{
			ribbonId = R.drawable.orange_rater_ribbon;
			sfxId = 1;
		}
		else if(pValue < 75)
		{
			ribbonId = R.drawable.yellow_rater_ribbon;
			sfxId = 2;
		}
		else
		{
			ribbonId = R.drawable.green_rater_ribbon;
			sfxId = 3;
		}

		if(mOtherRatingBanner!= null){
			mOtherRatingBanner.setBackgroundResource(ribbonId);
			mOtherRatingBanner.setText(pChoice);
				
		}
		if(mOtherRatingPercentage != null){
			mOtherRatingPercentage.setVisibility(View.VISIBLE);
			mOtherRatingPercentage.setText(String.valueOf(pValue)+ "%");
		}
		
		
		if(playSfx)
		{
			// The sound is taken from customSfx at the band index when that index is in range.
			// Otherwise null is passed, so nothing plays.
			if((customSfx != null) && (sfxId < customSfx.length) && (sfxId > -1))
			{
				playSFXForRating(sfxId,customSfx[sfxId]);
			}
			else
			{
				playSFXForRating(sfxId,null);
			}
		}
	}


	/**
	 * The rating passed to onRaterVote and to the border callback is a whole percent from 1 to
	 * 100.
	 */
	public interface OnRaterInteractionListener {
		void onRaterVote(String voteUrl, int rating);
		void setUserAvatarBorderForPoll(Integer value, int poll);
	}
}
