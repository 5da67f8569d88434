/*
 * Holds a message id and link scheme read from a nested "contents" object.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class MessageLink implements Identifiable, ItemModel
{

	public int msgId;
	public String linkScheme;
	
	@Override
	public void fromJSON(JSONObject json, String payload)
	{
		// Expects json and its "contents" object to be non-null; otherwise the calls below throw.
		JSONObject contents =  json.optJSONObject("contents");
		msgId = contents.optInt("msg_id");
		linkScheme = contents.optString("link_schems");
	}

	@Override
	public String getKey()
	{
		return null;
	}

}
