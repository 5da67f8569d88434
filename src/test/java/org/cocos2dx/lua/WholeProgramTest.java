/*
 * Starts an in-process CommunityServer, points the app at it through the ApiUrls.BASE_SETTING
 * system property, and seeds it with one topic and one featured topic. It then brings AppActivity
 * up under Robolectric and opens the community in standalone mode. Each tab is opened by its
 * module id and settled, its page is checked for being on screen, and the panel's visible text is
 * matched against what the server was given. stop() undoes the state the test shares with later
 * tests: it dismisses the panel, stops the server and clears the property.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.res.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.topic.ui.TopicActions;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the start, the community window opens and each tab's root page shows its content. */
@RunWith(RobolectricTestRunner.class)
public class WholeProgramTest {
    /**
     * Started inside the test rather than at construction, and stopped by stop() after each test.
     */
    private CommunityServer server;

    @After
    public void stop() {
        PanelManager.dismiss();
        server.stop();
        // System properties outlive the test, so leaving this set would send later tests to a
        // server that has been stopped.
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    /**
     * Joins the text of every visible TextView under view, depth first, each followed by '|'. A
     * view that is gone or invisible returns "" without visiting its children, so a hidden layout
     * hides all the text inside it. A visible layout holding TextViews "A" and "B" gives "A|B|".
     */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Gives "PageClassName: text|text|", so a failed assertion shows both which page came up and
     * what it showed. assertShown runs first, so a page that is not on screen fails here before
     * any text is compared.
     */
    private String tab(int id) throws Exception {
        PanelManager.openModule(id);
        StartProgram.settle();
        assertShown();
        return PanelManager.getWidget().getCurrentController().getClass().getSimpleName() + ": "
                + texts(PanelManager.getPanelView());
    }

    /** The current page is on screen with room to show: shown, and as wide as a screen's part. */
    private static void assertShown() {
        View content = PanelManager.getWidget().getCurrentController().getContentView();
        // Width and height are checked as well as isShown(), because a view can be attached and
        // visible yet laid out at zero size. The message names the controller that failed.
        assertTrue(PanelManager.getWidget().getCurrentController() + " shown", content.isShown() && content.getWidth() > 0 && content.getHeight() > 0);
    }

    @Test
    public void eachTabShowsItsRootPageFromTheServer() throws Exception {
        server = CommunityServer.start(0);
        // Set before AppActivity is built, so the property is already in place when the activity
        // starts up.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        server.topics.addTopic("u1", 0, "Hello from the forum");
        // One featured topic, so the banner pager on the home tab should hold exactly one page, as
        // checked below.
        server.msgbox.featuredTopics.add(new JSONObject().put("topic_id", 7).put("content", "Featured")
                .put("creator", new JSONObject().put("user_id", "u1").put("nickname", "Ann")));
        Robolectric.buildActivity(AppActivity.class).setup();
        StartProgram.settle();

        PageUtils.launchStandaloneMode();
        StartProgram.settle();
        String home = tab(1000);
        ViewPager banners = (ViewPager) PanelManager.getPanelView().findViewById(R.id.yp_hot_banners);
        // The home tab must be the HotPage controller, and its banner adapter must count the
        // single featured topic seeded above.
        assertTrue(home, home.startsWith("HotPage") && banners.getAdapter().getCount() == 1);
        String topics = tab(1001);
        assertTrue(topics, topics.contains("Hello from the forum"));
        // a page pushed over the tab's root shows too
        TopicActions.openTopic(1);
        StartProgram.settle();
        assertTrue(PanelManager.getWidget().getCurrentController() instanceof TopicDetailPage);
        assertShown();
        PanelManager.getWidget().popTo(RuntimeEnvironment.getApplication(), null, null);
        String chat = tab(1005);
        // The test never logs in, so the chat tab is expected to show its login prompt and the
        // profile tab its account login.
        assertTrue(chat, chat.contains("Log in to chat"));
        String friends = tab(1002);
        assertTrue(friends, friends.contains("Friends"));
        String profile = tab(1003);
        assertTrue(profile, profile.contains("Account login"));
    }
}
