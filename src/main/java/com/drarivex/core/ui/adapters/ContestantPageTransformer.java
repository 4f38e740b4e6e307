/*
 * Scales ViewPager pages so that the centred page is full size and its neighbours shrink, with the
 * scale falling linearly over the first quarter page of offset.
 */
package com.drarivex.core.ui.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ContestantPageTransformer implements ViewPager.PageTransformer
{

    // Fixed sizes
    private static final float MAX_SCALE = 1.0f;
    private static final float MIN_SCALE = 0.722f;

    @Override
    public void transformPage(View view, float position)
    {
        if ((position <= -0.25) || (position >= 0.25))
        {
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        }
        else
        {
            // For example, position 0.125 gives 1 - 0.125 * 4 * 0.278, which is about 0.861.
            float scaleFactor = MAX_SCALE - Math.abs(position) * 4.0f * (MAX_SCALE - MIN_SCALE);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }

}
