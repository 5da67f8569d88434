/*
 * Builds and drives a community panel: a full-screen transparent FrameLayout holding a centered
 * panel sized by PanelLayout, a tab bar and a content area owned by tabManager. The tabs that
 * exist depend on AppConfig flags, and each SelectableItem wraps a page built on the shared
 * tabManager. NotificationCenter events refresh the avatar, react to token expiry and update tab
 * badges. Avatars are rounded on a BitmapUtil pool thread and posted back as message 2 to a
 * main-looper handler, which paints the profile tab icon. A DialogHost receives the root view
 * through setCallback. close hands off to that host and then destroy, which unregisters observers
 * and nulls fields; the destroyed flag turns late handler messages into no-ops.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.chat.session.ChatEntryController;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CommunityState;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.StatusFlags;
import com.elmetia.friend.AddFriendsManager;
import com.elmetia.friend.nearby.UserGridPopup;
import com.elmetia.hotpage.HotPageHost;
import com.elmetia.likes.ProfileEntryPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.msgbox.MessageBoxListPage;
import com.elmetia.msgbox.MessageBoxListPageContainer;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.IntegerIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.topic.ui.ShareActionPage;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

public class CommunityPanel implements Handler.Callback, Observer {
    
    private FrameLayout rootView;
    private LoginDialogBuilder tabManager;
    private ItemGroup tabs;
    /**
     * Bound to the main looper with this class as callback, so handleMessage touches views on the
     * UI thread even when the message comes from the pool thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private boolean destroyed;
    private DialogHost callback;
    /**
     * Time of the last back press at the root page; starting at 0 makes the first press always
     * show the toast.
     */
    private long lastBackTime;

    /**
     * Observers are registered before init; the message-status event is only observed when the
     * community UI is enabled, matching the check in update.
     */
    CommunityPanel(Context context) {
        tabManager = new LoginDialogBuilder(context);
        tabs = new ItemGroup();
        NotificationCenter.addObserver(this, "kt.avatar.changed");
        NotificationCenter.addObserver(this, "kt.token.expired");
        if (AppConfig.communityEnabled) {
            NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
        }
        
        init(context);
    }
    
    /**
     * Does nothing when the community is disabled or the bitmap is null; otherwise the rounded
     * result arrives in handleMessage with arg1 0, so applyAvatar uses the bitmap.
     */
    private void loadAvatar(final Bitmap bitmap) {
        if (!AppConfig.communityEnabled || bitmap == null) {
            return;
        }
        BitmapUtil.getThreadPool().execute(new Runnable() {
            public void run() {
                // Border width 2 and color 0xffffffff (opaque white).
                Bitmap roundedBitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, 2, 0xffffffff);
                handler.obtainMessage(2, roundedBitmap).sendToTarget();
            }
        });
    }
    
    /**
     * A non-zero resId takes precedence over the bitmap; the icon is sized to 80% of the smaller
     * tab icon dimension.
     */
    private void applyAvatar(ImageView tabIcon, Bitmap bitmap, int resId) {
        if (!AppConfig.communityEnabled) {
            return;
        }
        
        Resources resources = AppContext.getContext().getResources();
        int rectWidth = resources.getDimensionPixelSize(DimenIds.tabIconWidth);
        int rectHeight = resources.getDimensionPixelSize(DimenIds.tabIconHeight);
        // Example: a 60x50 px icon rect gives min 50, times 0.8, so a 40x40 px avatar.
        int avatarSize = (int) (Math.min(rectWidth, rectHeight) * 0.8F);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) tabIcon.getLayoutParams();
        // Existing params are resized in place; new ones are created only when the icon has none
        // yet.
        if (layout == null) {
            layout = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        } else {
        	layout.width = avatarSize;
            layout.height = avatarSize;
        }
        tabIcon.setLayoutParams(layout);
        tabIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        if (resId != 0) {
            tabIcon.setImageResource(resId);
        } else {
            tabIcon.setImageBitmap(bitmap);
        }
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        
        // The root consumes or passes on touches outside the panel according to
        // CommunityState.consumeTouches, read on every event.
        rootView = new FrameLayout(context) {
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return CommunityState.consumeTouches;
            }
        };
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(0x00000000);
        
        // Float.valueOf forces floating-point division, e.g. 9 and 10 give 0.9 instead of integer
        // 0.
        PanelLayout.scale = resources.getInteger(IntegerIds.panelScaleNumerator) / Float.valueOf(resources.getInteger(IntegerIds.panelScaleDenominator));
        PanelLayout.margin = resources.getDimensionPixelSize(DimenIds.panelMargin);
        PanelLayout.showExtra = true;
        // The static inputs above are set before layout(context), whose panelRect is read right
        // after to size the inflated panel.
        PanelLayout.layout(context);
        int targetWidth = PanelLayout.panelRect.width();
        int targetHeight = PanelLayout.panelRect.height();
        // The cast requires the context to be an Activity.
        View view = ((Activity) context).getLayoutInflater().inflate(LayoutIds.communityPanel, null);
        if (!AppConfig.communityEnabled) {
            view.findViewById(IdRes.tabBar).setVisibility(View.GONE);
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER));
        rootView.addView(view);

        ViewGroup contentContainer = (ViewGroup) rootView.findViewById(IdRes.contentContainer);
        contentContainer.setLayoutParams(contentContainer.getLayoutParams());
        contentContainer.addView(tabManager.getView());
        setupTabs(context);
        
        // Passing false makes the plugin-error entry visible when there are plugin errors and flag
        // 16384 is set.
        updateMessageEntry(context, false);
        updateVisibility();
        View closeBtn = rootView.findViewById(IdRes.closeButton);
        // Closing goes through PanelManager.scheduleDismiss instead of calling close directly.
        closeBtn.setOnClickListener(new ThrottledClickListener() {
            public void onThrottledClick(View v) {
                PanelManager.scheduleDismiss();
            }
        });
    }
    
    /**
     * Tab ids: 1000 home or 1004 messages (never both), 1001 topic, 1005 chat, 1002 friend, 1003
     * profile. Only profile is always added, and it is added last. Tabs appear in the order added.
     */
    private void setupTabs(Context context) {
        if (!AppConfig.communityEnabled) {
            return;
        }
        
        ViewGroup tabLayoutParent = (ViewGroup) rootView.findViewById(IdRes.tabBar);
        tabs.setContainer(tabLayoutParent);
        
        SelectableItem tabItem;
        if (AppConfig.newHomeTab) {
            HotPageHost homePage = new HotPageHost(tabManager);
            tabItem = new SelectableItem(DrawableIds.tabHome, homePage) {
                public void onSelected() {
                    Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_home", null);
                }
            };
            tabItem.setId(1000);
            tabs.add(tabItem);
        } else {
            MessageBoxListPageContainer messagePage = new MessageBoxListPageContainer(tabManager);
            tabItem = new SelectableItem(DrawableIds.tabMessages, messagePage) {
                public void onSelected() {
                    // Logs the same event name as the home tab.
                    Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_home", null);
                }
            };
            tabItem.setId(1004);
            tabs.add(tabItem);
        }

        if (AppConfig.topicEnabled) {
            ShareActionPage topicPage = new ShareActionPage(tabManager);
            tabItem = new SelectableItem(DrawableIds.tabTopic, topicPage) {
                public void onSelected() {
                    Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_topic", null);
                }
            };
            tabItem.setId(1001);
            tabs.add(tabItem);
        }

        
        if (AppConfig.chatEnabled) {
            ChatEntryController chatPage = new ChatEntryController(tabManager);
            tabItem = new SelectableItem(DrawableIds.tabChat, chatPage) {
                public void onSelected() {
                    Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_chat", null);
                }
            };
            tabItem.setId(1005);
            tabs.add(tabItem);
        }
        
        // Added when either friends or topics are enabled, so tab 1002 exists whenever
        // updateTabBadges looks for it under friendEnabled.
        if (AppConfig.friendEnabled || AppConfig.topicEnabled) {
            UserGridPopup friendPage = new UserGridPopup(tabManager);
            tabItem = new SelectableItem(DrawableIds.tabFriend, friendPage) {
                public void onSelected() {
                    Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_friend", null);
                }
            };
            tabItem.setId(1002);
            tabs.add(tabItem);
        }
        
        ProfileEntryPage profilePage = new ProfileEntryPage(tabManager);
        tabItem = new SelectableItem(DrawableIds.tabProfile, profilePage) {
            public void onSelected() {
                Analytics.trackEvent(AppContext.getContext(), "elmetia_community_switchingtab_profile", null);
            }
        };
        tabItem.setId(1003);
        tabs.add(tabItem);
        // Runs after tab 1003 exists, because the resulting message 2 looks that tab up by id.
        refreshAvatar();

        updateTabBadges(); 
        tabs.layout(context);
    }
    
    /**
     * Each badge reads one StatusFlags bit (1, 2, 4, 256). When logged out, every badge except the
     * first is forced off.
     */
    private void updateTabBadges(){
        if (AppConfig.communityEnabled) {
            if (AppConfig.newHomeTab) {
                tabs.findById(1000).setBadgeVisible(StatusFlags.flagOf(1));
            } else {
                tabs.findById(1004).setBadgeVisible(StatusFlags.flagOf(1));
            }
            
            if (AppConfig.topicEnabled) {
                // Under topicEnabled the badge is set on tab 1003 (profile), not on the topic tab
                // 1001.
                SelectableItem item = tabs.findById(1003);
                if (LoginManager.isLoggedIn()) {
                    item.setBadgeVisible(StatusFlags.flagOf(2));
                } else {
                    item.setBadgeVisible(false);
                }
            }
            
            if (AppConfig.friendEnabled) {
                SelectableItem item = tabs.findById(1002);
                if (LoginManager.isLoggedIn()) {
                    item.setBadgeVisible(StatusFlags.flagOf(4));
                } else {
                    item.setBadgeVisible(false);
                }
            }
            
            if (AppConfig.chatEnabled) {
                SelectableItem item = tabs.findById(1005);
                if(item != null){
                    if (LoginManager.isLoggedIn()) {
                        item.setBadgeVisible(StatusFlags.flagOf(256));
                    } else {
                        item.setBadgeVisible(false);
                    }
                }
            }
        }
    }

    /**
     * After this, rootView, tabs and tabManager are null, so methods that use them must not be
     * called again; the destroyed flag guards only handleMessage.
     */
    private void destroy(Context context) {
        CommunityState.communityShowing = false;
        destroyed = true;
        NotificationCenter.removeObserver(this);
        callback = null;
        if (tabManager != null) {
            tabManager.destroy(context);
        }
        tabManager = null;
        
        if (tabs != null) {
            tabs.clear();
        }
        tabs = null;
        rootView = null;
        if (AppConfig.friendEnabled) {
            AddFriendsManager.destroyPanel();
        }
    }
    
    /**
     * Logged in with a cached bitmap: rounds that bitmap. Logged in with neither a bitmap nor
     * headUrl: rounds the default avatar. Logged in with only a headUrl: does nothing here. Logged
     * out: posts message 2 with the profile drawable id in arg1 and no bitmap.
     */
    private void refreshAvatar() {
        if (!AppConfig.communityEnabled) {
            return;
        }
        
        if (LoginManager.isLoggedIn()) {
            CheckableItem user = LoginManager.getLoginUser();
            Bitmap avatar = user.getAvatar();
            if (avatar != null) {
                loadAvatar(avatar);
            }else if(TextUtils.isEmpty(user.headUrl)){
                // The cast assumes the default avatar resource decodes to a BitmapDrawable.
                loadAvatar(((BitmapDrawable) AppContext.getContext().getResources().getDrawable(DrawableIds.defaultAvatar)).getBitmap());
            }
        } else {
            int resId = DrawableIds.tabProfile;
            handler.obtainMessage(2, resId, 0).sendToTarget();
        }
    }

    public void updateVisibility() {
        // Only badgeState 1 shows the update badge; any other value hides it.
        rootView.findViewById(IdRes.updateBadge).setVisibility((FeatureSwitch.badgeState) == 1 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * With the community disabled there is no tab bar, so tabId is ignored and a message-box page
     * is set up directly as the root of tabManager.
     */
    public void selectTab(int tabId) {
        if (!AppConfig.communityEnabled) {
            Context context = AppContext.getContext();
            MessageBoxListPage page = new MessageBoxListPage(context, null);
            tabManager.setup(context, page, null, null);
            return;
        }
        if (tabs != null) {
            tabs.selectById(tabId);
        }
    }

    /**
     * The host is closed and the panel marked hidden only when a host was set; destroy runs in
     * every case.
     */
    public void close(Context context) {
        if (callback != null) {
            callback.close(context);
            PanelManager.setPanelVisible(false);
        }
        if (AppConfig.friendEnabled) {
            AddFriendsManager.setEnabled(true);
        }
        
        destroy(context);
    }

    /**
     * The entry shows only when plugin errors exist and feature bit 16384 is enabled; visible true
     * hides it, and false shows it.
     */
    void updateMessageEntry(final Context context, boolean visible) {
        Hashtable<String, ArrayList<KTPluginError>> errors = SnsPluginRegistry.getPluginErrors();
        View errorInfoView = rootView.findViewById(IdRes.pluginErrorInfo);
        if (!errors.isEmpty() && FeatureFlags.isEnabled(16384L)) {
            errorInfoView.setVisibility(visible ? View.GONE : View.VISIBLE);
            errorInfoView.setOnTouchListener(new PressFeedbackListener());
            errorInfoView.setOnClickListener(new ThrottledClickListener() {
                public void onThrottledClick(View v) {
                    TextItem item = new TextItem(context, SnsPluginRegistry.getPluginInfo(context), null);
                    // The cast requires the current page of tabManager to be a BaseViewController,
                    // which opens the plugin-info page from it.
                    BaseViewController controller = (BaseViewController) tabManager.getCurrentController();
                    controller.openControllerFrom(context, item);
                }
            });
        } else {
            errorInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * The root view is handed to the host before storing it; ManagedDialog calls this from its
     * constructor, which is how the panel becomes the dialog's content.
     */
    public void setCallback(DialogHost callback) {
        if (callback != null) {
            callback.setContent(getRootView());
        }
        this.callback = callback;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * With more than one page stacked, back pops a page. At the root, e.g. presses at t=10000 and
     * t=12000 ms: the first shows the toast, the second (2000 < 3000) schedules dismiss. A press
     * at 14000 after one at 10000 shows the toast again.
     */
    public void handleBack(Context context) {
        if (tabManager.getStackSize() > 1) {
            tabManager.goBack(context);
        } else {
            // a second back press within 3 seconds closes the panel
            if (System.currentTimeMillis() - lastBackTime < 3000L) {
                PanelManager.scheduleDismiss();
            } else {
                StringUtils.showToast(StringIds.pressBackAgainToClose);
            }
            // Updated on both branches, so every root-level press restarts the 3-second window.
            lastBackTime = System.currentTimeMillis();
        }
    }

    LoginDialogBuilder getTabManager() {
        return tabManager;
    }

	void refreshTabs() {
	    if(tabs != null){
	        tabs.deselectAll();
	    }
	}

	@Override
	public boolean handleMessage(Message msg) {
	    // Avatar work can finish after destroy has nulled tabs; this check drops such messages.
	    if (!destroyed) {
	        switch (msg.what) {
	            case 2:
	                // avatar ready: either a bitmap in obj or a drawable id in arg1
	                if (AppConfig.communityEnabled) {
	                    SelectableItem tab = tabs.findById(1003);
	                    if (tab != null) {
	                        applyAvatar(tab.getIconView(), (Bitmap) msg.obj, msg.arg1);
	                    }
	                }
	                break;
	            default:
	                break;
	        }
	    }
		
		// Returning false also lets the Handler's own handleMessage run.
		return false;
	}

	@Override
    public void update(Observable observable, Object data) {
        // instanceof already rejects null, so the data must be an EventMessage.
        if (data != null && data instanceof EventMessage) {
            EventMessage message = (EventMessage) data;
            if (message.matches("kt.avatar.changed")) {
                refreshAvatar();
            } else if (message.matches("kt.token.expired")) {
                StringUtils.showToast(StringIds.tokenExpired);
                // On token expiry the host is reset and the profile tab is selected.
                PanelManager.resetDialogHost();
                selectTab(1003);
            }
            if (AppConfig.communityEnabled) {
                if (message.matches("kt.newmsgstatus.changed")) {
                    updateTabBadges();
                }
            }
        }
    }
}
