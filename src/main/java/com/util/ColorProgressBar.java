/*
 * A flat bar drawn as a filled rectangle whose width follows a progress value from 0 to 100.
 */
package com.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 网页加载进度条
 */
public class ColorProgressBar extends View {

	private int mProgress;
	private Paint mPaint = new Paint();

	public ColorProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#19aae6"));
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 120 draws a full bar and -5 draws nothing; invalidate triggers the
		// redraw.
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Float division keeps fractions: on a 400 px wide view, progress 45 fills from 0 to 180
		// px.
		canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
	}
}
