/*
 * Shows a list of Link objects as plain text rows, each labelled with the link's name, with fixed
 * padding and a colour taken from the app's resources.
 */
package com.drarivex.core.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivex.core.R;

import java.util.List;

public class LinkAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Link> mLinks;

    public LinkAdapter(Context context, List<Link> links) {
        mContext = context;
        mLinks = links;
    }

    @Override
    public int getCount() {
        return mLinks.size();
    }

    @Override
    public Object getItem(int position) {
        return mLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Link link = mLinks.get(position);

        // A new TextView is built on every call and convertView is ignored; the padding values are
        // pixels.
        TextView textView = new TextView(mContext);
        textView.setText(link.getName());
        textView.setPadding(20, 20, 20, 20);
        textView.setTextColor(mContext.getResources().getColor(R.color.twitter_blue));

        return textView;
    }


}
