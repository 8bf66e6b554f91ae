/*
 * Draws a circular progress ring sized from the view's width. It has a gray track, a blue arc that
 * grows clockwise from the top, and an optional centered percentage. setMax and setProgress update
 * the state that onDraw reads, and setProgress schedules the redraw.
 */
package com.solsatia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.solsatia.offerwall.LogUtil;

public class CircleProgressBar extends View {

	private Paint paint;

	private int roundProgressColor;
	private int roundColor;
	private int textColor;
	private float textSize;
	private float roundWidth;

	private int max;
	private int progress;
	private boolean showText = true;

	public CircleProgressBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		roundColor = Color.rgb(221, 220, 220);
		roundProgressColor = Color.rgb(0, 176, 232);
		textColor = Color.rgb(255, 103, 30);
		textSize = 21f;
		roundWidth = 8f;
		max = 100;
		int densityDpi = getDensityDpi(context);
		// Screens above 320 dpi, the platform's xhdpi value, get larger text and a thicker stroke:
		// 41 and 18 pixels instead of 21 and 8.
		if (densityDpi > 320) {
			textSize = 41f;
			roundWidth = 18f;
		}
		LogUtil.debug("DownloadProgressBar", "densityDpi: " + densityDpi
				+ ", textSize: " + textSize + ", roundWidth: " + roundWidth);
	}

	@SuppressLint("NewApi")
	public static int getDensityDpi(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int centre = getWidth() / 2;
		// Half the stroke is subtracted so the ring stays inside the view: a width of 200 with
		// stroke 8 gives centre 100 and radius 96. Only the width is used, so the vertical centre
		// is also placed at half the width.
		int radius = (int) (centre - roundWidth / 2);

		// 画出圆环
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(centre, centre, radius, paint); // 画出圆圈

		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);

		// Float division then truncation: progress 1 of max 3 shows 33%.
		int percent = (int) (((float) progress / max) * 100);
		float textWidth = paint.measureText(" " + percent + "%");

		if (showText) {
			// The text starts half its measured width left of centre, and its baseline sits half
			// the text size below centre to roughly centre it vertically.
			canvas.drawText(" " + percent + "%", centre - textWidth / 2, centre
					+ textSize / 2, paint);
		}

		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre
				+ radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

		float startAngle = -90;
		// Computed in long before widening, so the sweep is whole degrees: progress 1 of max 7
		// gives 51. Max 0 draws no arc.
		float angle = max > 0 ? 360L * progress / max : 0;

		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(oval, startAngle, angle, false, paint);

	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * Negative values throw, and values above max are clamped to max. postInvalidate lets this be
	 * called from a worker thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}

	}
}
