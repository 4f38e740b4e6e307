package com.drarivex.core.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;

/**
 * Full-screen gallery adapter. It binds the image at the current position and prefetches its two
 * neighbours.
 */
public class GalleryFullScreenAdapter extends GalleryImageAdapter
{
    private final GalleryFullScreenAdapterListener mListener;

    public interface GalleryFullScreenAdapterListener
    {
        public void prev();

        public void next();
    }

    public GalleryFullScreenAdapter(GalleryFullScreenAdapterListener listener,
                                    FragmentActivity activity, NewsItemDetails.GalleryImage[] galleryImages)
    {
        super(activity, galleryImages);
        mListener = listener;
    }

    private FragmentActivity getActivity()
    {
        // Safe to cast because the constructor only accepts a FragmentActivity as the context.
        return (FragmentActivity)getContext();
    }

    public View getView(int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            // no view to reuse, so create a new one without attaching it to a parent;
            // the adapter handles this.
            v = View.inflate(getContext(), R.layout.cv_gallery_news_item_full, null);
        }

        // Get the view holder, creating it if it hasn't yet been set on the view.
        ViewHolder holder = (ViewHolder)v.getTag();
        if (holder == null)
        {
            // attach a view holder.
            holder = new ViewHolder(v, mListener, getActivity());
            v.setTag(holder);
        }

        // this does all the binding of information to the view.
        holder.populate(getGalleryImage(position));

        // getGalleryImage returns null outside the array, for example position - 1 at position 0,
        // and fetchOffScreenImage skips null. This means no bounds check is needed here.
        holder.fetchOffScreenImage(getGalleryImage(position - 1));
        holder.fetchOffScreenImage(getGalleryImage(position + 1));

        return v;
    }

    /**
     * Uses the full-screen image view. getImageResId is called from the base constructor, so it
     * must return a constant rather than read subclass fields.
     */
    private static class ViewHolder extends GalleryImageAdapter.ViewHolderBase
    {
        public ViewHolder(View v, GalleryFullScreenAdapterListener listener, FragmentActivity activity)
        {
            super(v);
        }

        @Override
        protected int getImageResId()
        {
            return R.id.galleryFullImage;
        }
    }
}
