/*
 * Independent static helpers. The badge count is kept as a string in BADGE_FILE under a key per
 * logged-in user. isFastClick keeps one process-wide click time. The input checks return booleans,
 * and the password check also shows a toast. getBindEmailReward reads FeatureSwitch.rawJson.
 */
package com.elmetia.tools;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.ids.StringIds;

import org.json.JSONObject;

/**
 * Small community helpers: times, the friend-request badge, input checks, click throttling.
 */
public class Tools {

	/** The store MyFriendsPage also writes the request count to. */
	private static final String BADGE_FILE = "rms_community_datacache_type";
	private static final String BADGE_KEY = "rms_community_datacache_name_friendship_request_count";

	/**
	 * Shared by all callers, so a click anywhere counts toward the half-second window.
	 */
	private static long lastClickTime;

	/**
	 * A past moment as relative text, e.g. "5 minutes ago".
	 */
	public static String formatTime(Context context, long timeMillis) {
		// Measured against now, with a resolution of minutes.
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * A remaining time in seconds as "H:MM:SS", led by the days when there are any ("2d 3:04:05");
	 * null for a negative time.
	 */
	public static String formatTime(long seconds) {
		if (seconds < 0) {
			return null;
		}
		long days = seconds / 86400;
		// Example: 93784 gives days 1 and a clock of "2:03:04", so the result is "1d 2:03:04".
		String clock = String.format("%d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return days > 0 ? days + "d " + clock : clock;
	}

	private static String badgeKey() {
		CheckableItem user = LoginManager.getLoginUser();
		// With no logged-in user the bare key is used, so counts stay separate per user.
		return BADGE_KEY + (user == null ? "" : user.userId);
	}

	/**
	 * The number of friend requests waiting for the logged-in user.
	 */
	public static int getBadgeCount(Context context) {
		// Stored as a string, so text that cannot be parsed reads as 0.
		String count = PreferenceUtil.getString(context, BADGE_FILE, badgeKey(), "0");
		try {
			return Integer.parseInt(count);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void setBadgeCount(Context context, int count) {
		// Negative counts are stored as 0.
		PreferenceUtil.putString(context, BADGE_FILE, badgeKey(), String.valueOf(Math.max(0, count)));
	}

	/**
	 * True for a second click within half a second of the last one, which callers ignore.
	 */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		// Clicks at 0, 400 and 800 ms: 400 is fast, and 800 is not, because only accepted clicks
		// update lastClickTime.
		if (now - lastClickTime < 500) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * Length counting each non-ASCII character (e.g. Chinese) as two.
	 */
	public static int textLength(String text) {
		if (text == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			// Counts UTF-16 units, so "ab张" gives 4 and a surrogate pair gives 4.
			length += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/**
	 * A password must be 6 to 18 long (by textLength); otherwise a toast says so.
	 */
	public static boolean isValidPassword(Context context, String password) {
		int length = textLength(password);
		// For example, "张三四" has length 6 and passes.
		if (length < 6 || length > 18) {
			// The limits are formatted into the message text.
			StringUtils.showToast(StringUtils.format(context.getString(StringIds.passwordLengthFormat), 6, 18));
			return false;
		}
		return true;
	}

	/**
	 * A phone number: 5 to 20 digits.
	 */
	public static boolean isValidPhone(Context context, String phone) {
		// Digits only: a leading "+" or any spaces fail.
		return phone != null && phone.matches("[0-9]{5,20}");
	}

	/**
	 * The SNS the user last logged in with, or "" when none.
	 */
	public static String getPreferredSns() {
		Context context = com.elmetia.core.AppContext.getContext();
		// Gives "" when there is no context or nothing has been stored.
		return context == null ? "" : PreferenceUtil.getPreferences(context).getString("kt_preferred_sns", "");
	}

	/**
	 * The reward for binding an email, from base info "bind_email_reward"; null when none.
	 */
	public static JSONObject getBindEmailReward() {
		if (TextUtils.isEmpty(FeatureSwitch.rawJson)) {
			return null;
		}
		try {
			// optJSONObject gives null when the key is missing or is not an object, and any parse
			// error also gives null.
			return new JSONObject(FeatureSwitch.rawJson).optJSONObject("bind_email_reward");
		} catch (Exception e) {
			return null;
		}
	}
}
