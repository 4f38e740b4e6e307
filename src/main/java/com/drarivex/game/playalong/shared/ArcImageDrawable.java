/*
 * Shows its image clipped to a circle of adjustable radius centred on the middle of the view's
 * bottom edge, so only an arc-shaped region is visible. The size callback records the view bounds,
 * setRadius stores a non-negative radius and requests a redraw, and onDraw rebuilds the clip path
 * before the normal image drawing.
 */
package com.drarivex.game.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ArcImageDrawable extends ImageView {

    private RectF mRect;
    private Path mPath;
    /**
     * Starts at zero, so the clip circle is empty and nothing is drawn until setRadius is given a
     * positive value.
     */
    private float arcRadius = 0;

    public ArcImageDrawable(Context context) {
        super(context);
        setDefaults();
    }

    public ArcImageDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaults();
    }

    public ArcImageDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaults();
    }

    private void setDefaults() {
        mPath = new Path();
        // Clip paths *only* work in software rendering. So we force software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Set the radius for the arc; negative values are clamped to zero.
     */
    public void setRadius(float radius) {
        arcRadius = radius;
        if (arcRadius < 0) {
            arcRadius = 0;
        }
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the bounds that onDraw uses to place the circle's centre.
        mRect = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (mPath != null) {
            mPath.reset();
            // For a 200x100 view and a radius of 100, the centre is (100, 100) and the visible
            // area is the upper half-disc reaching the top edge.
            mPath.addCircle(mRect.centerX(), mRect.bottom, arcRadius, Path.Direction.CW);
            canvas.clipPath(mPath);
            super.onDraw(canvas);
        }
    }
}
