/*
 * Turns a Date into a fixed-width, sortable stamp.
 */
package com.elmetia.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as compact time stamps for file names, e.g. "20240131_235959".
 */
public class DateFormatter {

	public static String format(Context context, Date date) {
		// Builds a new formatter each call because SimpleDateFormat is not thread-safe; Locale.US
		// keeps the digits ASCII.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
	}
}
