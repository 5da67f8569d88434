/*
 * Opens and closes a single community panel shown in a fullscreen dialog, keeping the panel, the
 * Intent it was opened with and a dialog host in static fields. open, openWithIntent and
 * openWithPage only post a message to a main-looper handler, so the panel is built on the main
 * thread. handleOpen checks the feature switch, the network and the restriction, closes any
 * earlier panel, builds a new one, and then shows the given page or selects a tab. Most other
 * methods act on the current panel and do nothing, or return null, when none is open.
 * scheduleDismiss posts the close the same way.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreManager;
import com.elmetia.core.MessageNotifier;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.LoginDialogBuilder;

public class PanelManager {
    private static CommunityPanel panel;
    private static Intent panelIntent;
    private static DialogHost dialogHost;

    /**
     * Any failed check returns before panelIntent or panel changes, so an open panel stays as it
     * was; a missing network also shows a toast.
     */
    private static void handleOpen(Intent intent, BaseViewController homePage) {
        if (!FeatureSwitch.isEnabled())
            return;
        if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
            StringUtils.showToast(R.string.network_unavailable);
            return;
        }
        if (FeatureSwitch.isRestricted() && !FeatureSwitch.isAllowed()) {
            return;
        }

        // A null intent is replaced by an empty one so action markers can always be stored; a
        // passed Intent is kept itself, so markers are written into the caller's object.
        panelIntent = intent;
        if (panelIntent == null) {
            panelIntent = new Intent();
        }

        Context context = AppContext.getContext();
        // Only one panel exists at a time; the previous one is closed before a new one replaces
        // it.
        if (panel != null) {
            panel.close(context);
        }
        CoreManager.getInstance().setActive(true);
        MessageNotifier.getInstance().query();
        panel = new CommunityPanel(context);
        ManagedDialog dialog = new ManagedDialog(context, panel);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
        // The page is shown through the new panel's tab manager, which is non-null here because
        // panel was just set.
        if (homePage != null) {
            panel.refreshTabs();
            getWidget().showPage(context, homePage, null, null);
        } else {
            // primaryEntry picks 1000, otherwise secondaryEntry picks 1002, otherwise 1004. This
            // value is used only without an intent; with one, the "target-module" extra decides
            // and defaults to 1000.
            int tab = AppConfig.primaryEntry ? 1000 : AppConfig.secondaryEntry ? 1002 : 1004;
            int module = 0;
            if (intent != null)
                module = intent.getIntExtra("target-module", 1000);
            else
                module = tab;
            panel.selectTab(module);

        }
        // Set only after every check above has passed and the dialog is shown.
        CoreManager.panelOpened = true;
    }

    public static void open() {
        openWithIntent(null);
    }

    public static void openModule(int module) {
        if (panel != null) {
            panel.selectTab(module);
        }
    }

    public static void hidePanel(Context context, boolean updateMessageEntry) {
        if (panel != null)
            panel.updateMessageEntry(context, updateMessageEntry);
    }

    public static void openWithIntent(Intent intent) {
        Message message = new Message();
        message.what = 1;
        message.obj = intent;
        getHandler().sendMessage(message);
    }

    public static void setDialogHost(DialogHost dialogHost) {
        PanelManager.dialogHost = dialogHost;
    }

    public static void openWithPage(BaseViewController viewController) {
        Message message = new Message();
        message.what = 1;
        message.obj = viewController;
        getHandler().sendMessage(message);
    }

    /**
     * Markers are keyed by "action-handled-" plus the tag and stay until a later open replaces
     * panelIntent.
     */
    public static void markActionHandled(String tag) {
        if (panelIntent != null)
            panelIntent.putExtra("action-handled-" + tag, true);
    }

    public static void setPanelVisible(boolean v) {
        if (panel != null) {
            View panelView = panel.getRootView();
            if (panelView != null) {
                View containerView = panelView.findViewById(R.id.panel_content);
                if (containerView != null) {
                    int newStatus = v ? View.VISIBLE : View.GONE;
                    if (containerView.getVisibility() != newStatus) {
                        containerView.setVisibility(newStatus);
                    }
                }
            }
        }
    }

    public static Intent getPanelIntent() {
        return panelIntent;
    }

    /**
     * 查询Intent中是否包含了某个tag以及是值为true，如果函数返回true，说明调用方的相关处理不应该再执行。
     */
    public static boolean isActionHandled(String tag) {
        if (panelIntent != null) {
            return panelIntent.getBooleanExtra("action-handled-" + tag, false);
        } else {
            return false;
        }
    }

    public static LoginDialogBuilder getWidget() {
        if (panel != null)
            return panel.getTabManager();
        else
            return null;
    }

    public static View getPanelView() {
        if (panel != null)
            return panel.getRootView();
        else
            return null;
    }

    public static void resetDialogHost() {
        if (dialogHost != null) {
            dialogHost.reset();
        }
    }

    /**
     * The stored host must be a BaseDialog for the cast to succeed; with no host this returns
     * null.
     */
    public static BaseDialog getDialog() {
        return (BaseDialog) dialogHost;
    }

    public static void scheduleDismiss() {
        getHandler().sendEmptyMessage(2);
    }

    public static void dismiss() {
        if (panel != null) {
            panel.close(AppContext.getContext());
        }
        // panel is cleared even when none was open, and the dismiss notification is always posted.
        panel = null;
        NotificationCenter.postNotification("kt.dismiss");
    }

    /**
     * A new handler is made on each call, always on the main looper. Message 1 opens the panel,
     * and its payload selects a page, an Intent or neither; message 2 dismisses it.
     */
    private static Handler getHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (msg.obj != null) {
                            if (msg.obj instanceof BaseViewController) {
                                handleOpen(null, (BaseViewController) msg.obj);
                            } else {
                                handleOpen((Intent) msg.obj, null);
                            }
                        } else {
                            handleOpen(null, null);
                        }
                        break;
                    case 2:
                        dismiss();
                        break;
                }
                return false;
            }
        });
    }

}
