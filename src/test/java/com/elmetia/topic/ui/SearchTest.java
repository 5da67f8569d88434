package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.TopicServerPaths.TopicRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search from the topic tab: hot keywords, suggestions while typing, results, and the history they leave. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ForumTestSupport {

    /**
     * Searches depth first, root included, and returns the first EditText in child order, or null
     * if the tree holds none.
     */
    static EditText input(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = input(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void searchWithHotKeywordsSuggestionsResultsAndHistory() throws Exception {
        // Two of the three titles hold "drag" and one holds "cat", which gives the 2 and 1 result
        // rows waited for below.
        forum.addTopic("2", 2, "dragon guide");
        forum.addTopic("2", 3, "dragon art");
        forum.addTopic("2", 3, "cat pictures");
        // There are two keyword entries, so the hot grid is waited on for exactly two cells.
        forum.searches.put("dragon", 3);
        forum.searches.put("cat", 1);
        TopicListController2 list = openTopicTab();
        click(((ViewGroup) list.getInnerView().findViewById(IdRes.header_item_bar)).getChildAt(0));
        waitUntil(() -> currentPage() instanceof SearchHistoryPage);
        final SearchHistoryPage home = (SearchHistoryPage) currentPage();
        final GridView hots = (GridView) home.getContentView().findViewById(IdRes.hotKeywordsGrid);
        waitUntil(() -> hots.getCount() == 2);

        EditText field = input(home.getInnerView());
        field.setText("drag");
        // setText changes the field in one step, so exactly one tips request is expected, and it
        // carries the whole text.
        waitUntil(() -> server.callsTo("game/keyword/tips").size() == 1);
        assertEquals("drag", server.callsTo("game/keyword/tips").get(0).param("keyword"));
        // The IME search action submits the field's text as the search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> currentPage() instanceof SearchResultPage);
        final ListView results = (ListView) currentPage().getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(results) == 2);

        // Coming back from the results should show the history page with the search just made as
        // its single row.
        PanelManager.getWidget().goBack(activity);
        final ListView history = (ListView) home.getContentView().findViewById(IdRes.searchHistoryList);
        waitUntil(() -> currentPage() == home && TopicListTest.rows(history) == 1);

        // The grid's second cell is acted on with the keyword "cat"; one row is expected, the only
        // cat topic.
        BaseCell hot = (BaseCell) hots.getAdapter().getItem(1);
        home.onItemAction(hot, 1, "cat");
        waitUntil(() -> currentPage() instanceof SearchResultPage);
        final ListView cats = (ListView) currentPage().getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(cats) == 1);
    }

    @Test
    public void suggestionPickedAfterALeadingSpaceReplacesTheWholeField() throws Exception {
        forum.addTopic("2", 2, "dragon guide");
        forum.searches.put("dragon", 1);
        TopicListController2 list = openTopicTab();
        click(((ViewGroup) list.getInnerView().findViewById(IdRes.header_item_bar)).getChildAt(0));
        waitUntil(() -> currentPage() instanceof SearchHistoryPage);
        final SearchHistoryPage home = (SearchHistoryPage) currentPage();

        EditText field = input(home.getInnerView());
        // The text starts with a space, and a tips request must still go out.
        field.setText(" drag");
        waitUntil(() -> server.callsTo("game/keyword/tips").size() == 1);
        // The suggestion popup has to be up before its first entry can be chosen.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        FriendWorld.chooseMenuItem(0);
        waitUntil(() -> currentPage() instanceof SearchResultPage);
        // The field holds exactly "dragon", with no leading space, so the chosen suggestion
        // replaced the typed text rather than being added to it.
        assertEquals("dragon", field.getText().toString());
        final ListView results = (ListView) currentPage().getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(results) == 1);
    }

    @Test
    public void replyFromAResultRowCountsOnThatRow() throws Exception {
        TopicRec topic = forum.addTopic("2", 2, "dragon guide");
        forum.searches.put("dragon", 1);
        TopicListController2 list = openTopicTab();
        click(((ViewGroup) list.getInnerView().findViewById(IdRes.header_item_bar)).getChildAt(0));
        waitUntil(() -> currentPage() instanceof SearchHistoryPage);
        EditText field = input(((SearchHistoryPage) currentPage()).getInnerView());
        field.setText("dragon");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> currentPage() instanceof SearchResultPage);
        final SearchResultPage found = (SearchResultPage) currentPage();
        final ListView results = (ListView) found.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(results) == 1);

        BaseCell cell = (BaseCell) ItemAdapter.from(results).getItem(0);
        // Action code 3 on a result row leads to the compose page for a reply to that topic.
        found.onItemAction(cell, 3, cell.getItem());
        waitUntil(() -> currentPage() instanceof ComposePage);
        final View reply = currentPage().getContentView();
        ((EditText) reply.findViewById(R.id.kantu_topic_compose_input)).setText("thanks");
        // The view with id 1 on the compose page is what the tests tap to post.
        click(reply.findViewById(1));
        // the reply is posted and the results are shown again
        waitUntil(() -> activity.getString(R.string.reply_created).equals(ShadowToast.getTextOfLatestToast())
                && currentPage() == found && !found.isInBackground());
        assertEquals(1, topic.replies.size());
        // The Topic held by the same cell read before the reply now shows one reply, so the count
        // changed on that row's own item.
        assertEquals(1, ((Topic) cell.getItem()).replyCount);
    }
}
