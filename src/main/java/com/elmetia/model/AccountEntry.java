/*
 * Tracks the security verification state of one saved account. It allows two failed verifications;
 * the second failure disables the entry and starts a new verification through SsoManager. After 24
 * hours the disable counts as expired, and toJson/fromJSON persist the user, the counter and the
 * disable time.
 */
package com.elmetia.model;

import android.content.Context;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.login.SsoManager;

import org.json.JSONObject;

public class AccountEntry implements ItemModel {

	public CheckableItem user;

	/**
	 * Remaining verification attempts; 0 marks the entry as disabled.
	 */
	private int securityVerifyCount = 2;

	/**
	 * Epoch milliseconds when the entry was disabled. A value of 0 makes isExpired true, as if the
	 * disable were long over.
	 */
	private long disabledTime;

	private void disable(Context context, boolean startVerify) {
		disabledTime = System.currentTimeMillis();
		securityVerifyCount = 0;
		if (startVerify) {
			startVerify(context);
		}

		// Posted after the counter is zeroed, so receivers of "kt.sso.disabled" see the disabled
		// state; the entry itself is the message data.
		EventMessage message = new EventMessage("kt.sso.disabled");
		message.data = this;
		NotificationCenter.postNotification(message);
	}

	private void startVerify(Context context) {
		SsoManager.updateAccount(context, this);
	}

	public void reset(Context context) {
		securityVerifyCount = 2;
		disabledTime = 0;
		startVerify(context);
	}

	public boolean isExpired() {
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, so an entry disabled at time T expires only after T
		// plus one day.
		return System.currentTimeMillis() > disabledTime + 24 * 60 * 60 * 1000 ;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			if (user != null) {
				json.put("user", user.toJson());
			}
			json.put("disabled_time", disabledTime);
			json.put("security_verify_count", securityVerifyCount);
			return json;
		} catch (Exception e) {
			KTLog.d("KTSSOUser", "", e);
		}
		return null;
	}

	public void onVerifyFailed(Context context) {
		// Starting from 2, the first failure leaves 1 and retries, and the second reaches 0 and
		// disables.
		securityVerifyCount--;
		if (securityVerifyCount <= 0) {
			disable(context, true);
		} else {
			startVerify(context);
		}
	}

	public int getVerifyCount() {
		return securityVerifyCount;
	}
	
	public void resetCounters() {
		securityVerifyCount = 2;
		disabledTime = 0;
	}

	@Override
	public void fromJSON(JSONObject json, String payload) {
		if (json != null) {
			user = new CheckableItem();
			JSONObject userJson = json.optJSONObject("user");
			user.fromJSON(userJson, payload);
			disabledTime = json.optLong("disabled_time");
			securityVerifyCount = json.optInt("security_verify_count");
			
			// Inside the 24-hour window the counter is forced to 0, whatever was saved. After the
			// window, a saved 0 becomes 2 and any other saved count is kept.
			if (!isExpired()) {
				securityVerifyCount = 0;
			}
			
			if (isExpired() && securityVerifyCount == 0) {
				securityVerifyCount = 2; 
			}
		}
	}
}
