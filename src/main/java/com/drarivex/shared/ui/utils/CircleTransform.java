package com.drarivex.shared.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of the image, its side the smaller of width
 * and height, and keeps only the circle inscribed in it.
 */
public class CircleTransform implements Transformation
{
    @Override
    public Bitmap transform( Bitmap source ) {
        int size = Math.min( source.getWidth(), source.getHeight() );
        int x = ( source.getWidth() - size ) / 2;
        int y = ( source.getHeight() - size ) / 2;

        Bitmap squared = Bitmap.createBitmap( source, x, y, size, size );
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if ( squared != source ) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( result );
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setShader( new BitmapShader( squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP ) );

        float radius = size / 2f;
        canvas.drawCircle( radius, radius, radius, paint );

        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }
}
