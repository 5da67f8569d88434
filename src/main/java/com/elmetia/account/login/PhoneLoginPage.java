/*
 * Runs a phone-number login form on top of AccountFormPage, which takes its field and button ids
 * from the overrides at the end of the class. When the view is created, the phone field is
 * prefilled from the device number with the SIM country's prefix removed. A link in the text
 * starts another login through PageUtils.startLogin. The action button reads phone, code and
 * password, checks the number with Tools.isValidPhone, then calls
 * LoginManager.loginWithAccountAndToken with the inherited selectedCountry; success opens
 * ProfileEditFragment. The switch button and "kt.loginregister.finish" both return to the entry
 * page.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.core.CountryResolver;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.Country;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class PhoneLoginPage extends AccountFormPage {

    /**
     * Read in the constructor; onViewCreated dereferences it, so the extras must carry it under
     * "login_settings".
     */
    private LoginSession settings;

    public PhoneLoginPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);

        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        if (extras != null) {
            settings = (LoginSession) extras.get("login_settings");
        }
    }

    /**
     * Fetches the content view and discards the result; the click handler looks its fields up
     * again itself.
     */
    private void refreshView() {
        getContentView();
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showBackButton = true;
        dialogOptions.title = context.getString(StringIds.phoneLoginTitle);

        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        Activity activity = (Activity) context;

        // When retryCount is 1, the switch view gets new params: wrap content, an 8dp top margin
        // and horizontal centering. These replace its old params and expect a LinearLayout parent.
        if (settings.retryCount == 1) {
            // 添加顶部间距
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, SysUtils.dip2px(getActivityContext(), 8.0F), 0, 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            view.findViewById(IdRes.phoneLoginSwitch).setLayoutParams(layoutParams);
        }

        // The prefill needs a non-empty device number and a country resolved from the SIM's ISO
        // code; otherwise the field is left alone.
        String phoneNumber = SysUtils.getPhoneNumber(context);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simISO = manager.getSimCountryIso();
        Country country = CountryResolver.find(context, simISO);
        if (country != null && !TextUtils.isEmpty(phoneNumber)) {

            // Every occurrence of "+" plus the country subtitle is removed, not only a leading
            // one. With subtitle "44", "+447700900123" becomes "7700900123", while a number
            // without the "+" form is kept whole.
            final String code = "+" + country.subtitle;
            if (phoneNumber.contains(code)) {
                phoneNumber = phoneNumber.replace(code, "");
            }
            ((TextView) view.findViewById(IdRes.phoneLoginPhoneInput)).setText(phoneNumber);

        }
        // Refreshes the inherited input group after the prefill so its state counts the inserted
        // number.
        getInputGroup().refresh();

        final KTLinkableTextView linkView = (KTLinkableTextView) view.findViewById(IdRes.phoneLoginLinkText);

        final String text = activity.getString(StringIds.phoneLoginLinkableText);

        final String linkText = activity.getString(StringIds.phoneLoginLinkLabel);
        // Only linkText is made clickable, and the listener ignores clicks whose text differs.
        linkView.addLink(linkText);
        linkView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(View v, String str) {
                if (linkText.equals(str)) {
                    // Hides the keyboard from the page view, starts the login and keeps the
                    // returned request with addRequestTag, then redraws the link.
                    KeyboardUtils.hideKeyboard(view);

                    addRequestTag(PageUtils.startLogin(getActivityContext(), PhoneLoginPage.this));
                    linkView.invalidate();
                }
            }
        });
        linkView.setLinkableText(text);
        showContent();

    }

    @Override
    public void onButtonClick(View view) {
        // The base class sees every click first; the country and submit ids listed in
        // getClickableIds have no branch below.
        super.onButtonClick(view);

        int id = view.getId();
        if (id == IdRes.phoneLoginButton) {
            refreshView();
            // The field ids come from the overrides below: the phone input and the code input.
            String account = ((TextView) getContentView().findViewById(getAccountInputId())).getText().toString();
            String token = ((TextView) getContentView().findViewById(getExtraInputId())).getText().toString();
            String password = ((TextView) getContentView().findViewById(getPasswordInputId())).getText().toString();

            // Nothing is sent when the phone number fails isValidPhone.
            if (Tools.isValidPhone(getActivityContext(), account)) {
                // A loading indicator is held until the callback, which cancels it before
                // branching.
                scheduleLoadingDefault();
                addRequestTag(LoginManager.loginWithAccountAndToken(selectedCountry, account, password, token,
                        new KTAccountManager.KTLoginListener() {

                            @Override
                            public void onLoginResult(boolean success, KTUser user, KTError error) {
                                cancelLoading();
                                if (success) {
                                    // Success passes the session on to ProfileEditFragment rather
                                    // than finishing login here; failure only shows the error
                                    // description.
                                    HashMap<String, Object> extras = new HashMap<String, Object>();
                                    extras.put("login_settings", settings);

                                    ProfileEditFragment page = new ProfileEditFragment(getActivityContext(), null, extras);

                                    openControllerFrom(getActivityContext(), page);
                                } else {
                                    StringUtils.showToast(error.description);
                                }
                            }
                        }));
            }
        } else if (id == IdRes.phoneLoginSwitch) {
            enterPage(getActivityContext());
        }
    }

    @Override
    protected void onNotification(EventMessage msg) {
        super.onNotification(msg);

        // A finished login or registration anywhere closes this form too.
        if (msg.matches("kt.loginregister.finish")) {
            enterPage(getActivityContext());
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.phoneLoginButton, IdRes.phoneLoginCountryButton, IdRes.phoneLoginSubmitButton,
                IdRes.phoneLoginSwitch };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phoneLoginPage;
    }

    /**
     * Login type value handed to AccountFormPage; RegisterPage returns 2.
     */
    @Override
    protected int getLoginType() {
        return 0;
    }

    @Override
    protected int getSubmitButtonId() {
        return IdRes.phoneLoginSubmitButton;
    }

    @Override
    protected int getCountryButtonId() {
        return IdRes.phoneLoginCountryButton;
    }

    @Override
    protected int getExtraInputId() {
        return IdRes.phoneLoginCodeInput;
    }

    @Override
    protected int getActionButtonId() {
        return IdRes.phoneLoginButton;
    }

    @Override
    protected int getAccountInputId() {
        return IdRes.phoneLoginPhoneInput;
    }

    @Override
    protected int getPasswordInputId() {
        return IdRes.phoneLoginPasswordInput;
    }
}
