/*
 * Binds a list of contestants to ContestantAvatar rows for an AdapterView, reusing recycled
 * avatars where it can. setContestants swaps the backing list and notifies observers, which then
 * call getCount, getItem and getView. getView reads vote state from the shared TECController on
 * every bind, so the vote buttons follow the current vote state whenever rows are redrawn.
 */
package com.drarivex.core.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.core.R;
import com.drarivex.core.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.views.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class ContestantListAdapter extends BaseAdapter
{

    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private FragmentActivity mActivity = null;
    private TECController mTec = null;

    public ContestantListAdapter(FragmentActivity activity)
    {
        mActivity = activity;
        mTec = TECController.getInstance();
    }

    @Override
    public int getCount()
    {
        // A null list, which setContestants stores as given, counts as empty here.
        return mContestants == null ? 0 : mContestants.size();
    }

    @Override
    public ContestantJson getItem(int position)
    {
        // Positions past the end give null, and getView then returns the avatar without binding
        // anything to it.
        return position < mContestants.size() ? mContestants.get(position) : null;
    }

    @Override
    public long getItemId(int id)
    {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ContestantJson contestant = getItem(position);

        ContestantAvatar item;
        // Only a recycled ContestantAvatar is reused; a null or differently typed view is replaced
        // by a freshly inflated avatar that is not attached to parent, because the AdapterView
        // attaches it itself.
        if (convertView instanceof ContestantAvatar)
        {
            item = (ContestantAvatar)convertView;
        }
        else
        {
            item = (ContestantAvatar)mActivity.getLayoutInflater().inflate(R.layout.li_contestant_scrollview_avatar, parent, false);
        }

        // A missing image, name or winner value clears that state on a recycled view; a missing
        // team name leaves the previous team in place.
        if (contestant != null && item != null)
        {
            // Standard image
            if (contestant.image != null && !contestant.image.isEmpty())
            {
                item.setImageUrl(contestant.image, true);
            }
            else
            {
                // Both the resource and the drawable are cleared so that a recycled avatar does
                // not keep the previous contestant's picture.
                RemoteImageView image = (RemoteImageView) item.findViewById(R.id.contestant_avatar);
                image.setImageResource(0);
                image.setImageDrawable(null);
            }

            // Dim
            item.setDimmed(contestant.shouldDim());

            // Show vote button
            if (mTec != null)
            {
                // The vote button shows only when voting is open and visible overall and this
                // contestant is votable; otherwise it is hidden.
                if (mTec.isVoteOpen() && mTec.isVoteVisible())
                    item.setVoteOpen(mTec.isContestantVotable(contestant));
                else
                    item.setVoteOpen(false);
            }

            // Winner
            if (contestant.data != null)
            {
                item.setWinner(contestant.data.winner);
            }
            else
            {
                item.setWinner(false);
            }

            // Names
            if (contestant.name != null && !contestant.name.isEmpty())
            {
                item.setContestantName(contestant.name);
            }
            else
            {
                // An empty string is set rather than skipping the call, so that a recycled row
                // does not keep the previous name.
                item.setContestantName("");
            }
            if (contestant.team.judge != null && !contestant.team.judge.isEmpty())
            {
                item.setTeamName(contestant.team.judge);
            }
        }

        // Return the view
        return item;
    }

    public void setContestants(List<ContestantJson> contestants)
    {
        // The caller's list is kept by reference, not copied, and the notify makes the attached
        // view re-query count and rows.
        mContestants = contestants;
        notifyDataSetChanged();
    }

}
