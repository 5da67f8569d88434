package com.lanvotec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device, package and screen helpers.
 */
public class SysUtils {

	public static int dip2px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * A stable id for this device: the hashed ANDROID_ID, or a random id kept in the preferences
	 * when the platform gives none.
	 */
	public static String generateDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return HashUtil.hash("android_id:" + id);
		}
		id = PreferenceUtil.getPreferences(context).getString("kt_device_uuid", null);
		if (id == null) {
			id = HashUtil.hash(UUID.randomUUID().toString());
			PreferenceUtil.putString(context, "kt_device_uuid", id);
		}
		return id;
	}

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		CharSequence label = context.getPackageManager().getApplicationLabel(info);
		return label == null ? "" : label.toString();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The SIM's line number, or null when it cannot be read (no SIM, no permission).
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getLine1Number();
		} catch (Exception e) {
			KTLog.d("SysUtils", "getPhoneNumber failed", e);
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static Bitmap loadAppIcon(Activity activity) {
		Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
		if (icon instanceof BitmapDrawable) {
			return ((BitmapDrawable) icon).getBitmap();
		}
		int w = Math.max(1, icon.getIntrinsicWidth());
		int h = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, w, h);
		icon.draw(canvas);
		return bitmap;
	}
}
