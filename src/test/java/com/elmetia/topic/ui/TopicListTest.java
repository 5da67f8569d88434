/*
 * Drives the topic tab against the forum fixture, which holds 17 topics in category 2 and one in
 * category 3. The test expects a first page of 15 rows, 18 after a scroll near the end, 1 after
 * switching to category 3, and 2 after a refresh picks up a topic added in between. Each step
 * polls with waitUntil until the row count settles.
 */
package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.res.ids.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The topic tab's list: pages of 15, more on scrolling, by category, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class TopicListTest extends ForumTestSupport {

    /**
     * Counts rows through ItemAdapter.from and gives 0 while the list has no ItemAdapter yet, so
     * polling before the first load does not fail.
     */
    static int rows(ListView list) {
        ItemAdapter adapter = ItemAdapter.from(list);
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void listPagesByCategoryAndRefreshes() throws Exception {
        for (int i = 0; i < 17; i++) {
            forum.addTopic("2", 2, "guide " + i);
        }
        forum.addTopic("2", 3, "art piece");
        TopicListController2 page = openTopicTab();
        final ListView list = (ListView) page.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> rows(list) == 15);

        // A first visible row of 12 plus 5 visible rows reaches the end of the list, which
        // triggers the next page. 18 is every seeded topic, so the default list spans both
        // categories.
        shadowOf(list).getOnScrollListener().onScroll(list, 12, 5, list.getCount());
        waitUntil(() -> rows(list) == 18);

        page.selectCategory(3, "Art");
        waitUntil(() -> rows(list) == 1);

        forum.addTopic("1", 3, "new art");
        page.onRefresh();
        waitUntil(() -> rows(list) == 2);
        // The last topic/list call must still carry category 3, which shows that the refresh kept
        // the chosen category.
        assertEquals("3", server.callsTo("game/topic/list").get(server.callsTo("game/topic/list").size() - 1).param("category"));
    }
}
