/*
 * Reads the email field from a password-reset response.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class ForgetPasswordResult implements ItemModel
{
	
	private String email;

	@Override
	public void fromJSON(JSONObject json, String payload)
	{
		if (json != null) {
			this.email = json.optString("email");
		}
	}

}
