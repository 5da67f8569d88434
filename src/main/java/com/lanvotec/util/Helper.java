package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs background tasks and hands their results back on the main thread.
 */
public class Helper extends Handler {

	public Helper() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		((BackgroundTask) ((Object[]) msg.obj)[0]).deliver(msg.what, ((Object[]) msg.obj)[1]);
	}
}
