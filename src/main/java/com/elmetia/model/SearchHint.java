/*
 * A search suggestion with type and keyword. The item must be non-null, and only keyword has a
 * getter.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class SearchHint implements ItemModel {

  private String type;
  private String keyword;

  public String getKeyword(){
    return keyword;
  }

  @Override
  public void fromJSON(JSONObject item, String category) {
    type = item.optString("type");
    keyword = item.optString("keyword");
  }

}
