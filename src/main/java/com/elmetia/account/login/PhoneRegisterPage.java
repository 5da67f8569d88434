/*
 * Runs a phone-and-password registration screen. The constructor subscribes to the shared finish
 * notification and keeps the login settings from the extras. onViewCreated wires field validation
 * that gates the register button, plus a tappable login link, and onButtonClick submits the form.
 * A successful registration opens ProfileEditFragment and the login button opens PhoneLoginPage,
 * each given a map holding the same login_settings entry. When kt.loginregister.finish is posted,
 * this page leaves through enterPage.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.LengthValidator;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

/**
 * Registration page that takes a phone number and a password. On success it opens
 * ProfileEditFragment and passes the same login settings along.
 */
public class PhoneRegisterPage extends BaseViewController {

    /**
     * Enables the register button from the phone and password validators; created in onViewCreated
     * and disposed in onDestroy.
     */
    private ViewEnabler form;
    /**
     * Settings read from the extras under login_settings and forwarded unchanged to whichever page
     * opens next; stays null when no extras are given.
     */
    private LoginSession loginSettings;

    public PhoneRegisterPage(Context act, Intent intent, HashMap<String, Object> extras) {
        super(act, intent, extras);
        // Subscribing in the constructor, before any view exists, lets a finish posted from a
        // later page in the flow close this page as well.
        NotificationCenter.addObserver(this, "kt.loginregister.finish");

        if (extras != null) {
            this.loginSettings = (LoginSession) extras.get("login_settings");
        }

    }

    @Override
    protected View createHeaderView(Context act) {
        DialogOptions option = new DialogOptions();
        option.showBackButton = true;
        option.title = act.getString(StringIds.registerTitle);
        return DialogViews.buildView(act, this, option);
    }

    @Override
    protected void onViewCreated(final Context act, final View view) {
        super.onViewCreated(act, view);

        final Activity activity = (Activity) act;

        // The register button stays enabled only while every added field passes its rules.
        // form.dispose() in onDestroy ends this watching.
        form = new ViewEnabler(view.findViewById(IdRes.registerButton));

        // The phone text must pass the default filter and be 2 to 30 characters long, so a
        // 1-character or 31-character entry keeps the button disabled.
        TextFieldValidator phone = new TextFieldValidator((TextView) view.findViewById(IdRes.phoneField));
        phone.addValidator(FilterFactory.createDefault());
        phone.addValidator(new LengthValidator(2, 30));

        TextFieldValidator password = new TextFieldValidator((TextView) view.findViewById(IdRes.passwordField));
        PageUtils.applyInputRules(password);
        form.addGroup(phone);
        form.addGroup(password);
        // Evaluates the fields once up front, so the button starts in the state matching the
        // initial text.
        form.refresh();

        final KTLinkableTextView linkView = (KTLinkableTextView) view.findViewById(IdRes.loginLink);
        final String linkTitle = activity.getString(StringIds.loginLinkText);
        final String linkUrl = activity.getString(StringIds.loginLinkKeyword);
        // Only the keyword inside the link text is made tappable, and the listener compares the
        // tapped url with that same keyword before acting.
        linkView.addLink(linkUrl);
        linkView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(View clickedView, String url) {
                if (linkUrl.equals(url)) {
                    // The keyboard is hidden before the login page starts, and the returned
                    // request tag is tracked like the registration request.
                    KeyboardUtils.hideKeyboard(view);
                    addRequestTag(PageUtils.startLogin(getActivityContext(), PhoneRegisterPage.this));
                    linkView.invalidate();
                }

            }
        });
        linkView.setLinkableText(linkTitle);

        showContent();
    }

    @Override
    public void onButtonClick(View v) {
        int id = v.getId();
        if (id == IdRes.registerButton) {
            TextView tr = (TextView) getContentView().findViewById(IdRes.phoneField);
            // Only the phone value is trimmed; the password is used exactly as typed, spaces
            // included.
            final String toEmail = tr.getText().toString().trim();

            tr = (TextView) getContentView().findViewById(IdRes.passwordField);
            final String password = tr.getText().toString();

            // A password rejected by Tools.isValidPassword stops here, before the loading
            // indicator or any request starts.
            if (!Tools.isValidPassword(getActivityContext(), password)) {
                return;
            }

            // The loading indicator started here is cancelled first in the callback, for success
            // and failure alike.
            scheduleLoadingDefault();
            addRequestTag(LoginManager.registerWithPhone(toEmail,
                    password,
                    new KTAccountManager.KTLoginListener() {
                        @Override
                        public void onLoginResult(boolean success, KTUser KTUser, KTError KTError) {
                            cancelLoading();
                            if (success) {
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("login_settings", loginSettings);
                                // On success the profile page gets a fresh map holding the same
                                // login_settings, with a null intent.
                                BaseViewController profileFillPage = new ProfileEditFragment(getActivityContext(), null, data);
                                openControllerFrom(getActivityContext(), profileFillPage);
                            } else {
                                PageUtils.showError(KTError);
                            }
                        }
                    }));
        }
        else if (id == IdRes.loginButton) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("login_settings", loginSettings);
            BaseViewController loginController = new PhoneLoginPage(getActivityContext(), null, data);
            openControllerFrom(getActivityContext(), loginController);
        }
    }

    @Override
    protected void onNotification(EventMessage message) {
        super.onNotification(message);
        if (message.matches("kt.loginregister.finish")) {
            // Whichever page posts this event, this page leaves too, whether or not registration
            // ran here.
            enterPage(getActivityContext());
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[]{IdRes.registerButton, IdRes.loginButton};
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phoneRegisterLayout;
    }

    @Override
    public void onDestroy(Context act) {
        form.dispose();
        super.onDestroy(act);
    }
}
