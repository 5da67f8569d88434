/*
 * Exercises the leaderboard API as a game calls it: score submission, paged reads, the friends
 * board and a first-use analytics event. All of it runs against a local server with account and
 * friend routes and three seeded users. Setup builds the activity, but each test calls startSdk
 * itself, so the friends test can first see the not-ready failure. Login is simulated by giving
 * LoginManager a user record with a server-issued token. Each listener call is captured in a
 * Result that the test polls on the main looper, and teardown logs out and restores the static
 * ready flag.
 */
package com.elmetia.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.standin.AccountPaths;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.FriendServerPaths;
import com.lanvotec.analytics.AnalyticsAgent;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaderboards as a game uses them after the start: scores submitted by three players, the board
 * page by page, the friends' board, and the analytics event the first use sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardApiTest {
    private CommunityServer server;
    private AccountPaths accounts;
    private FriendServerPaths friends;
    private AppActivity activity;
    /**
     * Keeps the static ready flag seen before the test so teardown can restore it, since startSdk
     * and the friends test change it for the whole JVM.
     */
    private boolean wasReady;

    /** What a listener was told: succeeded, leaderboard id, paginator, error. */
    static class Result implements KTLeaderboard.OnGetLeaderboardListener, KTLeaderboard.OnGetFriendsLeaderboardListener,
            KTLeaderboard.OnReportScoreListener {
        /**
         * Set only by set, which every listener method calls, so await can tell that an answer
         * arrived whatever its outcome.
         */
        boolean done;
        boolean succeeded;
        String leaderboardId;
        KTLeaderboardPaginator paginator;
        KTError error;

        public void onGetLeaderboardResult(boolean succeeded, String id, KTLeaderboardPaginator paginator, KTError error) {
            set(succeeded, id, paginator, error);
        }

        public void onGetFriendsLeaderboardResult(boolean succeeded, String id, KTLeaderboardPaginator paginator, KTError error) {
            set(succeeded, id, paginator, error);
        }

        /**
         * The score listener has no paginator, so id, score and tag are joined with spaces; for
         * stars, 1500 and level 3 that gives the asserted string stars 1500 level 3.
         */
        public void onReportScoreResult(boolean succeeded, String id, long score, String scoreTag, KTError error) {
            set(succeeded, id + " " + score + " " + scoreTag, null, error);
        }

        private void set(boolean succeeded, String id, KTLeaderboardPaginator paginator, KTError error) {
            this.done = true;
            this.succeeded = succeeded;
            this.leaderboardId = id;
            this.paginator = paginator;
            this.error = error;
        }

        Result await() throws Exception {
            // Up to 250 rounds of main-looper idle and a 20 ms sleep, about five seconds, stopping
            // as soon as a listener has fired.
            for (int i = 0; i < 250 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Before
    public void startGame() throws Exception {
        wasReady = AppConfig.ready;
        server = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        accounts = AccountPaths.addTo(server);
        friends = FriendServerPaths.addTo(server, accounts);
        // The analytics_elmetia value here is what the first-use test expects as the first element
        // of the sent event.
        server.baseInfo.put("thirdparty_keys", new JSONObject().put("analytics_elmetia", "kt-key").put("analytics_game", "game-key"));
        for (String[] user : new String[][] { { "1", "Ann" }, { "2", "Bob" }, { "3", "Cid" } }) {
            accounts.users.put(user[0], new JSONObject().put("user_id", user[0]).put("nickname", user[1]));
        }
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The SDK's start as AppActivity's start does it (not in the tree yet). */
    private void startSdk() {
        AppContext.init(activity, "tale-secret");
        ApiUrls.init(activity);
        // Feeds the server's base info, including the third-party keys set in setup, to
        // FeatureSwitch before the SDK is marked ready.
        FeatureSwitch.parse(server.baseInfo.toString());
        AppConfig.ready = true;
    }

    @After
    public void stopServer() {
        // Logging out first keeps this test's user out of the static login state the next test
        // starts with.
        LoginManager.updateLoginUser(null, false);
        AppConfig.ready = wasReady;
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    private void logIn(String id) throws Exception {
        CheckableItem user = new CheckableItem();
        // The stored record is copied through a JSON round trip before the token is added, so the
        // server's own user map is left unchanged by put.
        user.fromJSON(new JSONObject(accounts.users.get(id).toString()).put("user_token", server.issueToken(id)), null);
        LoginManager.updateLoginUser(user, false);
    }

    private Result submit(String user, long score) throws Exception {
        logIn(user);
        Result result = new Result();
        // Each submission comes from the user just logged in, so three submit calls put three
        // different players on the same stars board.
        LeaderboardApi.reportScore("stars", score, "level 3", result);
        return result.await();
    }

    private static List<String> names(KTLeaderboardPaginator page) {
        List<String> names = new ArrayList<String>();
        for (KTUser user : page.getUsers()) {
            names.add(user.getNickname());
        }
        return names;
    }

    @Test
    public void submittedScoreIsRankedAndNeedsLogin() throws Exception {
        startSdk();
        Result submitted = submit("1", 1500);
        assertTrue(submitted.succeeded);
        assertEquals("stars 1500 level 3", submitted.leaderboardId);
        assertEquals("1500", server.callsTo("leaderboard/score/submit").get(0).param("scores"));
        assertEquals("POST", server.callsTo("leaderboard/score/submit").get(0).method);

        Result read = new Result();
        LeaderboardApi.getLeaderboard("stars", 0, 20, read);
        KTLeaderboardPaginator page = read.await().paginator;
        // With one score on the board, the submitter ranks first, and the page gives the score as
        // a string and the tag unchanged.
        assertEquals(1, page.getMyRank());
        assertEquals("1500", page.getMyScore());
        assertEquals("level 3", page.getMyScoreTag());

        // With no user logged in, reporting must fail with error code 150101.
        LoginManager.updateLoginUser(null, false);
        Result anonymous = new Result();
        LeaderboardApi.reportScore("stars", 99, "level 1", anonymous);
        assertFalse(anonymous.await().succeeded);
        assertEquals(150101, anonymous.error.code);
    }

    @Test
    public void leaderboardComesPageByPage() throws Exception {
        startSdk();
        submit("1", 300);
        submit("2", 500);
        submit("3", 100);
        // Reading while logged out shows that the public board needs no login.
        LoginManager.updateLoginUser(null, false);

        Result first = new Result();
        // Offset 0 and page size 2 over scores 500, 300 and 100 give Bob then Ann and a total of
        // 3, with a next cursor that is parsed as the int offset for the second request.
        LeaderboardApi.getLeaderboard("stars", 0, 2, first);
        KTLeaderboardPaginator page = first.await().paginator;
        assertEquals("stars", first.leaderboardId);
        assertEquals("[Bob, Ann]", names(page).toString());
        // the game reads each ranked player
        KTUser top = page.getUsers().get(0);
        assertEquals("2", top.getUserId());
        assertEquals(1, top.getRank());
        assertEquals("500", top.getScore());
        assertEquals("level 3", top.getScoreTag());
        assertEquals(500, top.getOriginScore());
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getItemCount());

        Result second = new Result();
        LeaderboardApi.getLeaderboard("stars", Integer.parseInt(page.getNextCursor()), 2, second);
        assertEquals("[Cid]", names(second.await().paginator).toString());
        // The last page holds only Cid and gives 0 as its next cursor.
        assertEquals("0", second.paginator.getNextCursor());
    }

    @Test
    public void friendsLeaderboardBeforeStartFailsThenRanksFriends() throws Exception {
        // With ready false the call answers at once: done is already true without await, the error
        // code is -1, and the friends route records no request.
        AppConfig.ready = false;
        Result early = new Result();
        LeaderboardApi.getFriendsLeaderboard("stars", 0, 20, early);
        assertTrue(early.done);
        assertFalse(early.succeeded);
        assertNull(early.paginator);
        assertEquals(-1, early.error.code);
        assertTrue(server.callsTo("leaderboard/friends/list/last").isEmpty());

        startSdk();
        submit("1", 300);
        submit("2", 500);
        submit("3", 900);
        // Friendship is entered on both sides; Cid, with the top score 900, is not Ann's friend,
        // so the board lists Bob at 500 and Ann at 300, and Ann ranks 2.
        friends.friendsOf("1").add("2");
        friends.friendsOf("2").add("1");
        logIn("1");
        Result board = new Result();
        LeaderboardApi.getFriendsLeaderboard("stars", 0, 20, board);
        KTLeaderboardPaginator page = board.await().paginator;
        assertTrue(board.succeeded);
        assertEquals("[Bob, Ann]", names(page).toString());
        assertEquals(2, page.getMyRank());
    }

    @Test
    public void firstUseReachesAnalyticsOnce() throws Exception {
        startSdk();
        // First use is marked, and of the two leaderboard calls that follow only one adds an
        // event.
        Analytics.setFirstUse(true);
        int before = AnalyticsAgent.events.size();
        LeaderboardApi.getLeaderboard("stars", 0, 20, new Result());
        LeaderboardApi.getLeaderboardPage("stars", 0, 20, new Result());
        assertEquals(before + 1, AnalyticsAgent.events.size());
        // The event array holds the analytics key first and the event name second.
        Object[] event = AnalyticsAgent.events.get(before);
        assertEquals("kt-key", event[0]);
        assertEquals("elmetia_used", event[1]);
    }
}
