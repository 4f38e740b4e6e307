/*
 * Supplies avatar rows to an Android list or grid from an array handed in through updatePool.
 * Before that call it shows one loading row. After it, a null or empty array shows one no-items
 * row, and a non-empty array shows one lockable avatar row per element. getCount, getItem and
 * getItemViewType all test the same pool condition, so getView can choose its layout from the view
 * type alone.
 */
package com.drarivex.gamecards.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.ui.items.LockableAvatarItem;

public class AvatarAdapter extends BaseAdapter {
	public enum ViewType { TYPE_LOADING, TYPE_AVATAR, TYPE_NO_ITEMS }
	/**
	 * Each enum ordinal is the view type id given to the list; mStatusViews turns an id back into
	 * its constant.
	 */
	private final int mViewCount = ViewType.values().length;
	private final ViewType[] mStatusViews = ViewType.values();
	private final Context mContext;
	
	protected GameAvatarJson[] mPool;

	private boolean mShowLoading = true;
	
	public AvatarAdapter(Context context) {
		mContext = context;
		mPool = null;
	}
	
	public void updatePool(GameAvatarJson[] pool) {
		mPool = pool;
		mShowLoading = false;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Never below 1, which leaves room for the placeholder row: a null or empty pool gives 1,
		// and a pool of 5 gives 5.
		return (mPool != null && mPool.length > 0) ? mPool.length : 1;
	}

	@Override
	public GameAvatarJson getItem(int position) {
		return (mPool != null && mPool.length > 0) ? mPool[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return (mPool != null && mPool.length > 0) ? ViewType.TYPE_AVATAR.ordinal() : (mShowLoading ? ViewType.TYPE_LOADING.ordinal() : ViewType.TYPE_NO_ITEMS.ordinal());
	}

	@Override
	public int getViewTypeCount() {
		return mViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewType viewType = mStatusViews[getItemViewType(position)];
		
		switch (viewType) {
		case TYPE_AVATAR:
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.li_lockable_avatar, parent, false);
			}
			final GameAvatarJson item = getItem(position);
			((LockableAvatarItem)convertView).setDetails(item.image, item.locked, item.unlock_score);
			break;
		case TYPE_LOADING:
			convertView = View.inflate(mContext, R.layout.li_gamecard_loading_simple, null);
			break;
		default:
			convertView = View.inflate(mContext, R.layout.li_lockable_avatars_empty, null);
			break;
		}
		
		return convertView;
	}
}
