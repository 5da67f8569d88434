package com.lanvotec.util;

import android.util.Log;

/**
 * Log wrapper for the SDK: messages reach logcat only while logging is switched on (by
 * PackageRegistry for packages marked loggable). Errors are always written.
 */
public class KTLog {

	private static boolean logOn = false;

	public static boolean isLogOn() {
		return logOn;
	}

	public static void setLogOn(boolean on) {
		logOn = on;
	}

	public static void v(String tag, String msg) {
		if (logOn) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (logOn) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg, Throwable t) {
		if (logOn) {
			Log.d(tag, String.valueOf(msg), t);
		}
	}

	public static void i(String tag, String msg) {
		if (logOn) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (logOn) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
