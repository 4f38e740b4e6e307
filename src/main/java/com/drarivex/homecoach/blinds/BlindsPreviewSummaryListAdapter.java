package com.drarivex.homecoach.blinds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.utils.HomeCoachUtils;

import java.util.ArrayList;

/**
 * Lists contestants in two sections: first those the user turned for, then those they didn't. The
 * first row of each section carries its header. Rows are for display only.
 */
public class BlindsPreviewSummaryListAdapter extends BaseAdapter implements
		ListAdapter {

	private final Context mContext;
    private int mFirstDidntTurnIndex = -1; // position of the first "didn't turn" entry which is also the end of the last "turned" item
    /**
     * Is -1 when no contestant was turned for, otherwise 0.
     */
    private int mFirstTurnedIndex;

	private ArrayList<EventPollJson> mTurnedContestants = new ArrayList<EventPollJson>();
	private ArrayList<EventPollJson> mDidntTurnContestants = new ArrayList<EventPollJson>();
	
	public BlindsPreviewSummaryListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Rebuilds both sections from the event's polls. A null event, data or poll list leaves the
	 * list empty with both indexes at -1. Any decision other than 0 goes to the didn't-turn
	 * section.
	 */
	public void setData(EventJson serverEvent) {
		mTurnedContestants.clear();
		mDidntTurnContestants.clear();
        mFirstDidntTurnIndex = -1;
        mFirstTurnedIndex = -1;
		
		if (serverEvent != null && serverEvent.data != null
				&& serverEvent.data.polls != null) {
            for (EventPollJson poll : serverEvent.data.polls) {
                int contestant_id = poll.data.contestant.id;
                int userTurned = HomeCoachUtils.getBlindPreviewDecision(contestant_id, 1);
                // Decision 0 means the user turned for this contestant
                if (userTurned == 0) {
                    mTurnedContestants.add(poll);
                } else {
                    mDidntTurnContestants.add(poll);
                }
            }

            // First turned item will be the first item in the list
            mFirstTurnedIndex = mTurnedContestants.isEmpty() ? -1 : 0;
            // First did-no-turn will follow the last "turned" entry
            mFirstDidntTurnIndex = mTurnedContestants.size();

        }
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are never enabled, so they can't be clicked or selected.
		return false;
	}

	@Override
	public int getCount() {
		return mTurnedContestants.size() + mDidntTurnContestants.size();
	}

    @Override
    public EventPollJson getItem(int position) {
        // Positions outside the list have no item
        if (position >= getCount() || position < 0)
            return null;

        // Example: with 2 turned and 3 didn't, positions 0-1 come from the turned list and
        // position 3 is didn't-turn index 1.
        if (position + 1 > mTurnedContestants.size()) {
            return mDidntTurnContestants.get(position - mTurnedContestants.size());
        }
        return mTurnedContestants.get(position);
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter has only one row type, so a recycled view is always a BlindsSummaryListItem.
		BlindsSummaryListItem listItem = (BlindsSummaryListItem) convertView;

		// Initializations to do if this is a new view we haven't spawned yet
		if (listItem == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);

			listItem = (BlindsSummaryListItem) inflater.inflate(
                    R.layout.homecoach_blinds_summary_list_item, parent, false);
		}

        EventPollJson poll = getItem(position);
        int contestant_id = poll.data.contestant.id;
        int userTurned = HomeCoachUtils.getBlindPreviewDecision(contestant_id, 1);

		// The divider is hidden under the last row and under the last turned row, where the next
		// section's header begins. With no turned rows the second test compares against -1 and
		// never matches. With no didn't-turn rows the index equals the count, so no didn't-turn
		// header is drawn.
		boolean divider = !(position == getCount() - 1 || position == mFirstDidntTurnIndex - 1);
		// this position requires a section header
		boolean header = (position == mFirstTurnedIndex || position == mFirstDidntTurnIndex);

        // set item to the list
        listItem.setResultDetails(userTurned, poll.data.contestant.short_name, poll.data.contestant.head_image,
                poll.choice_set[0].percentage, poll.choice_set[1].percentage, divider, header, true);

		return listItem;
	}

}
