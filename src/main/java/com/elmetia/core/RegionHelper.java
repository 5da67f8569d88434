/*
 * Answers locale and build questions from the device's default locale and the app's own flags, and
 * stores nothing.
 */
package com.elmetia.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Locale;

/**
 * Region of the device: 0 China, 1 international.
 */
public class RegionHelper {

	public static int getRegion() {
		// Only the country counts, so an empty country gives 1; zh_TW gives 1 here while
		// isChineseLocale is true.
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry()) ? 0 : 1;
	}

	public static boolean isChineseLocale() {
		return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
	}

	/**
	 * A debuggable build talks to the test servers.
	 */
	public static boolean isTestMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
