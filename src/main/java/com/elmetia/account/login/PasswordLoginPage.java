/*
 * Account-and-password login screen on top of AccountFormPage, with a login button, account and
 * password fields and a country button, but no SMS submit button. After the base setup it restores
 * the last login's country and phone number. A login tap calls LoginManager.loginWithAccount, and
 * repeated failures with code 150202 on one account bring up a dialog that leads to RegisterPage.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.CountryResolver;
import com.elmetia.core.page.DialogViews;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.ConfirmDialog;

import java.util.HashMap;

/**
 *  Allow users to input their account and password to login
 */

public class PasswordLoginPage extends AccountFormPage {

	/**
	 * Read from viewParams under "login_settings" and passed on to RegisterPage and
	 * finishLoginRegister; createHeaderView reads its fields without a null check.
	 */
	private LoginSession loginSettings;
	/**
	 * Evaluated once per instance. It only gates an empty block in onViewCreated.
	 */
	final boolean supportsHoneycomb = Build.VERSION.SDK_INT >= 12;
	/**
	 * Account of the latest 150202 failure. failureCount is not reset when this changes, so it
	 * counts the failures of all accounts together.
	 */
	private String lastAccount;
	private int failureCount = 0;

	public PasswordLoginPage(Context context, Intent pageIntent,
			HashMap<String, Object> viewParams) {
		super(context, pageIntent, viewParams);
		loginSettings = (LoginSession) viewParams
				.get("login_settings");
		NotificationCenter.addObserver(this, "kt.snslogin.request");
	}

	@Override
	protected int getActionButtonId() {
		return IdRes.login_button;
	}

	@Override
	protected int getSubmitButtonId() {
		// this page does not have submit button
		return 0;
	}

	@Override
	protected int getAccountInputId() {
		return IdRes.account_input;
	}

	@Override
	protected int getPasswordInputId() {
		return IdRes.password_input;
	}

	@Override
	protected int getExtraInputId() {
		return 0;
	}

	@Override
	protected int getLoginType() {
		return 0;
	}

	@Override
	protected int getCountryButtonId() {
		return IdRes.country_button;
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { IdRes.login_button, IdRes.register_button, IdRes.close_button, IdRes.country_button };
	}

	@Override
	protected void onViewCreated(Context context, View v) {
		// The base class first sets the country from the locale; a stored last-login country then
		// replaces it.
		super.onViewCreated(context, v);

		String lastUsedCountryCode = LoginManager.getLastLoginCountryCode();
		if (!TextUtils.isEmpty(lastUsedCountryCode)) {
			selectedCountry = CountryResolver.find(context,
					lastUsedCountryCode);
			refreshCountry();
		}

		// The phone number is filled in after refreshCountry, because refreshCountry empties every
		// input.
		String phoneNumber = LoginManager.getLastLoginPhoneNumber();
		if (phoneNumber != null) {
			EditText phoneView = (EditText) v
					.findViewById(IdRes.account_input);
			phoneView.setText(phoneNumber);
			if (supportsHoneycomb) {
			}
		}

		showContent();
	}

	@Override
	public void onButtonClick(View view) {
		// The base class handles the country button, and the ids checked below belong to this
		// page.
		super.onButtonClick(view);
		final int viewId = view.getId();
		// 1. 登录
		if (viewId == IdRes.login_button) {
			dismissKeyboard();
			final View v = getContentView();
			final String username = ((EditText) v
					.findViewById(IdRes.account_input)).getEditableText()
					.toString();
			final String password = ((EditText) v
					.findViewById(IdRes.password_input)).getEditableText()
					.toString();
			// The callback cancels the loading view first, whatever the result.
			scheduleLoadingDefault();
			LoginManager.loginWithAccount(selectedCountry, username, password,
					new KTAccountManager.KTLoginListener() {
						@Override
						public void onLoginResult(boolean success, KTUser user,
								KTError error) {
							cancelLoading();
							if (success) {
								StringUtils.showToast(StringUtils
										.format(AppContext
												.getContext()
												.getString(
														StringIds.login_success_format),
												user.getNickname()));
								LoginManager.finishLoginRegister(getContext(),
										loginSettings, PasswordLoginPage.this);
							} else {
								// Example for 150202: account "a" fails, the count becomes 1,
								// lastAccount becomes "a" and a toast shows. When "a" fails again,
								// the count becomes 2, the dialog opens and the count goes back to
								// 0. Any other code only shows the error text.
								switch (error.code) {
								case 150202:
									failureCount++;
									if (!username.equals(lastAccount)) {
										lastAccount = username;
										StringUtils
												.showToast(error.description);
									} else if (failureCount >= 2) {
										failureCount = 0;
										showForgotPasswordDialog();
									} else {
										StringUtils
												.showToast(error.description);
									}
									break;
								default:
									StringUtils
											.showToast(error.description);
									break;
								}
							}

						}
					});
			// 3. 注册
		} else if (viewId == IdRes.register_button) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			RegisterPage registerPage = new RegisterPage(getContext(), null,
					params);
			openControllerFrom(getContext(), registerPage);
		} else if (viewId == IdRes.close_button) {
			closeController(this);
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.password_login_page;
	}

	@Override
	protected View createHeaderView(Context context) {
		// There is no header while recording is enabled, unless retryCount is 1.
		if (LoginManager.isRecordingEnabled() && loginSettings.retryCount != 1) {
			return null;
		}
		DialogViews.DialogOptions ops = new DialogViews.DialogOptions();
		ops.showBackButton = true;
		ops.title = context.getString(StringIds.password_login_title);
		return DialogViews.buildView(context, this, ops);
	}

	/**
	 * 同一账号连续两次密码错误后弹出对话框
	 */
	private void showForgotPasswordDialog() {
		final Context context = getContext();
		ConfirmDialog dialog = new ConfirmDialog(context,
				LayoutIds.confirm_dialog);
		dialog.setMessage(context.getString(StringIds.forgot_password_message));
		// The negative button's handler is empty, so it adds no action of its own.
		dialog.setNegativeButton(context.getString(StringIds.forgot_password_negative),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		// The positive button opens a RegisterPage that carries the same login settings.
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				RegisterPage passwordLoginPage = new RegisterPage(getContext(), null,
						params);
				openControllerFrom(getContext(),
						passwordLoginPage);
			}
		};
		dialog.setPositiveButton(
				context.getString(StringIds.forgot_password_positive), callback);
		dialog.show();
	}

	@Override
	public void onDestroy(Context activity) {
		lastAccount = null;
		super.onDestroy(activity);
	}
}
