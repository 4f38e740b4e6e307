/*
 * A gallery cell for a category label whose selected look changes only through
 * setActuallySelected. onFinishInflate finds the label and highlight views and caches the selected
 * and deselected text colours. setActuallySelected then records the selected state and swaps the
 * colour and the highlight's visibility.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.core.R;

public class CustomGalleryFrameLayout extends FrameLayout
{
	private TextView mTextLabel = null;
	private ImageView mCategoryBackground;
	private int mCategoryTextColorDeselected;
	private int mCategoryTextColorSelected;

	public CustomGalleryFrameLayout(Context context)
	{
		super(context);

	}

	public CustomGalleryFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public CustomGalleryFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (!isInEditMode())
		{
			mTextLabel = (TextView)findViewById(R.id.categoryText);
			mCategoryBackground = (ImageView)findViewById(R.id.categoryHighlight);
			// Caching the colours here spares setActuallySelected any resource lookups, but it
			// requires a categoryText view in the layout.
			mCategoryTextColorSelected = mTextLabel.getResources().getColor(R.color.latest_category_selected_font);
			mCategoryTextColorDeselected = mTextLabel.getResources().getColor(R.color.latest_category_deselected_font);
		}
	}

	public void setActuallySelected(boolean isActuallySelected, boolean isLastCategory)
	{
		// Goes straight to the parent's setSelected, because this class's own override ignores
		// every call.
		super.setSelected(isActuallySelected);
		if (mTextLabel != null && mCategoryBackground != null)
		{
			if (isActuallySelected)
			{
				mTextLabel.setTextColor(mCategoryTextColorSelected);
				mCategoryBackground.setVisibility(View.VISIBLE);
			}
			else
			{
				mTextLabel.setTextColor(mCategoryTextColorDeselected);
				// INVISIBLE keeps the highlight's space, so the cell's size does not change with
				// selection.
				mCategoryBackground.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Override so we can do selection manually.
	 */
	@Override
	public void setSelected(boolean selected)
	{
	}
	
	/**
	 * Returns the direct parent when it is a Gallery, otherwise null.
	 */
	private Gallery getParentGallery()
	{
        Gallery result = null;
		ViewParent parent = getParent();
		if (parent instanceof Gallery)
		{
			result = (Gallery)parent;
		}
		return result;
	}

}
