/*
 * A set of independent static helpers. Toasts are posted through one main-looper Handler, so they
 * can be called from any thread. Messages use AppContext's context, and nothing happens when it is
 * null. The verify-code timer is a lazily created, process-wide singleton.
 */
package com.elmetia.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;

import java.util.IllegalFormatException;

/**
 * Text helpers of the community UI: sized image urls, toasts, formatting, links.
 */
public class StringUtils {

	/**
	 * Bound to the main looper, so toasts work from background threads.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static CountdownTimer verifyCodeTimer;

	/**
	 * The url of the image resized by the server to w x h: the size goes as query parameters. A
	 * url that is empty or not http(s), or a size of 0, is returned as it is.
	 */
	public static String resizeImageUrl(String url, int w, int h) {
		if (TextUtils.isEmpty(url) || w <= 0 || h <= 0 || !url.startsWith("http")) {
			return url;
		}
		// A url without '?' gets "?w=100&h=100"; one that already has a query gets "&w=100&h=100".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + w + "&h=" + h;
	}

	public static void showToast(final String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The context is read when the toast runs, not when it is posted.
				Context context = AppContext.getContext();
				if (context != null) {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void showToast(int resId) {
		Context context = AppContext.getContext();
		if (context != null) {
			// The string is read on the caller's thread; only the toast itself is posted.
			showToast(context.getString(resId));
		}
	}

	/**
	 * String.format over the arguments; a pattern that does not fit them is returned unformatted.
	 */
	public static String format(String pattern, Object... args) {
		if (pattern == null) {
			return null;
		}
		try {
			return String.format(pattern, args);
		} catch (IllegalFormatException e) {
			KTLog.d("StringUtils", "bad format: " + pattern, e);
			return pattern;
		}
	}

	/**
	 * Groups the digits from the right with commas, e.g. ("1234567", 3) gives "1,234,567".
	 */
	public static String formatNumber(String digits, int group) {
		if (digits == null || group <= 0) {
			return digits;
		}
		// A leading minus is never grouped: "-123456" gives "-123,456", not "-,123,456".
		int start = digits.startsWith("-") ? 1 : 0;
		StringBuilder sb = new StringBuilder(digits);
		// Inserting from the right keeps the indices still to come valid. For "1234567", commas go
		// in at 4 and then at 1.
		for (int i = digits.length() - group; i > start; i -= group) {
			sb.insert(i, ',');
		}
		return sb.toString();
	}

	/**
	 * The error handed to listeners when the community service is not available.
	 */
	public static KTError unavailableError() {
		// Code -1 stands for this case.
		return new KTError(-1, "ElmeTia is not available");
	}

	/**
	 * The shared 60-second countdown between two SMS verification codes.
	 */
	public static synchronized CountdownTimer getVerifyCodeTimer() {
		if (verifyCodeTimer == null) {
			// Created once and then shared by every caller, so the countdown carries over between
			// pages.
			verifyCodeTimer = new CountdownTimer(60);
		}
		return verifyCodeTimer;
	}

	public static void openUrl(String url) {
		Context context = AppContext.getContext();
		if (TextUtils.isEmpty(url) || context == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed to start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to open the url, nothing happens apart from this log.
			KTLog.w("StringUtils", "no activity for " + url);
		}
	}
}
