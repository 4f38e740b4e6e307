package com.drarivex.shared.ui.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits inside the view, but never below the minimum text
 * size. The size set from XML or setTextSize is the largest it uses.
 */
public class AutoResizeTextView extends TextView
{
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 12f;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView( Context context ) {
        this( context, null );
    }

    public AutoResizeTextView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public AutoResizeTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics() );
    }

    /**
     * The smallest size, in pixels, the text may shrink to.
     */
    public void setMinTextSize( float minTextSize ) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize( int unit, float size ) {
        super.setTextSize( unit, size );
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged( CharSequence text, int start, int lengthBefore, int lengthAfter ) {
        super.onTextChanged( text, start, lengthBefore, lengthAfter );
        // The constructor's setText lands here before the fields are set; the first layout resizes
        // then anyway.
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );
        if ( w != oldw || h != oldh ) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );
        if ( changed || mNeedsResize ) {
            mNeedsResize = false;
            resizeText( right - left, bottom - top );
        }
    }

    /**
     * Steps down one pixel at a time from the largest size until the text fits the given view
     * size less its padding, stopping at the minimum size.
     */
    private void resizeText( int width, int height ) {
        CharSequence text = getText();
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();

        if ( text == null || text.length() == 0 || availableWidth <= 0 || availableHeight <= 0 ) {
            return;
        }

        float size = mMaxTextSize;
        while ( size > mMinTextSize && !fits( text, size, availableWidth, availableHeight ) ) {
            size = Math.max( size - 1, mMinTextSize );
        }

        if ( size != getTextSize() ) {
            // super keeps mMaxTextSize as it is.
            super.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
        }
    }

    private boolean fits( CharSequence text, float size, int availableWidth, int availableHeight ) {
        TextPaint paint = new TextPaint( getPaint() );
        paint.setTextSize( size );
        StaticLayout layout = new StaticLayout( text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding() );

        int maxLines = getMaxLines();
        if ( maxLines > 0 && layout.getLineCount() > maxLines ) {
            return false;
        }
        return layout.getHeight() <= availableHeight;
    }
}
