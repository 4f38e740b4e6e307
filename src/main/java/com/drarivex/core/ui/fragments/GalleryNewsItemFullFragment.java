/*
 * Full-screen, swipeable viewer for a news item's gallery_images. The host calls
 * setNewsItemDetails, but populateView only builds the pager, adapter and buttons once both the
 * fragment's view and the details exist, so a call made before onCreateView shows nothing. Page
 * position and whether the buttons are showing survive recreation through the saved-instance
 * bundle. A GestureDetector that watches the pager's touches turns single taps into a toggle of
 * the prev/next button container, and the action bar follows that container's visibility. Photo
 * views are logged on every page selection and on each resume that follows a pause.
 */
package com.drarivex.core.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.ui.adapters.GalleryFullScreenAdapter;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.adapters.AdapterWrapper;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class GalleryNewsItemFullFragment extends Fragment implements GalleryFullScreenAdapter.GalleryFullScreenAdapterListener, ViewPager.OnPageChangeListener,
        GestureDetector.OnGestureListener {

    private static final String BUNDLE_BUTTONS_SHOWING = "BUTTONS_SHOWING";

    private static final String BUNDLE_CURRENT_ITEM = "CURRENT_ITEM";

    private GalleryFullScreenAdapter mAdapter;
    private boolean mAreButtonsInitiallyVisible;
    private View mGalleryFullButtonsContainer;
    private ToggleButton mGalleryFullNextButton;
    private ToggleButton mGalleryFullPrevButton;
    private int mInitialPosition;
    private NewsItemDetails mNewsItemDetails;
    private TextView mTitleView;
    private ViewPager mViewPager;
    /**
     * Makes onResume log a photo view only after a real pause; the first resume does not log,
     * because the first page selection logs it.
     */
    private boolean mPaused = false;

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPaused) {
            mPaused = false;
            EchoAnalytics.getInstance().logPhotoView();
        }
    }

    /**
     * Overwrites any position restored in onCreateView, so a later call replaces the saved page.
     */
    public void setNewsItemDetails(final NewsItemDetails news, final int position) {
        mNewsItemDetails = news;
        mInitialPosition = position;
        populateView();
    }

    public NewsItemDetails getNewsItemDetails() {
        return mNewsItemDetails;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turns on option-menu callbacks so the share item inflated below is shown and routed to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.frag_news_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        if(item.getItemId() == R.id.menu_share) {
            share();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void share() {
        ShareHelper.share(mNewsItemDetails, getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_gallery_news_item_full, container, false);
        // Restores the state written by onSaveInstanceState; populateView applies it later.
        if (savedInstanceState != null) {
            mInitialPosition = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM);
            mAreButtonsInitiallyVisible = savedInstanceState.getBoolean(BUNDLE_BUTTONS_SHOWING);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // mViewPager is null if populateView never ran. The key is then absent, and Bundle.getInt
        // returns 0 on restore, so the gallery reopens at the first image.
        if (mViewPager != null) {
            outState.putInt(BUNDLE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
        // Saved as false when the container does not exist yet.
        outState.putBoolean(BUNDLE_BUTTONS_SHOWING, areButtonsShowing());
        super.onSaveInstanceState(outState);
    }
    
    private void populateView() {
        final View view = getView();
        // Needs both the view and the details; a missing one makes the whole setup a no-op.
        if (view != null && mNewsItemDetails != null) {

            mTitleView = (TextView) view.findViewById(R.id.textDescription);

            mAdapter = new GalleryFullScreenAdapter(this, getActivity(), mNewsItemDetails.gallery_images);

            mViewPager = (ViewPager) view.findViewById(R.id.galleryFullViewPager);

            AdapterWrapper adapterWrapper = new AdapterWrapper(mAdapter);
            mViewPager.setAdapter(adapterWrapper);

            mViewPager.setOnPageChangeListener(this);

            mGalleryFullButtonsContainer = view.findViewById(R.id.galleryFullButtonsContainer);
            
            mGalleryFullPrevButton = (ToggleButton) view.findViewById(R.id.galleryFullPrevButton);
            mGalleryFullPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    prev();
                }
            });

            mGalleryFullNextButton = (ToggleButton) view.findViewById(R.id.galleryFullNextButton);
            mGalleryFullNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    next();
                }
            });

            // On a fresh pager, moving to page 0 does not dispatch onPageSelected because the
            // pager is already on that page. The manual call below sets the title and button
            // states in that case.
            mViewPager.setCurrentItem(mInitialPosition);

            if (mInitialPosition == 0) {
                onPageSelected(mInitialPosition);
            }

            // A fresh fragment has no saved state, so the buttons start hidden, and
            // setActionBarVisibility then hides the action bar too.
            mGalleryFullButtonsContainer.setVisibility(mAreButtonsInitiallyVisible ? View.VISIBLE : View.GONE);

            setActionBarVisibility();

            final GestureDetector gestureDetector = new GestureDetector(getActivity(), this);

            // The detector only observes touches. Returning false lets the ViewPager still handle
            // its own swipes.
            mViewPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false; // want the touch to propagate
                }
            });
        }
    }

    @Override
    public void prev() {
        // Stops at the ends; with 5 images, next() on index 4 and prev() on index 0 do nothing.
        final int current = mViewPager.getCurrentItem();
        if (current > 0) {
            mViewPager.setCurrentItem(current - 1, true);
        }
    }

    @Override
    public void next() {
        final int current = mViewPager.getCurrentItem();
        if (current < (mAdapter.getCount() - 1)) {
            mViewPager.setCurrentItem(current + 1, true);
        }
    }

    protected void setActionBarVisibility() {
        // Assumes the host is an ActionBarActivity. A sponsor tracking event is sent each time the
        // bar is shown.
        final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            if (areButtonsShowing()) {
                actionBar.show();

                SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

            } else {
                actionBar.hide();
            }
        }
    }

    /* OnPageChangeListener */

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Nothing
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Nothing
    }

    @Override
    public void onPageSelected(final int currentPage) {

        // The caption shown is the desc of the image at the selected page.
        mTitleView.setText(mAdapter.getGalleryImage(currentPage).desc);

        // The toggle's checked state marks whether a move is possible. With 3 images, page 0 gives
        // prev unchecked and next checked, and page 2 gives prev checked and next unchecked.
        mGalleryFullPrevButton.setChecked(currentPage != 0);
        mGalleryFullNextButton.setChecked(currentPage < mAdapter.getCount() - 1);

        EchoAnalytics.getInstance().logPhotoView();
    }

    /* OnGestureListener */

    @Override
    public boolean onDown(final MotionEvent e) {
        // Nothing
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Nothing
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        // Nothing
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Nothing
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        // Nothing
    }

    /**
     * Flips the container's visibility first, because setActionBarVisibility reads that new state
     * to show or hide the bar. Returns false so the tap is not consumed.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        mGalleryFullButtonsContainer.setVisibility(areButtonsShowing() ? View.GONE : View.VISIBLE);
        setActionBarVisibility();
        return false;
    }

    /**
     * The container's visibility is the only record of whether buttons are showing; a null
     * container counts as hidden.
     */
    protected boolean areButtonsShowing() {
        return (mGalleryFullButtonsContainer != null) && (mGalleryFullButtonsContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Requires populateView to have run, since mViewPager is null before then.
     */
    public int getSelectedIndex() {
        return mViewPager.getCurrentItem();
    }

}
