package com.elmetia.model;

import org.json.JSONObject;

/**
 * Holds the friendship status code from a relationship query.
 */
public class FriendshipInfo implements ItemModel {

	public int status;
	
	@Override
	public void fromJSON(JSONObject json, String payload)
	{
		if(json != null)
		{
			this.status = json.optInt("status");
		}
	}

}
