package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

/**
 * Wraps a string as its own key. fromJSON is a no-op, so the value only comes from the
 * constructor.
 */
public class TextValue implements Identifiable,	ItemModel {
	public TextValue(String text) {
		this.value = text;
	}

	public String value;
	
	@Override
	public String getKey() {
		return value;
	}

	@Override
	public void fromJSON(JSONObject json, String payload) {
		
	}

}
