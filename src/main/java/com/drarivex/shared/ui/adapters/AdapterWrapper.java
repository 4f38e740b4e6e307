/*
 * Adapts a list-style Adapter to a PagerAdapter so its views can be shown as pages, with page
 * views recycled. instantiateItem asks the wrapped adapter for a view, offering a previously
 * destroyed one as convertView, and attaches it to the container; destroyItem detaches the view
 * and moves it to the free list for reuse. The used set and free list track views for recycling
 * and logging; the page count comes straight from the wrapped adapter.
 */
package com.drarivex.shared.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.drarivex.shared.engine.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterWrapper extends PagerAdapter {
    private final Adapter mAdapter;
    private final Set<View> mUsedViews = new HashSet<View>();
    private final List<View> mFreeViews = new ArrayList<View>();

    public AdapterWrapper(Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.debug(getClass(), "instantiateItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());

        // A recycled view lets the wrapped adapter rebind rather than build a new one; when none
        // is free this is null and the adapter must create it.
        View convertView = getFreeView();
        View view = mAdapter.getView(position, convertView, container);
        mUsedViews.add(view);

        container.addView(view);
        Log.debug(getClass(), "instantiateItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());

        return view;
    }

    /**
     * Takes the oldest freed view at index 0, so views are reused in the order they were
     * destroyed.
     */
    private View getFreeView() {
        View view = null;
        if (mFreeViews.size() > 0) {
            view = mFreeViews.get(0);
            mFreeViews.remove(0);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.debug(getClass(), "destroyItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());

        View view = (View) object;
        container.removeView(view);
        mUsedViews.remove(view);

        mFreeViews.add(view);
        Log.debug(getClass(), "destroyItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
    }


    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == o;
    }    
}
