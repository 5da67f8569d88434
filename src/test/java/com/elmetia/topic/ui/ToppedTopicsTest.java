/*
 * Seeds topped topics, two in category 2 and one in category 3, plus one plain topic. The test
 * then follows the unread badge in the topic list's first header view. The badge should read 3
 * across all categories and 1 once category 3 is chosen. It should disappear after the header
 * opens the topped page, which requests category 3, and the user goes back. The header is taken
 * from row 0 of the HeaderViewListAdapter, so the topic tab must install it as the first header.
 */
package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.page.PanelManager;
import com.elmetia.res.ids.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The topped header of the chosen category with its unread count, and the topped page that marks them read. */
@RunWith(RobolectricTestRunner.class)
public class ToppedTopicsTest extends ForumTestSupport {

    @Test
    public void toppedOfCategoryAreCountedUntilRead() throws Exception {
        forum.addTopic("2", 2, "rules").topped = true;
        forum.addTopic("2", 2, "faq").topped = true;
        forum.addTopic("2", 3, "art rules").topped = true;
        forum.addTopic("2", 3, "plain");
        final TopicListController2 page = openTopicTab();
        ListView list = (ListView) page.getContentView().findViewById(IdRes.topicList);
        final View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        final TextView badge = (TextView) header.findViewById(IdRes.toppedUnreadBadge);
        waitUntil(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);

        page.selectCategory(3, "Art");
        waitUntil(() -> "1".equals(badge.getText().toString()));
        click(header);
        // Clicking the header pushes a TopicListController, a different class from the tab's own
        // TopicListController2.
        waitUntil(() -> currentPage() instanceof TopicListController);
        final ListView topped = (ListView) currentPage().getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(topped) == 1);
        assertEquals("3", server.callsTo("game/topic/list/topped").get(server.callsTo("game/topic/list/topped").size() - 1).param("category"));
        PanelManager.getWidget().goBack(activity);
        // Comparing with page shows that goBack returned to the same tab instance. With everything
        // read, the badge is hidden as GONE rather than showing 0.
        waitUntil(() -> currentPage() == page && badge.getVisibility() == View.GONE);
    }
}
