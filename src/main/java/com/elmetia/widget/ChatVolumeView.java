/*
 * Draws a voice-recording indicator whose look follows the state field: white volume bars in state
 * 0, and only a red countdown in any other state. Each setter stores its value and calls
 * invalidate so that onDraw repaints with it.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice recording overlay: state 0 recording (volume bars), 1 release to cancel, 2 too short;
 * shows the seconds left.
 */
public class ChatVolumeView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int state;
	private int volume;
	private int seconds;

	public ChatVolumeView(Context context) {
		super(context);
	}

	public ChatVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(int state) {
		this.state = state;
		invalidate();
	}

	/** Volume 0-100. */
	public void setVolume(int volume) {
		this.volume = Math.max(0, Math.min(100, volume));
		invalidate();
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		paint.setColor(state == 0 ? Color.WHITE : Color.RED);
		if (state == 0) {
			// Draws one bar for each 20 volume steps, plus one. Volume 0 shows 1 bar and 100 shows
			// 6, and 45 gives 45/20+1 = 3.
			int bars = volume / 20 + 1;
			float barHeight = h / 12f;
			for (int i = 0; i < bars; i++) {
				// Bars stack upward from 70% of the height, each 1.5 bar heights above the one
				// before and 8% of the width wider.
				float bottom = h * 0.7f - i * barHeight * 1.5f;
				canvas.drawRect(w * 0.3f, bottom - barHeight, w * 0.3f + w * 0.08f * (i + 1), bottom, paint);
			}
		}
		// The text size scales to a sixth of the height, and the text sits centred near the
		// bottom.
		paint.setTextSize(h / 6f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.valueOf(seconds), w / 2f, h * 0.92f, paint);
	}
}
