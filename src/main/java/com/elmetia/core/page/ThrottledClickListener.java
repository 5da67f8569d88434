/*
 * Forwards a click to onThrottledClick only when more than getThrottleInterval ms have passed
 * since this listener's last click and, unless allowsRapidClick returns true, more than 200 ms
 * since the last click on any instance.
 */
package com.elmetia.core.page;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

	private long lastClickTime;

	private static long lastGlobalClickTime;

	abstract public void onThrottledClick(View view);

	// 当连续点击很快时, 判断为连环快速点击
	public boolean allowsRapidClick() {
		return false;
	}

	public long getThrottleInterval() {
		return 600;
	}

	@Override
	public final void onClick(View v) {
		long time = SystemClock.uptimeMillis();
		long timeElapsedSinceLastClick = time - lastClickTime;
		long timeElapsedSinceLastTouch = time - lastGlobalClickTime;
		// Both timestamps move on every click, even a dropped one: clicks at 1000, 1500 and 2000
		// ms forward only the first, since each later gap of 500 is within 600.
		lastClickTime = time;
		lastGlobalClickTime = lastClickTime;

		if (timeElapsedSinceLastClick > getThrottleInterval()) {

			if (allowsRapidClick() || timeElapsedSinceLastTouch > 200) {
				onThrottledClick(v);
			}
		}
	}

}
