package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.GameUtils;

import java.util.List;

/**
 * Adapter for a listview which displays the list of friends.
 */
public class FriendListAdapter extends BaseAdapter
{
	/**
	* Context
	*/
	private final Context mContext;

	/**
	 * Friend Pool
	 */
	protected List<EventJson.EventFriends> mFriendPool;

	/**
	 * Avatar Size
	 */
	private int mAvatarHeightAndWidth;

	/**
	 * Usebiggerimages
	 */
	private Boolean mUseBiggerTwitterAvatar = false;

	/**
	 * Currently selected item
	 */
	private String mSelectedId = "";

	/**
	 * Whether this adapter should make dual choices.
	 */
	private boolean mIsDualRater = false;

	/**
	 * Parent, used to look up the border resources for friends.
	 */
	private GameFragment mParent;

	public FriendListAdapter(Context context)
	{
		this.mContext = context;
		this.mFriendPool = null;
		this.mParent = null;
		// The dimension is in pixels, truncated to an int for both avatar sides.
		mAvatarHeightAndWidth = (int)(mContext.getResources().getDimension(R.dimen.social_bar_avatar_width));
		// Screens denser than 1.0 request the larger avatar variant.
		mUseBiggerTwitterAvatar = (context.getResources().getDisplayMetrics().density>1);
	}

	/**
	 * Sets the fragment used to look up the border resources for friends.
	 */
	public void setParent(GameFragment parent)
	{
		this.mParent = parent;
	}

	/**
	 * Updates the currently active friendpool, and notifies the adapter the data set has changed.
	 */
	public void updateFriendPool(List<EventJson.EventFriends> friendpool)
	{
		// While a friend is selected, new pools are discarded rather than stored, so rows keep
		// their positions. The next update after the selection clears is applied.
		if (mSelectedId.isEmpty())
		{
			this.mFriendPool = friendpool;
			notifyDataSetChanged();
		}
	}

	/**
	 * Set's the image to selected or not selected.
	 */
	public void setFriendGraphicSelected(String id)
	{
		mSelectedId = id;
		notifyDataSetChanged();
	}

	/**
	 * Standard Adapter Methods
	 */

	@Override
	public int getCount()
	{
		return this.mFriendPool != null ? this.mFriendPool.size() : 0;
	}

	//getItem returns the element at the specified position in dataset.
	@Override
	public EventJson.EventFriends getItem(int position)
	{
		return this.mFriendPool != null ? this.mFriendPool.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
        // Ids are positions, so they do not follow a friend across pool updates.
        return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// The recycled view must come from frag_friend_item, whose root is a FriendListItem.
		FriendListItem result = ((FriendListItem) convertView);
		if (result == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			result = (FriendListItem) inflater.inflate(R.layout.frag_friend_item, parent, false);
		}

		String avatarurl = getItem(position).avatar_url;
		if (avatarurl != null)
		{
			result.updateAvatarImage(GameUtils.getSizedAvatarUrl(avatarurl, mUseBiggerTwitterAvatar, mAvatarHeightAndWidth, mAvatarHeightAndWidth));
		}
		else
		{
			result.setDefaultAvatar();
		}

		if (mIsDualRater)
		{
			// Both branches need setParent to have been called first. Index 0 is the left or only
			// border and 1 is the right.
			final int b_left = mParent.getBorderResourceForFriend(getItem(position), 0);
			final int b_right = mParent.getBorderResourceForFriend(getItem(position), 1);
			result.setDualBorderColor(b_left, DualChoiceDrawable.Orientation.LEFT);
			result.setDualBorderColor(b_right, DualChoiceDrawable.Orientation.RIGHT);
		}
		else
		{
			final int b_left = mParent.getBorderResourceForFriend(getItem(position), 0);
			result.setImageBorderColor(b_left);
		}

		if (getItem(position).id.equalsIgnoreCase(mSelectedId))
		{
			result.setSelectedArrowVisible(true, true);
			result.animate().alpha(1.0f);
		}
		else
		{
			result.setSelectedArrowVisible(false, true);
			// Unselected rows dim to 50% only while some friend is selected. Otherwise all rows
			// are fully opaque.
			if (!mSelectedId.isEmpty())
			{
				result.animate().alpha(0.50f);
			}
			else
			{
				result.animate().alpha(1.0f);
			}
		}

		return result;
	}

	/**
	 * Sets dual rater style or non-dual rater style.
	 */
	public void setDualRaterStyle(boolean isDualRater)
	{
		// The list is redrawn only when the style actually changes.
		if (mIsDualRater != isDualRater)
		{
			mIsDualRater = isDualRater;
			notifyDataSetChanged();
		}
	}
}
