/*
 * Drives the community window's messages tab end to end with Robolectric. Each test seeds messages
 * on the server's msgbox paths, opens the panel through openMessageBox, then taps rows and checks
 * both the screen and what the server recorded. MsgboxTestBase supplies the running activity, a
 * fresh server per test, login and the click and wait helpers, and it closes the static panel
 * after each test. The server's msgbox state (messages, topics, rewards, claimed) is both the
 * input and the place where read, click, delete and claim effects are checked; messages keeps
 * insertion order, and ids run from "1" in the order added.
 */
package com.elmetia.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elmetia.friend.FriendWorld;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.model.NoticeItem;
import com.elmetia.res.R;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.open.KTRewardItem;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The message box: the community window's messages tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest extends MsgboxTestBase {

    /**
     * Opens the panel in standalone mode with both home-tab flags off, then waits until the
     * message list exists, has an ItemAdapter and holds exactly rows rows. Because the caller
     * passes the number of messages it seeded, the wait also covers the first load from the
     * server. The lookup is repeated inside the lambda because the panel view is null until the
     * page is built.
     */
    private ListView openMessageBox(final int rows) throws Exception {
        // the game asks for the messages tab in place of the home tab
        AppConfig.newHomeTab = false;
        AppConfig.primaryEntry = false;
        PageUtils.launchStandaloneMode();
        waitUntil(() -> PanelManager.getPanelView() != null && PanelManager.getPanelView().findViewById(R.id.messageList) != null
                && ItemAdapter.from((ListView) PanelManager.getPanelView().findViewById(R.id.messageList)) != null
                && ItemAdapter.from((ListView) PanelManager.getPanelView().findViewById(R.id.messageList)).getCount() == rows);
        // Looked up again after the wait; the list is reachable only through the panel view, which
        // the condition above proved present.
        return (ListView) PanelManager.getPanelView().findViewById(R.id.messageList);
    }

    /**
     * Callers fetch a row again after anything changes, as after the reward claim, rather than
     * reuse a View they got earlier.
     */
    private View row(ListView list, int position) {
        return FriendWorld.shownRow(list, position);
    }

    /**
     * Two notifications added in order get ids 1 and 2, and the list shows the later one first, so
     * row 0 is "Update". Opening the box stores the highest id, "2", in kt_query_last_msgid and
     * sets status flag 1. It also reports both unread ids read in a single call, newest first
     * ("2,1"), after which the server marks message 1 (index 0) with status "1".
     */
    @Test
    public void listsNewestFirstReportsUnreadAsReadAndSetsTheBadge() throws Exception {
        msgbox.addMessage("notification", "Welcome", "Hello");
        msgbox.addMessage("notification", "Update", "New levels");
        ListView list = openMessageBox(2);

        ItemAdapter adapter = ItemAdapter.from(list);
        assertEquals("Update", ((NoticeItem) ((com.elmetia.core.BaseCell) adapter.getItem(0)).getItem()).title);
        assertEquals("Welcome", ((NoticeItem) ((com.elmetia.core.BaseCell) adapter.getItem(1)).getItem()).title);
        // the new-message query: last id remembered, badge set
        assertEquals("2", PreferenceUtil.getPreferences(activity).getString("kt_query_last_msgid", ""));
        assertTrue(StatusFlags.flagOf(1));
        // unread rows are reported read in one request
        waitUntil(() -> server.callsTo("game/msgbox/read").size() == 1);
        assertEquals("2,1", server.callsTo("game/msgbox/read").get(0).param("msg_ids"));
        assertEquals("1", msgbox.messages.get(0).getString("status"));

        // pulled down: the box loads again from the top
        msgbox.addMessage("notification", "News", "Soon");
        ((MessageBoxListPage) PanelManager.getWidget().getCurrentController()).onRefresh();
        // The refresh reloads from the top rather than appending, so the count is 3, not 2 + 3,
        // and the new id 3 is row 0.
        waitUntil(() -> ItemAdapter.from(list).getCount() == 3);
        assertEquals("News", ((NoticeItem) ((com.elmetia.core.BaseCell) ItemAdapter.from(list).getItem(0)).getItem()).title);
    }

    /**
     * Message 1 is a notification carrying a download_url, and message 2 is a gotopic whose click
     * answer is set in msgbox.topics under its id. Newest first puts the topic at row 0 and the
     * link at row 1.
     */
    @Test
    public void opensTopicAndLinkAndDeletesOne() throws Exception {
        login("player1");
        JSONObject link = msgbox.addMessage("notification", "Event", "Join now");
        link.put("download_url", "http://example.com/event");
        JSONObject topic = msgbox.addMessage("gotopic", "Hot topic", "Look");
        msgbox.topics.put(topic.getString("msg_id"), new JSONObject().put("click_value", 42).put("content", "Topic 42"));
        ListView list = openMessageBox(2);

        // topic message: the click answers the topic, which opens in its page
        click(row(list, 0).findViewById(R.id.kt_message_item_open));
        // Opening the topic goes through the server's click path, which records clicked 1 on
        // messages index 1, the topic message.
        waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof TopicDetailPage);
        assertEquals(1, msgbox.messages.get(1).getInt("clicked"));
        // Leaves the topic page so that the message list is the current page for the next tap.
        PanelManager.getWidget().popTo(activity, null, null);

        // link message: the click is reported and the link opens in the browser
        click(row(list, 1).findViewById(R.id.kt_message_item_accept));
        // The browser is started during the tap, so the next started activity is read at once,
        // while the click report reaches the server later and is waited for.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.com/event", browser.getDataString());
        waitUntil(() -> msgbox.messages.get(0).getInt("clicked") == 1);

        // long press, menu "delete": gone on the server and from the list
        View first = row(list, 0);
        // Row 0 is still the topic message (id 2), so deleting it leaves only id 1, both in the
        // adapter and in the server's store.
        assertTrue(FriendWorld.tappable(first));
        first.performLongClick();
        FriendWorld.chooseMenuItem(0);
        waitUntil(() -> ItemAdapter.from(list).getCount() == 1);
        assertEquals(1, msgbox.messages.size());
        assertEquals("1", msgbox.messages.get(0).getString("msg_id"));
    }

    /**
     * The observer is registered before anything can post kt.rewards.received, so the claim's
     * reward list lands in received. messageOnlyMode is set only for this test and reset in
     * finally, because AppConfig fields are static and would leak into later tests.
     */
    @Test
    public void claimsAMessagesRewardsOnceAndEmptiesTheBox() throws Exception {
        final List<Object> received = new ArrayList<Object>();
        NotificationCenter.addObserver(new Observer() {
            public void update(Observable o, Object data) {
                received.add(((EventMessage) data).data);
            }
        }, "kt.rewards.received");
        AppConfig.messageOnlyMode = true;
        try {
            login("player1");
            JSONObject reward = msgbox.addMessage("reward", "Gift", "For you");
            // One reward of type 3 and value 50, which the claim must deliver unchanged to the
            // observer.
            msgbox.rewards.put(reward.getString("msg_id"), rewards(3, 50, "Gold"));
            ListView list = openMessageBox(1);

            View row = row(list, 0);
            click(row.findViewById(R.id.kt_message_item_reply));
            waitUntil(() -> received.size() == 1);
            // The event's data is a list of KTRewardItem whose first element carries the type and
            // value seeded above.
            KTRewardItem gold = (KTRewardItem) ((List<?>) received.get(0)).get(0);
            assertEquals(3, gold.getTypeId());
            assertEquals(50, gold.getValue());
            // The server records claimed ids; "1" is the only message seeded in this test.
            assertTrue(msgbox.claimed.contains("1"));
            // the row shows the reward as taken
            row = row(list, 0);
            // The row is read again after the claim, and its reply button must now be disabled.
            assertFalse(row.findViewById(R.id.kt_message_item_reply).isEnabled());

            // header "clear all", confirmed: the box is empty on the server and on screen
            ViewGroup bar = (ViewGroup) PanelManager.getPanelView().findViewById(R.id.header_item_bar);
            // The header bar's first child starts the clear; the test then presses the positive
            // button of the latest dialog to confirm it.
            click(bar.getChildAt(0));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button));
            waitUntil(() -> ItemAdapter.from(list).getCount() == 0);
            assertTrue(msgbox.messages.isEmpty());
        } finally {
            // Reset in finally, so a failed assertion still restores the static flag.
            AppConfig.messageOnlyMode = false;
        }
    }
}
