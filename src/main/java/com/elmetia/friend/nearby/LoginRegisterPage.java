/*
 * A panel page that asks the user to log in, with a prompt chosen by the intent's "style" extra.
 * The login button records that a login was started and leaves through PageUtils.goToPage. When
 * the page resumes and the user is now logged in, it shows the loading indicator once. A
 * "kt.loginregister.finish" notification starts the add-friends panel with this page's dialog
 * builder.
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.AddFriendsManager;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;

public class LoginRegisterPage extends BaseViewController {
    private int style;
    /**
     * Set by the login button and cleared on the first resume that finds the user logged in, so
     * the loading indicator shows at most once per tap.
     */
    private boolean finishRequested;
    
    public LoginRegisterPage(Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
        // Falls back to 0 when the extra is missing.
        style = intent.getIntExtra("style", 0);
        setNavigator(PanelManager.getWidget());
    }

    @Override
    protected View createHeaderView(Context context) {
        Activity activity = (Activity) context;
        DialogOptions opt = new DialogOptions();
        opt.title = context.getString(R.string.login_register_title);
        opt.showBackButton = true;
        return DialogViews.buildView(context, this, opt);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_login_register;
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        TextView tv = (TextView) rootView.findViewById(R.id.login_prompt_text);
        // Only styles 0 and 1 have prompt strings; any other value keeps the text from the layout.
        switch (style) {
        case 0:
            tv.setText(context.getResources().getString(R.string.login_prompt_default));
            break;
        case 1:
            tv.setText(context.getResources().getString(R.string.login_prompt_alternate));
            break;
        }
        showContent();
    }

    @Override
    public void onButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.login_button) {
            finishRequested = true;
            PageUtils.goToPage(this);
        }
    }
    
    @Override
    public int[] getClickableIds() {
        return new int[] {
            R.id.login_button,
        };
    }
    
    @Override
    protected void onNotification(EventMessage msg) {
        if (msg.matches("kt.loginregister.finish")) {
            // The add-friends panel is built from this page's own dialog builder.
            AddFriendsManager.getPanel(getDialogBuilder()).start();
        }
    }
    
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if (finishRequested && LoginManager.isLoggedIn()) {
            scheduleLoadingDefault();
            finishRequested = false;
        }
    }
}
