package com.drarivex.game.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView clipped to a pie slice centred on the view: from the start angle, sweeping clockwise
 * by the sweep angle (degrees, 0 at three o'clock, as in Canvas.drawArc). At sweep 0 nothing is
 * drawn, at 360 the whole image shows.
 */
public class SweepImageDrawable extends ImageView {

    private final Path mPath = new Path();
    private final RectF mOval = new RectF();
    private int mStartAngle = 0;
    private float mSweepAngle = 0;

    public SweepImageDrawable(Context context) {
        super(context);
        setDefaults();
    }

    public SweepImageDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaults();
    }

    public SweepImageDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaults();
    }

    private void setDefaults() {
        // Clip paths only work in software rendering, as for ArcImageDrawable.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Set the slice to show; for example (0, 180) shows the lower half of the image.
     */
    public void setAngles(int startAngle, float sweepAngle) {
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (mSweepAngle >= 360) {
            super.onDraw(canvas);
            return;
        }

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The slice's circle reaches past the corners, so the slice covers the whole image in its
        // angle range.
        float radius = (float) Math.hypot(cx, cy);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        mPath.reset();
        if (mSweepAngle > 0) {
            mPath.moveTo(cx, cy);
            mPath.arcTo(mOval, mStartAngle, mSweepAngle);
            mPath.close();
        }
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
