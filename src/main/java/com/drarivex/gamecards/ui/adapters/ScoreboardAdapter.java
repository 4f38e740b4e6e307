/*
 * Shows scoreboard rank entries from an array set through updatePool, together with a flag passed
 * to each row saying whether play is enabled. Before the first update a single loading row
 * appears. Afterwards, a null or empty array gives a single empty row, and a non-empty array gives
 * one row per rank entry. Rows report challenge-back requests to this adapter, which passes them
 * to the listener set through setListener whenever one is set.
 */
package com.drarivex.gamecards.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.items.ScoreboardItem;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;

public class ScoreboardAdapter extends BaseAdapter implements ChallengeBackListener {
	public enum ViewType { TYPE_LOADING, TYPE_RANKED_ENTRY, TYPE_NO_ITEMS }
	private final int mViewCount = ViewType.values().length;
	private final ViewType[] mStatusViews = ViewType.values();
	protected GameScoreboardJson.GameScoreboardRankJson[] mPool;
	private final Context mContext;

	private boolean mShowLoading = true;
	/**
	 * Stored with the pool and passed to every ranked row on each getView call, so one updatePool
	 * changes all rows at once.
	 */
	private boolean mGameEnabled = false;
	private ChallengeBackListener mListener = null;
	
	public ScoreboardAdapter(Context context) {
		mContext = context;
		mPool = null;
	}
	
	public void setListener(ChallengeBackListener listener) { mListener = listener; }
	
	/**
	 * Sets the pool and the flag together, then refreshes so that visible rows redraw with both.
	 */
	public void updatePool(GameScoreboardJson.GameScoreboardRankJson[] pool, boolean game_enabled) {
		mPool = pool;
		mGameEnabled = game_enabled;
		mShowLoading = false;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mPool != null && mPool.length > 0) ? mPool.length : 1;
	}

	@Override
	public GameScoreboardJson.GameScoreboardRankJson getItem(int position) {
		return (mPool != null && mPool.length > 0) ? mPool[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// View type ids are enum ordinals: 1 for a ranked entry, 0 while loading, and 2 when the
		// pool turned out empty.
		return (mPool != null && mPool.length > 0) ? ViewType.TYPE_RANKED_ENTRY.ordinal() : (mShowLoading ? ViewType.TYPE_LOADING.ordinal() : ViewType.TYPE_NO_ITEMS.ordinal());
	}

	@Override
	public int getViewTypeCount() {
		return mViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewType viewType = mStatusViews[getItemViewType(position)];
		
		switch (viewType) {
		case TYPE_RANKED_ENTRY:
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.li_gamecard_scoreboard_item, parent, false);
			}
			// Details and listener are both set on every bind, so a recycled row always points
			// back at this adapter.
			final GameScoreboardJson.GameScoreboardRankJson item = getItem(position);
			((ScoreboardItem)convertView).setDetails(item, mGameEnabled);
			((ScoreboardItem)convertView).setListener(this);
			break;
		case TYPE_LOADING:
			convertView = View.inflate(mContext, R.layout.li_gamecard_loading, null);
			break;
		default:
			convertView = View.inflate(mContext, R.layout.li_gamecard_scoreboard_empty, null);
			break;
		}
		
		return convertView;
	}

	@Override
	public void userChallengeBackOpponent(GameUserJson opponent) {
		if (mListener != null)
			mListener.userChallengeBackOpponent(opponent);
	}

	@Override
	public void userViewOpponentReplay(GameRecentChallengesJson challenge) {
	}
}
