/*
 * Shows a head-to-head rating screen with two raters, the left bound to poll 0 and the right to
 * poll 1, plus a title, subtitle, coach name, coach avatar and the player's score. attachView must
 * run first: it finds the views, creates both raters, and loads the avatar size and coach-name
 * format that safeServerUpdate uses. Each server event refreshes the header only when the state,
 * the current poll or the first result changes, and is then passed to both raters. Votes go to the
 * parent's numeric poll, and ratings reported back per poll become a two-colour avatar border
 * through the parent controller.
 */
package com.drarivex.homecoach.battles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.BattleRater;
import com.drarivex.homecoach.shared.Rater;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

public class BattlesRaterPlayalong extends GameSubViewBase implements Rater.OnRaterInteractionListener
{
    private BattleRater mBattleLeftRater;
    private BattleRater mBattleRightRater;

    private ImageView mCoachHead = null;
    private TextView  mPlayerScore = null;
    private TextView  mCoachName = null;
    private TextView  mRaterSubtitle = null;
    private TextView  mRaterTitle = null;

    /**
     * Guards attachView so setup runs once, until onDestroyView resets it.
     */
    private boolean   mViewSetup = false;

    /**
     * Last event accepted; compared with each new event to decide whether the header needs
     * rebuilding.
     */
    private EventJson	mLastEvent = null;

    private int mCoachAvatarWidth;
    private int mCoachAvatarHeight;
    /**
     * Format pattern with a slot for the team name; loaded in attachView.
     */
    private String mCoachNamePrefix;

//---------------------------------------------------------------------------------------------
    //
    //  SETUP
    //


    public void safeServerUpdate(EventJson event)
    {
        String state;

        if(event == null || event.state == null)
        {
            return;
        }

        state = event.state;
        // In reveal mode the header data comes from the event's first result rather than its first
        // poll.
        Boolean isRevealMode = state.equals("battle_rater_reveal");

        // The header is rebuilt on the first event, on a change of state, on a new first poll ID
        // while rating, or during reveal on a new first result ID or a missing result. A missing
        // result enters this branch only to find result null and return. Repeated events for the
        // same poll skip the branch and only update the score and raters.
        if( mLastEvent == null            ||
            mLastEvent.state == null      ||
            !mLastEvent.state.equals(state) ||
            (!isRevealMode && (event.getPollID(0) != mLastEvent.getPollID(0))) ||
            (isRevealMode && (event.data == null || event.data.results == null || event.data.results.length == 0 ||
                              event.data.results[0] == null ||
                              event.data.results[0].id != mLastEvent.data.results[0].id)))
        {
            EventPollJson.EventPollData result = null;

            if(isRevealMode)
            {
                // Analytics are logged once per header rebuild, not once per event.
                EchoAnalytics.getInstance().logBattleRaterReveal();

                result = (event.data != null && event.data.results != null && event.data.results.length > 0 && event.data.results[0] != null) ?
                        event.data.results[0].data : null;
            }
            else
            {
                EchoAnalytics.getInstance().logBattleRater();

                result = (event.getPoll(0) != null) ? event.getPoll(0).data : null;
            }

            // Returning here skips storing the event and updating both raters, so the next event
            // is compared with the older stored one.
            if(result == null)
            {
                return;
            }

            if(mRaterTitle != null)
            {
                String title = null;

                if ((result.title != null) && !result.title.isEmpty())
                {
                    title = result.title;

                }
                else
                {
                    // A missing or empty title falls back to the default string. The subtitle
                    // below does the same, with one default text for each mode.
                    title = mRaterTitle.getResources().getString(R.string.battle_rater_title);
                }

                mRaterTitle.setText(title);
            }

            if(mRaterSubtitle != null)
            {
                if ((result.subtitle != null) && !result.subtitle.isEmpty())
                {
                    mRaterSubtitle.setText(result.subtitle);
                }
                else
                {
                    mRaterSubtitle.setText(isRevealMode ? R.string.battles_subtitle_reveal : R.string.battles_subtitle_during);
                }
            }

            if(result.contestant != null && result.contestant.team != null)
            {
                if(mCoachName != null && result.contestant.team.name != null)
                {
                    // mCoachNamePrefix is a format pattern, so the team name is substituted into
                    // it.
                    String coachName = String.format(mCoachNamePrefix, result.contestant.team.name);
                    mCoachName.setText(coachName);
                }

                if(mCoachHead != null && result.contestant.team.head_image != null && !result.contestant.team.head_image.isEmpty())
                {
                    // The image URL carries the avatar pixel size loaded in attachView, so the
                    // request matches the view.
                    Picasso.with(AppContextProvider.getContext()).load(ParamStringUtils.createParamUrl(
                            result.contestant.team.head_image,
                            mCoachAvatarWidth,
                            mCoachAvatarHeight)).into(mCoachHead);
                }
            }
        }

        mLastEvent = event;

        // The score animation and rater updates run for every event with a state, including ones
        // that left the header unchanged.
        GameUtils.getAnimatedScoreIfNew(mPlayerScore);

        if(mBattleLeftRater != null)
        {
            mBattleLeftRater.safeServerUpdate(event);
        }
        if(mBattleRightRater != null)
        {
            mBattleRightRater.safeServerUpdate(event);
        }
    }
//---------------------------------------------------------------------------------------------
    //
    //  CREATE VIEW
    //

    protected int getLayoutResID()
    {
        return R.layout.homecoach_battles_rater;
    }

//---------------------------------------------------------------------------------------------	
	//
	//  LIFECYCLE FRAGMENT
	//

	public void attachView(View view)
	{
		// Repeat calls do nothing until onDestroyView clears the flag.
		if(!mViewSetup)
		{
			mRaterTitle    = (TextView) view.findViewById(R.id.homecoach_title);
			mRaterSubtitle = (TextView)view.findViewById(R.id.text_subtitle);
            mCoachName    = (TextView)view.findViewById(R.id.text_team_name);
            mCoachHead = (ImageView) view.findViewById(R.id.coach_avatar);
			mPlayerScore  = (TextView)view.findViewById(R.id.your_score_points);
			
	        LinearLayout scoreHolder = (LinearLayout)view.findViewById(R.id.player_score_layout);
	        
	        if(scoreHolder != null)
	        {
	    		scoreHolder.setOnClickListener(new View.OnClickListener()
	    	        {
	    	            @Override
	    	            public void onClick(View v)
	    	            {
                            // A tap opens the scoreboard for a result, using the play-now request
                            // code; without an activity the tap does nothing.
                            final int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();

                            if(mParent.getActivity() != null)
                            {
                                Activity parent = mParent.getActivity();
                                Intent intent = new Intent(parent, ScoreboardActivity.class);
                                parent.startActivityForResult(intent, requestCode);
                            }
	    	            }
	    	        });
	        }

            // Raters are built only when the parent has an activity to supply an inflater.
            // Otherwise both stay null and updates skip them.
            if(mParent.getActivity() != null)
            {
                mBattleLeftRater = new BattleRater();
                if(mBattleLeftRater != null)
                {
                    FrameLayout container = (FrameLayout)view.findViewById(R.id.battle_rater_left_container);

                    if(container != null)
                    {
                        mBattleLeftRater.createRater(mParent.getActivity().getLayoutInflater(), container);

                        mBattleLeftRater.setListener(this);
                        // The poll index ties each rater to a poll slot, 0 for left and 1 for
                        // right, matching the slots in setUserAvatarBorderForPoll.
                        mBattleLeftRater.setPollIndex(0);
                    }
                }

                mBattleRightRater = new BattleRater();
                if(mBattleRightRater != null)
                {
                    FrameLayout container = (FrameLayout)view.findViewById(R.id.battle_rater_right_container);

                    if(container != null)
                    {
                        mBattleRightRater.createRater(mParent.getActivity().getLayoutInflater(), container);

                        mBattleRightRater.setListener(this);
                        mBattleRightRater.setPollIndex(1);
                    }
                }
            }
            // Sizes and the name format are loaded whether or not raters were built, because
            // safeServerUpdate needs them.
            Resources res = AppContextProvider.getContext().getResources();
            mCoachAvatarWidth = res.getDimensionPixelSize(R.dimen.homecoach_coach_avatar_width);
            mCoachAvatarHeight = res.getDimensionPixelSize(R.dimen.homecoach_coach_avatar_height);
            mCoachNamePrefix = res.getString(R.string.battle_coach_prefix);

            // Tablet-only backgrounds are made visible here; on other devices they keep their
            // layout visibility.
            if(Utils.isTablet())
            {
                View chairs = view.findViewById(R.id.chair_background);
                if(chairs != null)
                {
                    chairs.setVisibility(View.VISIBLE);
                }
            }
            if(Utils.isTablet())
            {
                View tabletSpotlights = view.findViewById(R.id.tablet_spotlights);
                if(tabletSpotlights != null)
                {
                    tabletSpotlights.setVisibility(View.VISIBLE);
                }
                View blurredChairs = view.findViewById(R.id.tablet_blurred_chairs);
                if(blurredChairs != null)
                {
                    blurredChairs.setVisibility(View.VISIBLE);
                }
            }

			mViewSetup = true;
		}
	}
	
	public void doAnimateViewIn()
	{
	}
	
	public void onDestroyView()
	{
		mCoachHead = null;
        mPlayerScore    = null;
        mCoachName    = null;
        mRaterSubtitle = null;
        mRaterTitle    = null;
        // Listeners are cleared so the raters can no longer call back into this view after
        // teardown.
        if(mBattleLeftRater != null)
        {
            mBattleLeftRater.setListener(null);
            mBattleLeftRater = null;
        }
        if(mBattleRightRater != null)
        {
            mBattleRightRater.setListener(null);
            mBattleRightRater = null;
        }

        DJ.getDJ().unloadCustomSounds();

		// Reset so the next attachView builds the views and raters again.
		mViewSetup 		= false;
	}
//---------------------------------------------------------------------------------------------
    //
    //  LISTENER CALLBACKS
    //
    public void onRaterVote(String stat, int value)
    {
        // stat and value pass unchanged to the parent, which sends the vote.
        mParent.voteOnNumericPoll(stat, value);
    }

    /**
     * Last rating for each side. Both start at 0, which the controller maps to its default border
     * colour.
     */
    private int mLastLeftRating  = 0;
    private int mLastRightRating = 0;

    public void setUserAvatarBorderForPoll(Integer value, int pollIndex)
    {
        // Index 0 updates the left side and 1 the right; other indices change nothing but still
        // redraw the border. value is unboxed for 0 or 1, so it must not be null there. For
        // example, left 30 and right 80 give an orange and a green border.
        switch(pollIndex)
        {
            case 0:
                mLastLeftRating = value;
                break;

            case 1:
                mLastRightRating = value;
                break;
        }

        if(mParent != null)
        {
            mParent.getGameListener().setUserAvatarDualBorder(mParent.getFriendCircleColorForValue(mLastLeftRating), mParent.getFriendCircleColorForValue(mLastRightRating));
        }
    }

    public void setUserAvatarDualBorders(Integer left, Integer right)
    {
        // Both arguments are unboxed and must not be null.
        mLastLeftRating  = left.intValue();
        mLastRightRating = right.intValue();
        mParent.getGameListener().setUserAvatarDualBorder(mParent.getFriendCircleColorForValue(mLastLeftRating), mParent.getFriendCircleColorForValue(mLastRightRating));
    }
}
