/*
 * Binds a phone number to the logged-in account on a form whose layout and inputs come from
 * overriding AccountFormPage's id getters. If the account has no password, the page also shows a
 * password input, and the bind button then needs a valid password before sending; otherwise no
 * password is sent. After a successful bind, the login user is updated and persisted, and
 * kt.phone.bind is posted so AccountSettingsPage redraws its phone row. enterPage is then called.
 */
package com.elmetia.likes;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountFormPage;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class PhoneBindPage extends AccountFormPage {

    public PhoneBindPage(Context context, Intent data, HashMap<String, Object> params) {
        super(context, data, params);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = context.getString(StringIds.phone_bind_title);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Only users without a password reach this branch, and for them getPasswordInputId()
        // returns a real id rather than 0.
        if (!LoginManager.getLoginUser().hasPassword()) {
            View v = view.findViewById(getPasswordInputId());
            v.setVisibility(View.VISIBLE);
        }
        showContent();
    }

    @Override
    public void onButtonClick(View v) {
        // super handles the click first; this method adds the bind button's action on top.
        super.onButtonClick(v);
        if (v.getId() == IdRes.phone_bind_button) {
            TextView tvProfileNickname = (TextView) getContentView().findViewById(
                    getAccountInputId());
            // The number comes from the account input and the verification code from the extra
            // input.
            String phone = tvProfileNickname.getText().toString();

            TextView tvProfileGender = (TextView) getContentView().findViewById(
                    getExtraInputId());
            String code = tvProfileGender.getText().toString();

            CheckableItem loginUser = LoginManager.getLoginUser();
            String pwd = null;
            if (!loginUser.hasPassword()) {
                TextView tvProfileSignature = (TextView) getContentView().findViewById(
                        getPasswordInputId());
                pwd = tvProfileSignature.getText().toString();
            }
            // bTest is true when the user already has a password, or when the entered one passes
            // Tools.isValidPassword; otherwise no request is made. Example: no password plus an
            // input the validator rejects means nothing is sent.
            boolean bTest = false;
            if (!loginUser.hasPassword()) {
                if (Tools.isValidPassword(getActivityContext(), pwd)) {
                    bTest = true;
                }
            } else {
                bTest = true;
            }
            if (bTest) {
                // The country comes from the inherited selectedCountry's subtitle, and pwd stays
                // null for users who already have a password. The returned request is registered
                // with the page through addRequestTag.
                addRequestTag(AccountApi.bindPhone(selectedCountry.subtitle, phone, pwd, code,
                        new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest request,
                                                             boolean success, Object callbackParam, Object data) {
                                if (success) {
                                    // A positive password is what the settings page's
                                    // hasBindingStatus() reads, so setting it first makes the
                                    // password row show as set.
                                    CheckableItem user = (CheckableItem) callbackParam;
                                    CheckableItem loginUser = LoginManager
                                            .getLoginUser();
                                    // The phone number and region code are taken from the server's
                                    // user; all of this is skipped when there is no login user.
                                    if (loginUser != null) {
                                        loginUser.password = 1;
                                        loginUser.phoneNumber = user.phoneNumber;
                                        loginUser.phoneRegionCode = user.phoneRegionCode;
                                        LoginManager.persistLoginUser(getActivityContext());
                                    }
                                    StringUtils.showToast(StringIds.phone_bind_success);
                                    // AccountSettingsPage reacts to this event by calling
                                    // updatePhoneRow.
                                    NotificationCenter.postNotification(new EventMessage(
                                            "kt.phone.bind"));
                                    enterPage(getActivityContext());
                                } else {
                                    PageUtils.showError(data);
                                }
                            }
                        }));
            }
        }
    }

    @Override
    protected int[] getClickableIds() {
        // These are the bind, country and code buttons whose clicks reach onButtonClick.
        return new int[]{IdRes.phone_bind_button, IdRes.phone_bind_country, IdRes.phone_bind_code_button};
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phone_bind_page;
    }

    @Override
    protected int getSubmitButtonId() {
        // The submit id is the code-request button, not the action button that performs the bind.
        return IdRes.phone_bind_code_button;
    }

    @Override
    protected int getCountryButtonId() {
        return IdRes.phone_bind_country;
    }

    @Override
    protected int getExtraInputId() {
        return IdRes.phone_bind_code_input;
    }

    @Override
    protected int getActionButtonId() {
        return IdRes.phone_bind_button;
    }

    @Override
    protected int getAccountInputId() {
        return IdRes.phone_bind_number_input;
    }

    // No password input when the user already has a password
    @Override
    protected int getPasswordInputId() {
        return LoginManager.getLoginUser().hasPassword() ? 0 : IdRes.phone_bind_password_input;
    }

    @Override
    protected int getLoginType() {
        return 1;
    }
}
