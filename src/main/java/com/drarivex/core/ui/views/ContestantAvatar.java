/*
 * Shows a contestant's square image, name and team, along with winner, dimmed and voting-open
 * states. The constructor reads two avatar pixel sizes from dimensions, and onFinishInflate looks
 * up the child views from the inflated layout. The setters then update those children, and most of
 * them skip any child the layout lacks.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.views.RemoteImageView;

/**
 * Contestant view with image name and team.
 */
public class ContestantAvatar extends FrameLayout
{
	private RemoteImageView mImage;
	private FrameLayout mContainer;
	private ImageView mWinner;
	private RelativeLayout mVoteClosed;
	private RelativeLayout mVoteOpen;
	private TextView mContestantName;
	private TextView mContestantVoteName;
	private TextView mTeamName;
	private String mUrl = "";

	/**
	 * Read once in the constructor; setImageUrl chooses one of them on each call.
	 */
	private int mAvatarSize;
	private int mAvatarScrollviewSize;
	
	public ContestantAvatar(Context context)
	{
		this(context, null);
	}

	public ContestantAvatar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ContestantAvatar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mAvatarSize = context.getResources().getDimensionPixelSize(R.dimen.contestant_avatar_size);
		mAvatarScrollviewSize = context.getResources().getDimensionPixelSize(R.dimen.contestant_scrollview_avatar_size);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (!isInEditMode())
		{
			mImage = (RemoteImageView)findViewById(R.id.contestant_avatar);
			if (mImage != null)
			{
			}
			mContainer = (FrameLayout)findViewById(R.id.contestant_avatar_container);
			mWinner = (ImageView)findViewById(R.id.winner);
			mVoteClosed = (RelativeLayout)findViewById(R.id.voting_closed);
			mVoteOpen = (RelativeLayout)findViewById(R.id.voting_open);
			mContestantName = (TextView)findViewById(R.id.contestant_name);
			mContestantVoteName = (TextView)findViewById(R.id.vote_contestant_name);
			
			
			mTeamName = (TextView)findViewById(R.id.team_name);
		}
	}

	/**
	 * Asks ParamStringUtils for a 1:1 URL sized to the scroll-view avatar when scrollView is true,
	 * otherwise to the normal avatar size; a null result leaves the image unchanged. mImage is not
	 * null-checked, so the layout must contain contestant_avatar.
	 */
	public void setImageUrl(String imageUrl, boolean scrollView)
	{
		String contestantImageURL;
		
		if (scrollView)
		{
			contestantImageURL = ParamStringUtils.createParamUrl(imageUrl, mAvatarScrollviewSize, ParamStringUtils.ImageRatio.RATIO_1TO1);
		}
		else
		{
			contestantImageURL = ParamStringUtils.createParamUrl(imageUrl, mAvatarSize, ParamStringUtils.ImageRatio.RATIO_1TO1);
		}
		
		if (contestantImageURL != null)
		{
			mImage.setImageUrl(contestantImageURL);
		}
	}

	/**
	 * The same name goes into both the plain name view and the voting name view, whichever of them
	 * exist.
	 */
	public void setContestantName(String contestant)
	{
		if (mContestantName != null)
		{
			mContestantName.setText(contestant);
		}
		if (mContestantVoteName != null)
		{
			mContestantVoteName.setText(contestant);
		}
	}

	public void setTeamName(String teamName)
	{
		if (mTeamName != null)
		{
			mTeamName.setText(teamName);
		}
	}

	public void setDimmed(boolean dim)
	{
		if (mContainer != null)
		{
			// An alpha of 0.4 dims the whole container, including its children.
			mContainer.setAlpha(dim ? 0.4f: 1.0f);
		}
	}
	
	public void setWinner(boolean isWinner)
	{
		if (mWinner != null)
		{
			// GONE removes the badge from layout, whereas setVoteOpen uses INVISIBLE and keeps the
			// space.
			mWinner.setVisibility(isWinner ? View.VISIBLE: View.GONE);
		}
	}
	
	public void setVoteOpen(boolean open)
	{
		if (mVoteOpen != null)
		{
			// INVISIBLE keeps both panels measured, so switching between open and closed does not
			// shift the layout, and exactly one of the two panels is visible.
			mVoteOpen.setVisibility(open ? View.VISIBLE: View.INVISIBLE);
		}
		if (mVoteClosed != null)
		{
			mVoteClosed.setVisibility(open ? View.INVISIBLE: View.VISIBLE);
		}
	}

}
