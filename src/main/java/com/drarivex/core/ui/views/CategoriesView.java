/*
 * A RelativeLayout with no behaviour of its own; the shorter constructors pass null attributes and
 * a zero default style down to the three-argument one.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CategoriesView extends RelativeLayout
{
	public CategoriesView(Context context)
	{
		this(context, null);
	}

	public CategoriesView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CategoriesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
