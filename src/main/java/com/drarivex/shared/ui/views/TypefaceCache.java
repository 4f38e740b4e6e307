/*
 * Static cache of typefaces loaded from the assets "fonts/" folder and keyed by asset file name,
 * so each font file is read at most once per process.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache
{
    private static final String FONTS_SUBDIR = "fonts/";
    private static HashMap< String, Typeface > sTypefaceMap = new HashMap<>();


    public static Typeface getTypeface(Context ctx, String asset) {

        Typeface tf = sTypefaceMap.get( asset );

        if ( tf == null ) {
            // createFromAsset throws a RuntimeException when the asset is missing; nothing is
            // cached in that case, so the next call tries again.
            tf = Typeface.createFromAsset( ctx.getAssets(), FONTS_SUBDIR + asset );
            sTypefaceMap.put( asset, tf );
        }

        return tf ;
    }
}
