/*
 * Lists voting history entries newest-ID-first, each row showing one entry's readable text.
 * updateEntries takes the caller's list, sorts it in place and notifies the list to redraw, and
 * getView reads entries back by position.
 */
package com.drarivex.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.core.R;
import com.drarivex.core.ui.views.VoteHistoryItem;
import com.drarivex.shared.engine.types.VotingHistoryItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteHistoryAdapter extends BaseAdapter {

    private List<VotingHistoryItem> mEntries = null;
    private final Context mContext;

    public VoteHistoryAdapter(final Context context) {

        mContext = context;
    }

    public void updateEntries(final List<VotingHistoryItem> entries) {

        if(entries != null) {

            // The list is kept by reference and Collections.sort reorders it in place, so the
            // caller sees the new order as well. A null argument leaves the previous entries
            // untouched.
            mEntries = entries;

            // sort by ID, highest first
            Collections.sort(mEntries, new Comparator<VotingHistoryItem>() {
                @Override
                public int compare(final VotingHistoryItem obj1, final VotingHistoryItem obj2) {
                    // Descending order by mID, compared as ints: ids 3, 7, 5 end up ordered 7, 5,
                    // 3.
                    if (obj1.mID.intValue() > obj2.mID.intValue()) {
                        return -1;
                    } else if(obj1.mID.intValue() < obj2.mID.intValue()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Before the first non-null updateEntries call, the list reports zero rows.
        return mEntries != null ? mEntries.size() : 0;
    }

    @Override
    public VotingHistoryItem getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids are not stable across a re-sort.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With a single row type, any view handed back for recycling was inflated here, so the
        // cast holds.
        VoteHistoryItem listItem = (VoteHistoryItem)convertView;
        if(listItem == null) {
            listItem = (VoteHistoryItem)LayoutInflater.from(mContext).inflate(R.layout.li_vote_history, parent, false);
        }

        VotingHistoryItem item = getItem(position);

        String text = item.getReadableText();
        listItem.setMessage(text);

        return listItem;
    }
}
