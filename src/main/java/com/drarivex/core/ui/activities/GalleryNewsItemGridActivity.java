/*
 * Shows a gallery news item as a grid of pictures, optionally with one picture preselected. The
 * launch variants either pass a summary through the base class or pass full details plus a
 * selected index in an extra bundle. onCreate lets the base class feed the fragment first and
 * then, on first creation only, applies the index.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.fragments.GalleryNewsItemGridFragment;
import com.drarivex.core.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;

public class GalleryNewsItemGridActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {

    private static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";

    public static void launch(Activity fromActivity, NewsItem newsItem) {
        launch(fromActivity, newsItem, GalleryNewsItemGridActivity.class);
    }

    /**
     * With no index given, the first picture (index 0) is preselected.
     */
    public static void launch(Activity fromActivity, NewsItemDetails newsItemDetails) {
        launch(fromActivity, newsItemDetails, 0);
    }

    /**
     * The bundle is sized for its single entry; the base launch merges it into the intent
     * alongside the details.
     */
    public static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, int selectedIndex) {
        Bundle extras = new Bundle(1);

        extras.putInt(EXTRA_SELECTED_ITEM, selectedIndex);

        launch(fromActivity, newsItemDetails, GalleryNewsItemGridActivity.class, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation; when state is restored, the index from the intent is not applied
        // again.
        if (savedInstanceState == null) {
            // Get a handle to the fragment
            GalleryNewsItemGridFragment galleryNewsItemGridFragment = (GalleryNewsItemGridFragment) getSupportFragmentManager().findFragmentById(getFragmentId());
            // -1 means no index was sent, as with the summary-based launch, so the grid keeps its
            // default selection; launch(activity, details) sends 0 and so selects the first
            // picture.
            int selected = getIntent().getIntExtra(EXTRA_SELECTED_ITEM, -1);
            if (selected != -1) {
                // Ask it to set the selected index
                galleryNewsItemGridFragment.setSelectedIndex(selected);
            }
        }

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected int getLayoutResId() {
        // Tablets use a popup layout, which the base class closes on an outside touch.
        return Utils.isTablet() ? R.layout.tablet_popup_gallery_grid : R.layout.activity_gallery_news_item_grid;
    }

    @Override
    protected int getFragmentId() {
        return R.id.galleryNewsItemGridFragment;
    }
}
