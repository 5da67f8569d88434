package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog for a location lookup: started alongside the request, it reports failure when the
 * time limit passes before stop() is called.
 */
public class Locator {

	public interface Listener {
		void onLocatorStart(Locator locator);

		void onLocatorError(Locator locator, int error);

		void onLocatorFailed(Locator locator);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int timeoutSeconds;
	private final int intervalSeconds;
	private int elapsed;
	private boolean running;
	private Listener listener;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			elapsed += intervalSeconds;
			if (elapsed < timeoutSeconds) {
				handler.postDelayed(this, intervalSeconds * 1000L);
			} else {
				running = false;
				if (listener != null) {
					listener.onLocatorFailed(Locator.this);
				}
			}
		}
	};

	/**
	 * @param timeoutSeconds time allowed for a fix
	 * @param intervalSeconds how often the time is checked
	 */
	public Locator(int timeoutSeconds, int intervalSeconds) {
		this.timeoutSeconds = timeoutSeconds;
		this.intervalSeconds = Math.max(1, intervalSeconds);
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
		elapsed = 0;
		if (listener != null) {
			listener.onLocatorStart(this);
		}
		handler.postDelayed(tick, intervalSeconds * 1000L);
	}

	public void stop() {
		handler.removeCallbacks(tick);
		running = false;
	}
}
