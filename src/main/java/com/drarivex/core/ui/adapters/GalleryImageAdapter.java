/*
 * Base adapter for galleries over a fixed array of gallery images; subclasses supply getView and a
 * ViewHolderBase subclass that names the ImageView id. Holders load each image through Picasso at
 * a URL sized to the ImageView's measured width and a 16:9 ratio. Because the width is 0 before
 * layout, each holder also registers a one-shot global layout listener that retries the load once
 * layout has happened and then removes itself. fetchOffScreenImage warms Picasso with neighbouring
 * images at the same width.
 */
package com.drarivex.core.ui.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;

public abstract class GalleryImageAdapter extends BaseAdapter
{
    private final Context mContext;
    private final NewsItemDetails.GalleryImage[] mGalleryImages;

    public GalleryImageAdapter(Context context, NewsItemDetails.GalleryImage[] galleryImages)
    {
        mContext = context;
        mGalleryImages = galleryImages;
    }

    public Context getContext()
    {
        return mContext;
    }

    @Override
    public int getCount()
    {
        return mGalleryImages.length;
    }

    @Override
    public Object getItem(int position)
    {
        return getGalleryImage(position);
    }

    public NewsItemDetails.GalleryImage getGalleryImage(int position)
    {
        // Negative and out-of-range positions give null, so callers can ask for position - 1 and
        // position + 1 at the edges without checking.
        return mGalleryImages != null && position >= 0 && position < mGalleryImages.length ?
                mGalleryImages[position]
                : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    protected static abstract class ViewHolderBase implements ViewTreeObserver.OnGlobalLayoutListener
    {
        protected final ImageView mImage;

        /**
         * Zero means not yet measured; once it is non-zero it is never measured again, so later
         * size changes do not alter the requested width.
         */
        protected int mMeasuredImageViewWidth;

        // Bound gallery image
        protected NewsItemDetails.GalleryImage mGalleryImage;

        protected abstract int getImageResId();

        public ViewHolderBase(View v)
        {
            // getImageResId runs from inside this constructor, before any subclass fields are set,
            // so implementations must return a constant and must not read subclass state.
            mImage = (ImageView)v.findViewById(getImageResId());

            // The listener lets setImage run again after layout, when the width has become known.
            mImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public void populate(NewsItemDetails.GalleryImage galleryImage)
        {
            mGalleryImage = galleryImage;
            setImage();
        }

        public void fetchOffScreenImage(NewsItemDetails.GalleryImage prefetch)
        {
            // Nothing is prefetched until the width is known, because the URL needs it; using this
            // holder's width makes the request the same URL that setImage later builds for that
            // image.
            if (prefetch != null && prefetch.param_image != null && !prefetch.param_image.isEmpty() && mMeasuredImageViewWidth != 0)
            {
                Picasso.with(AppContextProvider.getContext())
                        .load(ParamStringUtils.createParamUrl(prefetch.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9))
                        .fetch();
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout()
        {
            setImage();

            // The listener is removed after its first call; removeGlobalOnLayoutListener is the
            // older name that is used below Jelly Bean, where removeOnGlobalLayoutListener does
            // not exist.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                mImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

        protected void setImage()
        {
            if (mMeasuredImageViewWidth == 0)
            {
                // getMeasuredWidth returns 0 before the first layout pass, in which case the load
                // waits for onGlobalLayout.
                mMeasuredImageViewWidth = mImage.getMeasuredWidth();
            }

            if (mMeasuredImageViewWidth != 0)
            {
                // An image with no param_image leaves the ImageView as it was.
                if (mGalleryImage.param_image != null && !mGalleryImage.param_image.isEmpty())
                {
                    Picasso.with(AppContextProvider.getContext())
                            .load(ParamStringUtils.createParamUrl(mGalleryImage.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9))
                            .placeholder(R.drawable.img_bg)
                            .into(mImage);
                }
            }
        }
    }
}
