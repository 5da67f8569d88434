/*
 * A game listing entry with id, name, description and icon and download URLs. parse creates one
 * and fills it through load, which calls fromJSON with an empty category that fromJSON does not
 * use.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class GameItem implements Identifiable, ItemModel {
  public String id;
  public String name;
  public String description;
  public String iconUrl;
  public String downloadUrl;

  public static final GameItem parse(JSONObject json) {
    GameItem ret = new GameItem();
    ret.load(json);
    return ret;
  }

  void load(JSONObject data) {
    fromJSON(data, "");
  }

  @Override
  public String getKey() {
    return id;
  }

  /**
   * The item must be non-null, because this method reads it with no null check; missing keys
   * become "".
   */
  @Override
  public void fromJSON(JSONObject item, String category) {
    id = item.optString("id");
    name = item.optString("name");
    description = item.optString("description");
    iconUrl = item.optString("icon_url");
    downloadUrl = item.optString("download_url");
  }

}
