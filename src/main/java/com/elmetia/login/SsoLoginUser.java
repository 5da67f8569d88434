/*
 * Persists one login user as JSON encoded to Base64 under a single preference key, and reads it
 * back. save and load use the same field names. A failure on either side is logged and swallowed.
 */
package com.elmetia.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;

import org.json.JSONObject;

public class SsoLoginUser {

	public int loginType;
	public String username;
	public String password;
	public String snsType;
	public String snsUserId;
	public String gameUserId;
	public String nickname;
	public String phone;
	public String countryCode;

	/**
	 * Returns null when the key is absent or empty, or when decoding or parsing fails. Missing
	 * JSON keys come back as 0 or an empty string through optInt and optString.
	 */
	public static final SsoLoginUser load(Context context) {
		SsoLoginUser loginUser = null;
		try {
			SharedPreferences sp = PreferenceUtil.getPreferences(context);
			String content = sp.getString("kt_sso_login_user", null);
			if (!TextUtils.isEmpty(content)) {
				// Base64.DEFAULT on both sides keeps the line breaks that encodeToString inserts
				// decodable.
				byte[] data = Base64.decode(content, Base64.DEFAULT);
				JSONObject b64Obj = new JSONObject(new String(data, "utf-8"));
				loginUser = new SsoLoginUser();
				loginUser.loginType = b64Obj.optInt("loginType");
				loginUser.username  = b64Obj.optString("username");
				loginUser.password  = b64Obj.optString("password");
				loginUser.snsType   = b64Obj.optString("snsType");
				loginUser.snsUserId = b64Obj.optString("snsUserId");
				loginUser.gameUserId = b64Obj.optString("gameUserId");
				loginUser.nickname  = b64Obj.optString("nickname");
				loginUser.phone     = b64Obj.optString("phone");
				loginUser.countryCode = b64Obj.optString("countryCode");
			}
		} catch (Exception e) {
			KTLog.e(SsoLoginUser.class.getSimpleName(),"",e);
		}
		return loginUser;
	}

	public final void save(Context context) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("loginType", loginType);
			// JSONObject.put with a null value stores nothing, so a null field is simply absent
			// and load reads it back as an empty string.
			obj.put("username", username);
			obj.put("password", password);
			obj.put("snsType", snsType);
			obj.put("snsUserId", snsUserId);
			obj.put("gameUserId", gameUserId);
			obj.put("nickname", nickname);
			obj.put("phone", phone);
			obj.put("countryCode", countryCode);
			String content = obj.toString();
			String b64Code = Base64.encodeToString(content.getBytes("utf-8"), Base64.DEFAULT);

			// The preference is written only after encoding succeeds, so on an exception the
			// previously saved value is left untouched.
			PreferenceUtil.putString(context, "kt_sso_login_user", b64Code);

		} catch (Exception e) {
			KTLog.e(SsoLoginUser.class.getSimpleName(),"",e);
		}
	}
}
