package com.elmetia.model;

import org.json.JSONObject;

/**
 * Does nothing in fromJSON; it stands for responses whose body is not read.
 */
public class ResultData implements ItemModel {
	 
	@Override
	public void fromJSON(JSONObject json, String payload) {
		
	}

}
