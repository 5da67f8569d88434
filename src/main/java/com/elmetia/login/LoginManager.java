/*
 * Keeps the process-wide signed-in account in static state and drives every way of signing in:
 * phone and password, phone and code, social-network accounts, game user ids and code types. Each
 * entry point saves an SsoLoginUser snapshot when recording is on, then starts an AccountApi
 * request whose callback goes through handleLoginResult. handleLoginResult stores last-login
 * hints, switches the current user through updateLoginUser and then answers the caller's listener.
 * updateLoginUser is the only place that changes loginUser; it persists the user as Base64 JSON,
 * posts login, logout and avatar notifications and forwards status to the registered listener on
 * the main thread. loginWithPortalCheck opens the login dialog through a main-thread handler and
 * uses LoginDismissObserver to report the result only when the dialog is dismissed.
 */
package com.elmetia.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountSwitchFragment;
import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.Country;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTAccountManager.KTGameUserLoginListener;
import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.open.KTAccountManager.OnSetNicknameListener;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.controller.BaseViewController;
import com.elmetia.widget.LoginDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginManager {
	
	//тип соцсети последнего привязанного аккаунта, при выходе у её плагина сбрасывается авторизация
	private static String snsPluginName;
	
	//меняется, когда логиниться 
	private static CheckableItem loginUser;
	/**
	 * Last dialog shown by showLoginDialog; while it is showing, further showLoginDialog calls
	 * return early. It is never reset here, so the guard relies on isShowing.
	 */
	static EventDialog loginDialog;
	/**
	 * When true, the login entry points save an SsoLoginUser snapshot before their request, and
	 * showLoginDialog always picks the social-login page.
	 */
	private static boolean recordingEnabled;
	
	/**
	 * A single slot, so setting a new listener replaces the old one. notifyLoginStatus reads it
	 * when its posted message runs, not when the message is posted.
	 */
	private static KTAccountManager.OnLoginStatusChangedListener statusListener;
	
	//идентификатор пользователя для игры
	private static String gameUserId;
	
	/**
	 * Returns the int from AccountApi.loginByPhone unchanged. country.subtitle is sent as the
	 * region code and also recorded as countryCode, so country must be non-null. The snapshot is
	 * saved before the request starts, whatever the outcome.
	 */
	public static final int loginWithAccount(Country country, String username, String password, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser(); //запись логина
			loginUser.loginType = 5;
			loginUser.phone = username;
			loginUser.password = password;
			loginUser.countryCode = country.subtitle;
			loginUser.save(AppContext.getContext());
		}
		//апи к аккаунту, логиниться по номеру телефона 
		return AccountApi.loginByPhone(country.subtitle, username, password, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, listener);
            }
        }); 
	}
	
	//логин по аккаунту с токеном
	public static final int loginWithAccountAndToken(Country country, String username, String password, String token, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 5;
			loginUser.phone = username;
			loginUser.password = password;
			loginUser.countryCode = country.subtitle;
			loginUser.save(AppContext.getContext());
		}
		// Takes the same inputs plus a token but goes through registerByPhone; success is still
		// handled like a login, so the new account becomes the current user.
		return AccountApi.registerByPhone(country.subtitle, username, password, token, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, listener);
            }
        }); 
	}
	
	//логин через соцсеть
	public static final int loginWithSns(String snsType, KTSNSUser sns, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 3;
			loginUser.snsType = snsType;
			loginUser.snsUserId = sns.getUserId();
			loginUser.save(AppContext.getContext());
		}
		// Captured once so that the callback can tag any error with the SNS user id.
		final String snsUserId = sns.getUserId();
		return AccountApi.loginBySns(snsType, snsUserId, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	// On failure data is the KTError; its context is set to the SNS user id before
            	// handleLoginResult passes it on, so the caller can tell which SNS account failed.
            	if (data != null) {
            		((KTError) data).context = snsUserId;
            	}
            	handleLoginResult(success, result, data, listener);
            	if (success) {
            		// Profile sync gets a copy of the returned user, so fields it sets before the
            		// profile request do not touch the stored loginUser. With forceSync false, a
            		// nickname-only push happens only when the account requires a nickname.
            		syncSnsProfile(((CheckableItem) result).copy(), sns, false);
            	}
            }
        });
	}
	
	//привязка соцсети к аккаунту
	public static final int bindSnsAccount(String type, KTSNSUser sns, String targetUserName, final boolean syncProfile, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 3;
			loginUser.snsType = type;
			loginUser.snsUserId = sns.getUserId();
			loginUser.nickname = targetUserName;
			loginUser.save(AppContext.getContext());
		}
		return AccountApi.registerBySns(targetUserName, sns.getUserId(), type, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	// The copy is taken before handleLoginResult makes result the current user, so
            	// syncSnsProfile later edits a detached object.
            	final CheckableItem user = success ? ((CheckableItem) result).copy() : null;
            	handleLoginResult(success, result, data, listener);
            	
            	// forceSync true makes syncSnsProfile push the SNS nickname even when the account
            	// does not require one.
            	if (success && syncProfile) {
            		syncSnsProfile(user, sns, true);
            	}
            }
        });
	}
	
	public static final int loginWithGameUser(final String gameUserId, final KTGameUserLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 4;
			loginUser.gameUserId = gameUserId;
			loginUser.save(AppContext.getContext());
		}
		
		// Adapter that adds the game user id to the caller's callback, so that handleLoginResult's
		// plain KTLoginListener call can reach a KTGameUserLoginListener.
		KTAccountManager.KTLoginListener l = new KTAccountManager.KTLoginListener() {

			@Override
			public void onLoginResult(boolean succeeded, KTUser user,
					KTError error) {
				if (listener != null) {
					listener.onLoginResult(succeeded, gameUserId, user, error);
				}
			}
		};
		return AccountApi.loginByGame(gameUserId, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, l);
            	if (success) {
            		CheckableItem user = (CheckableItem)result;
            		// Only game-user logins post the register-dispatch notification. By this point
            		// handleLoginResult has already posted kt.register for the same newly
            		// registered user.
            		if (user.newRegistered) {
            			NotificationCenter.postNotification("kt.register.dispatch");
            		}
            	}
            }
        });
	}
	
	/**
	 * The phone number and verify code are recorded as username and password with loginType 2, the
	 * same shape registerWithPhone records.
	 */
	public static final int loginWithPhone(String phoneNumber, String verifyCode, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 2;
			loginUser.username = phoneNumber;
			loginUser.password = verifyCode;
			loginUser.save(AppContext.getContext());
		}
		return AccountApi.loginByNickname(phoneNumber, verifyCode, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, listener);
            }
        });
	}
	
	/**
	 * Registration shares handleLoginResult with login. A successful registration therefore also
	 * signs the new user in and, when the server sets newRegistered, posts kt.register.
	 */
	public static final int registerWithPhone(String phoneNumber, String verifyCode, final KTLoginListener listener) {
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 2;
			loginUser.username = phoneNumber;
			loginUser.password = verifyCode;
			loginUser.save(AppContext.getContext());
		}
		return AccountApi.registerByNickname(phoneNumber, verifyCode, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, listener);
            }
        });
	}
	
	/**
	 * Unlike the other entry points, this one saves no SsoLoginUser even when recording is
	 * enabled.
	 */
	public static final int loginWithCodeType(String verifyCode, String phoneNumber, int codeType, final KTLoginListener listener) {
		return AccountApi.loginByPlatformGameAccess(verifyCode, phoneNumber, codeType, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	
            	handleLoginResult(success, result, data, listener);
            }
        });
	}
	
	/**
	 * Leaves login state untouched; it only relays success, or the KTError taken from data, and
	 * echoes the phone number back. Nothing is reported when listener is null, and the request's
	 * int result is discarded.
	 */
	public static final void resetPassword(final String phoneNumer, final OnResetPasswordListener listener) {
		AccountApi.forgetPassword(phoneNumer, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	if (listener != null) {
            		if (success) {
            			listener.onResetPasswordResult(true, phoneNumer, null);
            		} else {
            			final KTError error = (KTError) data;
            			listener.onResetPasswordResult(false, phoneNumer, error);
            		}
            	}
            }
        });
	}

	/**
	 * A two-step flow: the SNS plugin authorizes on the device, then the account it yields is sent
	 * through loginWithSns. Plugin failures never reach the server; notifyPluginError turns them
	 * into a KTError.
	 */
	public static final void authorizeSns(final String snsType, final KTLoginListener listener) {
		
		KTSNS.authorize(AppContext.getContext(), snsType, new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSAccount snsAccount = (KTSNSAccount) result;
				if (snsAccount != null) {
					LoginManager.loginWithSns(snsType, snsAccount.toSNSUser(), listener);
				} else {
					// result is null in this branch, so error is null and notifyPluginError
					// reports its generic SNS Plugin Error.
					KTPluginError error = (KTPluginError) result;
					LoginManager.notifyPluginError(error, listener);
        		}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				LoginManager.notifyPluginError(error, listener);
			}
		});
	}
	
	/**
	 * Same authorization step as authorizeSns, but the account is bound to targetUserName through
	 * bindSnsAccount, with includeSnsProfile passed as its syncProfile flag.
	 */
	public static final void authorizeSnsAndBind(final String snsType, final String targetUserName, final boolean includeSnsProfile, final KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType, new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSAccount snsAccount = (KTSNSAccount) result;
				if (snsAccount != null) {
					LoginManager.bindSnsAccount(snsType, snsAccount.toSNSUser(), targetUserName, includeSnsProfile, listener);
				} else {
					KTPluginError error = (KTPluginError) result;
					LoginManager.notifyPluginError(error, listener);
        		}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				LoginManager.notifyPluginError(error, listener);
			}
		});
	}
	
	/**
	 * Only the SNS user id goes to linkSnsAccount, which logs in or registers on the server. On
	 * success it remembers snsType, so logout can later clear that plugin's authorization.
	 */
	public static final void authorizeSnsAndLogin(final String snsType, final KTLoginListener listener) {
		KTSNS.authorize(AppContext.getContext(), snsType, new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSAccount snsAccount = (KTSNSAccount) result;
				if (snsAccount != null) {
					LoginManager.linkSnsAccount(snsType, snsAccount.getUserId(), listener);
				} else {
					KTPluginError error = (KTPluginError) result;
					LoginManager.notifyPluginError(error, listener);
        		}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				LoginManager.notifyPluginError(error, listener);
			}
		});
	}
	
	/**
	 * Copies description, failure reason, recovery suggestion and code from the plugin error. A
	 * null plugin error yields a fixed placeholder KTError with no code set here. Either way the
	 * listener gets failure and a null user.
	 */
	private static final void notifyPluginError(KTPluginError error, KTLoginListener listener) {
		if (listener != null) {
			if (error != null) {
				KTError e = new KTError(error.description, error.failureReason, error.recoverySuggestion);
				e.code = error.code;
				listener.onLoginResult(false, null, e);
			} else {
				KTError e = new KTError("SNS Plugin Error", "SNS Plugin Error", "SNS Plugin Error");
				listener.onLoginResult(false, null, e);
			}
		}
	}
	
	/**
	 * Passes false so that the user just read from preferences is not written straight back.
	 * Because loginUser starts null, a stored user still posts kt.login and a status change. Saved
	 * accounts are then loaded in the background.
	 */
	public static final void restoreLogin(Context context) {
		updateLoginUser(loadLoginUser(context), false);
		SsoManager.loadAccountsAsync(context, false, null);
	}
	
	/**
	 * Always passes isLogin true.
	 */
	public static void finishLoginRegister(Context context, LoginSession loginSettings, BaseViewController account) {
		finishLogin(context, loginSettings, account, true);
	}
	
	public static void finishLogin(Context context, LoginSession loginSettings, BaseViewController account, boolean isLogin) {
		
		// Posted first, even when isLogin is false, so observers learn that the flow ended in
		// every case.
		NotificationCenter.postNotification("kt.loginregister.finish");
		if (isLogin) {
			// A session with retryCount 1 and a dialog only closes the dialog;
			// loginWithPortalCheck builds such sessions, and showLoginDialog fills in the dialog.
			// The listener is not called on this path.
			if (loginSettings.retryCount == 1 && loginSettings.sessionInfo != null) {
				loginSettings.sessionInfo.close(context);
			} else {
				// Otherwise the page is resumed and the listener is told of success with the
				// current loginUser, which must be non-null at this point.
				account.resumePage(context);
				if (loginSettings.loginListener != null) {
					loginSettings.loginListener.onLoginResult(true, LoginManager.getLoginUser().toKTUser(), null);
				}
			}
		}
	}

	public static void showLoginDialog(final LoginSession loginSettings) {
		
		// A second request while a dialog is visible is dropped, and that session's listener gets
		// no answer from here.
		if (loginDialog != null && loginDialog.isShowing()) {
			return;
		}
		final Context context = AppContext.getContext();
		
		Resources res = context.getResources();
		// The panel scale is the ratio of two integer resources; for example, 3 and 4 give 0.75.
		// The float cast keeps the division from truncating to 0.
		PanelLayout.scale = res.getInteger(R.integer.kt_panel_scale_numerator) / 
				(float)res.getInteger(R.integer.kt_panel_scale_denominator);
		PanelLayout.margin = res.getDimensionPixelSize(R.dimen.kt_panel_margin);
		PanelLayout.showExtra = false;
		// PanelLayout state is static, so scale, margin and showExtra are set before layout()
		// computes panelRect, whose size is used for the container below.
		PanelLayout.layout(context);
		
		final int width = PanelLayout.panelRect.width();
		final int height = PanelLayout.panelRect.height();
		
		final ArrayList<AccountEntry> models = SsoManager.loadAccounts(AppContext.getContext(), true);//当前获取本地所有的登录信息
		final LoginDialogBuilder builder = new LoginDialogBuilder(context);
		BaseViewController account = null;
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("login_settings", loginSettings);
		// The social-login page is chosen when there are no saved accounts, when a last-login
		// username is stored, or when recording is on. Only otherwise does the account switcher
		// list the saved accounts.
		if (models == null || models.size() == 0 || !TextUtils.isEmpty(getLastLoginUsername()) || isRecordingEnabled()) {
			//没有登录涌挂只显示社交平台入口
			account = new SnsLoginPage(context, null, options);
		} else {
			//否则是已有本地登录信息，记住返回值models,以选择之前登录过的用户列表界面
			options.put("userModels", models);
			account = new AccountSwitchFragment(context, null, options);
		}
		
		
		final EventDialog dialog = new EventDialog(context, builder);
		builder.setup(context, account, null, null);
		// The fullscreen flags are set before show(), so the window opens fullscreen.
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The session keeps the dialog and the page, so that finishLogin can later close the
		// dialog or resume the page.
		loginDialog = dialog;
		loginSettings.sessionInfo = dialog;
		loginSettings.account = account;
		// The inflater is taken from AppContext.getContext() cast to Activity, so that context
		// must be an Activity here.
		ViewGroup container = (ViewGroup) ((Activity)context).getLayoutInflater().inflate(R.layout.kt_login_dialog, null);
		dialog.setContent(container);
		View skipBtn = container.findViewById(R.id.kt_login_skip);
		// Only auto-login sessions let the user skip. The throttled listener keeps rapid taps from
		// closing the dialog repeatedly; otherwise the button is hidden and disabled.
		if (loginSettings.autoLogin) {
			skipBtn.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					dialog.close(context);
				}
			});
		} else {
			skipBtn.setVisibility(View.GONE);
			skipBtn.setEnabled(false);
		}
		// The container is forced to the size of the panel rectangle computed above.
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		lp.width = width;
		lp.height = height;
		container.setLayoutParams(lp);
		
		
		dialog.show();
		ViewGroup panelContainer = (ViewGroup) container.findViewById(R.id.kt_login_panel_container);

		View contentView = builder.getView();
		panelContainer.addView(contentView);
		Analytics.reportFirstUse(context);
	
	}

	/**
	 * Replaces any previous listener; passing null stops status notifications.
	 */
	public static void setLoginStatusListener(KTAccountManager.OnLoginStatusChangedListener listener) {
		statusListener = listener;
	}

	public static void notifyLoginStatus(final KTUser user) { //用于登录或者注销时，通知当前用户状态改变的监听器
		if (statusListener != null) {
            // The call always goes through a new main-looper Handler, so the listener runs on the
            // main thread after this method returns, even when it is called from the main thread.
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                	// A null user is reported as logged out with no user.
                	if (user == null) {
                		statusListener.onLoginStatusChanged(false, null);
                	} else {
                		statusListener.onLoginStatusChanged(true, user);
                	}
                    return false;
                }
            }).sendEmptyMessage(0);
        }
	}
	
	/**
	 * A setter that always persists; restoreLogin calls updateLoginUser directly to skip the save.
	 */
	public static void setLoginUser(CheckableItem user) {
		updateLoginUser(user, true);
	}
	
	public static final void updateLoginUser(CheckableItem user, boolean saveToSharedPreferences) {
		KTLog.v("LanvotecAccount", "setLoginUser:"+user);
		// Change is first judged by reference, then, when both users exist, by userId. A refreshed
		// object for the same account therefore counts as unchanged and posts nothing.
		boolean userChanged = loginUser != user;
		if (loginUser != null && user != null) {
			userChanged = !loginUser.userId.equals(user.userId);
		}
		
		boolean imageChanged = false;
		// The avatar is only checked when the user changed. For example, switching from user A
		// with headUrl X to user B with headUrl X posts no avatar notification, while a login from
		// null or a logout always does.
		if (userChanged) {
			// determine if need to trigger avatar changed notification to update avatar
			if (loginUser == null || user == null) {
				imageChanged = true;
			} else if (loginUser.headUrl != null && !loginUser.headUrl.equals(user.headUrl)) {
				imageChanged = true;
			} else if (user.headUrl != null && !user.headUrl.equals(loginUser.headUrl)) {
				imageChanged = true;
			}
		}
		
		// Assigned before saving and notifying, so observers that call getLoginUser see the new
		// user.
		loginUser = user;

		final Context context = AppContext.getContext();
		// A null user removes the stored entry. With a null context nothing is persisted, but the
		// notifications below still fire.
		if (saveToSharedPreferences && context != null) {
			saveLoginUser(context, user);
		}
		if (userChanged) {
			// Posts kt.login or kt.logout, then kt.loginstatus.changed, each carrying the new
			// user, then tells the status listener.
			EventMessage msg = new EventMessage(user != null ? "kt.login" : "kt.logout");
			msg.data = user;
			NotificationCenter.postNotification(msg);
			msg = new EventMessage("kt.loginstatus.changed");
			msg.data = user;
			NotificationCenter.postNotification(msg);
			notifyLoginStatus(user != null ? user.toKTUser() : null);
		}
		
		if(imageChanged) {
			NotificationCenter.postNotification(new EventMessage("kt.avatar.changed"));
		}
	}
	/**
	 * Changes the current user in place and posts the avatar notification without saving to
	 * preferences; does nothing when logged out.
	 */
	public static final void updateAvatar(String avatarUrl) {
		CheckableItem user = getLoginUser();
		if (user != null) {
			user.headUrl = avatarUrl;
			user.clearAvatar();
			NotificationCenter.postNotification(new EventMessage("kt.avatar.changed"));
		}
	}

	public static final void handleLoginResult(boolean success, Object result, Object data, final KTLoginListener listener) {
		if (success) {
			CheckableItem user = (CheckableItem) result;
			// Last-login hints are written before the user switch. Empty fields keep the
			// previously stored value instead of clearing it, and a stored username later steers
			// showLoginDialog to the social-login page.
			SharedPreferences.Editor editor = PreferenceUtil.getEditor(AppContext.getContext());
			if (!TextUtils.isEmpty(user.username)) {
				editor.putString("kt_last_login_username", user.username);
			}
			if (!TextUtils.isEmpty(user.phoneRegionCode)) {
				editor.putString("kt_last_login_countrycode", user.phoneRegionCode);
			}
			if (!TextUtils.isEmpty(user.phoneNumber)) {
				editor.putString("kt_last_login_phonenumber", user.phoneNumber);
			}
			PreferenceUtil.commit(editor);
			
			// setLoginUser persists the user and posts the login notifications before the listener
			// is called.
			LoginManager.setLoginUser(user);
			if (success && user.newRegistered) {
				LoginManager.recordRegisterEvent();
			}
			
			if (listener != null) {
				listener.onLoginResult(true, user.toKTUser(), null);
			}
		} else {
			// On failure data must be the KTError. Codes 150101 and 150104 also log out the
			// current user before the listener hears of the failure; other codes leave the login
			// untouched.
			KTError error = (KTError) data;
			switch(error.code) {
			case 150101:
			case 150104:
				LoginManager.setLoginUser((CheckableItem)null);
				break;
			}
			
			if (listener != null) {
				listener.onLoginResult(false, null, error);
			}
		}
	}
	
	/**
	 * Holds back a login result until the dialog posts kt.login.dismiss. onLoginResult only stores
	 * the latest outcome, and update reports it once, then unregisters and clears itself.
	 */
	static class LoginDismissObserver implements KTLoginListener, Observer {
		
		/**
		 * User reported by a successful login
		 */
		private KTUser user;
		
		/**
		 * Whether the login succeeded
		 */
		private boolean loginSucceeded;
		
		/**
		 * Error reported by a failed login
		 */
		private KTError error;
		
		/**
		 * The caller's listener, notified once the login dialog is dismissed
		 */ 
		private KTLoginListener listener;
	
		LoginDismissObserver(KTLoginListener listener) {
			this.listener = listener;
			// Registers in the constructor, so creating an instance is enough to wire it up.
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}
		
		@Override
		public void onLoginResult(boolean succeeded, KTUser user,
				KTError error) {
			this.user = user;
			this.loginSucceeded = succeeded;
			this.error = error;
		}
	
		@Override
		public void update(Observable observable, Object data) {
			// Removes itself on the first notification of any kind, so it reports at most once; a
			// non-dismiss event ends it without reporting.
			NotificationCenter.removeObserver(this);
			
			final EventMessage event = (EventMessage) data;
			if (event.matches("kt.login.dismiss")) {
				if (listener != null) {
					// A missing or failed result is rechecked against the live login state, so a
					// login finished by another path in the dialog still counts as success.
					if (!loginSucceeded) {
						loginSucceeded = LoginManager.isLoggedIn();
						if (loginSucceeded) {
							user = LoginManager.getLoginUser().toKTUser();
						}
					}
					// With no stored error, an unsuccessful dismissal is reported as Cancelled.
					if (!loginSucceeded && this.error == null) {
						this.error = new KTError("Cancelled", "Cancelled", "Cancelled");
					}
					listener.onLoginResult(loginSucceeded, user, this.error);
				}
			}
			
			// State and listener are cleared so that a later call cannot report again.
			loginSucceeded = false;
			error = null;
			user = null;
			listener = null;
		}
	}
	
	/**
	 * Reads profile fields from the SNS plugin into the given user and sends them to the server
	 * with modifyProfile. The listener l then copies head URL, city, gender and nickname into the
	 * live loginUser, persists it and posts change notifications. A plugin failure is ignored.
	 */
	private static void syncSnsProfile(final CheckableItem user, final KTSNSUser pickedSns, final boolean forceSync) {
		KTSNS.requestUserInfo(AppContext.getContext(), pickedSns.getSnsType(), new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object result) {
				final KTNetRequestListener l = new KTNetRequestListener() {

		            @Override
		            public void onNetRequestComplete(KTNetRequest request, 
		            		boolean success, Object result, Object data) {
		            	
		            	if (success) {
		            		final CheckableItem newUser = (CheckableItem) result;
		            		// The current user is looked up when the response arrives, so the
		            		// fields land on whoever is logged in at that moment.
		            		final CheckableItem savedUser = getLoginUser();
		            		if (newUser != null && savedUser != null) {
		            			savedUser.headUrl = newUser.headUrl;
		            			savedUser.city = newUser.city;
		            			savedUser.gender = newUser.gender;
		            			savedUser.nickname = newUser.nickname;
		            			persistLoginUser(AppContext.getContext());
		            			
		            			NotificationCenter.postNotification("kt.avatar.changed");
		            			NotificationCenter.postNotification("kt.gender.changed");
		            			NotificationCenter.postNotification("kt.city.changed");
		            			NotificationCenter.postNotification("kt.nickname.changed");
		            		}
		            	} else {
		            		KTError error = (KTError) data;
		            		KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " + error.code);
		            	}
		            }
		        };
		        
		        final KTSNSUser sns = (KTSNSUser) result;
		        user.city = (sns.getCity());
		        user.gender = (sns.getGender());
		        KTLog.v("KTLoginManager", "syncSNS:sns.nickname="+sns.getNickname());
		        user.nickname = (sns.getNickname());
		        KTLog.v("KTLoginManager", "syncSNS:user.nickname="+user.nickname);
		        String avatarUrl = sns.getLargeAvatarUrl();
		        // The large avatar is preferred, with the regular one as fallback.
		        if (TextUtils.isEmpty(avatarUrl)) {
		        	avatarUrl = sns.getAvatarUrl();
		        }
		        // An avatar is uploaded only when the account has none yet. The image is encoded
		        // as JPEG at ImageConfig.jpegQuality, and a failed load still sends the profile
		        // with a null icon.
		        if (!TextUtils.isEmpty(avatarUrl) && TextUtils.isEmpty(user.headUrl)) {
		        	AsyncBitmapLoader loader = new AsyncBitmapLoader();
		        	loader.setCacheEnabled(true);
		        	loader.loadBitmap(avatarUrl, new BitmapLoadCallback() {

		        		@Override
		        		public void onLoadStarted(String url) {
		        			
		        		}

						@Override
						public void onLoaded(String url, Bitmap bitmap) {
							byte[] icon = bitmap != null ? BitmapUtil.bitmapToJpeg(bitmap, ImageConfig.jpegQuality) : null;
							AccountApi.modifyProfile(user, null, icon, l);
						}
					});
		        } else if ((user.requireNickname || forceSync) && !TextUtils.isEmpty(sns.getNickname())) {
		        	AccountApi.modifyProfile(user, null, null, l);
		        }
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				
			}
            
        });
	}
	
	/**
	 * Returns false on a serialization failure; with no current user it removes the stored entry
	 * and returns true.
	 */
	public static final boolean persistLoginUser(Context context) { //保存到SharedPreferences
		return saveLoginUser(context, getLoginUser()); //从getLoginUser得到之前的用户
	}
	
	/**
	 * Stores the user's JSON as UTF-8 Base64 text under kt_login_user and also saves it to the SSO
	 * account list. Any exception gives false, possibly after the preference was already written.
	 */
	public static final boolean saveLoginUser(Context context, CheckableItem user) { //保存到SharedPreferences
		boolean success = true;
		if (null != user) {
			try {
				String s = Base64.encodeToString(user.toJson().toString()
						.getBytes("utf-8"), Base64.DEFAULT);
				PreferenceUtil
						.putString(context, "kt_login_user", s);
				
				SsoManager.saveAccount(context, user);
			} catch (Exception e) {
				success = false;
			}
		} else {
			// A null user clears only this preference; the SSO account list keeps its entries.
			PreferenceUtil.remove(context, "kt_login_user");
		}
		return success;
	}
	
	/**
	 * Reverses saveLoginUser: Base64, then UTF-8, then JSON. Missing, empty or unparsable data
	 * yields null, which restoreLogin treats as logged out.
	 */
	private static CheckableItem loadLoginUser(Context context){
		CheckableItem user = null;
		String s = PreferenceUtil.getPreferences(context).getString("kt_login_user", null);
		if (!TextUtils.isEmpty(s)) {
			try {
				byte[] b = Base64.decode(s, Base64.DEFAULT);
				s = new String(b, "utf-8");
				user = CheckableItem.parse(new JSONObject(s));
			} catch (Exception e) {
				KTLog.e("KTLoginManager", "loadUserInfo failed", e);
			}
		}
		return user;
	}
	
	public static final boolean isLoggedIn() {
		return loginUser != null;
	}

	public static final CheckableItem getLoginUser() {
		return loginUser;
	}

	/**
	 * Clears the user first, which posts kt.logout and removes the stored entry. It then clears
	 * authorization only on the plugin recorded by linkSnsAccount, and only if that plugin is
	 * still registered.
	 */
	public static final void logout() {
		setLoginUser((CheckableItem) null);
		
		if (snsPluginName != null) {
			if (SnsPluginRegistry.getPlugin(snsPluginName) != null) { //名称-》插件
				KTPluginExecutor.execute(AppContext.getContext(), snsPluginName, "clearAuthorization", null, null);
			}
			snsPluginName = null;
		}
	}

	public static final void setNickname(final String nickname, final OnSetNicknameListener listener) {
		if (!isLoggedIn()) {
			if (listener != null) {
				listener.onSetNicknameResult(false, nickname, null, createUnauthorizedError());
			}
			return;
		}
		
		// The request works on a copy, so the live user changes only after the server confirms.
		final CheckableItem user = getLoginUser().copy();
		user.nickname = (nickname);
		
		AccountApi.modifyNickname(user, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, 
            		boolean success, Object result, Object data) {
            	final CheckableItem savedUser = getLoginUser();
            	// The nickname is applied only if the same account is still logged in when the
            	// response arrives.
            	if (success && savedUser != null && savedUser.userId.equals(user.userId)) {
            		savedUser.nickname = nickname;
            		persistLoginUser(AppContext.getContext());
            	}
            	if (listener == null) {
            		return;
            	}
            	
            	if (success) {
            		// On success the listener gets the user returned by the server, not the local
            		// copy.
            		CheckableItem newUser = (CheckableItem) result;
            		listener.onSetNicknameResult(true, nickname, newUser.toKTUser(), null);
            	} else {
            		final KTError error = (KTError) data;
            		listener.onSetNicknameResult(false, nickname, null, error);
            	}
            }
        });
	}

	public static final void setGameUserId(String id) {
		gameUserId = id;
	}

	public static final void setRecordingEnabled(boolean enabled) {
		recordingEnabled = enabled;
	}

	public static final boolean isRecordingEnabled() {
		return recordingEnabled;
	}
	
	/**
	 * When recording is on, saves a snapshot with loginType 1 and no credentials.
	 */
	public static final void recordSessionStart() {
		if (recordingEnabled) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 1;
			loginUser.save(AppContext.getContext());
		}
	}

	/**
	 * This and the two getters below return null until handleLoginResult has stored a non-empty
	 * value.
	 */
	public static final String getLastLoginUsername() {
		SharedPreferences p = PreferenceUtil.getPreferences(AppContext.getContext());
		return p.getString("kt_last_login_username", null);
	}
	
	public static final String getLastLoginCountryCode() {
		SharedPreferences p = PreferenceUtil.getPreferences(AppContext.getContext());
		return p.getString("kt_last_login_countrycode", null);
	}
	
	public static final String getLastLoginPhoneNumber() {
		SharedPreferences p = PreferenceUtil.getPreferences(AppContext.getContext());
		return p.getString("kt_last_login_phonenumber", null);
	}

	/**
	 * snsPluginName is set only on success, so logout later clears authorization on this plugin.
	 * Errors are tagged with the SNS user id, as in loginWithSns.
	 */
	public static final int linkSnsAccount(String snsType, String snsUserId, 
			final KTLoginListener listener) {
		
		if (isRecordingEnabled()) {
			SsoLoginUser loginUser = new SsoLoginUser();
			loginUser.loginType = 3;
			loginUser.snsType = snsType;
			loginUser.snsUserId = snsUserId;
			loginUser.save(AppContext.getContext());
		}
		
		return AccountApi.loginOrRegisterBySns(snsType, snsUserId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object result, Object data) {
				if (success) {
					snsPluginName = snsType;
				}
				if (data != null) {
					((KTError) data).context = snsUserId;
				}
				handleLoginResult(success, result, data, listener);
			}
			
		});
		
	}
	
	/**
	 * A new error with code 11101 is built on each call; setNickname returns it when nobody is
	 * logged in.
	 */
	public static final KTError createUnauthorizedError() {
		KTError error = new KTError("UnauthorizeError,please login", "UnauthorizeError,please login", "UnauthorizeError,please login");
		error.code = 11101;
		return error;
	}
	
	/**
	 * Each call creates a new Handler on the main looper. A message with what 0 carries a
	 * LoginSession and opens the dialog, so showLoginDialog runs on the main thread.
	 */
	private static Handler createMainHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
            public boolean handleMessage(Message msg) {
            	switch(msg.what) {
                case 0:
                	LoginManager.showLoginDialog((LoginSession) msg.obj);
                	break;
            	}
                return false;
            }
        });
	}
	
	/**
	 * Posts kt.register carrying the current user, so it must run after setLoginUser.
	 */
	private static void recordRegisterEvent() {
		EventMessage msg = new EventMessage("kt.register");
		msg.data = getLoginUser();
		NotificationCenter.postNotification(msg);
	}
	
	public static void loginWithPortalCheck(boolean autoLogin, int errorCode, KTLoginListener loginListener) {
		// Fails at once only when the portal switch has been parsed and is disabled; before
		// parsing, the login goes ahead.
		if (FeatureSwitch.isParsed() && !FeatureSwitch.isEnabled()) {
			if (null != loginListener) {
				loginListener.onLoginResult(false, null, 
						new KTError("ElmeTia Feature is disabled in portal side",
								"ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side"));
			}
			return;
		}
		// An existing login is reported immediately without showing any UI.
		if (LoginManager.isLoggedIn()) {
			if (null != loginListener) {
				loginListener.onLoginResult(true, LoginManager.getLoginUser().toKTUser(), null);
			}
		} else {
			LoginDismissObserver observer = new LoginDismissObserver(loginListener);//观察者
			LoginSession session = new LoginSession();
			session.autoLogin = autoLogin;
			session.rememberPassword = false;
			session.loginListener = loginListener;
			session.enabled = true;
			// The observer becomes the session's listener, so results produced inside the dialog
			// are held until it is dismissed.
			session.loginListener = observer;
			session.errorCode = errorCode;
			// retryCount 1 makes finishLogin close the dialog instead of calling the listener
			// directly.
			session.retryCount = 1;
			// The dialog is opened by a posted message, so this method returns before the dialog
			// exists.
			final Handler handler = LoginManager.createMainHandler();
			Message msg = handler.obtainMessage(0, session);
			handler.sendMessage(msg);
		}
	}
}
