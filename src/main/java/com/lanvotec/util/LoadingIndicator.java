package com.lanvotec.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A spinning arc drawn while something loads.
 */
public class LoadingIndicator extends Drawable implements Animatable, Runnable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();
	private boolean running;
	private float angle;

	public LoadingIndicator() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float stroke = Math.max(2, Math.min(b.width(), b.height()) / 10f);
		paint.setStrokeWidth(stroke);
		arc.set(b.left + stroke, b.top + stroke, b.right - stroke, b.bottom - stroke);
		canvas.drawArc(arc, angle, 270, false, paint);
	}

	@Override
	public void run() {
		angle = (angle + 30) % 360;
		invalidateSelf();
		if (running) {
			scheduleSelf(this, SystemClock.uptimeMillis() + 80);
		}
	}

	@Override
	public void start() {
		if (!running) {
			running = true;
			run();
		}
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
