/*
 * Lets the user request a password-reset email for an address. A ViewEnabler built in
 * onViewCreated enables the send button only while the email field is not blank. On click the
 * address is checked against a pattern, a loading indicator is shown and AccountApi.forgetPassword
 * is sent. Success shows a non-cancelable dialog naming the address, whose OK button calls
 * enterPage, and failure goes to PageUtils.showError. A second button opens RegisterPage, passing
 * it the LoginSession taken from the extras.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.login.LoginSession;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.ConfirmDialog;

import java.util.HashMap;

public class EmailBindFragment extends BaseViewController {

	private ViewEnabler form;
	/**
	 * Taken from extras; null when extras is null or lacks "login_settings", and then forwarded as
	 * null to RegisterPage.
	 */
	private LoginSession loginSettings;

	@SuppressWarnings("unchecked")
	public EmailBindFragment(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSession) extras.get("login_settings");
		}
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.titleForgetPassword);
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		/* Core control: button enabler */
		form = new ViewEnabler(contentView.findViewById(IdRes.sendEmailButton));
		TextFieldValidator emailValidator = new TextFieldValidator((TextView)contentView.findViewById(IdRes.emailInput));
		emailValidator.addValidator(FilterFactory.notBlank());
		form.addGroup(emailValidator);
		form.refresh();

		showContent();
	}

	private boolean isEmailValid(Context context, String email) {
		if (email == null || email.length() < 1) {
		    StringUtils.showToast(StringIds.emailEmpty);
			return false;
		}

		String pattern = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
		boolean valid = email.matches(pattern);
		if (!valid) {
		    StringUtils.showToast(StringIds.emailInvalid);
		}

		return valid;
	}

	@Override
	public void onButtonClick(View v) {
		int viewId = v.getId();
		// The activity context is cast to Activity because the dialog and its strings need one.
		final Activity activity = (Activity) getActivityContext();

		if (viewId == IdRes.sendEmailButton) {
			// The keyboard is hidden before validation, so it is already hidden when a toast or
			// the dialog appears.
			KeyboardUtils.hideKeyboard(v);
			String email = ((EditText)getContentView().findViewById(IdRes.emailInput)).getEditableText().toString();
			if (!isEmailValid(activity, email)) {
				return;
			}

			// Final copy so the listener can put the address into the success message.
			final String sendEmail = email;
			scheduleLoadingDefault();

			int request = AccountApi.forgetPassword(email, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object resultObj, Object errorObj) {
					// Runs before both branches, so the loading indicator is removed whether or
					// not the request succeeded.
					cancelLoading();
					if (succeeded) {
						ConfirmDialog dialog = new ConfirmDialog(activity, LayoutIds.confirmDialog);
						dialog.setMessage(StringUtils.format(activity.getString(StringIds.emailSentMessage), new Object[] {sendEmail}));
						dialog.setButton(StringIds.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								enterPage(activity);
							}
						});
						// Not cancelable, so the dialog can only be left through OK, which calls
						// enterPage.
						dialog.setCancelable(false);
						dialog.show();
					} else {
						PageUtils.showError(errorObj);
					}
				}
			});
			// The request id returned by forgetPassword is recorded with the controller.
			addRequestTag(request);
		} else if (viewId == IdRes.goRegisterButton) {
			// A new map, so only the session is forwarded to RegisterPage, not the extras this
			// page was built with.
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("login_settings", loginSettings);
			RegisterPage registerPage = new RegisterPage(getActivityContext(), null, extras);
			openControllerFrom(getActivityContext(), registerPage);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] {IdRes.sendEmailButton, IdRes.goRegisterButton};
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.forgetPassword;
	}

}
