package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down whole seconds on the main thread and reports start, each second left and the end
 * to one listener.
 */
public class CountdownTimer {

	public interface Listener {
		void onCountdownStart(CountdownTimer timer);

		void onCountdownTick(CountdownTimer timer, int secondsLeft);

		void onCountdownFinish(CountdownTimer timer);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int seconds;
	private int left;
	private boolean running;
	private Listener listener;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			left--;
			if (left > 0) {
				if (listener != null) {
					listener.onCountdownTick(CountdownTimer.this, left);
				}
				handler.postDelayed(this, 1000);
			} else {
				running = false;
				if (listener != null) {
					listener.onCountdownFinish(CountdownTimer.this);
				}
			}
		}
	};

	public CountdownTimer(int seconds) {
		this.seconds = seconds;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		handler.removeCallbacks(tick);
		running = true;
		left = seconds;
		if (listener != null) {
			listener.onCountdownStart(this);
			listener.onCountdownTick(this, left);
		}
		handler.postDelayed(tick, 1000);
	}
}
