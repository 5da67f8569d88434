/*
 * Caches the running game application's package, manifest meta-data and telephony handles in
 * static fields, then answers device and app queries from them. onCreate must run first, because
 * every getter that reads appInfo, pm, tm, pckInfo or md_app dereferences those fields directly.
 * getAndroidId, getIMEI and getUUID query the Context passed to them instead, so they do not
 * depend on onCreate.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

/***
 * 获取系统信息工具类
 */
public class Tool {

	private static GameApplication app = null;
	
	private static ApplicationInfo appInfo = null;
	private static PackageManager pm = null;
	private static TelephonyManager tm = null;
	private static PackageInfo pckInfo = null;
	private static Bundle md_app = null;
	
	public static void onCreate(GameApplication app) {
		Tool.app = app;
		pm = app.getPackageManager();
		try {
			appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// md_app holds the manifest meta-data Bundle that getMetaDataByKey, isDebug and
		// getDataAppId read.
		md_app = appInfo.metaData;
		tm = (TelephonyManager) app.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Flags 0 fetch only basic package info, which is enough for the name and version
			// getters.
			pckInfo = pm.getPackageInfo(app.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取网络运营商代码
	 * 
	 * @return
	 */
	public static String getOperators() {
		String operator = "unknown";
		String IMSI = getIMSI();
		// Prefix groups are tested in order and the first match wins; an empty IMSI matches none,
		// so the result is "unknown".
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
				|| IMSI.startsWith("46007") || IMSI.startsWith("46020")) {
			operator = "cm"; // 中国移动
		} else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
			operator = "unicom"; // 中国联通
		} else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
				|| IMSI.startsWith("46011")) {
			operator = "ct"; // 中国电信
		}
		return operator;
	}

	/**
	 * 获取IMSI信息
	 * 
	 * @return
	 */
	public static String getIMSI() {
		String subscriberId = tm.getSubscriberId();
		// Null becomes "", so getOperators' startsWith calls never receive null.
		return subscriberId == null ? "" : subscriberId;
	}
	
	/**
	 * @return the device's ANDROID_ID, with the known shared emulator/buggy value replaced.
	 */
	public static String getAndroidId(Context context) {
		String androidId = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
		// Only this exact value is replaced with a fixed sixteen-character string; any other
		// value, null included, is returned unchanged.
		if ("9774d56d682e549c".equals(androidId)) {
			androidId = "2222222222222222";
		}
		return androidId;
	}

	/**
	 * @return Application's label from the {@code PackageManager}.
	 */
	public static String getAppName() {
		return appInfo.loadLabel(pm).toString();
	}
	
	public static String getPackName() {
		return pckInfo.packageName;
	}

	/**
	 * 获取MetaData中的值
	 * 
	 * @param key : MetaData中定义的键
	 * @return
	 */
	public static String getMetaDataByKey(String key) {
		// Bundle.getString yields null when the key is missing or not a string.
		return md_app.getString(key);
	}
	
	public static String getSimSerNumber() {
		String snNo = tm.getSimSerialNumber();
		return snNo == null ? "" : snNo;
	}

	public static String getUUID(Context context) {
		String android_id = getAndroidId(context);
		// Capping this part at 16 characters means a 15-digit IMEI gives a 32-character result: 15
		// + 16 + "g".
		if (android_id.length() > 16) {
			android_id = android_id.substring(0, 16);
		}
		return getIMEI(context) + android_id + "g";
	}
	
	public static String getIMEI(Context context) {
		String imei = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// Without a device ID, the first 15 ANDROID_ID characters are used; a null or shorter ID
		// makes substring throw, and both that case and the listed value fall back to the fixed
		// 15-character placeholder.
		if (imei == null || imei.equals("")) {
			String android_id = Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID);
			if (!"9774d56d682e549c".equals(android_id)) {
				try {
					imei = android_id.substring(0, 15);
				} catch (Exception e) {
					e.printStackTrace();
					imei = "111111111111111";
				}
			} else {
				imei = "111111111111111";
			}
		}
		return imei;
	}
	
	public static boolean isDebug() {
		// getBoolean returns the default true when DEBUG is absent or not a boolean.
		return md_app.getBoolean("DEBUG", true); 
	}

	public static String getDataAppId() {
		return md_app.getString("DC_APPID"); 
	}

	/**
	 * Read from the OS build constants, so this needs no cached state.
	 */
	public static String getAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getModel(){
		return android.os.Build.MODEL;
	}

	/**
	 * @return Application's version code from the
	 *         {@code PackageManager}.
	 */
	public static int getVersionCode() {
		return pckInfo.versionCode;
	}

	/**
	 * @return Application's version name from the {@code PackageManager}.
	 */
	public static String getVersionName() {
		return pckInfo.versionName;
	}
}
