package com.drarivex.game.playalong.friends;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Strokes one half of a ring inside its bounds. A LEFT and a RIGHT instance together form the
 * two-coloured border.
 */
public class DualChoiceDrawable extends Drawable
{
	/**
	 * An enumeration describing which side of the dual choice donut this
	 * dualchoice drawable represents.
	 */
	public enum Orientation {LEFT, RIGHT}

	/**
	 * The angle for this dual choice drawable.
	 */
	private Orientation mAngle;

	/**
	 * The paint for the dual choice.
	 */
	private Paint mPaint;

	/**
	 * The rect aligning the the arc positioning.
	 */
	private RectF mRectF;

	/**
	 * Creates a new dual choice drawable for the left or right side, drawn as a stroked arc
	 * with the given color and border width.
	 */
	public DualChoiceDrawable(int color, Orientation angle, float borderWidth)
	{
		mAngle = angle;
		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the arc, so half its width falls outside the bounds.
		mPaint.setStrokeWidth(borderWidth);
		mPaint.setAntiAlias(true);
		mRectF = new RectF();
	}

	public void setStrokeWidth(float strokeWidth)
	{
		mPaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Draw the shape of this drawable to the given canvas, using the settings.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		//save any previous canvas configurations
		canvas.save();

		//Grab the current bounds for the view.
		final Rect rect = getBounds();

		//Set the rect.
		mRectF.set(rect);

		//draw the left or the right half depending on which side of the dual this object handles.
		if (this.mAngle == Orientation.LEFT)
		{
			//A 170 degree arc over the left side, leaving a gap at the top and bottom.
			final float angleStart = 95f;
			final float angleSweep = 170f;

			// Angles run clockwise from 3 o'clock. 95 + 170 = 265, leaving 5 degrees before 6
			// o'clock (90) and before 12 o'clock (270).
			canvas.drawArc(mRectF, angleStart, angleSweep, false, mPaint);
		}
		else if (mAngle == Orientation.RIGHT)
		{
			//A 170 degree arc over the right side, leaving a gap at the top and bottom.
			final float angleStart = 275f;
			final float angleSweep = 170f;

			// The arc runs 275 to 445, which is 85 degrees, mirroring the left gaps at 270 and 90.
			canvas.drawArc(mRectF, angleStart, angleSweep, false, mPaint);
		}

		//restore the previous canvas configurations
		canvas.restore();


	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		//Color filters are not supported.
	}

}
