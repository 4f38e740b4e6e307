/*
 * TextView that applies a custom font when it is built, taking it from the customFont XML
 * attribute or, failing that, from the theme's custom_medium_font string through
 * CustomFontViewHelper. It also ignores touches that land in its bottom padding.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewCustomFont extends TextView
{
    public TextViewCustomFont( Context context ) {
        // Every constructor chains to the three-argument one, so the font is applied even when the
        // view is created in code with null attrs.
        this( context, null );
    }

    public TextViewCustomFont( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public TextViewCustomFont( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        CustomFontViewHelper.setCustomFont( this, context, attrs );
    }


    /**
     * Example: with a measured height of 100 and a bottom padding of 20, a touch at y 85 returns
     * false without being dispatched, while one at y 80 is handled normally.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {

        // ignore touches below the content area (inside the bottom padding)
        return event.getY() > ( this.getMeasuredHeight() - this.getPaddingBottom() ) ? false : super.dispatchTouchEvent( event );
    }
}
