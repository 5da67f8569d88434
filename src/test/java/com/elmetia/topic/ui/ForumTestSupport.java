package com.elmetia.topic.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.friend.FriendWorld;
import com.elmetia.core.page.PanelManager;
import com.elmetia.res.ids.IdRes;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.TopicServerPaths;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.widget.Controller;
import com.elmetia.widget.LoginDialogBuilder;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The forum against the server stand-in, started by the game's Activity: two categories and report
 * reasons in the base info, and user "1" logged in.
 */
public abstract class ForumTestSupport {
    protected CommunityServer server;
    protected TopicServerPaths forum;
    protected AppActivity activity;
    protected ActivityController<AppActivity> screen;

    @Before
    public void startForum() throws Exception {
        forgetLastTap();
        server = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        forum = server.topics;
        forum.msgbox.appSecret = "tale-secret";
        forum.users.put("1", new JSONObject().put("user_id", "1").put("nickname", "Ann"));
        forum.users.put("2", new JSONObject().put("user_id", "2").put("nickname", "Bob"));
        screen = Robolectric.buildActivity(AppActivity.class).setup();
        activity = screen.get();
        FeatureSwitch.parse(new JSONObject()
                .put("topic_config", new JSONObject().put("category_list", new org.json.JSONArray()
                        .put(new JSONObject().put("id", 2).put("name", "Guides"))
                        .put(new JSONObject().put("id", 3).put("name", "Art"))))
                .put("report_types", new org.json.JSONArray().put(new JSONObject().put("rtype", "spam").put("name", "Spam")))
                .toString());
        CheckableItem user = new CheckableItem();
        user.userId = "1";
        user.nickname = "Ann";
        user.userToken = server.issueToken("1");
        LoginManager.setLoginUser(user);
    }

    /** Taps are throttled against the last tap of any test before; the clock starts again with each test. */
    static void forgetLastTap() throws Exception {
        java.lang.reflect.Field lastTap = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
    }

    @After
    public void stopForum() throws Exception {
        // the SDK's window is static: its pages are closed, so none answers the next test's events
        PanelManager.dismiss();
        forgetLastTap();
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        // The main looper's clock moves with the waiting, so delayed messages come due.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A tap; the clock moves on first, since ThrottledClickListener drops taps less than 600 ms apart. */
    protected static void click(android.view.View view) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(FriendWorld.tappable(view));
        view.performClick();
    }

    /** The page on top of the community window. */
    protected static Controller currentPage() {
        return PanelManager.getWidget() == null ? null : PanelManager.getWidget().getCurrentController();
    }

    /** Opens the community window on the topic tab and waits for the topic list. */
    protected TopicListController2 openTopicTab() throws Exception {
        return openTopicTab(new Intent());
    }

    /** The same, with the game's extras for the window (e.g. a pending "action"). */
    protected TopicListController2 openTopicTab(Intent intent) throws Exception {
        final LoginDialogBuilder earlier = PanelManager.getWidget();
        intent.putExtra("target-module", 1001);
        PanelManager.openWithIntent(intent);
        waitUntil(() -> PanelManager.getWidget() != earlier && currentPage() instanceof TopicListController2);
        // the page's content shows once the first list answer is in
        final TopicListController2 page = (TopicListController2) currentPage();
        waitUntil(() -> page.getContentView().findViewById(IdRes.topicList).isShown());
        return page;
    }

    /** The topic openFirstTopic opened, as the list held it. */
    protected Object opened;

    /** Opens the detail of the list's first topic. */
    protected TopicDetailPage openFirstTopic() throws Exception {
        TopicListController2 page = openTopicTab();
        final ListView list = (ListView) page.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(list) > 0);
        BaseCell cell = (BaseCell) ItemAdapter.from(list).getItem(0);
        opened = cell.getItem();
        page.onItemAction(cell, 1, opened);
        waitUntil(() -> currentPage() instanceof TopicDetailPage);
        return (TopicDetailPage) currentPage();
    }
}
