/*
 * Turns one results event into the rows of the summary list, one per contestant, with rows for the
 * same team grouped under a single coach header. setData filters out incomplete entries, sorts the
 * rest by team name and notifies the list. getView then reuses or inflates a
 * ResultsSummaryListItem, and updateView fills it from the stored event and from the player's own
 * saved rating for that contestant. Divider and header visibility come from comparing a row's team
 * with its neighbours, so they rely on the sort having placed same-team rows next to each other.
 */
package com.drarivex.homecoach.results;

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
import java.util.Collections;
import java.util.Comparator;

public class ResultsSummaryListAdapter extends BaseAdapter implements ListAdapter
{
    private final Context mContext;
    private EventJson mEventJson = null;
    /**
     * True for live results; updateView passes its negation, so live rows show no through-or-out
     * label.
     */
    private boolean mIsLives;
    /**
     * Filtered, sorted copy of the event's results; every entry has the fields updateView reads.
     */
    private ArrayList<EventJson.EventResult> mContestants = new ArrayList<>();

    public ResultsSummaryListAdapter(Context context)
    {
        super();
        mContext = context;
    }

    public void setData(EventJson eventJson, boolean isLives)
    {
        mIsLives = isLives;
        mEventJson = eventJson;
        mContestants.clear();
        // Entries missing any field that updateView dereferences are dropped, so row binding needs
        // no null checks. When no results are present, the list is cleared and notified but not
        // sorted.
        if (mEventJson != null && mEventJson.data != null && mEventJson.data.results != null)
        {
            for(EventJson.EventResult contestant : mEventJson.data.results) {
                if (contestant != null && contestant.result != null && contestant.data != null &&
                        contestant.data.choices != null && contestant.data.contestant != null &&
                        contestant.data.contestant.team != null &&
                        contestant.data.contestant.team.name != null &&
                        contestant.data.contestant.competition_state != null &&
                        contestant.data.contestant.short_name != null &&
                        contestant.data.contestant.head_image != null)
                {
                    mContestants.add(contestant);
                }
            }
            // Collections.sort is stable, so contestants of one team keep the server's order;
            // names are compared ignoring case, so "alpha" sorts before "Beta".
            Collections.sort(mContestants, new Comparator<EventJson.EventResult>(){
                @Override
                public int compare(EventJson.EventResult item1, EventJson.EventResult item2)
                {
                    return item1.data.contestant.team.name.compareToIgnoreCase(item2.data.contestant.team.name);
                }
            });
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() { return mContestants.size(); }

    @Override
    public EventJson.EventResult getItem(int pos)
    {
        EventJson.EventResult ret = null;
        // Out-of-range positions give null instead of throwing.
        if (pos < getCount() && pos >= 0)
        {
            ret = mContestants.get(pos);
        }
        return ret;
    }

    @Override
    public long getItemId(int pos)
    {
        // The position doubles as the id, so ids are not stable across setData calls.
        return pos;
    }

    @Override
    public boolean isEnabled(int position) { return false; }

    //update the view with data about this contestant
    private void updateView(int position, ResultsSummaryListItem view)
    {
        EventJson.EventResult contestantResult = getItem(position);

        // The stored fraction is scaled and truncated, so 0.456 becomes 45; with nothing stored,
        // the default -1.0 gives -100, which the row shows as blank with no ribbon.
        int yourPct = (int)(HomeCoachUtils.getRaterPercentage(mEventJson.eventid, contestantResult.id,-1.0f) * 100.0f); //percentages are stored as fractions
        // A negative index, including the -1 default, shows the didn't-rate text; an index past
        // the end of choices leaves the rating null, so the row shows no text.
        int yourRatingIndex = HomeCoachUtils.getRaterRating(mEventJson.eventid, contestantResult.id, -1);


        String yourRating = null;
        if (yourRatingIndex < 0)
        {
            yourRating = mContext.getResources().getString(R.string.results_didnt_rate);
        }
        else if (yourRatingIndex < contestantResult.data.choices.length)
        {
            yourRating = contestantResult.data.choices[yourRatingIndex];
        }

        // A divider follows a row only when it is not the last row and the next row has the same
        // team id, so dividers separate contestants within a team but not teams.
        boolean showDivider = (position != getCount() - 1);
        if (showDivider)
        {
            if (position + 1 < getCount())
            {
                EventJson.EventResult nextContestantResult = getItem(position + 1);
                if (nextContestantResult.data.contestant.team.id != contestantResult.data.contestant.team.id)
                {
                    showDivider = false;
                }
            }
        }

        // The first row always starts a group; later rows get a header only when the previous
        // row's team id differs.
        boolean showCoachHeader = true;

        if (position != 0)
        {
            EventJson.EventResult previousResult = getItem(position-1);
            if (previousResult.data.contestant.team.id != contestantResult.data.contestant.team.id)
            {
                showCoachHeader = true;
            }
            else
            {
                showCoachHeader = false;
            }
        }

        // The others' figures come from the event's own result value and choice, while the
        // player's come from locally stored ratings.
        view.setResultDetails(!mIsLives,
                contestantResult.data.contestant.competition_state.equals("I"),
                contestantResult.data.contestant.short_name,
                contestantResult.data.contestant.head_image,
                yourPct,
                yourRating,
                contestantResult.result.value,
                contestantResult.result.choice,
                showDivider,
                contestantResult.data.contestant.team.name,
                showCoachHeader
        );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //reuse the recycled view if there is one
        ResultsSummaryListItem listItem = (ResultsSummaryListItem) convertView;

        //If the listItem is null then we need to inflate the view for the first time
        if(null == listItem){
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Inflating with the parent but without attaching applies the parent's layout
            // parameters and leaves adding the row to the ListView.
            listItem = (ResultsSummaryListItem)layoutInflater.inflate(R.layout.homecoach_results_summary_list_item, parent, false);
        }

        //update the view
        updateView(position, listItem);

        //return the view
        return listItem;
    }
}
