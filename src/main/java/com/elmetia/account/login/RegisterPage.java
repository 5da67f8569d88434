/*
 * Runs a phone, code and password form on top of AccountFormPage, which takes its field and button
 * ids from the overrides at the end. Once Tools.isValidPhone accepts the number, the action button
 * sends phone, password and code, with the subtitle of the inherited selectedCountry, to
 * AccountApi.resetPasswordBySmsCode. Success returns to the entry page with a registerSuccess
 * toast, and failure goes to PageUtils.showError. The login link opens EmailBindFragment.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.SysUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginSession;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class RegisterPage extends AccountFormPage {

    /**
     * Must be present under "login_settings", since onViewCreated reads retryCount from it.
     */
    private LoginSession settings;

    public RegisterPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        if (extras != null) {
            settings = (LoginSession) extras.get("login_settings");
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showBackButton = true;
        dialogOptions.title = context.getString(StringIds.registerTitle);

        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // Same adjustment as in PhoneLoginPage, but for the login link and with a 20dp top margin;
        // the new params replace the old ones and assume a LinearLayout parent.
        if (settings.retryCount == 1) {
            // 添加顶部间距
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, SysUtils.dip2px(getActivityContext(), 20.0F), 0, 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            view.findViewById(IdRes.registerLoginLink).setLayoutParams(layoutParams);
        }

        showContent();
    }

    @Override
    public void onButtonClick(View view) {
        // The base class handles the click first; the country and submit ids have no branch here.
        super.onButtonClick(view);

        int id = view.getId();
        if (id == IdRes.registerButton) {
            String account = ((TextView) getContentView().findViewById(getAccountInputId())).getText().toString();

            String password = ((TextView) getContentView().findViewById(getPasswordInputId())).getText().toString();

            String token = ((TextView) getContentView().findViewById(getExtraInputId())).getText().toString();

            // As in PhoneLoginPage, the phone number is checked with isValidPhone before anything
            // is sent.
            if (Tools.isValidPhone(getActivityContext(), account)) {
                // No loading indicator is scheduled for this request; it is only kept with
                // addRequestTag.
                addRequestTag(AccountApi.resetPasswordBySmsCode(selectedCountry.subtitle, account, password, token,
                        new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data,
                                    Object param) {
                                if (success) {
                                    // The page leaves for the entry page before the toast, which
                                    // reads its string through a context fetched afterward.
                                    enterPage(getActivityContext());
                                    Context con = getActivityContext();
                                    StringUtils.showToast(con.getResources().getString(StringIds.registerSuccess));

                                } else {
                                    // The failure parameter goes unchanged to PageUtils.showError.
                                    PageUtils.showError(param);
                                }
                            }
                        }));
            }
        } else if (id == IdRes.registerLoginLink) {
            // Carries the session on to EmailBindFragment under "login_settings".
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("login_settings", settings);

            EmailBindFragment page = new EmailBindFragment(getActivityContext(), null, extras);
            openControllerFrom(getActivityContext(), page);
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.registerButton, IdRes.registerLoginLink, IdRes.registerCountryButton,
                IdRes.registerSubmitButton };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.registerPage;
    }

    /**
     * Login type value read by AccountFormPage; PhoneLoginPage returns 0.
     */
    @Override
    protected int getLoginType() {
        return 2;
    }

    @Override
    protected int getSubmitButtonId() {
        return IdRes.registerSubmitButton;
    }

    @Override
    protected int getCountryButtonId() {
        return IdRes.registerCountryButton;
    }

    @Override
    protected int getExtraInputId() {
        return IdRes.registerCodeInput;
    }

    @Override
    protected int getActionButtonId() {
        return IdRes.registerButton;
    }

    /**
     * 输入手机号码的ID
     * 
     * @return
     */
    @Override
    protected int getAccountInputId() {
        return IdRes.registerPhoneInput;
    }

    /**
     * 重置密码的ID
     * 
     * @return
     */
    @Override
    protected int getPasswordInputId() {
        return IdRes.registerPasswordInput;
    }
}
