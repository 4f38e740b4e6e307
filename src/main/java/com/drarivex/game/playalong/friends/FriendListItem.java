/*
 * Represents one row of the friend list: a circular avatar loaded with Picasso, either a single
 * ring border or left and right DualChoiceDrawable arcs, and a selection arrow with a highlight.
 * Child views are looked up in onFinishInflate, so the setters only take effect after inflation.
 * Giving setImageBorderColor or setDualBorderColor a colour resource hides the other border style,
 * and a negative resource means no colour.
 */
package com.drarivex.game.playalong.friends;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.ui.utils.CircleTransform;

public class FriendListItem extends FrameLayout
{
	/**
	 * Arrow image shown when this friend is selected
	 */
	private ImageView mSelectedArrow;

	/**
	 * Left Border for Dual Rater Styling
	 */
	private View mLeftBorder;

	/**
	 * Right Border for Dual Rater Styling
	 */
	private View mRightBorder;

	/**
	 * Avatar full size
	 */
	private int mAvatarSize;

	public FriendListItem(Context context)
	{
		this(context, null);
	}

	public FriendListItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FriendListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The context is kept for Picasso and for the resource lookups in onFinishInflate.
		mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// In the layout editor the lookups are skipped and the view fields stay null.
		// setDefaultAvatar and the border setters check for null, but setSelectedArrowVisible
		// needs these views.
		if (isInEditMode())
		{
			return;
		}

		mAvatar = ((ImageView) findViewById(R.id.avatar));
		mAvatarBorder = ((FrameLayout) findViewById(R.id.avatar_border));
		mAvatarHighlight = ((FrameLayout) findViewById(R.id.avatar_highlight));
		mSelectedArrow = ((ImageView) findViewById(R.id.selected_arrow));

		mLeftBorder = findViewById(R.id.dual_border_left);
		mRightBorder = findViewById(R.id.dual_border_right);

		// This pixel size is the square that downloaded avatars are resized to.
		mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.social_bar_avatar_width);

		//The arrow is hidden by default.
		this.setSelectedArrowVisible(false, false);

		//Set the default when we're not in edit mode!
		this.setDefaultAvatar();
	}

	private Context mContext;

	/**********************************************************************************************
	* Graphics Handling
	/*********************************************************************************************/

	private ImageView mAvatar;
	private FrameLayout mAvatarBorder;
	private FrameLayout mAvatarHighlight;

	public void setDefaultAvatar()
	{
		if (mAvatar != null)
		{
			// The bundled default image gets the same circular crop as downloaded avatars.
			Picasso.with(mContext).load(R.drawable.xf_generic_avatar).transform(new CircleTransform()).into(mAvatar);
		}
	}

	public void updateAvatarImage(String avatarurl)
	{
		// A null or empty URL falls back to the default avatar, which itself does nothing when the
		// avatar view is missing.
		if (avatarurl != null && avatarurl.length() > 0 && mAvatar != null)
		{
			// centerCrop after resize fills the square without distortion, and the placeholder is
			// shown while the image loads.
			Picasso.with(mContext).load(avatarurl).resize(mAvatarSize, mAvatarSize).centerCrop().placeholder(R.drawable.circle_black).transform(new CircleTransform()).into(mAvatar);
		}
		else
		{
			setDefaultAvatar();
		}
	}

	public void setImageBorderColor(int color_resource)
	{

		// A non-negative resource shows the ring and hides both arcs by passing -1. A negative one
		// keeps the ring view but strokes it with a transparent colour. The background must be a
		// GradientDrawable because of the cast.
		if (color_resource >= 0 && this.mAvatarBorder != null)
		{
			this.mAvatarBorder.setVisibility(View.VISIBLE);

			//Set the actual color of the border..
			GradientDrawable background = (GradientDrawable) mAvatarBorder.getBackground();
			int newcolor = this.getResources().getColor(color_resource);
			background.setStroke( this.getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);

			//Set the dual borders to invisible...
			this.setDualBorderColor(-1, DualChoiceDrawable.Orientation.LEFT);
			this.setDualBorderColor(-1, DualChoiceDrawable.Orientation.RIGHT);
		}
		else if (this.mAvatarBorder != null)
		{
			GradientDrawable background = (GradientDrawable) mAvatarBorder.getBackground();
			int newcolor = this.getResources().getColor(android.R.color.transparent);
			background.setStroke( this.getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setDualBorderColor(int color_resource, DualChoiceDrawable.Orientation side)
	{
		final View border;
		if (side == DualChoiceDrawable.Orientation.LEFT)
		{
			border = this.mLeftBorder;
		}
		else
		{
			border = this.mRightBorder;
		}

		if (border != null)
		{
			// A non-negative resource builds a new arc drawable for this side. It then makes the
			// single ring transparent through setImageBorderColor(-1); that call takes its
			// transparent branch and does not call back here. A negative resource removes this
			// side with GONE.
			if (color_resource >= 0)
			{
				float stroke_width = this.getResources().getDimension(R.dimen.social_bar_dual_border);
				int color = this.getResources().getColor(color_resource);

				DualChoiceDrawable left_drawable = new DualChoiceDrawable(color, side, stroke_width);

				// setBackground exists from API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					border.setBackground(left_drawable);
				}
				else
				{
					border.setBackgroundDrawable(left_drawable);
				}

				//Make the single border transparent.
				this.setImageBorderColor(-1);
				border.setVisibility(View.VISIBLE);
			}
			else
			{
				border.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Selecting shows the arrow and highlight and fades or hides the arcs; deselecting reverses
	 * this. Without animation, alpha values are left unchanged and only visibility is switched.
	 */
	public void setSelectedArrowVisible(boolean b, boolean animate)
	{

		if (b)
		{
			mSelectedArrow.setVisibility(View.VISIBLE);
			mAvatarHighlight.setVisibility(View.VISIBLE);

			if (animate)
			{
				// Alpha is set to 0 first so the fade starts from transparent, even if an earlier
				// fade left the view opaque.
				mSelectedArrow.setAlpha(0.00f);
				mSelectedArrow.animate().alpha(1.00f);
				mAvatarHighlight.setAlpha(0.00f);
				mAvatarHighlight.animate().alpha(1.00f);

				//Fade out the dual borders.
				mLeftBorder.animate().alpha(0.00f);
				mRightBorder.animate().alpha(0.00f);
			}
			else
			{
				mLeftBorder.setVisibility(View.INVISIBLE);
				mRightBorder.setVisibility(View.INVISIBLE);
			}

		}
		else
		{
			if (animate)
			{
				mSelectedArrow.animate().alpha(0.00f);
				mAvatarHighlight.animate().alpha(0.00f);

				mLeftBorder.animate().alpha(1.00f);
				mRightBorder.animate().alpha(1.00f);
			}
			else
			{
				mSelectedArrow.setVisibility(View.INVISIBLE);
				mAvatarHighlight.setVisibility(View.INVISIBLE);

			}
			// Only INVISIBLE is undone here, so an arc set to GONE by setDualBorderColor(-1) stays
			// hidden.
			if (mLeftBorder.getVisibility() == View.INVISIBLE) mLeftBorder.setVisibility(View.VISIBLE);
			if (mRightBorder.getVisibility() == View.INVISIBLE) mRightBorder.setVisibility(View.VISIBLE);
		}

	}
}
