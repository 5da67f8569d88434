/*
 * Drives the community window end to end under Robolectric, against a local CommunityServer whose
 * base URL reaches the app through a system property set before the activity is built. Each test
 * opens a module through PanelManager. It then advances the main looper in small real-time steps
 * so that replies from the server can land, and checks pages, back handling, list rows, toasts and
 * the popup menu. The list test depends on the seeded data: seventeen topics in category 2, and
 * one in category 3, which topic_config names "Art". Teardown dismisses the panel before stopping
 * the server and clearing the property.
 */
package com.elmetia.core.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.friend.FriendWorld;
import com.elmetia.account.login.AccountLoginPage;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.StringIds;
import com.elmetia.standin.CommunityServer;
import com.elmetia.widget.Controller;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The community window as the program opens it: pages, back and close, a list, a form, a popup menu. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private CommunityServer server;

    @Before
    public void open() throws Exception {
        server = CommunityServer.start(0);
        // The property is set from the running server's URL, so it must follow start and precede
        // building the activity.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        server.baseInfo.put("topic_config", new JSONObject().put("category_list", new JSONArray()
                .put(new JSONObject().put("id", 3).put("name", "Art"))));
        // Seventeen topics plus the art piece make eighteen in all, which the list test sees as
        // fifteen rows first and eighteen after loading more.
        for (int i = 0; i < 17; i++) {
            server.topics.addTopic("u1", 2, "guide " + i);
        }
        server.topics.addTopic("u1", 3, "art piece");
        // The activity must exist before launchStandaloneMode, and each step gets a second of
        // looper time for its requests to finish.
        Robolectric.buildActivity(AppActivity.class).setup();
        wait(1000);
        PageUtils.launchStandaloneMode();
        wait(1000);
    }

    @After
    public void stop() {
        PanelManager.dismiss();
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    /** Runs the main looper with its clock moving on, the stand-in answering meanwhile. */
    private static void wait(int millis) throws InterruptedException {
        // For example, wait(1000) runs 20 rounds, and any value under 50 runs none. The sleep
        // gives the server thread real time to answer between looper steps.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Polls at most 100 times, so a condition that never holds fails the assertion instead of
        // hanging the test.
        for (int i = 0; i < 100 && !done.call(); i++) {
            wait(50);
        }
        assertTrue(done.call());
    }

    private static int rows(ListView list) {
        ItemAdapter adapter = ItemAdapter.from(list);
        // A list without an ItemAdapter yet counts as zero rows, so until keeps polling.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static Controller page() {
        return PanelManager.getWidget().getCurrentController();
    }

    private static void back() throws InterruptedException {
        ShadowDialog.getLatestDialog().onBackPressed();
        wait(100);
    }

    @Test
    public void pagesGoBackAndTheWindowClosesOnASecondBackAtTheRoot() throws Exception {
        PanelManager.openModule(1003);
        Controller root = page();
        ((BaseViewController) root).openController(new AccountLoginPage(AppContext.getContext(), null,
                new HashMap<String, Object>()));
        wait(200);
        View form = page().getContentView();
        View button = form.findViewById(IdRes.accountLoginButton);
        // The button enables only with a username and a six-character password: "12345" leaves it
        // off, "123456" turns it on.
        assertFalse(button.isEnabled());
        ((EditText) form.findViewById(IdRes.accountLoginUsernameInput)).setText("ann");
        ((EditText) form.findViewById(IdRes.accountLoginPasswordInput)).setText("12345");
        assertFalse(button.isEnabled());
        ((EditText) form.findViewById(IdRes.accountLoginPasswordInput)).setText("123456");
        assertTrue(button.isEnabled());

        back();
        assertEquals(root, page());
        // One back pops the login page, leaving only the root on the stack.
        assertEquals(1, PanelManager.getWidget().getStackSize());
        back();
        // A first back at the root only shows this toast and keeps the window open.
        assertEquals(AppContext.getContext().getString(StringIds.pressBackAgainToClose), ShadowToast.getTextOfLatestToast());
        Thread.sleep(3100); // the panel times back presses by the wall clock
        // After the pause this press counts as a new first press, so the window stays, and the
        // next press closes it.
        back();
        assertTrue(PanelManager.getPanelView() != null);
        back();
        assertNull(PanelManager.getPanelView());

        PageUtils.launchStandaloneMode();
        wait(500);
        assertTrue(PanelManager.getPanelView() != null);
        // ElmeTia.dismiss closes a reopened window without any back presses.
        ElmeTia.dismiss();
        wait(100);
        assertNull(PanelManager.getPanelView());
    }

    @Test
    public void topicListLoadsMoreAndItsCategoryMenuPicksAnItem() throws Exception {
        PanelManager.openModule(1001);
        Controller topics = page();
        final ListView list = (ListView) topics.getContentView().findViewById(IdRes.topicList);
        until(() -> rows(list) == 15);
        // First visible 12 plus 5 visible reaches the end of the 15 rows, which triggers the next
        // page: 15 + 3 = 18.
        shadowOf(list).getOnScrollListener().onScroll(list, 12, 5, list.getCount());
        until(() -> rows(list) == 18);

        View pick = topics.getContentView().findViewById(IdRes.header_right_button);
        assertTrue(FriendWorld.tappable(pick) && pick.performClick());
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView().findViewById(IdRes.popupMenuList);
        assertEquals(2, items.getAdapter().getCount());
        // Index 1 is the "Art" entry, as the header title check below confirms.
        FriendWorld.chooseMenuItem(1);
        assertFalse(menu.isShowing());
        assertEquals("Art", ((TextView) topics.getContentView().findViewById(IdRes.header_title)).getText().toString());
        // Category 3 holds only the art piece, so the reloaded list shrinks to one row.
        until(() -> rows(list) == 1);
    }
}
