/*
 * A checkable user row whose key is the inherited userId. fromJSON fills the inherited user fields
 * plus distance and a friend flag, and clamps unknown gender codes to 0.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class CheckableRow extends CheckableItem implements ItemModel, Identifiable {
	
    /**
     * @see com.elmetia.model.Identifiable#getKey()
     */
    @Override
    public String getKey() {
        return userId;
    }

    public Long distance;
    
	public int isFriend;
    
    /**
     * A separate CheckableItem; fromJSON writes the inherited fields, not this one.
     */
    public CheckableItem profile;
    
	public CheckableRow() {
		this.profile = new CheckableItem();
	}
    /**
     * @see com.elmetia.model.ItemModel#fromJSON(org.json.JSONObject, java.lang.String)
     */
    @Override
    public void fromJSON(JSONObject json, String payload) {
        if (json != null) {
        	this.distance = json.optLong("distance");
        	this.isFriend = json.optInt("is_friend");
        	this.userId = json.optString("user_id");
        	this.nickname = json.optString("nickname");
        	this.username = json.optString("username");
        	int g = json.optInt("gender");
        	// Codes 3 and above are reset to 0. For example, 5 becomes 0, while 2 is kept, and so
        	// is a negative value.
        	if(g >= 3)
        	{
        		g = 0;
        	}
        	this.gender = g;
        	this.headUrl = json.optString("head_url");
        	this.userType = json.optInt("user_type");
        }
    }

}
