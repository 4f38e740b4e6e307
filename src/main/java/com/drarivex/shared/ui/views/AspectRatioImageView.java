package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its exact width in the aspect ratio of its drawable, unless the
 * height is given exactly too.
 */
public class AspectRatioImageView extends ImageView
{
    public AspectRatioImageView( Context context ) {
        super( context );
    }

    public AspectRatioImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        Drawable drawable = getDrawable();

        if ( drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && MeasureSpec.getMode( widthMeasureSpec ) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode( heightMeasureSpec ) != MeasureSpec.EXACTLY ) {
            // For example a 400x300 drawable in a view 200 px wide gives a height of 150.
            int width = MeasureSpec.getSize( widthMeasureSpec );
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension( width, height );
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }
}
