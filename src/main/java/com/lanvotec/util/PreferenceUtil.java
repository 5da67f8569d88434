package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the SDK's preferences: one default file, or a named file where a caller gives one.
 */
public class PreferenceUtil {

	private static final String DEFAULT_FILE = "elmetia_preferences";

	public static SharedPreferences getPreferences(Context context) {
		return getPreferences(context, null);
	}

	private static SharedPreferences getPreferences(Context context, String fileName) {
		return context.getSharedPreferences(fileName == null ? DEFAULT_FILE : fileName, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void commit(SharedPreferences.Editor editor) {
		editor.commit();
	}

	public static void putString(Context context, String key, String value) {
		putString(context, null, key, value);
	}

	public static void putString(Context context, String fileName, String key, String value) {
		getPreferences(context, fileName).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String fileName, String key, String defValue) {
		return getPreferences(context, fileName).getString(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
