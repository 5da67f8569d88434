package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.friend.FriendWorld;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.TopicServerPaths.TopicRec;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A topic's detail page from the topic list: replies by pages, like, unlike, favourite, vote, report, delete. */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailTest extends ForumTestSupport {

    /**
     * The card exists only once the list's adapter is a HeaderViewListAdapter. For a header
     * position, getView returns that header's own view, so the first header holding a like counter
     * is the card; otherwise the method returns null.
     */
    static View card(ListView replies) {
        if (!(replies.getAdapter() instanceof HeaderViewListAdapter)) {
            return null;
        }
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) replies.getAdapter();
        for (int i = 0; i < adapter.getHeadersCount(); i++) {
            View view = adapter.getView(i, null, replies);
            if (view.findViewById(IdRes.likeCounter) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void repliesLikesFavouriteAndVote() throws Exception {
        TopicRec topic = forum.addTopic("2", 2, "which map next?");
        // Two vote options with empty icon URLs, open for 3600.
        topic.voteOptions = new JSONArray().put(new JSONObject().put("desc", "desert").put("icon_url", ""))
                .put(new JSONObject().put("desc", "forest").put("icon_url", ""));
        topic.voteDuration = 3600;
        // Twelve replies, so the first page of 10 does not hold them all and a second page is
        // needed.
        for (int i = 0; i < 12; i++) {
            forum.addReply(topic, "2", "reply " + i);
        }
        final TopicDetailPage detail = openFirstTopic();
        final ListView replies = (ListView) detail.getContentView().findViewById(IdRes.reply_list);
        waitUntil(() -> TopicListTest.rows(replies) == 10);
        // Calls the list's scroll listener directly, as if rows from 8 on were on screen, which
        // brings in the last two replies.
        shadowOf(replies).getOnScrollListener().onScroll(replies, 8, 5, replies.getCount());
        waitUntil(() -> TopicListTest.rows(replies) == 12);

        // a new reply restarts the replies from their first page
        click(detail.getContentView().findViewById(IdRes.reply_button));
        waitUntil(() -> currentPage() instanceof ComposePage);
        ((android.widget.EditText) currentPage().getContentView().findViewById(com.elmetia.res.R.id.kantu_topic_compose_input)).setText("me too");
        click(currentPage().getContentView().findViewById(1));
        waitUntil(() -> topic.replies.size() == 13 && currentPage() == detail);
        // Three reply-list requests: two pages before the post and one after it. The third has
        // page index "0", so paging starts again from the first page.
        waitUntil(() -> server.callsTo("topic/reply/list").size() == 3);
        assertEquals("0", server.callsTo("topic/reply/list").get(2).param("pageindex"));
        // Back to 10 rows, although 13 replies now exist.
        waitUntil(() -> TopicListTest.rows(replies) == 10);

        View card = card(replies);
        final TextView likes = (TextView) card.findViewById(IdRes.likeCounter);
        // The same counter is tapped twice, for like and then unlike; each time both the server's
        // set and the shown count are checked.
        click(likes);
        waitUntil(() -> topic.likes.contains("1") && likes.getText().toString().contains("1"));
        click(likes);
        waitUntil(() -> topic.likes.isEmpty() && likes.getText().toString().contains("0"));

        // The inner view's id 1 is the favourite toggle, and it shows as selected once the server
        // has the favourite.
        click(detail.getInnerView().findViewById(1));
        waitUntil(() -> topic.favorites.contains("1") && detail.getInnerView().findViewById(1).isSelected());

        ListView options = (ListView) card.findViewById(IdRes.listView);
        click(FriendWorld.shownRow(options, 1));
        click(card.findViewById(IdRes.submitButton));
        waitUntil(() -> topic.votes.containsKey("1"));
        assertEquals("[2]", topic.votes.get("1").toString());
    }

    @Test
    public void reportAReplyAndDeleteOwnTopic() throws Exception {
        // The topic belongs to the logged-in user "1" and the reply to user "2", so the topic can
        // be deleted and the reply only reported.
        TopicRec topic = forum.addTopic("1", 2, "my topic");
        forum.addReply(topic, "2", "rude reply");
        final TopicDetailPage detail = openFirstTopic();
        final ListView replies = (ListView) detail.getContentView().findViewById(IdRes.reply_list);
        waitUntil(() -> TopicListTest.rows(replies) == 1);
        // the reply's "more" menu offers a report (it is not ours to delete)
        click(FriendWorld.row(replies, "rude reply").findViewById(IdRes.menu));
        FriendWorld.chooseMenuItem(0);
        waitUntil(() -> currentPage() instanceof ReportPage);
        ListView reasons = (ListView) currentPage().getContentView().findViewById(IdRes.reportReasonList);
        click(FriendWorld.shownRow(reasons, 0));
        click(currentPage().getContentView().findViewById(IdRes.reportSubmitButton));
        waitUntil(() -> currentPage() instanceof ReportSuccessPage);
        assertEquals(1, forum.reports.size());
        // The report goes out with type "3" and rtype "spam", the only reason in the feature
        // switches.
        assertEquals("3", forum.reports.get(0).getString("type"));
        assertEquals("spam", forum.reports.get(0).getString("rtype"));

        click(currentPage().getContentView().findViewById(IdRes.KKSID_BTN_REPORT_SUCCESS));
        waitUntil(() -> currentPage() == detail);
        // the topic's "more" menu, at the top, deletes our own topic
        FriendWorld.shownRow(replies, 0);
        waitUntil(() -> card(replies).isShown());
        click(card(replies).findViewById(IdRes.closeButton));
        // The second menu item, confirmed in the dialog, deletes the topic, and the window returns
        // to the topic list.
        FriendWorld.chooseMenuItem(1);
        FriendWorld.answerDialog(true);
        waitUntil(() -> topic.deleted && currentPage() instanceof TopicListController2);
    }

    @Test
    public void deletedTopicLeavesAnEmptyDetailWithTheServersMessage() throws Exception {
        TopicRec topic = forum.addTopic("2", 2, "soon gone");
        forum.addReply(topic, "2", "a reply");
        TopicListController2 page = openTopicTab();
        final ListView list = (ListView) page.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(list) == 1);
        // The flag is set after the list has loaded, so the row is still there, but the detail
        // request finds the topic deleted.
        topic.deleted = true;
        BaseCell cell = (BaseCell) ItemAdapter.from(list).getItem(0);
        page.onItemAction(cell, 1, cell.getItem());
        waitUntil(() -> currentPage() instanceof TopicDetailPage);
        final TopicDetailPage detail = (TopicDetailPage) currentPage();
        waitUntil(() -> "The topic has been deleted".equals(ShadowToast.getTextOfLatestToast()));
        ListView replies = (ListView) detail.getContentView().findViewById(IdRes.reply_list);
        assertEquals(0, TopicListTest.rows(replies));
        assertEquals(null, card(replies));
        // For a deleted topic the page never asks for its replies.
        assertTrue(server.callsTo("topic/reply/list").isEmpty());

        // a list scrolled up announces it to every page; then a pull refresh tries the topic again
        NotificationCenter.postNotification("kt.scrollup");
        // A second detail request with the same topic id is expected, and still no reply-list
        // request.
        detail.onRefresh();
        waitUntil(() -> server.callsTo("game/topic/detail").size() == 2);
        assertEquals(String.valueOf(topic.id), server.callsTo("game/topic/detail").get(1).param("topic_id"));
        assertTrue(server.callsTo("topic/reply/list").isEmpty());
    }
}
