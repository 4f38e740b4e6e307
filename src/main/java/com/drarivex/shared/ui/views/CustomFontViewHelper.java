package com.drarivex.shared.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

public class CustomFontViewHelper
{
    public static void setCustomFont( TextView tv, Context ctx, AttributeSet attrs ) {

        // In the layout editor the view keeps the platform font and no asset is loaded.
        if ( tv.isInEditMode() )
            return;

        // note: attrs ( AttributeSet ) will be NULL if the view is created in code
        String customFont = null;

        if ( attrs != null ) {
            TypedArray a = ctx.obtainStyledAttributes( attrs, R.styleable.ViewCustomFont );
            customFont = a.getString( R.styleable.ViewCustomFont_customFont );
            // The TypedArray must not be used after recycle(), so the string is read first.
            a.recycle();
        }

        // An explicit customFont attribute takes precedence over the theme default.
        if ( customFont != null ) {
            setCustomFont( tv, ctx, customFont );
            return;
        }
        else {
            // Get the current theme's custom_medium_font and apply that, that way when created programmatically the same custom font applies
            String custom_medium_font = ctx.getResources().getString( R.string.custom_medium_font );
            setCustomFont( tv, ctx, custom_medium_font );
        }
    }

    /**
     * Returns false and logs when the typeface cannot be loaded. The view is then left untouched,
     * because the exception comes before setTypeface.
     */
    public static boolean setCustomFont( TextView tv, Context ctx, String asset ) {

        boolean ok = true;

        try {
            Typeface tf = TypefaceCache.getTypeface( ctx, asset );

            tv.setTypeface( tf );

            // Ensure font looks smooth
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            // Reset line spacing to the default
            tv.setLineSpacing(0f, 1.0f);

        } catch ( Exception e ) {

            ok = false;
            Log.error( tv.getClass(), "Could not get typeface: " + asset, e );
            AppAnalytics.getInstance().onHandledException( e );
        }

        return ok;
    }
}
