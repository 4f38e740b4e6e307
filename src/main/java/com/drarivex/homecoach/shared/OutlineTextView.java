package com.drarivex.homecoach.shared;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is drawn with an outline: first a stroke in the outline colour, then the
 * text in its own colour on top. With no stroke set it draws as a plain TextView.
 */
public class OutlineTextView extends TextView {
	private int mStrokeWidth = 0;
	private int mStrokeColor;
	private boolean mDrawingOutline = false;

	public OutlineTextView(Context context) {
		super(context);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param width the outline width in pixels
	 * @param color the outline colour
	 */
	public void setStroke(int width, int color) {
		mStrokeWidth = width;
		mStrokeColor = color;
		invalidate();
	}

	@Override
	public void invalidate() {
		// Switching the text colour for the outline pass calls invalidate; drawing must not
		// schedule another draw.
		if (!mDrawingOutline) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStrokeWidth <= 0) {
			super.onDraw(canvas);
			return;
		}

		mDrawingOutline = true;
		TextPaint paint = getPaint();
		ColorStateList textColors = getTextColors();

		// Outline pass
		setTextColor(mStrokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(mStrokeWidth);
		super.onDraw(canvas);

		// Text pass over the outline
		setTextColor(textColors);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		super.onDraw(canvas);
		mDrawingOutline = false;
	}
}
