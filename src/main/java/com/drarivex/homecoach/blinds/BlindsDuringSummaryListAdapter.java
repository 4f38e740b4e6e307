/*
 * Splits an event's results into contestants the user turned for and those they did not, using the
 * decision stored for each contestant. It lists them as one sequence, turned first, then not
 * turned. setData must be called before getView, because getView reads mData.eventid. Rows are not
 * selectable.
 */
package com.drarivex.homecoach.blinds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.utils.HomeCoachUtils;

import java.util.ArrayList;

public class BlindsDuringSummaryListAdapter extends BaseAdapter implements ListAdapter 
{
    private EventJson mData = null;
    
    /**
     * 0 when any contestant was turned for, otherwise -1; mFirstDidntTurnIndex equals the turned
     * count.
     */
    private int mFirstTurnedIndex; 
    private int mFirstDidntTurnIndex = -1;

    private final ArrayList<EventJson.EventResult> mTurnedContestants = new ArrayList<EventJson.EventResult>(); 
    private final ArrayList<EventJson.EventResult> mDidntTurnContestants = new ArrayList<EventJson.EventResult>();
    
	private final Context mContext;
	
	public BlindsDuringSummaryListAdapter(Context context) { mContext = context; }
    
	public void setData(EventJson eventData) 
	{
		mData = eventData; 
		
		mTurnedContestants.clear();
		mDidntTurnContestants.clear();
		
		mFirstDidntTurnIndex = -1; 
		mFirstTurnedIndex = -1; 
		
		if (mData != null && mData.data != null && mData.data.results != null) 
		{
			for (EventJson.EventResult contestant : mData.data.results) 
			{
				int contestantId = contestant.data.contestant.id; 
				
				int userTurned = HomeCoachUtils.getBlindDuringDecision(mData.eventid, contestantId, 1);
				// A decision of 0 is the only value treated as turned; every other value goes to
				// the not-turned list.
				if (userTurned == 0) // means the user hit turn for this contestant, so add to the turned list, otherwise add to 'did not turn' list
					mTurnedContestants.add(contestant); 
				else 
					mDidntTurnContestants.add(contestant); 
			}
			
			mFirstTurnedIndex = mTurnedContestants.isEmpty() ? -1 : 0; 
			// Example: 2 turned and 3 not turned give a first not-turned index of 2 and a count of
			// 5.
			mFirstDidntTurnIndex = mTurnedContestants.size(); 
		}
	}
	
	@Override
	public boolean isEnabled(int position) { return false; }
	
	@Override
	public int getCount() { return mTurnedContestants.size() + mDidntTurnContestants.size(); }

	@Override
	public EventJson.EventResult getItem(int position) 
	{
	    if (position < this.getCount() && position >= 0)
	    {
	        // With 2 turned, position 3 gives 3+1 > 2, so it returns item 3-2 = 1 of the
	        // not-turned list.
	        if (position+1 > mTurnedContestants.size())
	            return mDidntTurnContestants.get(position - mTurnedContestants.size());            
	        else
	            return mTurnedContestants.get(position);
	    }
	    
	    return null;
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		BlindsSummaryListItem returnedView;
        if(convertView == null)
        {
            LayoutInflater vi = LayoutInflater.from(mContext);
            // The layout's root must be a BlindsSummaryListItem, or this cast fails.
            returnedView = (BlindsSummaryListItem)vi.inflate(R.layout.homecoach_blinds_summary_list_item, parent, false);
        }
        else
        {
        	returnedView = (BlindsSummaryListItem)convertView;
        }
        
        EventJson.EventResult resultData = getItem(position);
        int contestantId = resultData.data.contestant.id;
        
        int decision = HomeCoachUtils.getBlindDuringDecision(mData.eventid, contestantId, 1);
        
        // No divider on the final row or the last turned row. With 2 turned and 3 not turned, rows
        // 1 and 4 have none.
        boolean drawDivider = position != getCount() - 1 && position != (mFirstDidntTurnIndex - 1);
        // True for the first row of each group (rows 0 and 2 in that example). If no one was
        // turned for, both indices are 0.
        boolean lastItem = position == mFirstTurnedIndex || position == mFirstDidntTurnIndex;
        
        // Shows the first choice set's percentage and its complement to 100.
        returnedView.setResultDetails(decision, resultData.data.contestant.short_name, resultData.data.contestant.head_image, 
        							  resultData.choice_set[0].percentage, (100 - resultData.choice_set[0].percentage), 
        							  drawDivider, lastItem, false);
		
		return returnedView;
	}
}
