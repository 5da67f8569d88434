/*
 * A user summary together with the games that user authorized. fromJSON reads the profile strings
 * and turns each authorized_games element into an AuthorizedGame, and getters expose the id, head
 * URL and game list.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class ImageStrip implements Identifiable, ItemModel {
	private String userId;
	private String nickname;
	private String headUrl;
	private String username;
	private ArrayList<AuthorizedGame> authorizedGames;

	@Override
	public String getKey() {
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public ArrayList<AuthorizedGame> getAuthorizedGames() {
		return authorizedGames;
	}

	/**
	 * The item must be non-null, since it is read with no null check. authorizedGames is rebuilt
	 * on every call and is an empty list when the array is missing.
	 */
	@Override
	public void fromJSON(JSONObject item, String category) {
		userId = item.optString("user_id");
		nickname = item.optString("nickname");
		headUrl = item.optString("head_url");
		username = item.optString("username");

		JSONArray authorizedArr = item.optJSONArray("authorized_games");
		AuthorizedGame game;
		int len = authorizedArr == null ? 0 : authorizedArr.length();
		authorizedGames = new ArrayList<AuthorizedGame>();
		for (int i = 0; i < len; i++) {
			game = new AuthorizedGame();
			// Each game is parsed with a null category, so AuthorizedGame looks its fields up
			// through JsonUtils.findObject with null.
			game.fromJSON(authorizedArr.optJSONObject(i), null);
			authorizedGames.add(game);
		}
	}
}
