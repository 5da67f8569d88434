/*
 * A single feed entry whose concrete model depends on its "type" key: "topic" builds a Topic and
 * "promotion" a PromotionData, and the whole item goes to that model's fromJSON.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class FeedItem implements Identifiable, ItemModel {

  public Identifiable item;

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public void fromJSON(JSONObject item, String category) {
    if (item != null) {
      
      // Any other or missing type leaves item as it was, which is null on a fresh instance.
      String type = item.optString("type");
      
      if ("topic".equals(type)) {
        this.item = new Topic();
        ((Topic)this.item).fromJSON(item, category);
      } else if("promotion".equals(type)){
        this.item = new PromotionData();
        ((PromotionData)this.item).fromJSON(item, category);
      }
    }
  }

}
