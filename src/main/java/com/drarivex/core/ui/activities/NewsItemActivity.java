/*
 * Base class for screens that show one news item in a fragment. The static launch methods put
 * either a NewsItem summary or a NewsItemDetails into the intent under separate keys, with an
 * optional extra bundle. onCreate inflates the subclass layout and, on first creation only, passes
 * whichever item arrived to the fragment whose id the subclass returns. On tablets, a press
 * outside the fragment's dialog area closes the screen; the Up button and any server error
 * reported by the fragment close it too.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.requests.ServerRequest;

public abstract class NewsItemActivity extends SponsoredAnalyticsActivity implements NewsItemFragment.NewsItemFragmentListener {

    private static final String EXTRA_NEWS_ITEM_SUMMARY = "EXTRA_NEWS_ITEM_SUMMARY";
    private static final String EXTRA_NEWS_ITEM_DETAILS = "EXTRA_NEWS_ITEM_DETAILS";

    /**
     * Same as the four-argument form with no extra bundle.
     */
    protected static void launch(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz) {
        launch(fromActivity, newsItem, clazz, null);
    }

    protected static void launch(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, Bundle extras) {
        Intent intent = new Intent(fromActivity, clazz);
        intent.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        if (extras != null) {
            intent.putExtras(extras);
        }
        fromActivity.startActivity(intent);
    }

    /**
     * Builds the same summary intent as launch but starts it for a result under requestCode; no
     * extra bundle is accepted.
     */
    protected static void launchForResult(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, int requestCode) {
        Intent intent = new Intent(fromActivity, clazz);
        intent.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    protected static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz) {
        launch(fromActivity, newsItemDetails, clazz, null);
    }

    /**
     * Details go under a different key from summaries, so onCreate can tell which one it received.
     */
    protected static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz, Bundle extras) { Intent intent = new Intent(fromActivity, clazz);
        intent.putExtra(EXTRA_NEWS_ITEM_DETAILS, newsItemDetails);
        if (extras != null) {
            intent.putExtras(extras);
        }
        fromActivity.startActivity(intent);
    }

    /**
     * Must return a layout containing the fragment with the id from getFragmentId, because
     * onCreate and dispatchTouchEvent look that fragment up by id.
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {

        Fragment frag = getSupportFragmentManager().findFragmentById(getFragmentId());

        // Applies only on tablets, where subclasses use popup layouts, and only when the fragment
        // is a NewsItemFragment.
        if (Utils.isTablet() && frag instanceof NewsItemFragment) {
            Rect dialogBounds = new Rect();
            NewsItemFragment f = (NewsItemFragment) getSupportFragmentManager().findFragmentById(getFragmentId());

            if (f != null && f.getView() != null) {
                // The grandparent of the fragment's view is taken as the dialog frame, and its hit
                // rectangle decides what counts as outside.
                View v = (View) f.getView().getParent().getParent();
                if (v != null) {
                    v.getHitRect(dialogBounds);
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    if (!dialogBounds.contains(x, y)) {

                        // Only the initial press closes the screen, and only if the fragment
                        // allows dismissal; the move and up events of the same gesture never do.
                        if (ev.getAction() == MotionEvent.ACTION_DOWN && f.isDismissable()) {

                            finish();

                        }
                    }
                }
            }

        }

        // The event is still passed on even when the screen is finishing, so views receive it as
        // usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only on first creation; after recreation the fragment is not given the item again.
        if (savedInstanceState == null) {
            // Get a handle to the fragment
            NewsItemFragment newsItemFragment = (NewsItemFragment) getSupportFragmentManager().findFragmentById(getFragmentId());

            // We should have been launched with either a NewsItem....
            NewsItem newsItemSummary = (NewsItem) getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_SUMMARY);
            if (newsItemSummary != null) {
                newsItemFragment.setNewsItemSummary(newsItemSummary);
            }

            // ...Or a NewsItemDetails object
            NewsItemDetails newsItemDetails = (NewsItemDetails) getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_DETAILS);
            // If both extras are present, both setters run, summary first, then details.
            if (newsItemDetails != null) {
                newsItemFragment.setNewsItemDetails(newsItemDetails);
            }
        }
    }

    /**
     * Id of the NewsItemFragment inside the layout from getLayoutResId.
     */
    protected abstract int getFragmentId();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the Up case reports the event as handled; other items return the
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

    @Override
    public void onError(ServerRequest.ServerRequestListener.ErrorType errorType, Exception e) {
        finish();
    }
}
