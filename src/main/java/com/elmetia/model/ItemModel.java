/*
 * Contract for models that fill themselves from a JSON object, with a payload hint that some
 * implementations use.
 */
package com.elmetia.model;

import org.json.JSONObject;

public interface ItemModel
{
	void fromJSON(JSONObject json, String payload);
}
