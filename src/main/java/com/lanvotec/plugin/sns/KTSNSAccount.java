/*
 * An immutable pair of SNS type and user id; toSNSUser builds a user with gender 0, no name, city
 * or avatars.
 */
package com.lanvotec.plugin.sns;

/**
 * The account an SNS authorization returns: which SNS and whose id. The profile comes later, from
 * KTSNS.requestUserInfo.
 */
public class KTSNSAccount {

	private final String snsType;
	private final String userId;

	public KTSNSAccount(String snsType, String userId) {
		this.snsType = snsType;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public KTSNSUser toSNSUser() {
		return new KTSNSUser(snsType, userId, null, 0, null, null, null);
	}
}
