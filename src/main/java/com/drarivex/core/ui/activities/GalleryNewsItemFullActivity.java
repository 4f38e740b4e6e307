/*
 * Shows a gallery news item full screen, starting at a chosen picture. launch checks that the item
 * is a gallery, then packs it and the start index into the intent. onCreate unpacks both and
 * passes them to the fragment declared in the layout. The Up button finishes the activity.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.fragments.GalleryNewsItemFullFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemBase;

public class GalleryNewsItemFullActivity extends SponsoredAnalyticsActivity {

    private static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";
    private static final String EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION";

    /**
     * Throws IllegalArgumentException before anything starts if the details are not of the gallery
     * type, so only galleries reach the full-screen fragment.
     */
    public static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, int initialPostion) {
        if (newsItemDetails.type != NewsItemBase.TYPE_GALLERY) {
            throw new IllegalArgumentException("NewsItemDetails must be of type GALLERY");
        }

        Intent intent = new Intent(fromActivity, GalleryNewsItemFullActivity.class);
        intent.putExtra(EXTRA_NEWS_ITEM, newsItemDetails);
        intent.putExtra(EXTRA_INITIAL_POSITION, initialPostion);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            // Phones may rotate freely here, unlike the article screen, which is held to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_gallery_news_item_full);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Removes any custom view from the action bar, leaving the Up arrow set just above.
            actionBar.setCustomView(null);
        }

        NewsItemDetails newsItemDetails = (NewsItemDetails) getIntent().getSerializableExtra(EXTRA_NEWS_ITEM);
        // Falls back to the first picture (index 0) when the extra is missing.
        int initialPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);
        // The fragment is found in the layout set above, so setContentView must run before this
        // lookup; if the layout lacks the fragment, the call on the next line fails.
        GalleryNewsItemFullFragment galleryNewsItemFullFragment = (GalleryNewsItemFullFragment) getSupportFragmentManager().findFragmentById(R.id.galleryNewsItemFullFragment);
        galleryNewsItemFullFragment.setNewsItemDetails(newsItemDetails, initialPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the Up case reports the event as handled; every other item returns the
        // superclass result.
        boolean superResult = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                superResult = super.onOptionsItemSelected(item);
        }
        return superResult;
    }
}
