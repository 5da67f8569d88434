/*
 * One account-editing screen whose form is chosen by the integer "type" intent extra. After the
 * view is created, bindViews hides every widget. The matching setup method then reveals and
 * configures the inputs and installs a throttled submit handler. applyInputRules runs last and
 * attaches validators according to which inputs ended up visible, so this order must be kept. A
 * submit validates locally and shows toasts on failure, then sends an AccountApi request
 * registered through addRequestTag. On success, most forms copy the returned fields into the
 * stored login user before leaving with startTransition.
 */
package com.elmetia.likes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.LengthValidator;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountEditPage extends BaseViewController {
    // 0: change password, 1: nickname, 2: bind e-mail, 3: set password
    private int pageType = 0;

    private EditText primaryInput;
    private EditText secondaryInput;
    private TextView submitButton;
    private TextView statusLabel;

    /**
     * The login user as fetched at construction. Requests are sent with copies, and on success
     * only the fields the server returns are written back.
     */
    private CheckableItem userModel;

    public AccountEditPage(Context context, Intent intent) {
        super(context, intent);
        pageType = intent.getIntExtra("type", 0);
        userModel = LoginManager.getLoginUser();
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        // Types 0 and 3 share the password title.
        if (pageType == 0) {
            options.title = context.getString(R.string.password);
        } else if (pageType == 1) {
            options.title = context.getString(R.string.nickname);
        } else if (pageType == 2) {
            options.title = context.getString(R.string.email);
        } else if (pageType == 3) {
            options.title = context.getString(R.string.password);
        }
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Order matters: bindViews hides everything, setupByPageType reveals the inputs for this
        // type and then builds validators that read their visibility, and only then is the content
        // shown.
        bindViews(view);
        setupByPageType();
        showContent();
    }

    @Override
    public int[] getClickableIds() {
        return new int[0];
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_edit_page;
    }

    public void bindViews(View contentView) {
        primaryInput = (EditText) contentView.findViewById(R.id.primary_input);
        secondaryInput = (EditText) contentView.findViewById(R.id.secondary_input);
        submitButton = (TextView) contentView.findViewById(R.id.submit_button);
        statusLabel = (TextView) contentView.findViewById(R.id.status_label);
        // Every widget starts hidden, so each setup method shows only what its own form needs.
        submitButton.setVisibility(View.GONE);
        statusLabel.setVisibility(View.GONE);
        primaryInput.setVisibility(View.GONE);
        secondaryInput.setVisibility(View.GONE);
    }

    /**
     * Groups validators into a ViewEnabler built on the submit button. secondaryValidator exists
     * only when the secondary input is visible. For type 2 that depends on userModel.password
     * being 0, which is why that case checks it for null. The primary group is added for every
     * type after the switch, and refresh applies the starting state.
     */
    private void applyInputRules(int pageType) {
        ViewEnabler v = new ViewEnabler(submitButton);
        TextFieldValidator primaryValidator = new TextFieldValidator(primaryInput);
        TextFieldValidator secondaryValidator = null;
        if (secondaryInput.getVisibility() == View.VISIBLE) {
            secondaryValidator = new TextFieldValidator(secondaryInput);
        }
        switch (pageType) {
            case 0: {
                PageUtils.applyInputRules(primaryValidator);
                // Type 0 shows the secondary input, so secondaryValidator is non-null here.
                PageUtils.applyInputRules(secondaryValidator);
                v.addGroup(secondaryValidator);
            }
            break;
            case 1: {
                // The bounds 1 and 128 are the same numbers formatted into the nickname hint.
                primaryValidator.addValidator(new LengthValidator(1, 128));
            }
            break;
            case 2: {
                primaryValidator.addValidator(FilterFactory.emailRule());
                if (secondaryValidator != null) {
                    PageUtils.applyInputRules(secondaryValidator);
                    v.addGroup(secondaryValidator);
                }
            }
            break;
            case 3: {
                PageUtils.applyInputRules(primaryValidator);
            }
            break;
            default:
                break;

        }
        v.addGroup(primaryValidator);
        v.refresh();
    }

    @Override
    public void startTransition(Context context, Animation in, Animation out) {
        // Every successful submit ends here, so the keyboard is hidden before the page leaves.
        KeyboardUtils.hideKeyboard(primaryInput);
        super.startTransition(context, in, out);

    }

    @Override
    public void onButtonClick(View v) {

    }

    private void setupByPageType() {
        if (pageType == 0) {
            setupChangePasswordPage();
        } else if (pageType == 1) {
            setupNicknamePage();
        } else if (pageType == 2) {
            setupBindEmailPage();
        } else if (pageType == 3) {
            setupSetPasswordPage();
        }
        // Must run after the setup method, because it checks whether that method made the
        // secondary input visible.
        applyInputRules(pageType);
    }

    public void setupNicknamePage() {
        final Context context = getActivityContext();
        primaryInput.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(R.string.nickname_note);
        setTitle(context.getString(R.string.nickname));
        String hint = StringUtils.format(context.getString(R.string.enter_nickname), new Object[]{Integer.valueOf(1), Integer.valueOf(128)});
        primaryInput.setHint(hint);
        primaryInput.setText(userModel.nickname);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivityContext();
                KeyboardUtils.hideKeyboard(primaryInput);
                // Only emptiness is checked before sending; on an empty field checkNotEmpty shows
                // a toast and nothing is sent.
                if (checkNotEmpty(primaryInput.getText().toString())) {
                    // The request carries a copy, so userModel keeps its old nickname until the
                    // server answers.
                    CheckableItem u_clone = userModel.copy();
                    u_clone.nickname = primaryInput.getText().toString();
                    scheduleLoadingDefault();
                    int requestId = AccountApi.modifyNickname(u_clone, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object response, Object error) {
                            cancelLoading();
                            if (success) {
                                CheckableItem u = (CheckableItem) response;
                                // The nickname is taken from the response, not from the input. It
                                // goes into userModel and, when a stored login user exists, into
                                // that user too, which is then persisted; the notification is only
                                // posted in that case.
                                userModel.nickname = u.nickname;
                                CheckableItem saved_user = LoginManager.getLoginUser();
                                if (saved_user != null) {
                                    saved_user.nickname = u.nickname;
                                    LoginManager.persistLoginUser(getActivityContext());
                                    NotificationCenter.postNotification("kt.nickname.changed");
                                }
                                startTransition(AppContext.getContext(), null, null);
                            } else {
                                PageUtils.showError(error);
                            }
                        }
                    });
                    addRequestTag(requestId);
                }
            }

        });
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    public void setupChangePasswordPage() {
        final Activity activity = (Activity) getActivityContext();
        setTitle(activity.getString(R.string.password));
        primaryInput.setVisibility(View.VISIBLE);
        secondaryInput.setVisibility(View.VISIBLE);
        // Both fields are masked and limited to 18 characters, the same upper bound
        // validatePassword enforces. One filter array is shared by both inputs.
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(18);
        primaryInput.setFilters(filters);
        secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        secondaryInput.setFilters(filters);
        primaryInput.setHint(activity.getString(R.string.old_password_hint));
        secondaryInput.setHint(activity.getString(R.string.new_password_hint));
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                KeyboardUtils.hideKeyboard(getContentView());
                String pass = primaryInput.getText().toString();
                String pass2 = secondaryInput.getText().toString();

                // Short-circuit evaluation means that if the old password fails, its toast is
                // shown and the new one is not checked.
                if (validatePassword(pass) && validatePassword(pass2)) {
                    // An identical old and new password is rejected locally, and no request is
                    // made.
                    if (pass2.equals(pass)) {
                        StringUtils.showToast(R.string.password_unchanged);
                    } else {
                        // Sends the old password, then the new one. On success the stored user is
                        // not touched; the page only shows a toast and closes.
                        int requestId = AccountApi.resetPassword(pass, pass2, new KTNetRequestListener() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean success, Object response, Object error) {
                                if (success) {
                                    StringUtils.showToast(R.string.saved);
                                    startTransition(AppContext.getContext(), null, null);
                                } else {
                                    PageUtils.showError(error);
                                }
                            }
                        });
                        addRequestTag(requestId);
                    }
                }
            }
        });
    }

    public void setupBindEmailPage() {
        final Activity activity = (Activity) getActivityContext();
        setTitle(activity.getString(R.string.bind_email));
        primaryInput.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        // The note text depends only on whether Tools.getBindEmailReward returns non-null.
        if (Tools.getBindEmailReward() != null) {
            statusLabel.setText(R.string.bind_email_reward_note);
        } else {
            statusLabel.setText(R.string.bind_email_note);
        }
        primaryInput.setHint(activity.getString(R.string.enter_email));

        // A password is also asked for while password is 0
        if (userModel.password == 0) {
            secondaryInput.setVisibility(View.VISIBLE);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            secondaryInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
            String pwd_prompt = activity.getString(R.string.password_hint);
            secondaryInput.setHint(pwd_prompt);
        }

        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The keyboard is hidden only if some view in the activity holds focus.
                if (activity.getCurrentFocus() != null) {
                    KeyboardUtils.hideKeyboard(primaryInput);
                }
                String email = primaryInput.getText().toString();
                if (validateEmail(email)) {
                    String pwd = null;
                    // Repeats the test that showed the secondary field, so pwd stays null whenever
                    // that field was hidden.
                    if (userModel.password == 0) {
                        if (!validatePassword(secondaryInput.getText().toString())) {
                            return;
                        }
                        pwd = secondaryInput.getText().toString();
                    }
                    CheckableItem u = userModel.copy();
                    // Only the e-mail differs in the copy sent, and pwd may be null.
                    u.email = primaryInput.getText().toString();
                    int requestTag = AccountApi.modifyProfile(u, pwd, null, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object response, Object error) {
                            if (success) {
                                CheckableItem u = (CheckableItem) response;
                                CheckableItem saved_user = LoginManager.getLoginUser();
                                // As on the other pages, saved_user is checked for null before
                                // writing to it.
                                if (saved_user != null) {
                                    // Both e-mail and password are copied from the response, so
                                    // the stored password value can change on this page too.
                                    saved_user.email = u.email;
                                    saved_user.password = u.password;
                                    LoginManager.persistLoginUser(activity);
                                }
                                StringUtils.showToast(R.string.saved);
                                NotificationCenter.postNotification(new EventMessage("kt.email.bind"));
                                startTransition(AppContext.getContext(), null, null);
                            } else {
                                // Failures whose error is not a KTError end with no message shown.
                                if (error instanceof KTError) {
                                    PageUtils.showError(error);

                                }
                            }
                        }
                    });
                    addRequestTag(requestTag);
                }
            }
        });
    }

    /**
     * Uses the enter_nickname string as the toast for an empty field.
     */
    private boolean checkNotEmpty(String text) {
        if (android.text.TextUtils.isEmpty(text)) {
            StringUtils.showToast(R.string.enter_nickname);
            return false;
        }
        return true;
    }

    private boolean validateEmail(String email) {

        if (android.text.TextUtils.isEmpty(email)) {
            StringUtils.showToast(R.string.enter_email);
        } else {
            String regex = "^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(email);
            if (!matcher.matches()) {
                StringUtils.showToast(R.string.invalid_email);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The outer test passes when the secondary input is not GONE or the password is non-empty.
     * Otherwise the same 6–18 length toast is shown as for a bad length. A password passes only if
     * Tools.textLength is between 6 and 18 inclusive and every character is an ASCII letter or
     * digit. A value within the length range such as "abc 123" still fails, with
     * password_invalid_chars, because of the space.
     */
    private boolean validatePassword(String password) {
        Context context = getActivityContext();
        if ((secondaryInput != null && secondaryInput.getVisibility() != View.GONE) || (password != null && password.length() >= 1)) {
            if (Tools.textLength(password) <= 18 && Tools.textLength(password) >= 6) {
                String regex = "^[a-zA-Z0-9]+$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(password);
                if (!matcher.matches()) {
                    StringUtils.showToast(R.string.password_invalid_chars);
                } else {
                    return true;
                }
            } else {
                StringUtils.showToast(StringUtils.format(context.getString(R.string.password_length_range), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
            }
        } else {
            StringUtils.showToast(StringUtils.format(context.getString(R.string.password_length_range), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
        }
        return false;
    }

    public void setupSetPasswordPage() {
        final Activity activity = (Activity) getActivityContext();
        setTitle(activity.getString(R.string.password));
        primaryInput.setVisibility(View.VISIBLE);
        primaryInput.setHint(activity.getString(R.string.new_password_hint));
        // One masked field limited to 18 characters, the upper bound validatePassword also checks.
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(18);
        primaryInput.setFilters(filters);

        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (activity.getCurrentFocus() != null) {
                    KeyboardUtils.hideKeyboard(primaryInput);
                }
                String password = primaryInput.getText().toString();

                if (validatePassword(password)) {
                    // Sends a copy of the user together with the new password; only password
                    // is taken back from the response.
                    int requestTag = AccountApi.modifyProfile(userModel.copy(),
                            primaryInput.getText().toString(), null, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object response, Object error) {
                            if (success) {
                                CheckableItem u = (CheckableItem) response;
                                // Only the password value is copied back, into userModel and, if
                                // present, into the stored login user, which is then persisted.
                                userModel.password = u.password;
                                CheckableItem saved_user = LoginManager.getLoginUser();
                                if (saved_user != null) {
                                    saved_user.password = u.password;
                                    LoginManager.persistLoginUser(getActivityContext());
                                    NotificationCenter.postNotification("kt.password.set");
                                }
                                StringUtils.showToast(R.string.saved);
                                startTransition(AppContext.getContext(), null, null);
                            } else {
                                PageUtils.showError(error);
                            }
                        }
                    });
                    addRequestTag(requestTag);
                }
            }
        });
    }

    /**
     * Has an empty body; the visible title comes from createHeaderView.
     */
    private void setTitle(String title) {
    }
}
