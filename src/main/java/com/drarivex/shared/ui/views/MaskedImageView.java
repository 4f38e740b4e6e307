/*
 * Image view that clips whatever its parent class draws to the shape of a mask resource.
 * setImageMaskResource decodes the mask once and keeps it either as a nine-patch drawable, which
 * stretches its own regions, or as a plain bitmap, which is scaled. onDraw draws the image into an
 * offscreen layer, then draws the mask over it in DST_IN mode so only pixels under opaque mask
 * areas remain. destroy sets mPaint to null, and onDraw uses mPaint whenever a mask is set, so a
 * masked view must not draw after destroy.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

public class MaskedImageView extends AspectRatioImageView
{

    public static final int NO_MASK = -1;
    int mWidth = NO_MASK;
    int mHeight = NO_MASK;
    int mMaskId = NO_MASK;
    NinePatchDrawable mMaskNinePatchDrawable  = null;
    Bitmap mMaskBitmap  = null;
    boolean mMaskIsNinePatch = false;
    Paint mPaint  = null;
    /**
     * DST_IN keeps the already-drawn pixels scaled by the mask's alpha: where the mask is
     * transparent, the image disappears.
     */
    PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode( PorterDuff.Mode.DST_IN );


    public MaskedImageView( Context context ) {
        super( context );
        initPaint();
    }

    public MaskedImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initPaint();
    }

    public MaskedImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPaint.setFilterBitmap( false );
    }

    @Deprecated
    public void setImageMaskResource( int maskId ) {
        if ( mMaskId != maskId ) {
            // Any id of zero or below clears the mask. Passing the id already in use changes
            // nothing and does not invalidate.
            if ( maskId <= 0 ) {
                mMaskId = NO_MASK;
                mMaskNinePatchDrawable = null;
                mMaskBitmap = null;
            } else {
                mMaskId = maskId;

                Bitmap mask = BitmapFactory.decodeResource( this.getResources(), maskId );
                byte[] chunk = mask.getNinePatchChunk();
                // A compiled nine-patch resource carries a chunk, and this check decides which of
                // the two forms is kept.
                mMaskIsNinePatch = NinePatch.isNinePatchChunk( chunk );

                if ( mMaskIsNinePatch ) {
                    // The resource is loaded again as a drawable so that setBounds can stretch it
                    // along its nine-patch regions instead of scaling it uniformly.
                    mMaskNinePatchDrawable = ( NinePatchDrawable ) this.getResources().getDrawable( maskId );
                    mMaskBitmap = null;
                } else {
                    mMaskBitmap = mask;
                    mMaskNinePatchDrawable = null;
                }
            }

            this.invalidate();
        }
    }

    @Override
    protected void onDraw( Canvas onDrawCanvas ) {
        // The offscreen layer limits DST_IN to this view's own pixels, so what the parent has
        // already drawn underneath is not cut away; restore composites the layer back.
        onDrawCanvas.saveLayerAlpha( 0f, 0f, onDrawCanvas.getWidth(), onDrawCanvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG );

        super.onDraw( onDrawCanvas );

        // NO_MASK is -1 and stored ids are positive, so this branch runs only while a mask is set.
        if ( mMaskId >= 0 ) {
            mWidth = onDrawCanvas.getWidth();
            mHeight = onDrawCanvas.getHeight();

            // A new ARGB_8888 bitmap is made on every draw at canvas size; for example, 200×100
            // takes 80,000 bytes.
            Bitmap mutableBitmap= Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( mutableBitmap );

            if ( mMaskIsNinePatch && mMaskNinePatchDrawable != null ) {
                mMaskNinePatchDrawable.setBounds( 0, 0, mWidth, mHeight );
                mMaskNinePatchDrawable.getPaint().setAntiAlias( true ) ;
                mMaskNinePatchDrawable.draw( canvas );
            }
            else if ( mMaskBitmap != null ) {
                Bitmap scaledMask = Bitmap.createScaledBitmap( mMaskBitmap, mWidth, mHeight, true );
                canvas.drawBitmap( scaledMask, 0, 0, mPaint );
            }

            // The transfer mode is set only for this draw and then cleared, so the next frame's
            // mask drawing into the temporary canvas uses normal compositing.
            mPaint.setXfermode( mPorterDuffXfermode );
            onDrawCanvas.drawBitmap( mutableBitmap, 0, 0, mPaint );
            mPaint.setXfermode( null );
        }

        onDrawCanvas.restore();
    }


    public void destroy() {
        mMaskNinePatchDrawable = null;

        if ( mMaskBitmap != null ) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }

        mPaint = null;
    }
}
