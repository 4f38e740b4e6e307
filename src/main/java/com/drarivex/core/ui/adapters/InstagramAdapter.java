/*
 * Shows a grid of image URLs, each cell a FrameLayout holding a RemoteImageView; setImages swaps
 * in a new list and notifies the grid, which then re-queries getCount, getItem and getView.
 */
package com.drarivex.core.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.drarivex.core.R;
import com.drarivex.shared.ui.views.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class InstagramAdapter extends BaseAdapter
{

    List<String> mImages = new ArrayList<String>();
    Activity mActivity = null;

    public InstagramAdapter(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public int getCount()
    {
        return mImages.size();
    }

    @Override
    public String getItem(int position)
    {
        // Positions past the end give null, which getView treats as no image.
        return position < mImages.size() ? mImages.get(position) : null;
    }

    @Override
    public long getItemId(int id)
    {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FrameLayout item;
        // A recycled FrameLayout is reused; otherwise a new grid item is inflated, not attached to
        // parent.
        if (convertView instanceof FrameLayout)
        {
            item = (FrameLayout)convertView;
        }
        else
        {
            item = (FrameLayout)mActivity.getLayoutInflater().inflate(R.layout.li_instagram_grid_item, parent, false);
        }

        RemoteImageView itemImage = (RemoteImageView)item.findViewById(R.id.instagramGridItemImage);

        // Contestant image
        if (itemImage != null && getItem(position) != null && !getItem(position).isEmpty())
        {
            itemImage.setImageUrl(getItem(position), true);
            itemImage.setBackgroundResource(R.drawable.contestant_instagram_img_bg);
        }

        return item;
    }

    public void setImages(List<String> allStandardImages)
    {
        // The given list is kept by reference rather than copied.
        mImages = allStandardImages;
        notifyDataSetChanged();
    }

}
