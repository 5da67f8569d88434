/*
 * Shows the outcome of a security check and where the user goes next. The layout follows the
 * "secure_result" intent flag. On success, a finish button completes login through
 * LoginManager.finishLoginRegister with a welcome toast. On failure, the page shows how many of 2
 * attempts remain. Give-up, the bottom button and the system back key post "kt.sso.failure", which
 * this page observes along with "kt.loginregister.finish", and both send it to the entry page.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.AccountEntry;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

import java.util.HashMap;

public class LoginRetryPage extends BaseViewController {

    private AccountEntry userModel;
    private boolean secureResult;
    private int failedCount;
    /**
     * Forwarded to finishLoginRegister; stays null when no extras were given.
     */
    LoginSession settings;

    public LoginRetryPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // Without an intent, secureResult stays false and the failure layout is used.
        if (intent != null) {
            secureResult = intent.getBooleanExtra("secure_result", false);
        }
        if (extras != null) {
            // When extras are present, they must hold an AccountEntry under "login_usermodel", or
            // getVerifyCount throws. The count is read once here, so later changes to the model do
            // not reach the prompt.
            userModel = (AccountEntry) extras.get("login_usermodel");
            failedCount = userModel.getVerifyCount();
            settings = (LoginSession) extras.get("login_settings");
        }

        NotificationCenter.addObserver(this, "kt.loginregister.finish");

        NotificationCenter.addObserver(this, "kt.sso.failure");

    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.title = getActivityContext().getResources().getString(StringIds.securityCheckTitle);

        return DialogViews.buildView(context, this, dialogOptions);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        TextView prompt = (TextView) view.findViewById(IdRes.retryPrompt);
        TextView buttonBottom = (TextView) view.findViewById(IdRes.retryBottomButton);
        LinearLayout layout = (LinearLayout) view.findViewById(IdRes.retryButtonLayout);
        // Only the failure layout gets its prompt filled. With 2 attempts allowed, failedCount 0
        // formats {2, 2} and shows the single bottom button, while failedCount 1 formats {1, 2}
        // and shows the button row instead.
        if (!secureResult) {
            prompt.setText(StringUtils.format(prompt.getText().toString(),
                    new Object[] { 2 - failedCount, 2 }));
            if (2 - failedCount == 2) {
                buttonBottom.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                buttonBottom.setVisibility(View.GONE);
            }
        }
        showContent();

    }

    @Override
    public void onButtonClick(View view) {
        int viewId = view.getId();

        if (viewId == IdRes.retryFinishButton) {
            // Login is finished before the welcome toast and startTransition; the nickname comes
            // from the model passed in.
            LoginManager.finishLoginRegister(getActivityContext(), settings, LoginRetryPage.this);

            StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.welcomeFormat),
                    new Object[] { userModel.user.nickname }));
            startTransition(getActivityContext(), null, null);
        } else if (viewId == IdRes.retryBackButton) {
            // Goes straight to the entry page without posting any notification.
            enterPage(getActivityContext());
        } else if (viewId == IdRes.retryGiveUpButton || viewId == IdRes.retryBottomButton) {
            // The failure event is marked for handling even in the background before it is posted.
            // Observers, this page included, then go back to the entry page.
            addIgnoredKey("kt.sso.failure");
            NotificationCenter.postNotification(new EventMessage("kt.sso.failure"));
        }

    }

    @Override
    protected void onNotification(EventMessage msg) {
        super.onNotification(msg);

        // Either event returns to the entry page, so a finish or failure posted by another page
        // also closes this one.
        if (msg.matches("kt.loginregister.finish") || msg.matches("kt.sso.failure")) {
            enterPage(getActivityContext());
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.retryFinishButton, IdRes.retryBackButton, IdRes.retryGiveUpButton,
                IdRes.retryBottomButton };
    }

    @Override
    protected int getLayoutId() {
        // secureResult is set in the constructor, so the layout choice stays fixed for the page's
        // life.
        return secureResult ? LayoutIds.loginRetrySuccess : LayoutIds.loginRetryFailure;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);

    }

    /**
     * The base onBackPressed is not called here.
     */
    @Override
    public void onBackPressed(Context context) {
        // This mirrors the give-up button: the SSO failure event is posted.
        addIgnoredKey("kt.sso.failure");
        NotificationCenter.postNotification(new EventMessage("kt.sso.failure"));
    }

}
