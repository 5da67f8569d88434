/*
 * One leaderboard row. fromJSON reads it from the object that JsonUtils.findObject returns for the
 * root name and data, and toKTUser converts it into a KTUser. Ranks and scores are kept as
 * strings, and friendRank also serves as the key.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.JsonUtils;
import com.elmetia.model.Identifiable;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

public class Ranking implements Identifiable, ItemModel {
	public String friendRank;
	public String rank;
	public String userId;
	public String nickName;
	public String headUrl;
	public String score;
	public String scoreTag;
	public String loginUserId;
	public long originScore;
	public int gender;
	private int isFriend;
	private String city;
	private String province;
	private String country;

	@Override
	public String getKey() {
		return friendRank;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setUserId(userId);
		user.setNickname(nickName);
		user.setHeaderUrl(headUrl);
		user.setScore(score);
		// Prefers the global rank and falls back to friendRank when rank is empty. For example,
		// rank "" and friendRank "7" give 7, and both empty give 0.
		String rankStr = rank;
		if (TextUtils.isEmpty(rank)) {
			rankStr = friendRank;
		}
		long r = 0;
		if (!TextUtils.isEmpty(rankStr)) {
			// The chosen string must be a decimal long, because Long.parseLong throws
			// NumberFormatException otherwise.
			r = Long.parseLong(rankStr);

		}
		user.setRank(r);
		user.setScoreTag(scoreTag);
		user.setOriginScore(originScore);
		user.setGameUserId(loginUserId);
		user.setGender(gender);
		user.setCity(city);
		return user;
	}

	@Override
	public void fromJSON(JSONObject data, String root) {
		data = JsonUtils.findObject(root, data);
		// When findObject yields null, nothing is set and earlier values remain.
		if (data != null) {
			friendRank = data.optString("friend_rank");
			rank = data.optString("rank");
			score = data.optString("score");
			scoreTag = data.optString("score_tag");
			originScore = data.optLong("origin_score");
			userId = data.optString("user_id");
			nickName = data.optString("nick_name");
			headUrl = data.optString("head_url");
			loginUserId = data.optString("login_user_id");
			gender = data.optInt("gender");
			isFriend = data.optInt("is_friend");

			city = data.optString("city");
			province = data.optString("province");
			country = data.optString("country");

		}
	}

}
