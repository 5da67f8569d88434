package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elmetia.friend.FriendWorld;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.TopicServerPaths.TopicRec;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.standin.sns.StandInSnsPlugin;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Sharing a topic with a share reward through the SNS stand-in, then the reward list and its hint page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTopicTest extends ForumTestSupport {

    /**
     * Depth-first search for the first AbsListView, root included; for a view that is not a group
     * the loop never runs. Returns null when none is found.
     */
    static AbsListView list(View root) {
        if (root instanceof AbsListView) {
            return (AbsListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            AbsListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void shareRewardedTopicShowsItsRewardsAndHint() throws Exception {
        // the reward's icon, from an image host
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Under the class's native graphics mode, compress writes a real 4x4 PNG, so the icon that
        // is fetched decodes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] icon = png.toByteArray();
        // Loopback with port 0: a free port is chosen on start and read back to build the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            // Every path gets the same icon, with its length sent up front.
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        images.start();
        String iconUrl = "http://" + images.getAddress().getAddress().getHostAddress() + ":" + images.getAddress().getPort() + "/gold.png";
        try {
            StandInSnsPlugin sns = new StandInSnsPlugin("standin");
            // Registered with the Activity before any page opens.
            SnsPluginRegistry.register(activity, sns);
            TopicRec topic = forum.addTopic("2", 2, "share me");
            // The reward lasts 3600 and holds one content, 50 of "Gold", with its icon served by
            // the host above.
            topic.shareReward = new JSONObject().put("icon_url", iconUrl).put("duration", 3600).put("contents",
                    new JSONArray().put(new JSONObject().put("type_id", 1).put("value", 50).put("name", "Gold").put("icon_url", iconUrl)));

            final TopicDetailPage detail = openFirstTopic();
            ViewGroup items = (ViewGroup) detail.getInnerView().findViewById(IdRes.header_item_bar);
            // The last child of the detail header bar opens the share popup.
            click(items.getChildAt(items.getChildCount() - 1));
            // The open popup is read by reflection from PopupMenuHelper's static currentPopup, and
            // its list of targets is searched for.
            java.lang.reflect.Field current = PopupMenuHelper.class.getDeclaredField("currentPopup");
            current.setAccessible(true);
            AbsListView targets = list(((PopupWindow) current.get(null)).getContentView());
            click(FriendWorld.shownRow(targets, 0));
            waitUntil(() -> currentPage() instanceof RewardListPage);
            assertEquals(1, sns.posts.size());
            assertEquals("share me", sns.posts.get(0).get("description"));
            // The shared link is the server's base URL, then "topic/", then the topic id.
            assertEquals(server.getBaseUrl() + "topic/" + topic.id, sns.posts.get(0).get("link"));
            assertTrue(server.callsTo("game/share/shared").size() >= 1);
            ListView rewards = (ListView) currentPage().getContentView().findViewById(R.id.kantu_feed_list);
            assertEquals(1, rewards.getAdapter().getCount());
            // the reward is taken by its message, then the hint page follows
            click(currentPage().getContentView().findViewById(R.id.kantu_back_browser));
            waitUntil(() -> currentPage() instanceof HintPage);
            assertEquals(forum.shareRewards.values().iterator().next(), server.callsTo("game/rewards/request").get(0).param("msg_id"));
            assertTrue(forum.msgbox.claimed.contains(forum.shareRewards.values().iterator().next()));
        } finally {
            // The image host is stopped even when an assertion fails.
            images.stop(0);
        }
    }
}
