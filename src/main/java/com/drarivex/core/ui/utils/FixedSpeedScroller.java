package com.drarivex.core.ui.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that takes the same time for every scroll, whatever duration the caller asks for, so a
 * ViewPager using it moves between pages at one steady pace.
 */
public class FixedSpeedScroller extends Scroller
{
	private static final int SCROLL_DURATION_MS = 500;

	public FixedSpeedScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
	}
}
