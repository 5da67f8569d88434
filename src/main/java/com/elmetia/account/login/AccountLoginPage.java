/*
 * Runs an account-and-password login screen. The login button is enabled only while the username
 * and password validators pass. On click, the password length is checked again and
 * LoginManager.loginWithPhone is called, with a loading indicator held until the callback. Success
 * shows a welcome toast and hands the session to LoginManager.finishLoginRegister. Error 150202 is
 * counted, and a repeat failure for the same account brings up a dialog that offers
 * EmailBindFragment. Every page opened from here gets the LoginSession under "login_settings",
 * though this page reads it from its own extras under "settings".
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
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
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ConfirmDialog;

import java.util.HashMap;

/***
 * 用户登录界面
 * 
 */
public class AccountLoginPage extends BaseViewController {

    /**
     * Counts error-150202 failures across all accounts; it is reset only right after the dialog is
     * shown, not when the account changes or a login succeeds.
     */
    private int failedAttempts = 0;
    /**
     * Account of the previous 150202 failure; the dialog only appears when a failure repeats this
     * account.
     */
    private String lastAccount;
    /**
     * Built in onViewCreated around the login button; the username and password groups are added
     * to it there.
     */
    private ViewEnabler formValidator;
    /**
     * Session options from the opener; read for retryCount and forwarded to each page this one
     * opens or finishes with.
     */
    private LoginSession settings;

    public AccountLoginPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // extras must be non-null here, and the session is read under the key "settings", not
        // "login_settings".
        settings = (LoginSession) extras.get("settings");

        NotificationCenter.addObserver(this, "kt.snslogin.request");
    }

    /**
     * Only the password is checked: a textLength below 6 or above 18 fails and shows a toast
     * formatted with 6 and 18. A password whose textLength is 5 returns false, while 6 through 18
     * return true. The username is not checked here, and the context must be an Activity for the
     * cast.
     */
    private boolean validateInput(Context context, String username, String password) {
        Activity activity = (Activity) context;

        boolean valid = true;

        /** 检验密码 */
        if (Tools.textLength(password) > 18 || Tools.textLength(password) < 6) {
            valid = false;
            StringUtils.showToast(StringUtils.format(activity.getString(StringIds.passwordLengthFormat),
                    new Object[] { 6, 18 }));
        }
        return valid;
    }

    /**
     * Shown after a repeat 150202 failure; the negative button has an empty handler, and the
     * positive one opens EmailBindFragment with the session under "login_settings".
     */
    private void showLoginFailedDialog() {
        Context context = getActivityContext();
        final ConfirmDialog dialog = new ConfirmDialog(context, LayoutIds.confirmDialog);

        dialog.setMessage(context.getString(StringIds.loginFailedMessage));
        dialog.setNegativeButton(context.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton(context.getString(StringIds.loginFailedAction), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> extras = new HashMap<String, Object>();
                extras.put("login_settings", settings);

                EmailBindFragment page = new EmailBindFragment(getActivityContext(), null, extras);
                openControllerFrom(getActivityContext(), page);
            }
        });
        dialog.show();
    }

    @Override
    protected View createHeaderView(Context context) {
        View view = null;
        // With recording enabled and retryCount not 1, the empty branch leaves the header null; a
        // retryCount of 1 always gets the titled header with a back button.
        boolean allowRecord = (LoginManager.isRecordingEnabled() && settings.retryCount != 1);
        if (allowRecord) {

        } else {
            DialogOptions dialogOptions = new DialogOptions();
            dialogOptions.showBackButton = true;
            dialogOptions.title = context.getString(StringIds.accountLoginTitle);

            view = DialogViews.buildView(context, this, dialogOptions);
        }
        return view;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // The login button is tied to both field groups added below, so its state follows their
        // validators.
        formValidator = new ViewEnabler(view.findViewById(IdRes.accountLoginButton));
        TextFieldValidator usernameField = new TextFieldValidator(
                (TextView) view.findViewById(IdRes.accountLoginUsernameInput));
        usernameField.addValidator(FilterFactory.createDefault());
        // The username must be 2 to 30 long to enable the login button. The password rules come
        // from PageUtils.applyInputRules.
        usernameField.addValidator(new LengthValidator(2, 30));
        TextFieldValidator passwordValidator = new TextFieldValidator(
                (TextView) view.findViewById(IdRes.accountLoginPasswordInput));
        PageUtils.applyInputRules(passwordValidator);
        formValidator.addGroup(usernameField);
        formValidator.addGroup(passwordValidator);

        // 上次登录的用户名
        EditText usernameEdit = (EditText) view.findViewById(IdRes.accountLoginUsernameInput);
        // Prefills the last logged-in username only when the field exists and a non-empty name is
        // stored.
        if (usernameEdit != null) {
            String username = LoginManager.getLastLoginUsername();
            if (!TextUtils.isEmpty(username)) {
                usernameEdit.setText(username);
            }
        }

        // Refresh runs after the prefill so the button state counts the restored username instead
        // of the empty field.
        formValidator.refresh();
        showContent();

    }

    @Override
    public void onButtonClick(View view) {
        Activity activity = (Activity) getActivityContext();
        final int viewId = view.getId();

        if (viewId == IdRes.accountLoginButton) {
            // The keyboard is dismissed first, then both fields are read as raw text from the
            // content view.
            dismissKeyboard();

            View contentView = getContentView();
            final String account = ((EditText) contentView.findViewById(IdRes.accountLoginUsernameInput))
                    .getEditableText().toString();

            String password = ((EditText) contentView.findViewById(IdRes.accountLoginPasswordInput))
                    .getEditableText().toString();

            // A failed length check only shows a toast; no request is made and no loading
            // indicator appears.
            if (validateInput(activity, account, password)) {

                scheduleLoadingDefault();

                // The returned request is kept with addRequestTag; the listener cancels the
                // loading indicator first, so it stops on both outcomes.
                addRequestTag(LoginManager.loginWithPhone(account, password, new KTAccountManager.KTLoginListener() {

                    @Override
                    public void onLoginResult(boolean success, KTUser user, KTError error) {
                        cancelLoading();
                        if (success) {

                            StringUtils.showToast(StringUtils.format(
                                    AppContext.getContext().getString(StringIds.welcomeFormat),
                                    new Object[] { user.getNickname() }));

                            // On success, the page itself is passed along with the session to
                            // finishLoginRegister.
                            LoginManager.finishLoginRegister(getActivityContext(), settings,
                                    AccountLoginPage.this);
                        } else {
                            // Only error 150202 is tracked. Trace: account A fails (count 1,
                            // lastAccount becomes A, toast), then A fails again (count 2, same
                            // account, dialog, count back to 0). Because the count carries across
                            // accounts, A failing once and then B failing twice also brings the
                            // dialog on B's second failure, at count 3.
                            if (error.code == 150202) {
                                failedAttempts++;
                                if (account.equals(lastAccount)) {
                                    if (failedAttempts >= 2) {

                                        showLoginFailedDialog();
                                        failedAttempts = 0;
                                    } else {
                                        StringUtils.showToast(error.description);
                                    }
                                } else {
                                    lastAccount = account;
                                    StringUtils.showToast(error.description);
                                }
                            } else {
                                StringUtils.showToast(error.description);
                            }
                        }
                    }
                }));
            }
        } else if (viewId == IdRes.accountLoginEntryLink) {
            // Opens EmailBindFragment the same way as the failed-login dialog's positive button.
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("login_settings", settings);

            EmailBindFragment page = new EmailBindFragment(getActivityContext(), null, extras);
            openControllerFrom(getActivityContext(), page);
        } else if (viewId == IdRes.accountLoginPasswordLink) {

            // Opens PasswordLoginPage with the session under "login_settings".
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("login_settings", settings);

            PasswordLoginPage page = new PasswordLoginPage(getActivityContext(), null, extras);
            openControllerFrom(getActivityContext(), page);
        }
    }

    /**
     * These are the three ids that onButtonClick branches on.
     */
    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.accountLoginButton, IdRes.accountLoginEntryLink, IdRes.accountLoginPasswordLink };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.accountLoginPage;
    }

    /**
     * Clears lastAccount before the base teardown; failedAttempts keeps its value.
     */
    @Override
    public void onDestroy(Context context) {
        lastAccount = null;
        super.onDestroy(context);
    }

}
