/*
 * Pages game cards through a PagerAdapter, building one CardItem page per card. setCards copies
 * the given cards into an internal list and refreshes. The highlight category and throbber state
 * are stored here and applied to each page as it is built. Because getItemPosition answers
 * POSITION_NONE, every refresh discards and rebuilds the pages, which is how changed settings
 * reach pages already on screen. Card taps are reported by position to the listener set through
 * setListener.
 */
package com.drarivex.gamecards.ui.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.ui.items.CardItem;
import com.drarivex.gamecards.ui.listeners.CardClickListener;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends PagerAdapter {
	private List<GameCardJson> mValidPool = new ArrayList<GameCardJson>();
	private CardItem.CardCategory mHighlightCategory = CardItem.CardCategory.NONE;
	private boolean mEmptyCardsShowClickToAdd = false;
	private boolean mThrobberEnabled = false;
	private CardClickListener mListener = null;
	private final Activity mActivity;
	
	public CardAdapter(Activity parent) { mActivity = parent; }
	
	public void setListener(CardClickListener listener) { mListener = listener; }
	
	public void setCards(GameCardJson[] cards) {
		setValidEntriesFromPool(cards);
		notifyDataSetChanged();
	}
	
	/**
	 * Converts the list to an array so both overloads share one path.
	 */
	public void setCards(ArrayList<GameCardJson> cards) {
		GameCardJson[] cards_array = new GameCardJson[cards.size()];
		cards.toArray(cards_array);
		
		setCards(cards_array);
	}
	
	public void setHighlightCategory(CardItem.CardCategory category) {
		mHighlightCategory = category;
		notifyDataSetChanged();
	}
	
	public void setThrobberEnabled(boolean enabled) {
		mThrobberEnabled = enabled;
		notifyDataSetChanged();
	}
	
	/**
	 * Clears first, so a null array leaves the adapter with zero pages rather than the previous
	 * cards.
	 */
	private void setValidEntriesFromPool(GameCardJson[] cards) {
		mValidPool.clear();
		
		if (cards == null)
			return;
		
		for (GameCardJson entry : cards)
			mValidPool.add(entry);
	}
	
	@Override
	public int getCount() {
		return (mValidPool != null) ? mValidPool.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		
		// Only an object whose class is exactly CardItem has its click listener removed and
		// destroy called after it leaves the container.
		if (object.getClass() == CardItem.class) {
			if (((CardItem)object).getClickableArea() != null)
				((CardItem)object).getClickableArea().setOnClickListener(null);
			
			((CardItem)object).destroy();
		}
	}
	
	public GameCardJson getItem(int position) {
		return (mValidPool != null && position < mValidPool.size()) ? mValidPool.get(position) : null;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		CardItem page = (CardItem) mActivity.getLayoutInflater().inflate(R.layout.game_card, container, false);
		
		GameCardJson item = getItem(position);
		page.setCard(item);
		page.setThrobberEnabled(mThrobberEnabled);
		
		// Read only when a page is built, and its setter does not refresh, so
		// setEmptyCardsShowClickToAdd affects pages created after the call.
		if (mEmptyCardsShowClickToAdd)
			page.setClickToAddVisible(true);
		else
			page.setClickToAddVisible(false);
			
		
		page.setCardHighlight(mHighlightCategory);
		page.updateUI();
		
		// The position is captured per page; since each refresh rebuilds every page, the captured
		// value matches the current list.
		page.getClickableArea().setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickCard(position);
				}
			}
		});
		
		container.addView(page);
		
		return page;
	}
	
	public void setEmptyCardsShowClickToAdd(boolean show) { mEmptyCardsShowClickToAdd  = show; }
}
