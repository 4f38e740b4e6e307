package com.drarivex.core.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.news.NewsItemStateStore;
import com.drarivex.core.engine.types.Category;
import com.drarivex.core.ui.views.CustomGalleryFrameLayout;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one pre-built view per category from Config and tracks the selected one. It registers
 * itself with Config so the views are rebuilt when the remote categories change.
 */
public class CategoriesAdapter extends BaseAdapter implements Config.RemoteCategoriesListener
{
	private final Context mContext;
	private int	mSelectedIndex;

    // One pre-built view per category.
    private final List<CustomGalleryFrameLayout> mViews = new ArrayList<CustomGalleryFrameLayout>();

    private List<Category> mCategories;

	public CategoriesAdapter(Context context)
	{
		mContext = context;

        // Builds the views before registering as listener, so mCategories and mViews are filled
        // before any getCount, getView or change callback.
        onRemoteCategoryChange();

        Config.getInstance().setRemoteCategoriesListener(this);
	}

    @Override
    public void onRemoteCategoryChange()
    {
        // Every view is rebuilt from scratch, so mViews and mCategories stay index-aligned.
        // mSelectedIndex is kept unless it is now out of range, in which case it goes back to 0,
        // and the view at that index is marked selected again.
        mViews.clear();
        mCategories = Config.getInstance().getAllCategories();
        int size = mCategories.size();
        if (mSelectedIndex >= size)
        {
            mSelectedIndex = 0;
        }
        for (int i = 0; i < size; ++i)
        {
            Boolean isLast = (i == size - 1) ? true : false;
            // Passing null always inflates a new view. Views are never recycled across rebuilds.
            CustomGalleryFrameLayout v = getView(null, getCategory(i), isLast);

            // Set up the selected state.
            // NOTE: The user of this adapter is responsible for updating the selected index!
            if (i == mSelectedIndex)
            {
                v.setActuallySelected(true, isLast);
            }

            mViews.add(v);
        }

        // Tell the gallery view to ask us for the items.  This will use our
        // overridden methods, getCount and getItem.
        notifyDataSetChanged();
    }

    // Gets a view or creates one if convertView is null, bridging category data onto it.
   	private CustomGalleryFrameLayout getView(View convertView, Category category, Boolean isLastCategory)
	{
		// Inflates only when no view is given. An existing ViewHolder tag is reused, so
		// findViewById runs once per view.
		View v = convertView;
		if (v == null)
		{
			// no view to reuse, so create a new one without attaching it to a parent;
			// the adapter handles this.
			v = View.inflate(mContext, R.layout.cv_category, null);
		}

		// Get the view holder, creating it if it hasn't yet been set on the view.
		ViewHolder holder = (ViewHolder)v.getTag();
		if (holder == null)
		{
			// attach a view holder.
			holder = new ViewHolder(v);
			v.setTag(holder);
		}

		holder.populate(category, isLastCategory);

		return (CustomGalleryFrameLayout) v;
	}
	
    /**
     * Clears the old selection before marking the new one, so only one view is shown selected.
     * selectedIndex must be in 0..getCount()-1, because mViews.get throws otherwise. A tracking
     * event is sent on every call, even when the index does not change.
     */
    public void setSelectedIndex(int selectedIndex)
    {
        Log.debug(CategoriesAdapter.class, "setSelectedIndex(" + selectedIndex + ")");

        // If it's the last category, pass true to setActuallySelected
        // else pass false

        boolean isLastCategory = mSelectedIndex == mCategories.size() - 1 ? true : false;
        mViews.get(mSelectedIndex).setActuallySelected(false, isLastCategory);

        isLastCategory = selectedIndex == mCategories.size() - 1 ? true : false;
        mSelectedIndex = selectedIndex;
        mViews.get(mSelectedIndex).setActuallySelected(true, isLastCategory);

        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    public int getSelectedIndex()
    {
    	return mSelectedIndex;
    }

	@Override
	public int getCount()
	{
		// mViews holds one view per entry of mCategories, so this equals the category count.
		return mViews.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getCategory(position);
	}

    public Category getCategory(int position)
    {
        return mCategories.get(position);
    }

    public Category getSelectedCategory()
    {
        return getCategory(mSelectedIndex);
    }

	@Override
	public long getItemId(int id)
	{
		// The position doubles as the item ID.
		return id;
	}

	/**
	 * Ignores convertView and parent and always returns the pre-built view for this position. It
	 * is populated again so the title and new-items badge show the current state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.debug(CategoriesAdapter.class, "getView(" + position + ", " + convertView + ", " + parent + ")");

        // The adapter is being asked for a particular view, 
        // so we don't really care if this was passed a recycled
        // view or not, or parent was passed in or not.
        // The adapter already has the view and data bridged and ready.

        // So just get the view from the list and return that
        CustomGalleryFrameLayout v = mViews.get(position);
        ViewHolder holder = (ViewHolder)v.getTag();

        Boolean isLast = (position == mCategories.size() - 1) ? true : false;
        holder.populate(getCategory(position), isLast);

        return v;
	}

    private static final class ViewHolder
    {
        public TextView mTextView;
        public RelativeLayout mCategoryBackground;
        public View mNewItemsBadge;

        public ViewHolder(View v)
        {
            mTextView = (TextView)v.findViewById(R.id.categoryText);
            mNewItemsBadge = v.findViewById(R.id.categoryNewBadge);
        }

        /**
         * Local categories with the titles ALL, VIDEOS, PHOTOS or ARTICLES, matched ignoring case,
         * show the localized string resource. Remote categories show their own title. Either way
         * the text is uppercased.
         */
        public void populate(Category cat, Boolean isLastCategory)
        {
            // make sure text is uppercase.
            String catTitle = new String();

            if (cat.isLocal())
            {
                if(cat.getTitle().equalsIgnoreCase("ALL"))
                {
                    catTitle = mTextView.getResources().getString(R.string.category_all).toUpperCase();
                }
                else if(cat.getTitle().equalsIgnoreCase("VIDEOS"))
                {
                    catTitle = mTextView.getResources().getString(R.string.category_videos).toUpperCase();
                }
                else if(cat.getTitle().equalsIgnoreCase("PHOTOS"))
                {
                    catTitle = mTextView.getResources().getString(R.string.category_photos).toUpperCase();
                }
                else if(cat.getTitle().equalsIgnoreCase(NewsItemBase.TITLE_ARTICLE))
                {
                    catTitle = mTextView.getResources().getString(R.string.category_articles).toUpperCase();
                }
            }
            else
            {
                catTitle = cat.getTitle().toUpperCase();
            }

            mTextView.setText(catTitle);

            boolean hasNewItems = NewsItemStateStore.getInstance().getNewItemCount(cat) > 0;
            // INVISIBLE rather than GONE keeps the badge's space, so the text does not shift when
            // the badge toggles.
            mNewItemsBadge.setVisibility(hasNewItems ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
