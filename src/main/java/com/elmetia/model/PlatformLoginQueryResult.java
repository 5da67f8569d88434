/*
 * Reads a platform-login query result: a selection token and a list of games, each filled through
 * GameItem.fromJSON.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformLoginQueryResult implements Identifiable, ItemModel {

    private ArrayList<GameItem> games;

    private String selectToken;

    @Override
    public String getKey() {
        return null;
    }

    public String getSelectToken() {
        return selectToken;
    }

    public ArrayList<GameItem> getGames() {
        return games;
    }

    @Override
    public void fromJSON(JSONObject json, String payload) {
        // json must be non-null; it is read without a check.
        selectToken = json.optString("select_token");

        JSONArray jsonGamesArray = json.optJSONArray("games");
        int gameCount = jsonGamesArray == null ? 0 : jsonGamesArray.length();
        // The list is recreated on each call. A missing array gives an empty list, not null.
        games = new ArrayList<GameItem>();

        for (int i = 0; i < gameCount; i++) {
            GameItem game = new GameItem();
            JSONObject gameInfo = jsonGamesArray.optJSONObject(i);
            // A non-object element passes null to GameItem.fromJSON, and no payload is given.
            game.fromJSON(gameInfo, null);
            games.add(game);
        }
    }

}
