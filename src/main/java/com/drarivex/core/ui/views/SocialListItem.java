/*
 * Displays one tweet row: avatar, author, handle, relative time, text and a marker for accounts
 * the user follows. onFinishInflate finds the child views and reads the avatar size. A caller must
 * then call setStatus before updateUI, which fills every view from that status. Avatars load
 * through Picasso, cropped to a circle, and on tablets setSelected toggles a selection overlay.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.core.R;
import com.drarivex.core.ui.utils.SocialViewUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;

import twitter4j.Status;
import twitter4j.User;

public class SocialListItem extends FrameLayout
{
	private ImageView mAvatar;
	private TextView mTime;
	private TextView mAuthorName;
	private TextView mUsername;
	private TextView mStatusText;
	private ImageView mYourTimeline;
	private Status mStatus = null;
	private Boolean mUseBiggerTwitterAvatar = false;
	private FrameLayout mLayoutSelected;
	private Context mContext;
	private int mAvatarSize;

	public SocialListItem(Context context)
	{
		this(context, null);
	}

	public SocialListItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SocialListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (!isInEditMode())
		{
			mAvatar = (ImageView)findViewById(R.id.avatar);
			mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.status_avatar_width);
			mTime = (TextView)findViewById(R.id.time);
			mAuthorName = (TextView)findViewById(R.id.author_name);
			mUsername = (TextView)findViewById(R.id.username);
			mStatusText = (TextView)findViewById(R.id.status);
			mYourTimeline = (ImageView)findViewById(R.id.image_yourtimeline);

			// A density above 1, such as 1.5 or 2.0, makes updateAvatarImage request the larger
			// avatar file.
			mUseBiggerTwitterAvatar = getResources().getDisplayMetrics().density > 1;

			mLayoutSelected = (FrameLayout)findViewById(R.id.layout_selected);
			// The overlay starts hidden; only setSelected on a tablet shows it.
			mLayoutSelected.setVisibility(View.GONE);
		}
	}

	public void setStatus(Status status)
	{
		mStatus = status;
	}

	/**
	 * Loads a square image of mAvatarSize with a black circle placeholder. On dense screens
	 * "_normal" is replaced by "_bigger", so ".../pic_normal.jpg" loads ".../pic_bigger.jpg". A
	 * null or empty URL shows only the placeholder.
	 */
	public void updateAvatarImage(String imageUrl)
	{
		if (imageUrl != null && imageUrl.length() > 0)
		{
			if (mUseBiggerTwitterAvatar)
			{
				imageUrl = imageUrl.replace("_normal", "_bigger");
			}

			Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.circle_black).resize(mAvatarSize, mAvatarSize).transform(new CircleTransform()).into(mAvatar);
		}
		else
		{
			Picasso.with(mContext).load(R.drawable.circle_black).resize(mAvatarSize, mAvatarSize).into(mAvatar);
		}
	}

	@Override
	public void setSelected(boolean selected)
	{
		// Selection changes only the overlay, and only on tablets; on phones the call has no
		// visible effect and never reaches the parent class.
		if (Utils.isTablet())
		{
			if (selected)
			{
				mLayoutSelected.setVisibility(View.VISIBLE);
			}
			else
			{
				mLayoutSelected.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Requires a prior setStatus with a non-null status. For a retweet, the time and avatar come
	 * from the original tweet, so the row shows when and by whom it was first posted.
	 */
	public void updateUI()
	{
		String authorName = SocialViewUtils.getTweetAuthor(mStatus);
		String username = SocialViewUtils.getTweetUser(mStatus, this.getContext()) + " ";
		long tweetTimeStamp = 0;
		
		if (mStatus.isRetweet())
		{
			tweetTimeStamp = mStatus.getRetweetedStatus().getCreatedAt().getTime();
		}
		else
		{
			tweetTimeStamp = mStatus.getCreatedAt().getTime();
		}
		
		String time = DateUtils.getTwitterTimeOffset(tweetTimeStamp, System.currentTimeMillis());
		mAuthorName.setText(authorName);
		mUsername.setText(username);
		mTime.setText(time);

		// Stores the tweet id on the avatar under the schedule_item_id key, where getTag with that
		// key can read it back.
		mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());
		
		if (mStatus.isRetweet() == true && mStatus.getRetweetedStatus() != null && mStatus.getRetweetedStatus().getUser() != null)
		{
			User retweetAuthor = mStatus.getRetweetedStatus().getUser();
			// When the original author has no profile image URL, the avatar keeps whatever image
			// it already had.
			if (retweetAuthor.getProfileImageURL() != null)
			{
				updateAvatarImage(retweetAuthor.getProfileImageURL());
			}
		}
		else
		{
			updateAvatarImage(mStatus.getUser().getProfileImageURL());
		}

		updateStandardUI();
	}
	
	private void updateStandardUI()
	{
		// Clears the listener, clickability and background so that a reused row starts from the
		// same defaults.
		this.setOnClickListener(null);

		// reset to defaults...
		this.setClickable(false);
		this.setBackgroundResource(android.R.color.transparent);
		mStatusText.setEllipsize(TextUtils.TruncateAt.END);
		mStatusText.setLinksClickable(false);
		mStatusText.setMovementMethod(null); // this ensures tap over links link URLs not clicked when clickable is disabled
		
		mStatusText.setText(SocialViewUtils.getStatusWithDisplayURLs(mStatus));
		mUsername.setLinksClickable(false);
		mUsername.setMovementMethod(null); // this ensures tap over links link URLs not clicked when clickable is disabled
		mUsername.setText(SocialViewUtils.getTweetUser(mStatus, this.getContext()));
		
		mYourTimeline.setVisibility(View.GONE);

		// The timeline marker shows only when the tweet's author is not the signed-in account and
		// is among that account's friends.
		if (mStatus.getUser().getId() != TweetStore.getInstance().getAccount().getUserId())
		{
			if (TweetStore.getInstance().getAccount().isFriend(mStatus.getUser()))
			{
				mYourTimeline.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public Status getStatus()
	{
		return mStatus;
	}
}
