/*
 * Wraps the server's topic-list handler so each page starts with a promotion and an extra topic.
 * It then launches the panel standalone and opens module 1001. The promotion must become a
 * PromotionCell whose row shows its title and, when tapped, starts an Activity for its download
 * link. server, activity, waitUntil and click come from MsgboxTestBase.
 */
package com.elmetia.cell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.friend.FriendWorld;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.msgbox.MsgboxTestBase;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.CommunityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A promotion among the topics of the topic tab. */
@RunWith(RobolectricTestRunner.class)
public class PromotionInTopicListTest extends MsgboxTestBase {

    @Test
    public void showsThePromotionAndOpensItsLink() throws Exception {
        // the server puts a promotion at the top of the topic list, above a topic
        final CommunityServer.Handler topics = server.paths.get("game/topic/list");
        // The handler captured above is called first, so the page keeps its own fields and topics
        // and only gains items in front.
        server.addPath("game/topic/list", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) throws Exception {
                JSONObject page = (JSONObject) topics.handle(call);
                JSONArray items = new JSONArray().put(new JSONObject().put("type", "promotion").put("title", "Sky Saga")
                        .put("description", "A new game").put("icon_url", "").put("download_url", "http://example.com/saga")
                        .put("screenshots", new JSONArray()))
                        .put(new JSONObject().put("type", "topic").put("topic_id", 99).put("content", "Hello")
                                .put("creator", new JSONObject().put("user_id", "u1").put("nickname", "Ann").put("head_url", "")));
                // The handler's own topics follow the two added items, so the promotion stays
                // first.
                for (int i = 0; i < page.getJSONArray("topics").length(); i++) {
                    items.put(page.getJSONArray("topics").get(i));
                }
                // total is reset to the new length so the count matches the items sent.
                return page.put("topics", items).put("total", items.length());
            }
        });
        PageUtils.launchStandaloneMode();
        waitUntil(() -> PanelManager.getWidget() != null && PanelManager.getWidget().getCurrentController() != null);
        PanelManager.openModule(1001);
        // The view, its adapter and a count of two are all checked on each round, so the wait ends
        // only once both added items are in the list.
        waitUntil(() -> PanelManager.getPanelView().findViewById(R.id.topicList) != null
                && ItemAdapter.from((ListView) PanelManager.getPanelView().findViewById(R.id.topicList)) != null
                && ItemAdapter.from((ListView) PanelManager.getPanelView().findViewById(R.id.topicList)).getCount() == 2);
        ListView list = (ListView) PanelManager.getPanelView().findViewById(R.id.topicList);
        BaseCell cell = (BaseCell) ItemAdapter.from(list).getItem(0);
        assertEquals(PromotionCell.class, cell.getClass());

        // The index skips the list's header views, so this is the first data row, the promotion.
        View row = FriendWorld.shownRow(list, list.getHeaderViewsCount());
        assertEquals("Sky Saga", ((TextView) row.findViewById(IdRes.name)).getText().toString());
        click(row.findViewById(IdRes.click_area));
        // Robolectric records the started Activity instead of launching it; its data string must
        // be the promotion's download_url.
        assertEquals("http://example.com/saga", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
