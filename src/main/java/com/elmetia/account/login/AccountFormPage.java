/*
 * Builds the shared login and register form, where subclasses return view ids and each nonzero id
 * wires one part: an action button enabled by the input validators, an SMS submit button, account,
 * password and extra fields, and a country button. The SMS submit button is also gated by the
 * shared verify-code countdown. Validators report into ViewEnabler groups, which decide each
 * button's enabled state. A submit click requests an SMS code, and success starts the countdown,
 * whose callbacks relabel and re-gate the submit button. Picking a country relabels its button,
 * toggles the CN length rule on the account field and clears every input.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.CountryResolver;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.LengthValidator;
import com.elmetia.form.NumericValidator;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ValidatorGroup;
import com.elmetia.form.ViewEnabler;
import com.elmetia.model.Country;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.HashMap;

/**
 * 抽象类，用于抽象携带form的登录注册页面，比如账号密码登陆。
 */
public abstract class AccountFormPage extends BaseViewController implements CountdownTimer.Listener {

    /**
     * Can stay null if the locale has no country or the lookup fails. onButtonClick sends no
     * SMS request while it is null.
     */
    protected Country      selectedCountry;

    /**
     * Enabled state of the action button, driven by all the input fields. onViewCreated, onDestroy
     * and the extra input use it without a null check, so subclasses must return a nonzero
     * action button id.
     */
    private ViewEnabler       inputGroup;
    /**
     * Enabled state of the SMS submit button; it stays null when getSubmitButtonId returns 0, so
     * each use checks for null.
     */
    private ViewEnabler       submitButton;
    /**
     * refreshCountry uses this without a check, so a page with a country button needs a nonzero
     * account input id.
     */
    private TextFieldValidator accountInput;
    private TextFieldValidator passwordInput;
    private TextFieldValidator extraInput;

    /**
     * Created on first use and then reused, so the same instance can be added for CN and removed
     * again for other countries.
     */
    private ValidatorGroup.Validator countryCodeFilter;
    /**
     * Reports false while the shared countdown runs; it exists only when the submit button does.
     */
    private ValidatorGroup submitRule;

    public AccountFormPage(Context context, Intent pageIntent, HashMap<String, Object> viewParams) {
        super(context, pageIntent, viewParams);
    }

    /**
     * Any of these id getters may return 0, and onViewCreated then skips that view entirely.
     */
    protected abstract int getActionButtonId();

    protected abstract int getSubmitButtonId();

    protected abstract int getAccountInputId();

    protected abstract int getPasswordInputId();

    protected abstract int getExtraInputId();

    /**
     * Sent as the login type of the SMS verify-code request.
     */
    protected abstract int getLoginType();

    protected abstract int getCountryButtonId();

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        int actionButtonId = getActionButtonId();
        int submitButtonId = getSubmitButtonId();
        int accountInputId = getAccountInputId();
        int passwordInputId = getPasswordInputId();
        int extraInputId = getExtraInputId();
        int countryButtonId = getCountryButtonId();

        if (actionButtonId != 0) {
            View actionButton = v.findViewById(actionButtonId);
            inputGroup = new ViewEnabler(actionButton);

        }

        // The submit button is set up before the inputs so that the account field can join its
        // group further down.
        if (submitButtonId != 0) {
            View submit = v.findViewById(submitButtonId);
            submitButton = new ViewEnabler(submit);
            // The countdown timer comes from StringUtils, and this page registers as its listener.
            // onDestroy clears the listener so the timer stops calling into a closed page.
            CountdownTimer util = StringUtils.getVerifyCodeTimer();
            util.setListener(this);
            // the submit button stays disabled while the countdown is running
            submitRule = new ValidatorGroup() {
                @Override
                public boolean isValid() {
                    return !util.isRunning();
                }
            };
            // Example: while a countdown runs, submitRule is false, so the submit button stays off
            // even when the account field is valid.
            submitButton.addGroup(submitRule);
        }

        if (accountInputId != 0) {
            TextView accountView = (TextView) v.findViewById(accountInputId);
            accountInput = new TextFieldValidator(accountView);
            accountInput.addValidator(FilterFactory.createDefault());
            accountInput.addValidator(new NumericValidator(2));
            // The account field drives both the action button and, when present, the submit button.
            inputGroup.addGroup(accountInput);
            if (submitButton != null) {
                submitButton.addGroup(accountInput);
            }
        }
        if (passwordInputId != 0) {
            TextView passwordView = (TextView) v.findViewById(passwordInputId);
            passwordView.setVisibility(View.VISIBLE);
            passwordInput = new TextFieldValidator(passwordView);
            PageUtils.applyInputRules(passwordInput);
            inputGroup.addGroup(passwordInput);
        }

        if (extraInputId != 0) {
            TextView extraView = (TextView) v.findViewById(extraInputId);
            extraInput = new TextFieldValidator(extraView);
            extraInput.addValidator(FilterFactory.createDefault());
            extraInput.addValidator(new NumericValidator(2));
            inputGroup.addGroup(extraInput);
        }

        // The first country comes from the device locale. A subclass can replace it later, because
        // refreshCountry relabels the button and resets the inputs each time it runs.
        if (countryButtonId != 0) {
            String countryCode = context.getResources().getConfiguration().locale.getCountry();

            // when locale's country is null, it will crash when trying to get
            // country's
            // info. So need to check whether it's null to avoid the NPE
            if (countryCode != null) {
                selectedCountry = CountryResolver.find(context, countryCode);
                refreshCountry();

            }
        }
        // Sets each button's first enabled state once every validator has joined its groups.
        if (submitButton != null) {
            submitButton.refresh();
        }
       
        inputGroup.refresh();
    }

    @Override
    public void onButtonClick(final View view) {
        final int viewId = view.getId();
        // Nothing is sent without a selected country, because its subtitle is the country code of
        // the request.
        if (viewId == getSubmitButtonId()) {
            if (selectedCountry == null) {
                return;
            }
            final String countryCode = selectedCountry.subtitle;
            String account = ((TextView) getContentView().findViewById(getAccountInputId())).getText().toString();
            // Disabling the button at once blocks repeat taps. After success the countdown's
            // submitRule keeps it off, and after failure the callback re-enables it.
            view.setEnabled(false);
            int request = AccountApi.requestSmsVerifyCode(countryCode, account, getLoginType(),
                new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object userInfo, Object error) {
                        if (success) {
                            CountdownTimer util = StringUtils.getVerifyCodeTimer();
                            // The timer is shared, so it starts only when idle and a countdown
                            // already under way is not restarted; the toast shows either way.
                            if (!util.isRunning()) {
                                util.start();
                            }
                            StringUtils.showToast(StringIds.verify_code_sent);
                        } else {
                            view.setEnabled(true);
                            PageUtils.showError(error);
                        }
                    }
                });
            // The returned request id is recorded with the base controller through addRequestTag.
            addRequestTag(request);
        } else if (viewId == getCountryButtonId()) {
            final Context context = getContext();
            Country currentCountry = null;
            KeyboardUtils.hideKeyboard(getContentView());

            // The current country is looked up again by its label and handed to the picker as the
            // current choice; it stays null when nothing is selected.
            if (selectedCountry != null) {
                currentCountry = CountryResolver.find(getContext(), selectedCountry.label);
            }

            PopupMenuHelper.PopupParams params = new PopupMenuHelper.PopupParams();
            params.anchor = view;
            params.dismissCallback = new MenuPopup.Listener() {

                @Override
                public void onMenuDismissed(MenuPopup popup) {

                }

                @Override
                public void onItemSelected(MenuPopup popup, MenuItem item) {
                    Country country = (Country) ((MenuItemImpl) item).getTag();
                    // Picking the country whose title is already selected changes nothing, so the
                    // text already typed is kept.
                    if (selectedCountry == null || !selectedCountry.title.equals(country.title)) {
                        selectedCountry = country;
                        refreshCountry();
                    }
                }
            };
            // applyPopupBounds fills in the popup parameters before the picker opens.
            applyPopupBounds(params);
            PageUtils.showCountryPicker(context, currentCountry, params);

        }
    }

    protected ViewEnabler getInputGroup() {
        return inputGroup;
    }

    @Override
    public void onDestroy(Context context) {
        // Detaching the listener first stops the shared timer from calling back into this page
        // after its views are gone.
        CountdownTimer codeRefresh = StringUtils.getVerifyCodeTimer();
        codeRefresh.setListener(null);
        inputGroup.dispose();
        if (submitButton != null) {
            submitButton.dispose();
        }
        super.onDestroy(context);
    }

    /**
     * Does nothing while selectedCountry is null. Example: label "FR" and subtitle "33" put
     * "FR+33" on the country button.
     */
    protected void refreshCountry() {
        if (selectedCountry != null) {
            TextView countryBtn = (TextView) getContentView().findViewById(getCountryButtonId());
            String countryCode = String.format("%s+%s", selectedCountry.label, selectedCountry.subtitle);
            countryBtn.setText(countryCode);

            // Chinese phone numbers must have 11 digits
            if ("CN".equalsIgnoreCase(selectedCountry.label)) {
                if (countryCodeFilter == null) {
                    countryCodeFilter = new LengthValidator(11);
                }
                accountInput.addValidator(countryCodeFilter);
                // notifyListeners makes the button groups check the account field again right
                // after its rules change.
                accountInput.notifyListeners();
            } else {
                accountInput.removeValidator(countryCodeFilter);
                accountInput.notifyListeners();
            }

            // Every field is emptied on each country change, including the one made at startup, so
            // a subclass that pre-fills text must do it after calling refreshCountry.
            int accountInputId = getAccountInputId();
            if (accountInputId != 0) {
                ((EditText) getContentView().findViewById(accountInputId)).setText("");
            }

            int passwordInputId = getPasswordInputId();
            if (passwordInputId != 0) {
                ((EditText) getContentView().findViewById(passwordInputId)).setText("");
            }

            int extraInputId = getExtraInputId();
            if (extraInputId != 0) {
                ((EditText) getContentView().findViewById(extraInputId)).setText("");
            }
        }

    }

    @Override
    public void onCountdownStart(CountdownTimer util) {
        // These callbacks rely on submitRule, and this page registers as timer listener only in
        // the branch that builds it.
        submitRule.notifyListeners();

    }

    @Override
    public void onCountdownTick(CountdownTimer util, int interval) {
        // On each tick the submit button's text becomes the countdown format filled with the
        // interval passed in.
        TextView accountView = (TextView) getContentView().findViewById(getSubmitButtonId());
        String title = getContext().getString(StringIds.verify_code_countdown_format);
        accountView.setText(StringUtils.format(title, interval));
    }

    @Override
    public void onCountdownFinish(CountdownTimer util) {
        // Checking submitRule again lets the submit button come back on when the countdown ends,
        // if the account field is valid.
        submitRule.notifyListeners();
        TextView submitView = (TextView) getContentView().findViewById(getSubmitButtonId());
        String title = getContext().getString(StringIds.verify_code_resend);
        submitView.setText(title);
    }

}
