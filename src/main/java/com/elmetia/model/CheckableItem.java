/*
 * Holds one user's profile. fromJSON or parse fills it from JSON, and toJson writes most fields
 * back under the same keys. merge folds another copy into this one and keeps the old value
 * wherever the incoming one is empty or not positive. The avatar is loaded lazily, and only for
 * the logged-in user: getAvatar starts loadAvatar and returns null until the load callback has
 * stored the bitmap and posted a "kt.avatar.changed" notification. copy and clone come from
 * Object.clone, so the copy shares snsList and avatar with the original.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckableItem implements Identifiable, ItemModel, Cloneable {

	public String userId;
	public String loginUserId; // 登录用户代号
	public int friendCount;
	public boolean official;
	public String nickname;
	public String username;
	public int gender = 0; // 用户性别
	public String email;
	public String headUrl; // 用户头像地址
	public String city;
	public int replyCount;
	public int topicCount;
	public int topicFollowCount;
	public int beLikedCount;
	public int favoriteCount;
	public long lastLikeDate; // 上次点赞的时间
	/**
	 * Set by fromJSON to lastLikeDate times 1000, for example 1500 gives 1500000.
	 */
	public long lastLikeMillis;
	public int password; // 大于0表示已设置密码
	public String userToken;
	/**
	 * Cached bitmap of the logged-in user's head image, filled by the load callback and dropped by
	 * clearAvatar.
	 */
	private Bitmap avatar;
	/**
	 * Guards loadAvatar against starting a second load while one is running; only a successful
	 * load callback resets it.
	 */
	private boolean avatarLoading;
	public boolean requireNickname;
	/**
	 * In fromJSON this equals the number of non-empty entries kept in snsList.
	 */
	public int snsCount;
	public String phoneNumber; // 登录用户的手机号信息
	public String phoneRegionCode; // 登录用户的手机区间号
	public boolean newRegistered; // 是否为新注册用户
	/**
	 * Maps each linked account name to its value; fromJSON clears and refills it, and toJson
	 * writes it under "sns_list".
	 */
	public Hashtable<String, String> snsList = new Hashtable<String, String>();
	public String snsType = null;
	public String platformLoginCode;
	public boolean chatActive;
	public String extra;
	public boolean isFriend;
	public boolean checked;
	public int level;
	public int userType;
	public String signature;
	public String snsNickname;
	public String reviewReason;
	public int emailStatus;
	
	public CheckableItem() {
		this.gender = 0;
	}

	/**
	 * Used by merge for counts: firstPositive(0, 5) gives 5 and firstPositive(3, 5) gives 3, so a
	 * zero or negative incoming count never replaces an existing one.
	 */
	private static int firstPositive(int a, int b) {
		return a > 0 ? a : b;
	}

	/**
	 * Builds a new instance and fills it with fromJSON using a null category, which fromJSON
	 * ignores.
	 */
	public static final CheckableItem parse(JSONObject json) {
		CheckableItem ret = new CheckableItem();
		ret.fromJSON(json, null);
		return ret;
	}

	/**
	 * Used by merge for strings: a null or "" first argument yields the second, so an empty
	 * incoming value keeps the current one.
	 */
	private static String firstNonEmpty(String a, String b) {
		return TextUtils.isEmpty(a) ? b : a;
	}

	/**
	 * Synchronized, so the avatarLoading check and set happen together. It requests the head image
	 * resized to ImageConfig.avatarSize on both sides, and does nothing when headUrl is empty.
	 */
	private synchronized void loadAvatar() {
		if (!avatarLoading && !TextUtils.isEmpty(headUrl)) {
			avatarLoading = true;
			BitmapCaches.getSmallCache().loadBitmap(StringUtils.resizeImageUrl(headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
					new BitmapLoadCallback() {
						@Override
						public void onLoadFailed(String info) {
						}

						// On a non-null bitmap this caches it and posts the bitmap as the
						// notification data, so listeners can redraw without calling getAvatar
						// again.
						@Override
						public void onLoaded(String info, Bitmap bmp) {
							if (bmp != null) {
								avatar = bmp;
								EventMessage msg = new EventMessage("kt.avatar.changed");
								msg.data = bmp;
								NotificationCenter.postNotification(msg);
							}
							avatarLoading = false;
						}
					});
		}
	}

	@Override
	public String getKey() {
		return userId;
	}

	/**
	 * Returns null for an unknown name or when snsList is null.
	 */
	public String getSns(String snsName) {
		return snsList != null ? snsList.get(snsName) : null;
	}

	/**
	 * Incoming non-empty strings and positive numbers win; fields not listed here, such as
	 * userToken, loginUserId, phone data and snsList, keep this object's values. A null user
	 * changes nothing.
	 */
	public void merge(CheckableItem user) {
		if (user != null) {
			headUrl = firstNonEmpty(user.headUrl, headUrl);
			nickname = firstNonEmpty(user.nickname, nickname);
			beLikedCount = firstPositive(user.beLikedCount, beLikedCount);
			favoriteCount = firstPositive(user.favoriteCount, favoriteCount);
			topicCount = firstPositive(user.topicCount, topicCount);
			city = firstNonEmpty(user.city, city);
			replyCount = firstPositive(user.replyCount, replyCount);
			email = firstNonEmpty(user.email, email);
			friendCount = firstPositive(user.friendCount, friendCount);
			gender = firstPositive(user.gender, gender);
			password = firstPositive(user.password, password);
			snsCount = firstPositive(user.snsCount, snsCount);
			username = firstNonEmpty(user.username, username);
			topicFollowCount = firstPositive(user.topicFollowCount, topicFollowCount);
			userId = firstNonEmpty(user.userId, userId);
			// These three booleans are copied without a check, so a false in user replaces a true
			// here.
			requireNickname = user.requireNickname;
			newRegistered = user.newRegistered;
			chatActive = user.chatActive;
			platformLoginCode = firstNonEmpty(user.platformLoginCode, platformLoginCode);

		}
	}

	/**
	 * Booleans are written as 1 or 0 and the friend count is nested as {"count": n}, matching how
	 * fromJSON reads them back. Fields such as official, level, userType and isFriend are not
	 * written, so fromJSON(toJson()) resets them to 0 or false.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_token", userToken);
			json.put("user_id", userId);
			json.put("nickname", nickname);
			json.put("username", username);
			json.put("gender", gender);
			json.put("email", email);
			json.put("head_url", headUrl);
			json.put("city", city);
			json.put("reply_count", replyCount);
			json.put("topic_count", topicCount);
			json.put("topic_follow_count", topicFollowCount);
			json.put("be_liked_count", beLikedCount);
			json.put("favorite_count", favoriteCount);
			json.put("password", password);
			json.put("last_like_date", (int) lastLikeDate);
			json.put("login_user_id", loginUserId);
			json.put("friends", new JSONObject().put("count", friendCount));
			json.put("require_nickname", requireNickname ? 1 : 0);
			json.put("phone_number", phoneNumber);
			json.put("phone_regioncode", phoneRegionCode);
			json.put("platform_login_code", platformLoginCode);
			json.put("chat_active", chatActive ? 1 : 0);
			json.put("signature", signature);
			json.put("sns_nickname", snsNickname);
			json.put("email_status", emailStatus);
			JSONObject snsListObj = new JSONObject();
			Enumeration<String> iter = snsList.keys();
			String key;
			while (iter.hasMoreElements()) {
				key = iter.nextElement();
				snsListObj.put(key, snsList.get(key));
			}
			json.put("sns_list", snsListObj);
			json.put("sns_type", snsType);
		} catch (JSONException e) {
			// On a JSONException the error is logged and the partly filled object is still
			// returned.
			KTLog.e("UserModel", "toJson failed", e);
		}

		return json;
	}

	/**
	 * Returns a new list, so callers can change it without touching snsList.
	 */
	public ArrayList<String> getSnsKeys() {
		Set<String> set = snsList.keySet();
		ArrayList<String> snsKeys = new ArrayList<String>();
		if (set != null) {
			for (Object o : set) {
				snsKeys.add((String) o);
			}
		}
		return snsKeys;
	}

	/**
	 * Delegates to copy, which catches CloneNotSupportedException itself; the class implements
	 * Cloneable, so super.clone succeeds.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * Returns null only if super.clone throws, after printing the stack trace.
	 */
	public CheckableItem copy() {
		CheckableItem newUserModel = null;
		try {
			newUserModel = (CheckableItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();

		}
		return newUserModel;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setCity(city);
		user.setGender(gender);
		user.setHeaderUrl(headUrl);
		user.setNickname(nickname);
		user.setUserId(userId);
		user.setGameUserId(loginUserId);
		user.setNeedPresentNickname(requireNickname);

		return user;
	}

	/**
	 * When logged in, this dereferences the login user's userId, so that id must be non-null; when
	 * logged out it returns false without a lookup.
	 */
	public boolean isCurrentUser() {
		if (LoginManager.isLoggedIn()) {
			return LoginManager.getLoginUser().userId.equals(userId);
		}
		return false;
	}

	/**
	 * A null item leaves all fields unchanged. Otherwise optString turns missing strings into "",
	 * so string fields are never null after parsing, and missing numbers become 0.
	 */
	@Override
	public void fromJSON(JSONObject item, String category) {
		if (item != null) {
			userId = item.optString("user_id");
			official = item.optInt("official") > 0;
			nickname = item.optString("nickname");
			if (!TextUtils.isEmpty(nickname)) {
				nickname = nickname.trim();
			}
			username = item.optString("username");
			// Gender values of 3 or more map to 0, for example 3 gives 0 while 2 stays 2.
			int g = item.optInt("gender");
			gender = g >= 3 ? 0 : g;
			email = item.optString("email");
			headUrl = item.optString("head_url");
			requireNickname = item.optInt("require_nickname") > 0;

			city = item.optString("city");
			replyCount = item.optInt("reply_count");
			topicCount = item.optInt("topic_count");
			topicFollowCount = item.optInt("topic_follow_count");
			beLikedCount = item.optInt("be_liked_count");
			favoriteCount = item.optInt("favorite_count");
			lastLikeDate = item.optLong("last_like_date");
			lastLikeMillis = 1000 * lastLikeDate;
			userToken = item.optString("user_token");
			password = item.optInt("password");
			loginUserId = item.optString("login_user_id");
			phoneNumber = item.optString("phone_number");
			phoneRegionCode = item.optString("phone_regioncode");
			newRegistered = item.optInt("new_registered") > 0 ? true : false;
			platformLoginCode = item.optString("platform_login_code");
			chatActive = item.optInt("chat_active") > 0 ? true : false;
			isFriend = item.optInt("is_friend") > 0;
			level = item.optInt("level");
			userType = item.optInt("user_type");
			signature = item.optString("signature");
			snsNickname = item.optString("sns_nickname");
			reviewReason = item.optString("review_reason");
			emailStatus = item.optInt("email_status");

			// The cast requires "friends", when present, to be a JSON object. When it is absent,
			// friendCount keeps its earlier value.
			JSONObject friends = (JSONObject) item.opt("friends");
			if (friends != null) {
				friendCount = friends.optInt("count");
			}
			// Clearing first means keys from an earlier parse do not linger.
			snsList.clear();
			snsType = item.optString("sns_type");
			JSONObject snsListObj = item.optJSONObject("sns_list");
			if (snsListObj != null && snsListObj.length() > 0) {
				Iterator<String> iter = snsListObj.keys();
				String key;
				while (iter.hasNext()) {
					key = iter.next();
					String value = snsListObj.optString(key);
					// Empty values are dropped, so {"a":"x","b":""} keeps only "a" and gives
					// snsCount 1.
					if (!TextUtils.isEmpty(value)) {
						snsList.put(key, value);
					}
				}
			}
			snsCount = snsList.size();

		}
	}

	/**
	 * For any user other than the logged-in one this always returns null. For the logged-in user
	 * the first call starts a load and returns null, and later calls return the cached bitmap once
	 * it has arrived.
	 */
	public Bitmap getAvatar() {
		if (isCurrentUser()) {
			if (avatar != null) {
				return avatar;
			} else {
				this.loadAvatar();
			}
		}

		return null;
	}

	/**
	 * The next getAvatar call for the logged-in user then starts a fresh load.
	 */
	public void clearAvatar() {
		this.avatar = null;
	}

	public boolean hasPassword() {
		return password > 0;
	}

	/**
	 * Returns the same JSON text that toJson builds.
	 */
	@Override
	public String toString(){
		return this.toJson().toString();
	}
}
