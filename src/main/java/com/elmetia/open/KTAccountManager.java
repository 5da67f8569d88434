/*
 * Serves only as a namespace for the account callback interfaces, with no state or methods of its
 * own; three callbacks pass a success flag with a KTUser and a KTError, while the status callback
 * passes only loggedIn and the user.
 */
package com.elmetia.open;

/**
 * 账号相关接口的回调监听者
 */
public class KTAccountManager {

	/**
	 * 登录结果的回调监听者
	 */
	public interface KTLoginListener {
		public void onLoginResult(boolean succeeded, KTUser user, KTError error);
	}

	/**
	 * 以游戏用户id登录的结果的回调监听者
	 */
	public interface KTGameUserLoginListener {
		public void onLoginResult(boolean succeeded, String gameUserId, KTUser user, KTError error);
	}

	/**
	 * 设置昵称的结果的回调监听者
	 */
	public interface OnSetNicknameListener {
		public void onSetNicknameResult(boolean succeeded, String nickname, KTUser user, KTError error);
	}

	/**
	 * 登录状态变化（登录、注销）的回调监听者
	 */
	public interface OnLoginStatusChangedListener {
		public void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}
}
