/*
 * Holds success_count from a friendship request reply. A null item leaves it unchanged, and a
 * missing key sets it to 0.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class FriendshipRequestResult implements ItemModel {

  public int successCount;

  @Override
  public void fromJSON(JSONObject item, String category) {
    if(item!=null){
      successCount =item.optInt("success_count");
      
    }
  }

}
