/*
 * Runs a security check in which the user picks one of eight images for an account. Each resume
 * before a successful check calls loadAvatars, which disables confirm and queries
 * AccountApi.queryPlatformGameLogin. The result is posted to the page handler, and handleMessage
 * stores it in avatarData and fills the grid. Picking a cell marks it, stores selectedIndex and
 * enables confirm. Confirm sends accountId, the result's select token and the index to
 * LoginManager.loginWithCodeType. Depending on the outcome, the page drops the stored account and
 * switches page, opens LoginRetryPage, or shows a toast.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PageUtils;
import com.elmetia.cell.OverlayImageCell;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.login.SsoManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.GameItem;
import com.elmetia.model.PlatformLoginQueryResult;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SecurityQuestionPage extends BaseViewController {

    /**
     * Set only in handleMessage; confirm reads its select token, so it must be loaded before
     * confirm is pressed.
     */
    PlatformLoginQueryResult avatarData;
    /**
     * -1 until a cell is picked; loadAvatars disables confirm, and only a pick enables it again.
     */
    int selectedIndex = -1;
    GridView gridView;
    TextView confirmButton;
    private AccountEntry userModel;
    private String accountId;
    /**
     * Set on a successful check so that later resumes skip loadAvatars.
     */
    private boolean secureVerified = false;
    LoginSession settings;

    public SecurityQuestionPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // extract model from extras
        if (extras != null) {
            // When extras are present, "login_usermodel" must hold an AccountEntry with a
            // user, or the next line throws.
            userModel = (AccountEntry) extras.get("login_usermodel");
            accountId = userModel.user.platformLoginCode;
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

        gridView = (GridView) view.findViewById(IdRes.securityAvatarGrid);
        // A transparent selector hides the grid's own press highlight; the selection shows through
        // the cells' events instead.
        gridView.setSelector(new ColorDrawable(0));
        confirmButton = (TextView) view.findViewById(IdRes.securityConfirmButton);
    }

    @Override
    public void onButtonClick(View view) {
        int viewId = view.getId();
        if (viewId == IdRes.securityConfirmButton) {
            scheduleLoadingDefault();
            addRequestTag(LoginManager.loginWithCodeType(accountId, avatarData.getSelectToken(), selectedIndex,
                    new KTAccountManager.KTLoginListener() {
                        @Override
                        public void onLoginResult(boolean success, KTUser user, KTError error) {
                            // The loading indicator is cancelled first, and a fresh intent and
                            // extras holding the session are built for every outcome.
                            cancelLoading();
                            Intent intent = new Intent();
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            extras.put("login_settings", settings);

                            if (!success) {
                                switch (error.code) {
                                // Error 150109 removes the stored SSO account for this login code
                                // and hands off to PageUtils.switchPage with the session.
                                case 150109:
                                    SsoManager.removeAccount(getActivityContext(), userModel.user.platformLoginCode);
                                    PageUtils.switchPage(SecurityQuestionPage.this, settings);
                                    break;
                                case 150110:
                                    // The count put in the intent is taken before onVerifyFailed
                                    // runs. LoginRetryPage reads its own count from the model it
                                    // receives, with secure_result false.
                                    intent.putExtra("faile_numbers", userModel.getVerifyCount());
                                    userModel.onVerifyFailed(getActivityContext());
                                    intent.putExtra("secure_result", success);
                                    extras.put("login_usermodel", userModel);
                                    LoginRetryPage retryPage = new LoginRetryPage(getActivityContext(), intent, extras);
                                    openControllerFrom(getActivityContext(), retryPage);
                                    break;
                                default:
                                    StringUtils.showToast(error.description);
                                    break;
                                }
                            } else {
                                // 安全码验证成功
                                secureVerified = true;
                                // secureVerified is set before the success page opens, so coming
                                // back here does not query again. The model is reset and passed on
                                // with secure_result true.
                                userModel.reset(getActivityContext());
                                intent.putExtra("secure_result", success);
                                extras.put("login_usermodel", userModel);
                                LoginRetryPage retryPage = new LoginRetryPage(getActivityContext(), intent, extras);
                                openControllerFrom(getActivityContext(), retryPage);
                            }
                        }

                    }));
        }
    }

    @Override
    protected void onNotification(EventMessage msg) {
        super.onNotification(msg);
        // Either event, from this flow or another page, returns to the entry page.
        if (msg.matches("kt.loginregister.finish") || msg.matches("kt.sso.failure")) {
            enterPage(getActivityContext());
        }
    }

    public void showAvatars(PlatformLoginQueryResult platformData) {

        ArrayList<GameItem> platformUsers = platformData.getGames();
        ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
        // Cells are built only when at least 8 items came back, and only the first 8 are used;
        // with fewer, the grid stays empty.
        if (platformUsers != null && platformUsers.size() >= 8) {

            for (int i = 0; i < 8; ++i) {
                cells.add(new OverlayImageCell(platformUsers.get(i)));
            }
        }
        ItemAdapter adapter = new ItemAdapter(getActivityContext(), gridView, cells);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ItemAdapter adapter = (ItemAdapter) gridView.getAdapter();

                // Each of the 8 cells gets event 1, with 1 for the clicked position and 0 for the
                // rest, before the adapter refreshes. The loop needs exactly 8 items, which holds
                // whenever the grid has any.
                for (int i = 0; i < 8; ++i) {
                    ((BaseCell) adapter.getItem(i)).handleEvent(1, position == i ? 1 : 0, null);
                }
                adapter.refresh();
                selectedIndex = position;
                confirmButton.setEnabled(true);

            }

        });
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] { IdRes.securityConfirmButton };
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.securityQuestionPage;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { IdRes.securityAvatarGrid };
    }

    public void loadAvatars() {
        // Confirm is disabled before the query, so it stays off until a cell in the loaded set is
        // picked.
        confirmButton.setEnabled(false);
        scheduleLoadingDefault();
        addRequestTag(AccountApi.queryPlatformGameLogin(accountId, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object param) {
                if (success) {
                    PlatformLoginQueryResult result = (PlatformLoginQueryResult) data;

                    // A new Message has what 0, which is the case handleMessage stores and shows.
                    Message msg = new Message();
                    msg.obj = result;
                    getHandler().sendMessage(msg);

                    // Content is shown right after posting, before the handler fills the grid.
                    showContent();

                } else {

                    // On failure, param is cast to KTError. After the toast, 150109 also removes
                    // the stored account and switches page, as in confirm.
                    KTError error = (KTError) param;

                    StringUtils.showToast(error.description);
                    if (error.code == 150109) {
                        SsoManager.removeAccount(getActivityContext(), userModel.user.platformLoginCode);
                        PageUtils.switchPage(SecurityQuestionPage.this, settings);
                    }
                    revealContent();
                }

                // The loading indicator is cancelled on both outcomes.
                cancelLoading();
            }

        }));
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Skipped after a successful check; after a 150110 failure, coming back loads the images
        // again.
        if (!secureVerified) {
            loadAvatars();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what 0 is handled here; every message still goes on to the base handler.
        switch (msg.what) {

        case 0:
            avatarData = (PlatformLoginQueryResult) msg.obj;
            showAvatars(avatarData);
            break;
        }
        return super.handleMessage(msg);
    }
}
