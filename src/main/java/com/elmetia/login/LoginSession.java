/*
 * Mutable holder for the state of one login session, with its options, retry count, result flags,
 * error code, dialog host, controller and listener. autoLogin, rememberPassword and enabled start
 * as true, and retryCount starts at 0.
 */
package com.elmetia.login;

import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogHost;
import com.elmetia.open.KTAccountManager;

/**
 *  保存当前session登录信息
 **/
public class LoginSession {
	public boolean                    autoLogin        = true;  //是否自动登录
	public boolean                    rememberPassword = true;  //是否记住密码
	public boolean                    enabled          = true;  //是否可用
	public int                        retryCount       = 0;
	public DialogHost                 sessionInfo;
	public boolean                    loggedIn;
	public int                        errorCode;
	public boolean                    tokenExpired;     //登录令牌已过期
	public BaseViewController         account;
	public KTAccountManager.KTLoginListener loginListener;
	public Object                     tag;
}
