/*
 * Sends a login event to analytics through one lazily created shared instance: each SNS login
 * becomes a single "elmetia_login_sns" event whose only parameter is the SNS type.
 */
package com.elmetia.core;

import com.elmetia.analytics.Analytics;

import java.util.HashMap;

/**
 * Reports logins to analytics.
 */
public class LoginTracker {
	private static LoginTracker instance;

	public static synchronized LoginTracker getInstance() {
		if (instance == null) {
			instance = new LoginTracker();
		}
		return instance;
	}

	public void onSnsLogin(Object user, String snsType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sns", snsType);
		Analytics.trackEvent(AppContext.getContext(), "elmetia_login_sns", params);
	}
}
