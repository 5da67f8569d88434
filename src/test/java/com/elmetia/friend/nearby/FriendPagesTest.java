package com.elmetia.friend.nearby;

import static com.elmetia.friend.FriendWorld.click;
import static com.elmetia.friend.FriendWorld.lists;
import static com.elmetia.friend.FriendWorld.shows;
import static com.elmetia.friend.FriendWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elmetia.friend.FriendWorld.chooseMenuItem;
import static com.elmetia.friend.FriendWorld.row;
import static com.elmetia.friend.FriendWorld.headerItem;
import static com.elmetia.friend.FriendWorld.answerDialog;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.controller.BaseViewController;
import com.lanvotec.notification.NotificationCenter;

import com.elmetia.friend.FriendActions;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.likes.UserListPage;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friend pages as the community window reaches them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendPagesTest {
    private FriendWorld w;

    @Before
    public void setUp() throws Exception {
        w = new FriendWorld();
        w.addUser("1", "Alice");
        w.addUser("2", "Bob");
        w.addUser("3", "Carol");
    }

    @After
    public void tearDown() {
        w.stop();
    }

    @Test
    public void friendTabShowsUsersAndPopularUsersAndOpensActivityFeed() throws Exception {
        w.logIn("1");
        w.befriend("1", "2");
        // Carol likes Bob's topic, which gives the likes grid an entry for Bob.
        w.topics.addTopic("2", 0, "Bob's topic").likes.add("3");
        // One feed entry with Bob as the actor, so the activity feed opened below has a row
        // showing him.
        w.friends.actions.add(new org.json.JSONObject().put("type", "topic").put("create_time", "100")
                .put("actor", new org.json.JSONObject(w.accounts.users.get("2").toString()))
                .put("topic", new org.json.JSONObject().put("topic_id", 7).put("content", "Bob's new topic")));
        w.openTab(1002);
        assertTrue(w.page() instanceof UserGridPage);
        // Both grids load separately, so the test waits until Carol is in the user grid and Bob is
        // in the likes grid.
        waitUntil(() -> lists(w.page().getContentView().findViewById(R.id.user_grid), "Carol")
                && lists(w.page().getContentView().findViewById(R.id.likes_grid), "Bob"));

        click(w.page().getContentView().findViewById(R.id.action_button));
        assertTrue(w.page() instanceof TopicListPage);
        ListView feed = (ListView) w.page().getContentView().findViewById(R.id.friend_action_list);
        waitUntil(() -> shows(feed, "Bob"));
        assertTrue(row(feed, "Bob") != null);
    }

    @Test
    public void myFriendsShowRequestBadgeAndRequestsAreAcceptedDeniedAndDeniedAll() throws Exception {
        w.addUser("4", "Dave");
        w.addUser("5", "Erin");
        w.logIn("1");
        w.befriend("1", "2");
        // An array, so the anonymous listener can add to the count.
        final int[] sent = {0};
        for (String from : new String[] {"3", "4", "5"}) {
            // Users 3, 4 and 5 each log in and ask user 1. The answers may come later, so the wait
            // below sums the successes of all three calls.
            w.logIn(from);
            FriendActions.addFriends(new ArrayList<String>(Arrays.asList("1")), new KTFriendship.OnAddFriendsListener() {
                public void onAddFriendResult(boolean success, int successCount, KTError error) {
                    sent[0] += successCount;
                }
            });
        }
        waitUntil(() -> sent[0] == 3);
        // Back to Alice, who received the three requests.
        w.logIn("1");
        w.openTab(1002);
        // The friend tab's messages icon runs the friends router: with friends, my friends.
        click(w.page().getContentView().findViewById(999));
        waitUntil(() -> w.page() instanceof MyFriendsPage
                && shows(w.page().getContentView().findViewById(R.id.friend_list), "Bob")
                && shows(w.page().getContentView().findViewById(R.id.request_panel), "3"));

        click(w.page().getContentView().findViewById(R.id.request_button));
        assertTrue(w.page() instanceof FriendRequestPage);
        ListView requests = (ListView) w.page().getContentView().findViewById(R.id.request_list);
        waitUntil(() -> shows(requests, "Carol") && shows(requests, "Dave") && shows(requests, "Erin"));
        // Accept Carol's request.
        click(row(requests, "Carol").findViewById(R.id.cell_friends_send));
        // Accepting makes Carol a friend of user 1 and removes her row from the list.
        waitUntil(() -> w.friends.friendsOf("1").contains("3") && !shows(requests, "Carol"));
        // Deny Dave's through the row's menu.
        View dave = row(requests, "Dave");
        assertTrue(FriendWorld.tappable(dave));
        dave.performLongClick();
        chooseMenuItem(0);
        // Denying Dave leaves one request, Erin's.
        waitUntil(() -> w.friends.requests.size() == 1 && !shows(requests, "Dave"));
        assertFalse(w.friends.friendsOf("1").contains("4"));
        // Deny all (Erin's) from the title bar, after confirming.
        click(headerItem(w.page(), 0));
        answerDialog(true);
        // After deny all, no requests remain and the app returns to MyFriendsPage.
        waitUntil(() -> w.friends.requests.isEmpty() && w.page() instanceof MyFriendsPage);
    }

    @Test
    public void friendsAreFoundBySearchAndAdded() throws Exception {
        w.logIn("1");
        w.openTab(1002);
        // Without friends or requests the router shows the empty friends page.
        click(w.page().getContentView().findViewById(999));
        waitUntil(() -> w.page() instanceof FriendListPage);
        click(w.page().getContentView().findViewById(R.id.add_friend_button));
        assertTrue(w.page() instanceof AddFriendsPage);
        ListView list = (ListView) w.page().getContentView().findViewById(R.id.list);
        waitUntil(() -> shows(list, "Bob") && shows(list, "Carol"));

        TextView input = (TextView) ((BaseViewController) w.page()).getInnerView().findViewById(R.id.header_input);
        input.setText("car");
        // The search action with "car" should leave Carol and drop Bob.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> shows(list, "Carol") && !shows(list, "Bob"));
        View add = w.page().getContentView().findViewById(R.id.addButton);
        // The add button stays disabled until a row is selected.
        assertFalse(add.isEnabled());
        click(row(list, "Carol"));
        assertTrue(add.isEnabled());
        click(add);
        // After the request is sent, the button is disabled again.
        waitUntil(() -> w.friends.requests.size() == 1 && !add.isEnabled());
        assertEquals("3", w.friends.requests.get(0).getString("target_user_id"));

        // Clearing the box ends the search: the default list again, also on a later reload.
        input.setText("");
        waitUntil(() -> shows(list, "Bob"));
        NotificationCenter.postNotification("kt.login");
        // The default list call reaches three calls after the kt.login reload, while the search
        // call stays at one, so the reload did not repeat the search.
        waitUntil(() -> w.server.callsTo("friendlist/user/specify").size() == 3);
        assertEquals(1, w.server.callsTo("friendlist/user/search").size());
    }

    @Test
    public void aFriendsFriendListIsShownAndTheFriendRemoved() throws Exception {
        w.logIn("1");
        w.befriend("1", "2");
        w.befriend("2", "3");
        w.openTab(1002);
        click(w.page().getContentView().findViewById(999));
        waitUntil(() -> w.page() instanceof MyFriendsPage);
        ListView list = (ListView) w.page().getContentView().findViewById(R.id.friend_list);
        waitUntil(() -> shows(list, "Bob"));
        MyFriendsPage myFriends = (MyFriendsPage) w.page();

        click(row(list, "Bob"));
        // The profile also asks for the friendship state; the test waits for that call, so the
        // profile's buttons reflect it.
        waitUntil(() -> w.page() instanceof UserProfilePage && !w.server.callsTo("friendlist/friendships/show").isEmpty());
        UserProfilePage profile = (UserProfilePage) w.page();
        // Bob's own friends.
        click(profile.getContentView().findViewById(R.id.follow_btn));
        waitUntil(() -> w.page() instanceof UserListPage
                && shows(w.page().getContentView().findViewById(R.id.user_list), "Carol"));
        // The second friends list call asked for user 2, which shows the list is Bob's.
        assertEquals("2", w.server.callsTo("friendlist/friends/list_by").get(1).param("target_user_id"));
        PanelManager.getWidget().goBack(w.activity);
        FriendWorld.idle();

        // On a friend's profile, this button removes the friend after the dialog is confirmed; its
        // label then returns to the add_friend text.
        click(profile.getContentView().findViewById(R.id.add_friend_btn));
        answerDialog(true);
        TextView button = (TextView) profile.getContentView().findViewById(R.id.add_friend_btn);
        waitUntil(() -> !w.friends.friendsOf("1").contains("2")
                && button.getText().toString().equals(w.activity.getString(R.string.add_friend)));
        PanelManager.getWidget().goBack(w.activity);
        // Going back returns to the same MyFriendsPage instance, which no longer shows Bob.
        waitUntil(() -> w.page() == myFriends && !shows(list, "Bob"));
    }
}
