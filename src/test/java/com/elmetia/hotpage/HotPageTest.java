package com.elmetia.hotpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.model.NoticeItem;
import com.elmetia.msgbox.MsgboxTestBase;
import com.elmetia.notice.NoticeStack;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.AccountPaths;
import com.elmetia.standin.FriendServerPaths;
import com.elmetia.t.topics.TopicListController;
import com.elmetia.topic.ui.TopicDetailPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab: banners, topics with images, games or lively users, more games, the messages badge. */
@RunWith(RobolectricTestRunner.class)
public class HotPageTest extends MsgboxTestBase {

    @Before
    public void homeTab() throws Exception {
        // Static flags, so @After sets them back; otherwise later tests would still get the home
        // tab.
        AppConfig.newHomeTab = true;
        AppConfig.primaryEntry = true;
        for (int i = 1; i <= 6; i++) {
            JSONObject topic = new JSONObject().put("topic_id", i).put("content", "Topic " + i)
                    .put("creator", new JSONObject().put("user_id", "u" + i).put("nickname", "Author " + i).put("head_url", ""));
            if (i == 2) {
                topic.put("images", new JSONArray().put(new JSONObject().put("url", "http://example.com/2.png")));
            }
            msgbox.featuredTopics.add(topic);
        }
    }

    @After
    public void messagesTab() {
        AppConfig.newHomeTab = false;
        AppConfig.primaryEntry = false;
    }

    private AdapterView<?> open(final int galleryId) throws Exception {
        PageUtils.launchStandaloneMode();
        // The panel, the page and the gallery's adapter appear asynchronously, so all three are
        // awaited before the gallery is returned.
        waitUntil(() -> PanelManager.getWidget() != null && PanelManager.getWidget().getCurrentController() instanceof HotPageFragment
                && ((AdapterView<?>) PanelManager.getPanelView().findViewById(galleryId)).getAdapter() != null);
        return (AdapterView<?>) PanelManager.getPanelView().findViewById(galleryId);
    }

    /** Taps the item at a position as the gallery shows it. */
    private static void tapItem(AdapterView<?> gallery, int position) {
        // The child index is counted from the first visible position, so only a laid-out, tappable
        // item is clicked.
        View item = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
        assertTrue(FriendWorld.tappable(item));
        gallery.performItemClick(item, position, position);
    }

    @Test
    public void showsBannersImageTopicsAndGamesAndOpensMoreGames() throws Exception {
        msgbox.games.add(new JSONObject().put("id", "g1").put("name", "Sky").put("download_url", "http://example.com/sky"));
        msgbox.games.add(new JSONObject().put("id", "g2").put("name", "Sea").put("download_url", "http://example.com/sea"));
        AdapterView<?> games = open(R.id.yp_game_gallery);
        // The gallery is looked up again after the count reaches two, in case the view was
        // replaced while loading.
        waitUntil(() -> ((AdapterView<?>) PanelManager.getPanelView().findViewById(R.id.yp_game_gallery)).getAdapter().getCount() == 2);
        games = (AdapterView<?>) PanelManager.getPanelView().findViewById(R.id.yp_game_gallery);
        View page = PanelManager.getWidget().getCurrentController().getContentView();
        // five banners of the six topics; the topic with images in the image gallery
        assertEquals(5, ((com.elmetia.support.v4.view.ViewPager) page.findViewById(R.id.yp_hot_banners)).getAdapter().getCount());
        AdapterView<?> images = (AdapterView<?>) page.findViewById(R.id.yp_hot_image_gallery);
        assertEquals(1, images.getAdapter().getCount());

        // a game opens its download link
        tapItem(games, 1);
        // Position 1 is the second game added, Sea, so its download link is opened.
        assertEquals("http://example.com/sea", shadowOf(activity).getNextStartedActivity().getDataString());
        // a topic with images opens its page
        tapItem(images, 0);
        waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof TopicDetailPage);
        // Pops back to the home page before the next tap.
        PanelManager.getWidget().popTo(activity, null, null);
        // the banner on screen opens its topic
        ViewGroup banners = (ViewGroup) page.findViewById(R.id.yp_hot_banners);
        for (int i = 0; i < banners.getChildCount(); i++) {
            // The banner whose left edge equals the pager's scroll offset is the one on screen,
            // and only that one is clicked.
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                click(banners.getChildAt(i));
            }
        }
        waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof TopicDetailPage);
        PanelManager.getWidget().popTo(activity, null, null);

        // "more games" (switch cp_moregame on): the games store
        click(page.findViewById(3000));
        waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof TopicListController);
    }

    @Test
    public void showsLivelyUsersWithoutGamesAndTheMessagesBadge() throws Exception {
        // This test also needs the account and friend paths on the base server, which log in and
        // the lively users rely on.
        FriendServerPaths.addTo(server, AccountPaths.addTo(server));
        login("player1");
        // One unread notification on the server with alert_level 3.
        msgbox.addMessage("notification", "News", "Soon").put("alert_level", 3);
        AdapterView<?> users = open(R.id.yp_game_gallery);
        // No games were added, so the gallery shows one lively user instead.
        waitUntil(() -> ((AdapterView<?>) PanelManager.getPanelView().findViewById(R.id.yp_game_gallery)).getAdapter().getCount() == 1);
        users = (AdapterView<?>) PanelManager.getPanelView().findViewById(R.id.yp_game_gallery);
        tapItem(users, 0);
        waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof UserProfilePage);
        PanelManager.getWidget().popTo(activity, null, null);

        // the unread message on the server lights the messages icon and the home tab, and its
        // notice is kept
        View badge = PanelManager.getPanelView().findViewById(999).findViewById(IdRes.loadingIndicator);
        // Both the messages icon's badge and the home tab's badge must be shown.
        waitUntil(() -> badge.isShown() && PanelManager.getPanelView().findViewById(IdRes.tabBar).findViewById(1000).findViewById(IdRes.badge).isShown());
        // The notification's notice is kept as the first interstitial notice.
        assertEquals("News", ((NoticeItem) NoticeStack.getInstance().getInterstitialNotices().get(0)).title);
    }
}
