/*
 * Entry login screen offering SNS sign-in, phone registration, account login and, in recording
 * mode, a guest login. getLayoutId and onViewCreated make the same choice: recording mode gets the
 * guest layout, otherwise a stored preferred SNS gets a single SNS button. Failing that, the
 * screen shows a grid of plugins that support "authorize" in the current region, or else a layout
 * without plugins. SNS logins start from a tap on the preferred label or from a
 * "kt.snslogin.request" notification, and each successful login path ends in
 * LoginManager.finishLoginRegister. The header, the top-level flag and resuming depend on
 * loginSettings.retryCount, the saved accounts and the preferred SNS.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.cell.SnsLoginCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.LoginTracker;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.likes.ProfileEntryPage;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.login.SsoLoginUser;
import com.elmetia.login.SsoManager;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.PluginEntry;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Allow users to sign-in or sign-up with Sns accounts
 */
public class SnsLoginPage extends BaseViewController {

    // the login/register process settings
    private LoginSession                 loginSettings;
    
    public SnsLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // The params must hold "login_settings", since createHeaderView, isTopLevel and onResume
        // read its fields without a null check.
        loginSettings = (LoginSession) params.get("login_settings");
        // Registers for SNS login requests and for the login/register finish event. Both are
        // handled in onNotification.
        NotificationCenter.addObserver(this, "kt.snslogin.request");
        NotificationCenter.addObserver(this, "kt.loginregister.finish");
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.preferred_sns_label, IdRes.phone_register_button, IdRes.account_login_button, IdRes.guest_login_button};
    }

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        final Activity activity = (Activity) context;
        // In recording mode the guest button is shown only for a stored SSO user of login type 4;
        // other types leave the layout as it is.
        if (LoginManager.isRecordingEnabled()) {
            View ssoIcon = v.findViewById(IdRes.guest_login_button);
            TextView ssoLabel = (TextView) v.findViewById(IdRes.guest_login_label);
            SsoLoginUser ssoUser = SsoLoginUser.load(activity);
            if (ssoUser != null) {
                switch (ssoUser.loginType) {
                    case 4:  //visitor
                        ssoIcon.setVisibility(View.VISIBLE);
                        ssoLabel.setText(StringIds.guest_login_text);
                        break;
                    default:
                        break;
                }
            } 
        } else if (!TextUtils.isEmpty(Tools.getPreferredSns())) {
            // A stored preferred SNS is shown as one button with its localized icon and name.
            ImageView snsIcon = (ImageView) v.findViewById(IdRes.preferred_sns_icon);
            TextView snsLabel = (TextView) v.findViewById(IdRes.preferred_sns_label);
            // The label acts as the preferred SNS login button, so it gets press feedback here.
            // Its click is listed in getClickableIds.
            snsLabel.setOnTouchListener(new PressFeedbackListener());

            Drawable icon = KTSNS.localizedIcon(activity, Tools.getPreferredSns(), "size_login", null);
            String name = KTSNS.localizedName(activity, Tools.getPreferredSns(), null);
            snsIcon.setImageDrawable(icon);
            snsLabel.setText(StringUtils.format(getContext().getString(StringIds.preferred_sns_login_format), name));
        } else {
            // The grid gets tighter spacing when the display is rotated by 90 or 270 degrees.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean quarterTurn = (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270);
            // Region 0 asks for the "China" plugin set and any other value for "International";
            // hasAuthorizePlugins makes the same query.
            String country = RegionHelper.getRegion() == 0 ? "China" : "International";
            ArrayList<KTPlugin> availables = KTSNS.pluginsWithActionSupported(activity, "authorize", country);
            if (availables != null && !availables.isEmpty()) {
                GridView snsList = (GridView) v.findViewById(IdRes.sns_grid);
                // hide the default selector highlight of the grid cells
                snsList.setSelector(new ColorDrawable(0));

                // Example: with a cell size of 60 px upright, the spacing is 60*2/3 = 40 and the
                // vertical spacing 60/4 = 15. Rotated, they are 30 and 10. The grid has at most 4
                // columns, so further plugins wrap into more rows.
                int size = Math.min(availables.size(), 4);
                snsList.setNumColumns(size);
                int snsCellSize = activity.getResources().getDimensionPixelSize(DimenIds.sns_cell_size);
                int snsCellSpacing = quarterTurn ? snsCellSize / 2 : snsCellSize * 2 / 3;
                int verticalSpacing = quarterTurn ? snsCellSize / 6 : snsCellSize / 4;
                snsList.setVerticalSpacing(verticalSpacing);

                ViewGroup listParent = (ViewGroup) snsList.getParent();
                listParent.setPadding(0, verticalSpacing, 0, verticalSpacing);
                // Example with upright 60 px cells: three plugins give (60+40)*3-40 = 260 px, and
                // a single plugin gets 60+40 = 100 px rather than the bare cell.
                int totalWidth = size > 1 ? (snsCellSize + snsCellSpacing) * size - snsCellSpacing : snsCellSize + snsCellSpacing;
                LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                // These LinearLayout params assume the grid sits directly inside a LinearLayout.
                gridParams.gravity = Gravity.CENTER;
                snsList.setLayoutParams(gridParams);
                // Each plugin is wrapped in a PluginEntry and shown through an SnsLoginCell.
                ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
                for (KTPlugin plugin : availables) {
                    PluginEntry pe = new PluginEntry();
                    pe.plugin = plugin;
                    cells.add(new SnsLoginCell(pe));
                }
                ItemAdapter snsAdpater = new ItemAdapter(getContext(), snsList, cells);
                snsList.setAdapter(snsAdpater);
            }
        }
        showContent();
    }

    @Override
    protected View createHeaderView(Context context) {
    	 DialogViews.DialogOptions ops = new DialogViews.DialogOptions();
         // Four outcomes. Recording with retryCount 1 gives a header without a back button.
         // Recording with any other retryCount and a ProfileEntryPage tag gives no header.
         // Otherwise, with no preferred SNS, the back button shows when saved accounts exist and
         // else follows rememberPassword. With a preferred SNS, showBackButton keeps the default
         // of DialogOptions.
         if (LoginManager.isRecordingEnabled() && loginSettings.retryCount == 1) {
             ops.showBackButton = false;
         } else {
             if (LoginManager.isRecordingEnabled() && loginSettings.retryCount != 1 && loginSettings.tag != null
                 && loginSettings.tag instanceof ProfileEntryPage) {
                 ops.showBackButton = false;
                 return null;
             }
             // Both a null list and an empty list count as no saved accounts in the check below.
             ArrayList<AccountEntry> accountHistory = SsoManager.loadAccounts(AppContext.getContext(), true);
             if (TextUtils.isEmpty(Tools.getPreferredSns())) {
                 if (accountHistory != null && accountHistory.size() > 0) {
                     ops.showBackButton = true;
                 } else {
                     ops.showBackButton = loginSettings.rememberPassword;
                 }
             }
         }
         return DialogViews.buildView(context, this, ops);
    }

    @Override
    public void onButtonClick(View view) {
        final Activity activity = (Activity) getContext();
        int viewId = view.getId();
        
        // These ids must match getClickableIds. The preferred SNS label logs in straight away
        // with the stored SNS type.
        if (viewId == IdRes.preferred_sns_label) {
        	 loginWithSns(activity, Tools.getPreferredSns());
        }  else if (viewId == IdRes.phone_register_button) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            PhoneRegisterPage controller = new PhoneRegisterPage(activity, null, params);
            openControllerFrom(activity, controller);
        } else if(viewId == IdRes.account_login_button) {
        	HashMap<String, Object> params = new HashMap<String, Object>();
            // AccountLoginPage is given loginSettings under the key "settings", while the other
            // pages here receive "login_settings".
            params.put("settings", loginSettings);
            AccountLoginPage passwordLoginPage = new AccountLoginPage(getContext(), null, params);
            openControllerFrom(getContext(), passwordLoginPage);
        } else if (viewId == IdRes.guest_login_button) {
        	// Only a stored SSO user of type 4 logs in; with no stored user or another type, the
        	// tap does nothing.
        	SsoLoginUser ssoUser = SsoLoginUser.load(activity);
            if (ssoUser != null) {
                switch (ssoUser.loginType) {
                    case 4: {  //visitor
                        scheduleLoadingDefault();
                        // Logs in with the stored game user id, and the callback cancels the
                        // loading view before handling the result.
                        LoginManager.loginWithGameUser(ssoUser.gameUserId, new KTAccountManager.KTGameUserLoginListener() {
                            @Override
                            public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
                                cancelLoading();
                                if (success) {
                                    StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.guest_login_success_format),new Object[]{user.getNickname()}));
                                    LoginManager.finishLoginRegister(getContext(), loginSettings, SnsLoginPage.this);
                                } else {
                                    PageUtils.showError(error);
                                }
                            }
                        });
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isTopLevel() {
        // Any non-null list, even an empty one, counts as history here, whereas createHeaderView
        // also checks the size.
        boolean hasAccountHistory = SsoManager.loadAccounts(getContext(), true) != null;
        // True only when the password is not remembered, no account history exists and retryCount
        // is not 1.
        return !loginSettings.rememberPassword && !hasAccountHistory && loginSettings.retryCount != 1;
    }
    
    @Override
    public void onNotification(EventMessage message) {
        if (message.matches("kt.snslogin.request")) {
            // The notification data must be the SNS type string.
            loginWithSns(getContext(), (String) message.data);
        } else if (message.matches("kt.loginregister.finish")) {
            // Resumes this page when "kt.loginregister.finish" is posted.
            resumePage(getContext());
        }
    }

    @Override
    protected int getLayoutId() {
    	int layout;
        // Must stay in step with onViewCreated. Guest comes first, then a preferred SNS, then the
        // plugin grid, then the no-plugin layout.
        if (LoginManager.isRecordingEnabled()) {
        	SsoLoginUser ssoUser = SsoLoginUser.load(AppContext.getContext());
            if (ssoUser != null) {
                layout = LayoutIds.guest_login_page;
            } else {
                layout = LayoutIds.guest_login_default_page;
            }
        } else if (!TextUtils.isEmpty(Tools.getPreferredSns())) {
            layout = LayoutIds.preferred_sns_login_page;
        } else if (hasAuthorizePlugins()) {
            // hasAuthorizePlugins runs the same query as onViewCreated, so this layout is picked
            // only when the grid will have cells.
            layout = LayoutIds.sns_login_page;
        } else {
            layout = LayoutIds.sns_login_no_plugin_page;
        }
        return layout;
    }

    
    
    private void loginWithSns(final Context context, final String snsType) {
        LoginManager.authorizeSns(snsType, new KTAccountManager.KTLoginListener() {
            @Override
            public void onLoginResult(boolean success, KTUser user, KTError error) {
                // The callback can arrive after the page has closed, and it then returns before
                // touching views or finishing the flow.
                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.login_success_format), user.getNickname()));
                    // LoginTracker records the logged-in user together with the SNS type before
                    // the flow finishes.
                    LoginTracker.getInstance().onSnsLogin(LoginManager.getLoginUser(), snsType);
                    LoginManager.finishLoginRegister(getContext(), loginSettings, SnsLoginPage.this);
                } else {
                    // Codes 11001, 11005 and 11009 get their own messages, with 11001 adding the
                    // SNS's localized name; any other code shows the error description.
                    switch (error.code) {
                        case 11001:
                            StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.sns_error_11001_format), KTSNS.localizedName(AppContext.getContext(), snsType, null)));
                            break;
                        case 11005:
                            StringUtils.showToast(StringIds.sns_error_11005);
                            break;
                        case 11009:
                            StringUtils.showToast(StringIds.sns_error_11009);
                            break;
                        default:
                            StringUtils.showToast(error.description);
                            break;
                    }
                }
            }
        });
    }

    
    private boolean hasAuthorizePlugins() {
        String country = RegionHelper.getRegion() == 0 ? "China" : "International";
        ArrayList<KTPlugin> availables = KTSNS.pluginsWithActionSupported(getContext(), "authorize", country);

        if (availables != null && !availables.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Leaving while no user is logged in posts "kt.login.cancel".
        if (!LoginManager.isLoggedIn()) {
            NotificationCenter.postNotification("kt.login.cancel");
        }
        // Layouts without the grid give null here, hence the check before the grid's adapter is
        // cleared.
        GridView snsList = (GridView) getContentView().findViewById(IdRes.sns_grid);
        if (snsList != null) {
            snsList.setAdapter(null);
        }
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context currentContext) {
    	  // retryCount 0 always resumes. A retryCount of 1 resumes only when the account history
    	  // is non-null and no preferred SNS is stored, and any other value skips super.onResume.
    	  if (loginSettings.retryCount == 0) {
              super.onResume(currentContext);
          } else if (loginSettings.retryCount == 1) {
              ArrayList<AccountEntry> accountHistory = SsoManager.loadAccounts(currentContext, true);
              if (accountHistory != null && TextUtils.isEmpty(Tools.getPreferredSns())) {
                  super.onResume(currentContext);
              }
          }
    }
    
    @Override
    public int[] getAdapterViewIds() {
        return new int[] { IdRes.sns_grid };
    }

}
