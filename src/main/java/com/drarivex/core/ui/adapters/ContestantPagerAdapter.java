/*
 * Supplies ContestantAvatar pages to a ViewPager from an array of contestants. updateContestants
 * replaces the list and notifies the pager, and because getItemPosition always returns
 * POSITION_NONE, the pager destroys every existing page and recreates it through instantiateItem
 * with fresh data. Each page object is the avatar view itself, which isViewFromObject checks by
 * identity and destroyItem removes.
 */
package com.drarivex.core.ui.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.core.R;
import com.drarivex.core.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContestantPagerAdapter extends PagerAdapter
{

    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private final Activity mActivity;

    public ContestantPagerAdapter(Activity parent)
    {
        mActivity = parent;
    }

    public void updateContestants(ContestantJson[] pool)
    {
        // Arrays.asList returns a fixed-size list backed by the array, so later writes to the
        // array's elements show through it.
        mContestants = Arrays.asList(pool);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mContestants != null ? mContestants.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object)
    {
        container.removeView((View)object);
    }

    public ContestantJson getItem(int pos)
    {
        return mContestants != null && pos < mContestants.size() ? mContestants.get(pos) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes each notifyDataSetChanged rebuild all pages instead
        // of keeping stale bindings.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos)
    {
        // Initiate item
        ContestantAvatar item = (ContestantAvatar)mActivity.getLayoutInflater().inflate(R.layout.li_contestant_avatar, container, false);
        ContestantJson contestant = getItem(pos);

        // Standard image
        if (contestant.image != null)
        {
            item.setImageUrl(contestant.image, false);
        }

        // Dim
        if (contestant.shouldDim())
        {
            // Dimming here halves the whole avatar's alpha rather than going through the avatar's
            // own dimmed state.
            item.setAlpha(0.50f);
        }
        else
        {
            item.setAlpha(1.0f);
        }

        // Winner
        if (contestant.data != null)
        {
            item.setWinner(contestant.data.winner);
        }

        // The avatar is added to the container and returned as the page's key object, which
        // destroyItem later removes.
        container.addView(item);
        return item;
    }
}
