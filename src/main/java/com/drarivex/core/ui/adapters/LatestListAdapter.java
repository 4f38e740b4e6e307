/*
 * Drives a news list that can show a banner advert as its first row, a single loading or
 * empty-state row when there are no items, and one row per news item otherwise. It also builds a
 * horizontal strip of category views from a CategoriesAdapter and keeps that strip in step with
 * the adapter through a DataSetObserver. Tapping a category selects it, asks the host through
 * LatestListInterface for a server refresh, empties the list and shows the loading row. The host
 * sets the interface and banner listener before rows are drawn, calls createCategoriesView before
 * the category getters return anything useful, and calls willBeDestroyed to drop the observer and
 * the cached banner view.
 */
package com.drarivex.core.ui.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.news.NewsItemStateStore;
import com.drarivex.core.engine.types.Category;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.ui.utils.BannerAdRequestListener;
import com.drarivex.core.ui.views.CategoriesView;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.DateUtils;

import java.lang.ref.WeakReference;

public class LatestListAdapter extends BaseAdapter {
    private static final String BUNDLE_CURRENT_CATEGORY_INDEX = "CURRENT_CATEGORY_INDEX";
    /**
     * When true, news rows and the empty-state row use the contestant video layouts instead of the
     * news layouts.
     */
    private boolean mContestant = false;

    /**
     * Interface used for the adapter to request the execution of certain actions.
     */
    public interface LatestListInterface {
        void doServerRefresh(Category category);
        void doScrollToListTop();

        // Request the interface to load the given web page in the given web view to display a banner ad.
        void doRequestLoadWebBannerAd(WebView webView, String webUrl);
    }

    /**
     * Ordinals serve as the list's view type ids; NUM_TYPES is a count marker, so getViewTypeCount
     * reports 4 and every real type falls below it.
     */
    private static enum ViewTypes {
        LOADING,
        NO_ITEMS,
        NEWS_ITEM,
        ADVERT,
        NUM_TYPES
    }

    private final Context mContext;

    LayoutInflater mInflater;
    private NewsItem[] mNewsItems;
    private BannerAdRequestListener mBannerAdRequestListener = null;
    private CategoriesView mCategoriesView;
    private HorizontalScrollView mCategoriesScrollView;
    private CategoriesAdapter mCategoriesAdapter;
    private DataSetObserver mCategoryDataSetObserver;
    private boolean mShouldShowAdvert = false;
    private boolean mLoading;
    private boolean mRefreshBannerAd = false;           // This is used to flag the need to refresh the banner advertising.
    /**
     * Only stored and returned by this class; nothing here reads it.
     */
    private Category mRefreshingCategory;
    private WebView mWebView = null;                    // The web view being used to display a banner advert.
    private LatestListInterface mLatestListInterface = null;
    private View mBannerAdView = null;                  // The view containing the banner ad.

    public LatestListAdapter(Context context, boolean contestant) {
        mContext = context;
        mNewsItems = new NewsItem[0];
        mInflater = LayoutInflater.from(context);
        mContestant = contestant;
    }

    public void setLatestListInterface(LatestListInterface latestListInterface) {
        mLatestListInterface = latestListInterface;
    }

    public Category getRefreshingCategory() {
        return mRefreshingCategory;
    }

    public void setRefreshingCategory(Category refreshingCategory) {
        mRefreshingCategory = refreshingCategory;
    }

    public CategoriesAdapter getCategoriesAdapter() {
        return mCategoriesAdapter;
    }

    public void setRefreshBannerAd(boolean refreshBannerAd) {
        mRefreshBannerAd = refreshBannerAd;
    }

    /**
     * On tablets the call is ignored and the advert row stays off; it does not notify observers,
     * so the row count changes only on the next notifyDataSetChanged.
     */
    public void setShouldShowAdvert(boolean shouldShowAdvert) {
        if (!Utils.isTablet()) {
            mShouldShowAdvert = shouldShowAdvert;
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Observers are notified only when the flag actually changes, which adds or swaps the
     * placeholder row.
     */
    public void setLoading(boolean isLoading) {
        if(isLoading != mLoading) {
            mLoading = isLoading;

            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypes.NUM_TYPES.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the advert when enabled; with no items, every other position is the
        // loading row while loading, else the no-items row; with items, every other position is a
        // news row. Example: advert on, 3 items gives ADVERT at 0 and NEWS_ITEM at 1 to 3.
        return mShouldShowAdvert && position == 0
                ? ViewTypes.ADVERT.ordinal()
                : mNewsItems.length == 0
                ? isLoading() ? ViewTypes.LOADING.ordinal() : ViewTypes.NO_ITEMS.ordinal()
                : ViewTypes.NEWS_ITEM.ordinal();
    }

    @Override
    public int getCount() {
        // One extra row is added for the advert and one for the placeholder while loading or
        // empty. Example: advert on, no items, loading gives 2; advert off, 5 items, not loading
        // gives 5.
        int count = 0;
        if(mShouldShowAdvert) count++;
        if(isLoading() || mNewsItems.length == 0) count++;

        count += mNewsItems.length;

        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;

        // Skips the advert row so positions map onto mNewsItems; advert and placeholder positions
        // give null.
        if(mShouldShowAdvert) position--;

        if(position >= 0 && position < mNewsItems.length)
            item = mNewsItems[position];

        return item;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(getItemViewType(position) == ViewTypes.ADVERT.ordinal()) {
            if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled) {
                // The banner view is inflated once and reused for every advert row, ignoring
                // convertView, so a loaded ad is not lost while scrolling.
                if(mBannerAdView == null) {
                    mBannerAdView = mInflater.inflate(R.layout.li_advert, parent, false);
                }

                // If the adapter has been flagged to refresh the banner advertising, ask for the banner ad to be reloaded.
                if (mRefreshBannerAd && mBannerAdView != null) {
                    // The flurry request clears the refresh flag only when a listener took it, so
                    // without a listener the refresh stays pending for the next draw.
                    if (Config.getInstance().getConfigJson().bannerAdSource.equalsIgnoreCase("flurry")) {
                        FrameLayout adContainer = (FrameLayout) mBannerAdView.findViewById(R.id.banner);

                        // Only request the banner ad if there is a container to display it in.
                        if (adContainer != null) {
                            if (mBannerAdRequestListener != null) {
                                mBannerAdRequestListener.bannerAdRequested(adContainer);
                                mRefreshBannerAd = false;
                            }
                        }
                    }

                    // The banner URL is built by formatting the configured pattern with 1, and the
                    // host loads it; the interface must be set by now, and the refresh flag is not
                    // cleared on this path.
                    if (Config.getInstance().getConfigJson().bannerAdSource.equalsIgnoreCase("webview")) {
                        String webUrl = String.format(Config.getInstance().getConfigJson().bannerAdUrl, 1);
                        mWebView = (WebView) mBannerAdView.findViewById(R.id.banner_webview);

                        mLatestListInterface.doRequestLoadWebBannerAd (mWebView, webUrl);
                    }
                }

                view = mBannerAdView;
            }

        } else if(getItemViewType(position) == ViewTypes.LOADING.ordinal()) {
            // Placeholder rows are inflated anew on every call instead of reusing convertView.
            view = mInflater.inflate(R.layout.li_news_item_loading, parent, false);
        } else if(getItemViewType(position) == ViewTypes.NO_ITEMS.ordinal()) {
            view = mInflater.inflate(mContestant ? R.layout.li_no_video_items : R.layout.li_no_news_items, parent, false);
        } else if(getItemViewType(position) == ViewTypes.NEWS_ITEM.ordinal()) {

            // The container id passed here lets getNewsItemView spot a recycled row of the other
            // layout and inflate a fresh one.
            if(mContestant)
                view = getNewsItemView(position, convertView, parent, R.id.contestantNewsItemContainer, R.layout.li_contestant_video_item);
            else
                view = getNewsItemView(position, convertView, parent, R.id.newsItemContainer, R.layout.li_news_item);
        }

        return view;
    }

    /**
     * Builds the strip only on the first call; later calls return the same view whatever root is
     * passed. The scroll view and adapter must be assigned before categoryDataSetChanged, which
     * reads both, and selectCategory at the end triggers a server refresh for the adapter's
     * current index.
     */
    public View createCategoriesView(ViewGroup root) {
        if(mCategoriesView == null) {
            mCategoriesView = (CategoriesView) mInflater.inflate(R.layout.cv_categories, root, false);
            mCategoriesScrollView = (HorizontalScrollView) mCategoriesView.findViewById(R.id.categoriesScrollContainer);
            mCategoriesAdapter = new CategoriesAdapter(mContext);

            // Initialize the view.
            categoryDataSetChanged();

            // Rebuilds the strip on each adapter change; willBeDestroyed unregisters it.
            mCategoryDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    // The dataset has changed - possibly categories have been added/removed - inform the categories view.
                    categoryDataSetChanged();
                }
            };

            mCategoriesAdapter.registerDataSetObserver(mCategoryDataSetObserver);

            // Restore the selected item.
            selectCategory(getCurrentCategoryIndex());
        }

        return mCategoriesView;
    }

    /**
     * Recycles convertView only when its id matches the expected container id, and keeps one
     * ViewHolder per row view in its tag so subview lookups and layout listener registration
     * happen once per view. The advert shift and the length check keep a placeholder position from
     * indexing past the array.
     */
    protected View getNewsItemView(int position, View convertView, ViewGroup parent, int id, int layout) {
        View view = convertView;

        if(mShouldShowAdvert) position--;

        if(view == null || view.getId() != id)
            view = mInflater.inflate(layout, parent, false);

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if(viewHolder == null) {
            viewHolder = new ViewHolder(view, mContext);
            view.setTag(viewHolder);
        }

        if(position < mNewsItems.length) {
            NewsItem newsItem = mNewsItems[position];
            viewHolder.populate(newsItem, position);
        }

        return view;
    }

    /**
     * A null array is treated as empty. The new array replaces the old and observers are told only
     * when either is empty or their first ids differ, so a list whose first id matches the current
     * one is ignored: current [A,B] with new [A,C] keeps [A,B], while new [D,A,B] replaces it.
     */
    public void setNewsItems(NewsItem[] newsItems) {
        if(newsItems == null)
            newsItems = new NewsItem[0];

        if(newsItems.length <= 0
                || mNewsItems.length <= 0
                || newsItems[0].id != mNewsItems[0].id) {

            mNewsItems = newsItems;
            notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list to the top before emptying it; since an empty array always passes the check
     * in setNewsItems, observers are notified even when the list was already empty.
     */
    public void clearNewsItems() {
        if (mLatestListInterface != null) {
            mLatestListInterface.doScrollToListTop();
        }

        setNewsItems(new NewsItem[0]);
    }

    public void setBannerAdRequestListener(BannerAdRequestListener listener) {
        mBannerAdRequestListener = listener;
    }

    /**
     * Caches one row's subviews and sizes its thumbnail; it registers itself, through a weakly
     * held wrapper, as a global layout listener on the activity window so the thumbnail can be
     * sized once the image view has a measured width.
     */
    private static final class ViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {
        private NewsItem mNewsItem;
        public ImageView mThumbnailImageView;
        public ImageView mNewBadge;
        public TextView mDateTextView;
        public TextView mTypeTextView;
        public TextView mSummaryTextView;
        public TextView mDateTextContestantPhone;
        public TextView mSummaryTextViewContestantPhone;
        public int mMeasuredThumbnailViewWidth;

        private boolean isTablet = Utils.isTablet();
        private String mAgo;

        public ViewHolder(View newsItemView, Context context) {
            mThumbnailImageView = (ImageView) newsItemView.findViewById(R.id.newsItemThumbnail);
            // The wrapper attaches itself to the window's tree observer only when the context is
            // an Activity; the holder is reachable from it only weakly, so a discarded row's
            // holder can be collected and the wrapper then removes itself.
            new LatestListAdapter.ViewHolder.WeakOnGlobalLayoutListener(context, this);
            mNewBadge = (ImageView) newsItemView.findViewById(R.id.new_badge);
            mDateTextView = (TextView) newsItemView.findViewById(R.id.newsItemDateText);
            mTypeTextView = (TextView) newsItemView.findViewById(R.id.newsItemTypeText);
            mSummaryTextView = (TextView) newsItemView.findViewById(R.id.newsItemTitleText);
            // These views exist only in some row layouts and are null otherwise, which is why each
            // setter checks for null and falls back to the contestant views.
            mSummaryTextViewContestantPhone =(TextView) newsItemView.findViewById(R.id.contestantVideoItemTitleText);
            mDateTextContestantPhone = (TextView) newsItemView.findViewById(R.id.newsItemContestantDate);
            Resources res = context.getResources();
            mAgo = res.getString(R.string.ago);
        }

        /**
         * setThumbnail may do nothing here if the image view has not been measured yet; the next
         * global layout calls it again.
         */
        public void populate(NewsItem newsItem, int position) {
            mNewsItem = newsItem;
            setThumbnail();
            setDateText(DateUtils.formatDate(newsItem.pubdateUtc));
            setSummaryText(newsItem.type, newsItem.title);
            boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItem);
            setNewFlag(isNew);
        }

        /**
         * Type codes other than article, gallery and video leave the type label empty.
         */
        public void setSummaryText(int type, String summary) {
            if( mTypeTextView != null ) {
                String typename = "";
                switch (type) {
                    case NewsItemBase.TYPE_ARTICLE:
                        typename = mTypeTextView.getResources().getString(R.string.type_article);
                        break;
                    case NewsItemBase.TYPE_GALLERY:
                        typename = mTypeTextView.getResources().getString(R.string.type_gallery);
                        break;
                    case NewsItemBase.TYPE_VIDEO:
                        typename = mTypeTextView.getResources().getString(R.string.type_video);
                        break;
                }
                mTypeTextView.setText(typename);
            }

            if( mSummaryTextView != null )
                mSummaryTextView.setText(summary);
            else if( mSummaryTextViewContestantPhone != null)
                mSummaryTextViewContestantPhone.setText(summary);
        }

        /**
         * A date text with a space after its first character is shown as is; any other text gets a
         * space and the ago string appended, e.g. "5m" becomes "5m" followed by that string. The
         * news date view wins over the contestant date view.
         */
        public void setDateText(String dateText) {
            int idx = dateText.indexOf(' ');
            if( mDateTextView != null ) {
                if (idx > 0)
                    mDateTextView.setText(dateText);
                else
                    mDateTextView.setText(dateText + " " + mAgo);
            }
            else if( mDateTextContestantPhone != null) {
                if(idx > 0)
                    mDateTextContestantPhone.setText(dateText);
                else
                    mDateTextContestantPhone.setText(dateText + " " + mAgo);
            }

        }

        /**
         * INVISIBLE rather than GONE keeps the badge's space, so row layout does not shift between
         * read and unread items.
         */
        public void setNewFlag(boolean isNew) {
            if (mNewBadge != null)
                mNewBadge.setVisibility(isNew ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onGlobalLayout() {
            setThumbnail();
        }

        /**
         * The measured width is captured once and then reused; while it is still 0 nothing
         * happens. Once known, the image is loaded at that width if the item has an image
         * parameter, and the view height is set from the width with a 9 by 16 ratio. Each global
         * layout pass runs this again and reissues the load for the current item.
         */
        private void setThumbnail() {
            if(mMeasuredThumbnailViewWidth == 0) mMeasuredThumbnailViewWidth = mThumbnailImageView.getMeasuredWidth();
            if(mMeasuredThumbnailViewWidth != 0 ) {
                if(mNewsItem != null) {
                    if (mNewsItem.param_image != null && !mNewsItem.param_image.isEmpty())
                        Picasso.with(AppContextProvider.getContext())
                                .load(ParamStringUtils.createParamUrl(mNewsItem.param_image,
                                        mMeasuredThumbnailViewWidth,
                                        ParamStringUtils.ImageRatio.RATIO_16BY9))
                                .placeholder(R.drawable.img_bg)
                                .into(mThumbnailImageView);
                }

                //Set fixed 16:9 ratio
                mThumbnailImageView.getLayoutParams().height =
                        ParamStringUtils.calculateHeightRatio(mMeasuredThumbnailViewWidth, 9.0f, 16.0f);
            }
        }

        /**
         * The window's tree observer holds this wrapper strongly, while the wrapper holds the
         * ViewHolder and the activity only weakly, so registration does not keep either alive.
         */
        private static class WeakOnGlobalLayoutListener extends WeakReference<ViewTreeObserver.OnGlobalLayoutListener> implements ViewTreeObserver.OnGlobalLayoutListener {
            private final WeakReference<Activity> mActivity;

            public WeakOnGlobalLayoutListener(Context context, ViewTreeObserver.OnGlobalLayoutListener wrappedListener) {
                super(wrappedListener);

                // Setup and attach wrapped listener
                Activity activity = null;
                // With a non-Activity context nothing is registered, and the thumbnail is sized
                // only when populate runs after measurement.
                if(context instanceof Activity) {
                    activity = (Activity) context;
                    ViewTreeObserver viewTree = activity.getWindow().getDecorView().getViewTreeObserver();
                    viewTree.addOnGlobalLayoutListener(this);
                }

                mActivity = new WeakReference<Activity>(activity);
            }

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void removeListener() {
                Activity activity = mActivity.get();
                if(activity != null) {
                    ViewTreeObserver viewTree = activity.getWindow().getDecorView().getViewTreeObserver();

                    if(viewTree != null && viewTree.isAlive()) {
                        // Below API 16 only the older removal method exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            viewTree.removeGlobalOnLayoutListener(this);
                        } else {
                            viewTree.removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                // Once the holder has been collected, the wrapper detaches itself from the
                // window's observer on its next layout callback.
                ViewTreeObserver.OnGlobalLayoutListener wrappedListener = get();
                if(wrappedListener != null) {
                    wrappedListener.onGlobalLayout();
                } else {
                    // Weak reference is cleared, remove parent listener
                    removeListener();
                }
            }
        }
    }

    /**
     * Releases the banner ad view and stops observing category changes.
     */
    public void willBeDestroyed() {
        // Clear the reference to the banner ad view.
        mBannerAdView = null;

        // After this the category getters return null, 0 or false.
        if(mCategoriesAdapter != null) {
            mCategoriesAdapter.unregisterDataSetObserver(mCategoryDataSetObserver);
            mCategoriesAdapter = null;
        }
    }

    public Category getCurrentCategory() {
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getSelectedCategory() : null;
    }

    @SuppressWarnings("WeakerAccess")
    public int getCurrentCategoryIndex() {
        // Falls back to 0 without an adapter, so the Integer.MIN_VALUE check in
        // restoreSelectedCategory can only pass on a value returned by the adapter.
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getSelectedIndex() : 0;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean setCurrentCategory(int index) {
        boolean result = false;

        if(getCategoriesAdapter() != null) {
            getCategoriesAdapter().setSelectedIndex(index);
            result = true;
        }

        return result;
    }

    public Category getCategory(int index) {
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getCategory(index) : null;
    }

    /**
     * Brings the strip's child views in line with the adapter: extra children are removed from the
     * end, then each existing child is passed as convertView. For example, 5 children and 3
     * categories removes children 3 and 4.
     */
    private void categoryDataSetChanged() {

        // Get the reference to the layout containing the category views.
        LinearLayout categoriesContainer = (LinearLayout) mCategoriesView.findViewById(R.id.categoriesContainer);

        // Remove any excess category views.
        int numCategories = getCategoriesAdapter().getCount();
        int numCategoryViews = categoriesContainer.getChildCount();

        if(numCategories < numCategoryViews) {
            categoriesContainer.removeViews(numCategories, numCategoryViews - numCategories);
        }

        // Iterate over each category provided by the adapter, re-using/ re-creating category views as
        // necessary.
        for(int position = 0; position < numCategories; position++) {
            View convertView = categoriesContainer.getChildAt(position);

            final int categoryPosition = position;
            View categoryView = getCategoriesAdapter().getView(position, convertView, mCategoriesView);

            // Only a newly created view gets a click listener and is swapped in at its position; a
            // reused view keeps the listener it already has for that same position.
            if(categoryView != convertView) {
                categoryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        categorySelected(view, categoryPosition);
                    }
                });

                if(convertView != null) {
                    categoriesContainer.removeViews(position, 1);
                }

                categoriesContainer.addView(categoryView, position);
            }
        }
    }

    /**
     * The refresh is requested before the list is cleared, and the loading row is shown
     * afterwards; the analytics event uses the lower-cased category title.
     */
    private void categorySelected(View view, int categoryIdx) {
        scrollToCategory(view);

        // Notify the adapter that the category has been selected.
        getCategoriesAdapter().setSelectedIndex(categoryIdx);

        // Get the selected Category.
        Category category = getCategoriesAdapter().getCategory(categoryIdx);

        // Request the new category, remove any items from the news item list and show the loading
        // state until the new listing has been retrieved.
        refresh(category);
        clearNewsItems();
        setLoading(true);

        EchoAnalytics.getInstance().logCMSFilterChange(category.getTitle().toLowerCase());
    }

    protected void scrollToCategory(View categoryView) {
        if(mCategoriesScrollView != null && categoryView != null) {
            // Calculate the x position where the scroll view should scroll to.
            int scrollX = (categoryView.getLeft() +
                    (categoryView.getWidth() - mCategoriesScrollView.getWidth()) / 2);

            mCategoriesScrollView.smoothScrollTo(scrollX, 0);
        }
    }

    /**
     * Refreshes the category at the index without changing the adapter's selection; an index with
     * no category gives null, which refresh ignores.
     */
    public void selectCategory(int index) {
        if(getCategoriesAdapter() != null) {
            Category category = getCategory(index);

            // Load the category.
            refresh(category);
        }
    }

    /**
     * Does nothing for a null category or when no interface has been set.
     */
    public void refresh(Category category) {
        if(category != null && mLatestListInterface != null) {
            mLatestListInterface.doServerRefresh(category);
        }
    }

    /**
     * Acts only when the adapter reports no selection and the bundle holds a saved index; that
     * index is then refreshed.
     */
    public void restoreSelectedCategory(Bundle savedInstanceState) {
        if(getCurrentCategoryIndex() == Integer.MIN_VALUE) {
            if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CURRENT_CATEGORY_INDEX)) {
                int currentIndex = savedInstanceState.getInt(BUNDLE_CURRENT_CATEGORY_INDEX);
                selectCategory(currentIndex);
            }
        }
    }

    /**
     * Saves 0 when no categories adapter exists.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(BUNDLE_CURRENT_CATEGORY_INDEX, getCurrentCategoryIndex());
    }
}
