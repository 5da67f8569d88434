package com.elmetia.friend;

import static com.elmetia.friend.FriendWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The game's friend calls after the start: the friend list, and friend requests by id. */
@RunWith(RobolectricTestRunner.class)
public class FriendActionsTest {
    private FriendWorld w;
    /**
     * Each add-friends answer appends one {success, successCount, error} triple. Tests wait on its
     * size to know how many calls have answered. JUnit creates a new test instance per method, so
     * it starts empty in every test.
     */
    private final ArrayList<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        w = new FriendWorld();
        w.addUser("1", "Alice");
        w.addUser("2", "Bob");
        w.addUser("3", "Carol");
        // Logging in as user 1 makes Alice the sender of every call here, so friend lists and
        // requests are read from her side.
        w.logIn("1");
    }

    @After
    public void tearDown() {
        w.stop();
    }

    private final KTFriendship.OnAddFriendsListener added = new KTFriendship.OnAddFriendsListener() {
        public void onAddFriendResult(boolean success, int successCount, KTError error) {
            results.add(new Object[] {success, successCount, error});
        }
    };

    @Test
    public void getFriendsListsTheFriends() throws Exception {
        w.befriend("1", "2");
        final ArrayList<KTUser> friends = new ArrayList<KTUser>();
        FriendActions.getFriends(new KTFriendship.OnGetFriendsListener() {
            public void onGetFriendsResult(boolean success, ArrayList<KTUser> list, int count, KTError error) {
                assertTrue(success);
                friends.addAll(list);
            }
        });
        // The listener may run after getFriends returns, so the test polls until the one friend,
        // Bob, has been copied in.
        waitUntil(() -> friends.size() == 1);
        assertEquals("Bob", friends.get(0).getNickname());
        assertEquals("2", friends.get(0).getUserId());
    }

    @Test
    public void addFriendsAsksEachAndFailsWhenNoneCanBeAsked() throws Exception {
        FriendActions.addFriends(new ArrayList<String>(Arrays.asList("2", "3")), added);
        waitUntil(() -> results.size() == 1);
        assertEquals(true, results.get(0)[0]);
        assertEquals(2, results.get(0)[1]);
        assertEquals(2, w.friends.requests.size());

        // Both already asked: nothing is sent, and the game hears why.
        FriendActions.addFriends(new ArrayList<String>(Arrays.asList("2", "3")), added);
        waitUntil(() -> results.size() == 2);
        assertEquals(false, results.get(1)[0]);
        assertFalse(((KTError) results.get(1)[2]).description.isEmpty());
        // The count is still two, which shows the second call sent nothing to the server.
        assertEquals(2, w.friends.requests.size());
    }
}
