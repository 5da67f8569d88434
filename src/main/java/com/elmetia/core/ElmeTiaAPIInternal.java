/*
 * Groups internal callback interfaces; the one here reports the outcome of a password reset, with
 * the phone and any error.
 */
package com.elmetia.core;

import com.elmetia.open.KTError;

/**
 * 内部接口的回调监听者
 */
public class ElmeTiaAPIInternal {

	/**
	 * 找回密码的结果的回调监听者
	 */
	public interface OnResetPasswordListener {
		public void onResetPasswordResult(boolean succeeded, String phone, KTError error);
	}
}
