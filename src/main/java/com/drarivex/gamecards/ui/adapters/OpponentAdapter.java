/*
 * Supplies opponent rows, each showing a name and avatar URL, to an Android list from an array set
 * through updatePool. Until that call it shows one loading row. Afterwards, a null or empty array
 * gives one no-items row, and a non-empty array gives one row per opponent. The pool test shared
 * by getCount, getItem and getItemViewType keeps the row count and view type in step.
 */
package com.drarivex.gamecards.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.items.OpponentItem;

public class OpponentAdapter extends BaseAdapter {
	public enum ViewType { TYPE_LOADING, TYPE_OPPONENT, TYPE_NO_ITEMS }
	private final int mViewCount = ViewType.values().length;
	private final ViewType[] mStatusViews = ViewType.values();
	private final Context mContext;
	
	protected GameUserJson[] mPool;

	/**
	 * Cleared by the first updatePool call, even one passing null, which switches the placeholder
	 * from loading to empty.
	 */
	private boolean mShowLoading = true;
	
	public OpponentAdapter(Context context) {
		mContext = context;
		mPool = null;
	}
	
	public void updatePool(GameUserJson[] pool) {
		mPool = pool;
		mShowLoading = false;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mPool != null && mPool.length > 0) ? mPool.length : 1;
	}

	@Override
	public GameUserJson getItem(int position) {
		return (mPool != null && mPool.length > 0) ? mPool[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return (mPool != null && mPool.length > 0) ? ViewType.TYPE_OPPONENT.ordinal() : (mShowLoading ? ViewType.TYPE_LOADING.ordinal() : ViewType.TYPE_NO_ITEMS.ordinal());
	}

	@Override
	public int getViewTypeCount() {
		return mViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the opponent row reuses convertView; loading and empty rows are inflated afresh on
		// every call.
		ViewType viewType = mStatusViews[getItemViewType(position)];
		
		switch (viewType) {
		case TYPE_OPPONENT:
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.li_opponent_item, parent, false);
			}
			final GameUserJson item = getItem(position);
			((OpponentItem)convertView).setDetails(item.name, item.avatar_url);
			break;
		case TYPE_LOADING:
			convertView = View.inflate(mContext, R.layout.li_gamecard_loading, null);
			break;
		default:
			convertView = View.inflate(mContext, R.layout.li_opponents_empty, null);
			break;
		}
		
		return convertView;
	}
}
