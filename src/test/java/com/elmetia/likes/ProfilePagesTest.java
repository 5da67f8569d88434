/*
 * Covers the profile tab and the pages it opens through FriendWorld, with topic and profile routes
 * added to its server so topics, likes, favourites and replies can be seeded. The topic routes
 * share the account users map, so users added with addUser appear in topic results. Tests seed
 * server records, open tab 1003 or push a user's model page, then wait until the shown views and
 * the server state agree. Covered are the redirect to login when logged out, my profile with likes
 * and favourites, paging in the likes list, and another user's games, topics, friends and friend
 * add and remove.
 */
package com.elmetia.likes;

import static com.elmetia.friend.FriendWorld.click;
import static com.elmetia.friend.FriendWorld.lists;
import static com.elmetia.friend.FriendWorld.shows;
import static com.elmetia.friend.FriendWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.FriendWorld;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.R;
import com.elmetia.standin.ProfileServerPaths;
import com.elmetia.standin.TopicServerPaths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile tab and the pages it opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {
    private FriendWorld w;
    private TopicServerPaths topics;

    @Before
    public void setUp() throws Exception {
        w = new FriendWorld();
        topics = TopicServerPaths.addTo(w.server);
        // Sharing the map means users added or renamed on the account routes show the same names
        // in topic and like results.
        topics.users = w.accounts.users;
        ProfileServerPaths.addTo(w.server, topics);
        w.addUser("1", "Alice");
        w.addUser("2", "Bob");
        w.addUser("3", "Carol");
        ProfilePagesTest.forgetLastClick();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    private View find(int id) {
        return w.page().getContentView().findViewById(id);
    }

    /** The click throttle keeps the last click time in a static; the clock restarts with each test. */
    public static void forgetLastClick() throws Exception {
        // Reads the private static field by reflection and sets it to 0 with a null instance, as
        // static fields allow; a restarted clock could otherwise sit before the stored time and
        // throttle every click.
        java.lang.reflect.Field last = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @Test
    public void loggedOutProfileTabLeadsToLogin() throws Exception {
        w.openTab(1003);
        // The page's class name is the failure message; any page from the account package passes.
        assertTrue(w.page().getClass().getSimpleName(), w.page().getClass().getPackage().getName().startsWith("com.elmetia.account"));
    }

    @Test
    public void myProfileShowsTheLoadedUserAndMyLikesAndFavourites() throws Exception {
        w.logIn("1");
        // Renaming after login but before the tab opens checks that the profile shows the name
        // loaded from the server and that it also replaces the login user's name.
        w.accounts.users.get("1").put("nickname", "Alice Renamed");
        TopicServerPaths.TopicRec mine = topics.addTopic("1", 0, "Alice's topic");
        // Bob likes Alice's topic and Alice favourites Bob's, so the likes page lists Bob and the
        // favourites page lists Bob's topic.
        mine.likes.add("2");
        TopicServerPaths.TopicRec bobs = topics.addTopic("2", 0, "Bob's topic");
        bobs.favorites.add("1");

        w.openTab(1003);
        assertTrue(w.page() instanceof UserProfilePage);
        waitUntil(() -> shows(find(R.id.nickname_tv), "Alice Renamed"));
        assertEquals("Alice Renamed", LoginManager.getLoginUser().nickname);

        click(find(R.id.like_btn));
        assertTrue(w.page() instanceof UserLikesPage);
        waitUntil(() -> lists(find(R.id.kt_likes_list), "Bob"));
        w.page().onBackPressed(w.activity);
        FriendWorld.idle();

        click(find(R.id.favored_btn));
        assertTrue(w.page() instanceof UnfavoritedTopicsPage);
        waitUntil(() -> shows(find(R.id.topic_list), "Bob's topic"));
        // Unfavouriting from the row's menu: the server drops it and the row goes.
        UnfavoritedTopicsPage page = (UnfavoritedTopicsPage) w.page();
        AdapterView<?> list = (AdapterView<?>) find(R.id.topic_list);
        com.elmetia.core.BaseCell cell = (com.elmetia.core.BaseCell) list.getAdapter().getItem(0);
        // Gives the list and its rows a real 480 by 800 size before the row action opens its menu.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Action 3 on the first row opens its menu, whose item 0 unfavourites; the wait needs both
        // the server's favourites and the adapter to be empty.
        page.onItemAction(cell, 3, cell.getItem());
        FriendWorld.idle();
        FriendWorld.chooseMenuItem(0);
        waitUntil(() -> bobs.favorites.isEmpty() && com.elmetia.core.ItemAdapter.from(list).getCount() == 0);
    }

    @Test
    public void myLikesListKeepsTheFirstPageWhenTheNextLoads() throws Exception {
        w.logIn("1");
        TopicServerPaths.TopicRec mine = topics.addTopic("1", 0, "Alice's topic");
        // More likers than two pages of 15.
        for (int i = 10; i < 41; i++) {
            w.addUser(String.valueOf(i), "Fan " + i);
            mine.likes.add(String.valueOf(i));
        }
        w.openTab(1003);
        waitUntil(() -> FriendWorld.tappable(find(R.id.like_btn)));
        click(find(R.id.like_btn));
        assertTrue(w.page() instanceof UserLikesPage);
        AdapterView<?> list = (AdapterView<?>) find(R.id.kt_likes_list);
        waitUntil(() -> com.elmetia.core.ItemAdapter.from(list).getCount() == 15);
        String first = ((CheckableItem) ((com.elmetia.core.BaseCell) list.getAdapter().getItem(0)).getItem()).nickname;

        // Scrolled to the last row, the list loads the next page below the first.
        FriendWorld.shownRow(list, 14);
        waitUntil(() -> com.elmetia.core.ItemAdapter.from(list).getCount() > 15);
        // The first name still being listed shows the next page was appended rather than put in
        // its place.
        assertTrue(lists(list, first));
    }

    @Test
    public void otherProfileShowsGamesTopicsFriendsAndAddsAndRemovesTheFriend() throws Exception {
        // With the cp_usergame switch on, the profile's horizontal list is expected to hold Bob's
        // single game.
        FeatureSwitch.parse(new JSONObject().put("switches", new JSONObject().put("cp_usergame", "on")).toString());
        w.friends.games.put("2", new JSONArray().put(new JSONObject().put("game_id", "9").put("name", "Tale")
                .put("download_url", "http://localhost/tale")));
        TopicServerPaths.TopicRec bobs = topics.addTopic("2", 0, "Bob's topic");
        // Carol's reply carries ten pictures; a topic row has nine grid cells.
        TopicServerPaths.ReplyRec carols = topics.addReply(bobs, "3", "Carol's reply");
        for (int i = 0; i < 10; i++) {
            carols.images.add(w.server.getBaseUrl() + "files/p" + i + ".jpg");
        }
        // Bob and Carol are friends, so Bob's friends list later shows Carol; Alice is not yet
        // Bob's friend.
        w.befriend("2", "3");
        w.logIn("1");
        w.openTab(1003);
        CheckableItem bob = new CheckableItem();
        bob.fromJSON(w.accounts.users.get("2"), null);
        PageUtils.showModelPage((BaseViewController) w.page(), bob);
        FriendWorld.idle();
        assertTrue(w.page() instanceof UserProfilePage);
        waitUntil(() -> ((AdapterView<?>) find(R.id.user_recommand_hlv)).getAdapter() != null
                && ((AdapterView<?>) find(R.id.user_recommand_hlv)).getAdapter().getCount() == 1);

        // Not friends: the button asks for friendship.
        waitUntil(() -> shows(find(R.id.add_friend_btn), w.activity.getString(R.string.add_friend)));
        click(find(R.id.add_friend_btn));
        waitUntil(() -> w.friends.requests.size() == 1
                && shows(find(R.id.add_friend_btn), w.activity.getString(R.string.invitation_sent)));

        click(find(R.id.topic_btn));
        assertTrue(w.page() instanceof UserTopicListController);
        waitUntil(() -> shows(w.page().getContentView(), "Bob's topic"));
        // Carol's reply, with more images than the nine grid cells, must still be shown in the
        // topic list.
        assertTrue(shows(w.page().getContentView(), "Carol's reply"));
        w.page().onBackPressed(w.activity);
        FriendWorld.idle();

        // Friends: the friends list opens and the button removes the friendship after a confirm.
        w.friends.requests.clear();
        w.befriend("1", "2");
        w.page().refresh();
        PageUtils.showModelPage((BaseViewController) w.page(), bob);
        FriendWorld.idle();
        waitUntil(() -> shows(find(R.id.add_friend_btn), w.activity.getString(R.string.delete_friend)));
        click(find(R.id.follow_btn));
        assertTrue(w.page() instanceof UserListPage);
        waitUntil(() -> shows(find(R.id.user_list), "Carol"));
        w.page().onBackPressed(w.activity);
        FriendWorld.idle();
        click(find(R.id.add_friend_btn));
        // Confirming the dialog removes Bob from Alice's friends on the server, and the button
        // goes back to add friend.
        FriendWorld.answerDialog(true);
        waitUntil(() -> !w.friends.friendsOf("1").contains("2")
                && shows(find(R.id.add_friend_btn), w.activity.getString(R.string.add_friend)));
    }
}
