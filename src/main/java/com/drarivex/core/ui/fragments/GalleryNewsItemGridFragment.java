/*
 * Shows a gallery news item as a grid of thumbnails, building on NewsItemFragment through its
 * layout and populate overrides. Tablets hide the next-show banner and show a share button. Phones
 * update that banner and send a sponsor-logo tracking event on each resume. Tapping an image opens
 * the full-screen gallery activity at that position, and setSelectedIndex lets the caller move the
 * grid's selection back to a given image.
 */
package com.drarivex.core.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.core.ui.adapters.GalleryGridAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class GalleryNewsItemGridFragment extends NewsItemFragment implements GalleryGridAdapter.GalleryGridAdapterListener {

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(Utils.isTablet()) {
            // tablet: hide the next show banner and show the share button
            AppUtils.hideNextShowBanner(view);
            LinearLayout llShare = (LinearLayout)view.findViewById(R.id.share_button_layout);
            // The share layout may be missing from the inflated layout, in which case nothing is
            // wired.
            if(llShare != null) {
                llShare.setVisibility(View.VISIBLE);
                llShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        share();
                    }
                });
            }
        } else {
            // phone: update the next show banner
            AppUtils.updateNextShowBanner(view);
        }
    }

    @Override
    public void onResume() {
        // The gallery view is logged on every resume, not only the first.
        EchoAnalytics.getInstance().logGalleryView();
        if (!Utils.isTablet()) {
            // phone only
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_gallery_news_item_grid;
    }

    @Override
    protected void populateViewDetails(final View view, final NewsItemDetails newsItem) {
        super.populateViewDetails(view, newsItem);

        final GridView gridView = (GridView) view.findViewById(R.id.galleryNewsItemPhotoGrid);

        // Passing this as the listener routes thumbnail taps to imageSelected with the tapped
        // position.
        gridView.setAdapter(new GalleryGridAdapter(this, getActivity(), newsItem.gallery_images));

        // content analytics event
        AppAnalytics.getInstance().newsArticleViewed(newsItem.id, newsItem.title);
    }

    @Override
    protected void populateViewCommon(final View view, final NewsItemBase newsItem) {
        super.populateViewCommon(view, newsItem);

        setDateText(view, DateUtils.formatDate(newsItem.pubdateUtc));

        final TextView textTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        textTitle.setText(newsItem.title);
    }

    /* GalleryGridAdapterListener */

    @Override
    public void imageSelected(final int position) {
        GalleryNewsItemFullActivity.launch(getActivity(), getNewsItemDetails(), position);
    }

    public void setSelectedIndex(int index) {
        final View view = getView();
        if(view != null) {
            final GridView gridView = (GridView) view.findViewById(R.id.galleryNewsItemPhotoGrid);
            // Out-of-range indexes are ignored; with 6 images, index 6 or -1 leaves the selection
            // unchanged.
            if((gridView != null) && (index >= 0) && (index < gridView.getCount())) {
                gridView.setSelection(index);
            }
        }
    }

}
