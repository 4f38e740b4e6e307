/*
 * Lists recent challenges from an array set through updatePool, with one loading row before that
 * call and one empty row when the array is null or empty. Each challenge row gets this adapter as
 * its listener when first inflated. The adapter forwards challenge-back and replay requests to the
 * listener set through setListener, and drops them while none is set. The pool test shared by
 * getCount, getItem and getItemViewType drives the placeholder handling and view types.
 */
package com.drarivex.gamecards.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.items.RecentChallengesItem;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;

public class RecentChallengesAdapter extends BaseAdapter implements ChallengeBackListener {
	public enum ViewType { TYPE_LOADING, TYPE_CHALLENGE, TYPE_NO_ITEMS }
	private final int mViewCount = ViewType.values().length;
	private final ViewType[] mStatusViews = ViewType.values();
	private final Context mContext;
	
	/**
	 * Replaced as a whole by updatePool; row positions index directly into it.
	 */
	protected GameRecentChallengesJson[] mPool;

	private boolean mShowLoading = true;
	private ChallengeBackListener mListener = null;
	
	public RecentChallengesAdapter(Context context) {
		mContext = context;
		mPool = null;
	}
	
	public void setListener(ChallengeBackListener listener) { mListener = listener; }
	
	public void updatePool(GameRecentChallengesJson[] pool) {
		mPool = pool;
		mShowLoading = false;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null or empty pool still reports one row for the placeholder, and a pool of 3 reports
		// 3.
		return (mPool != null && mPool.length > 0) ? mPool.length : 1;
	}

	@Override
	public GameRecentChallengesJson getItem(int position) {
		return (mPool != null && mPool.length > 0) ? mPool[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return (mPool != null && mPool.length > 0) ? ViewType.TYPE_CHALLENGE.ordinal() : (mShowLoading ? ViewType.TYPE_LOADING.ordinal() : ViewType.TYPE_NO_ITEMS.ordinal());
	}

	@Override
	public int getViewTypeCount() {
		return mViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewType viewType = mStatusViews[getItemViewType(position)];
		
		switch (viewType) {
		case TYPE_CHALLENGE:
			// The listener is attached only on first inflation; a recycled row already carries
			// this adapter, so reuse needs only new details.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.li_recent_challenges_item, parent, false);
				((RecentChallengesItem)convertView).setListener(this);
			}
			final GameRecentChallengesJson item = getItem(position);
			((RecentChallengesItem)convertView).setDetails(item);
			break;
		case TYPE_LOADING:
			convertView = View.inflate(mContext, R.layout.li_gamecard_loading, null);
			break;
		default:
			convertView = View.inflate(mContext, R.layout.li_recent_challenges_empty, null);
			break;
		}
		
		return convertView;
	}

	/**
	 * Relays a row's request outward so that rows need no reference to the outer listener.
	 */
	@Override
	public void userChallengeBackOpponent(GameUserJson opponent) {
		if (mListener != null)
			mListener.userChallengeBackOpponent(opponent);
	}

	@Override
	public void userViewOpponentReplay(GameRecentChallengesJson challenge) {
		if (mListener != null)
			mListener.userViewOpponentReplay(challenge);
	}
}
