package com.drarivex.core.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;

/**
 * Grid adapter of a gallery's images. A tap on a cell reports its position to the listener.
 */
public class GalleryGridAdapter extends GalleryImageAdapter
{
    private final GalleryGridAdapterListener mListener;

    public interface GalleryGridAdapterListener
    {
        public void imageSelected(int position);
    }

    public GalleryGridAdapter(GalleryGridAdapterListener listener,
                              FragmentActivity activity, NewsItemDetails.GalleryImage[] galleryImages)
    {
        super(activity, galleryImages);
        mListener = listener;
    }

    public View getView(final int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            // no view to reuse, so create a new one without attaching it to a parent;
            // the adapter handles this.
            v = View.inflate(getContext(), R.layout.cv_gallery_news_item_grid, null);
        }

        // Get the view holder, creating it if it hasn't yet been set on the view.
        ViewHolder holder = (ViewHolder)v.getTag();
        if (holder == null)
        {
            holder = new ViewHolder(v);
            v.setTag(holder);
        }

        holder.populate(getGalleryImage(position));

        // Set on every bind, because a reused cell shows another position.
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mListener != null)
                {
                    mListener.imageSelected(position);
                }
            }
        });

        return v;
    }

    /**
     * Uses the grid cell's image view. getImageResId is called from the base constructor, so it
     * must return a constant.
     */
    private static class ViewHolder extends GalleryImageAdapter.ViewHolderBase
    {
        public ViewHolder(View v)
        {
            super(v);
        }

        @Override
        protected int getImageResId()
        {
            return R.id.galleryGridImage;
        }
    }
}
