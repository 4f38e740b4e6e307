/*
 * Hosts the battle-rater screen inside a game container. It accepts only the two battle-rater
 * states, builds a single BattlesRaterPlayalong sub-view when its view attaches, and forwards each
 * server event to the current sub-view. A sub-view is shown by adding its view to the holder
 * frame, and switching stages destroys every other sub-view before the chosen one is displayed.
 * The last event is kept so a newly shown page can be filled at once. It also maps a rating value
 * to the coloured border drawn around the user's avatar.
 */
package com.drarivex.homecoach.battles;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BattlesController extends GameController
{
	public static enum ViewStage
	{
		BATTLES_RATER
	};

    /**
     * Created in attachView and also held in mGameSubViews.
     */
    BattlesRaterPlayalong mBattlesRaterPlayalong = null;

	private FrameLayout mHolderView;
    /**
     * Every sub-view created so far; the destroy helpers and teardown walk this list.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews 				= new ArrayList<GameSubViewBase>();
    /**
     * Page whose view is in the holder now; null before the first display and after that page is
     * destroyed.
     */
    private GameSubViewBase mCurrentSubView 							= null;
	
//---------------------------------------------------------------------------------------------	
	//
	//  SETUP / TEARDOWN
	//
	
	public BattlesController(CommonGameListener parent)
	{
		super(parent);
	}
	
	public boolean canHandleState(final String state)
    {
        // Null or empty states are rejected; otherwise only these two exact states are accepted,
        // the second being the reveal step.
        if(state != null && !state.isEmpty())
        {
            if( state.contentEquals("battle_rater") 	||
                state.contentEquals("battle_rater_reveal") )
            {
                return true;
            }
        }

        return false;
    }

    public StatusPanelType statusPanelType()
    {
        return StatusPanelType.DUAL_RATER_FRIENDS;
    }

    public void restoreState(Bundle savedInstanceState){ }
    public void restoreFromSavedPrefs() { }

//---------------------------------------------------------------------------------------------	
	//
	//  CREATE VIEW
	//

    protected int getLayoutResID()
    {
        return R.layout.homecoach_playalong_container;
    }

    public Bundle getBundle(Bundle defaultData)
    {
        return defaultData;
    }

    public String getBundleKey()
    {
        return null;
    }

//---------------------------------------------------------------------------------------------

    public void safeServerUpdate(final EventJson event)
    {
        // The superclass sees every event, including null ones, before the null check below.
        super.safeServerUpdate(event);

        if(event == null || event.state == null)
            return;

        if(mCurrentSubView != null)
        {
            mCurrentSubView.safeServerUpdate(event);
        }

        // Stored after forwarding, so displayPage can replay it to a page shown later.
        mLastEvent = event;
    }
//---------------------------------------------------------------------------------------------	
	//
	//  LIFECYCLE FRAGMENT
	//
	
	public void attachView(View view)
	{
		this.setActivityTitle("");
		
		// The container is looked up in mView. displayPage and onDestroyView use mHolderView
		// without a null check, so it must be found here.
		mHolderView = (FrameLayout)mView.findViewById(R.id.view_container);
        mBattlesRaterPlayalong = new BattlesRaterPlayalong();
        mBattlesRaterPlayalong.setParent(this);
		mGameSubViews.add(mBattlesRaterPlayalong);

		switchViewStage(ViewStage.BATTLES_RATER);
	}
	
	private void displayPage(ViewStage stage)
	{
		GameSubViewBase view = null;
		
		if(stage == ViewStage.BATTLES_RATER)
		{
			view = mBattlesRaterPlayalong;
		}
		
		// Showing the current page again only refreshes it with the last event. A different page
		// is started, added to the holder, filled with the last event and then animated in, in
		// that order.
		if(mCurrentSubView == view)
		{
			// same page, update in place
			mCurrentSubView.safeServerUpdate(mLastEvent);
		}
		else
		{
			mCurrentSubView = view;

			// Without an activity there is no inflater, so the page becomes current but is never
			// started or added.
			if(getActivity() != null && mCurrentSubView != null)
			{
				mCurrentSubView.start(getActivity().getLayoutInflater());
				
				if(mCurrentSubView.getView() != null)
				{
					mHolderView.addView(mCurrentSubView.getView());
				}

                mCurrentSubView.safeServerUpdate(mLastEvent);
				mCurrentSubView.doAnimateViewIn();
			}
		}
	}
	
	private void destroyPage(GameSubViewBase view)
	{
		if(view != null)
		{
			// Tears the page down before its view leaves the holder. Clearing mCurrentSubView
			// means a later displayPage of the same page starts it again rather than only
			// refreshing it.
			view.onDestroyView();
			
			if(view.getView() != null)
			{
				mHolderView.removeView(view.getView());
			}
			
			if(mCurrentSubView == view) 
			{
				mCurrentSubView = null;
			}
		}
	}
	
	private void destroyAllViewsBut(GameSubViewBase keeper)
	{
		// Pages are destroyed but stay in the list; passing null destroys every one.
		Iterator<GameSubViewBase> it = mGameSubViews.iterator();
		
		while(it.hasNext())
		{
			GameSubViewBase view = it.next();
			
			if(view != keeper)
			{
				destroyPage(view);
			}
		}

	}
	
	private void switchViewStage(ViewStage stage)
	{
		switch(stage)
		{
			case BATTLES_RATER:
			{
				// Other pages go first, so only the chosen one can remain in the holder when it is
				// displayed.
				destroyAllViewsBut(mBattlesRaterPlayalong);
				displayPage(ViewStage.BATTLES_RATER);
			}
			break;
		}
	}


    public void onDestroyView()
    {
        // Sub-views are destroyed while mHolderView is still set, because destroyPage removes
        // their views from it. Only then is the holder emptied and dropped.
        destroyAllViewsBut(null);
        mGameSubViews.clear();
        mHolderView.removeAllViews();
        mHolderView 	= null;
        this.setActivityTitle("");
        super.onDestroyView();
    }

//---------------------------------------------------------------------------------------------
    //
    //  STATUS OVERRIDES
    //

    public int getFriendCircleColorForValue(int value)
    {
        // Zero keeps the superclass colour. Other values fall into bands of 25 by integer
        // division: 10/25 = 0 gives red, 30/25 = 1 orange, 60/25 = 2 yellow, and 75 or more green.
        int color = (value == 0) ? super.getFriendCircleColorForValue(value) : R.color.social_item_border_rater_green;
        if(value != 0)
        {
            switch(value/25)
            {
                case 0:
                    color = R.color.social_item_border_rater_red;
                    break;
                case 1:
                    color = R.color.social_item_border_rater_orange;
                    break;
                case 2:
                    color = R.color.social_item_border_rater_yellow;
                    break;
                default:
                    color = R.color.social_item_border_rater_green;
                    break;
            }
        }

        return color;
    }

}
