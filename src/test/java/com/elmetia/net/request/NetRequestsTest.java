/*
 * Checks the request layer directly against a CommunityServer. API helpers build requests,
 * NetRequests sends them, and each answer reaches an Answer listener that records success, result,
 * error and whether it ran on the main looper. Tests register their own handlers with addPath
 * where they need a particular reply, then inspect the recorded calls (method, params, files).
 * setUp points ApiUrls at a fresh server, and tearDown clears the login user, resets FeatureSwitch
 * to enabled and stops the server, since all of these are static.
 */
package com.elmetia.net.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.elmetia.community.api.TopicApi;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.core.api.GameApi;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.open.KTError;
import com.elmetia.standin.CommunityServer;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.HashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Requests through the API classes and NetRequests against the community server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRequestsTest {
    private CommunityServer server;

    /**
     * Listener that keeps the values of its latest completion; done tells await that an answer
     * came.
     */
    static class Answer implements KTNetRequestListener {
        boolean done;
        boolean success;
        Object result;
        Object error;
        boolean onMainThread;

        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
            this.done = true;
            this.success = success;
            this.result = result;
            this.error = error;
            // Recorded so a test can assert that the callback ran on the main looper.
            this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Answers are delivered through the main looper, so await keeps idling it in 5 ms steps
         * until done or ten seconds have passed, then fails with "no answer".
         */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        LoginManager.setLoginUser((CheckableItem) null);
        // Restores the enabled switch, which disabledPortalStopsRequestsUnlessSkipped turns off,
        // so later tests can send requests.
        FeatureSwitch.parse("{\"enabled\":\"on\"}");
        System.clearProperty(ApiUrls.BASE_SETTING);
        server.stop();
    }

    /**
     * A successful envelope hands its payload to the listener as a JSONObject. An ApiError thrown
     * by a handler becomes a KTError carrying the server's code and description, an unknown path
     * gives code 404, and a base URL whose server has stopped gives code -1.
     */
    @Test
    public void envelopeSuccessGivesPayloadAndErrorsGiveKTError() throws Exception {
        Answer baseInfo = new Answer();
        GameApi.getBaseInfo(baseInfo);
        baseInfo.await();
        assertTrue(baseInfo.success);
        assertTrue(baseInfo.onMainThread);
        assertEquals("on", ((JSONObject) baseInfo.result).getString("enabled"));

        Answer upload = new Answer();
        GameApi.uploadStatistics(7, "1.2", "{\"level\":3}", upload);
        upload.await();
        assertTrue(upload.success);
        CommunityServer.Call call = server.callsTo("game/statistics/upload").get(0);
        // uploadStatistics is sent as a POST, with its number turned into a string param and the
        // data JSON passed through unchanged.
        assertEquals("POST", call.method);
        assertEquals("7", call.param("game_id"));
        assertEquals("{\"level\":3}", call.param("data"));

        server.addPath("game/msgbox/click", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) {
                throw new CommunityServer.ApiError(150103, "Topic deleted");
            }
        });
        Answer gone = new Answer();
        GameApi.clickMessage("5", gone);
        KTError error = (KTError) gone.await().error;
        assertFalse(gone.success);
        assertEquals(150103, error.code);
        assertEquals("Topic deleted", error.description);

        Answer unknown = new Answer();
        // A request built by hand for a path that has no handler on the server.
        NetRequests.send(NetRequests.create(ApiUrls.resolve("no/such/path"), false, unknown));
        assertEquals(404, ((KTError) unknown.await().error).code);

        // The server is started and stopped at once, so the base URL names a port where nothing
        // answers.
        CommunityServer stopped = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, stopped.getBaseUrl());
        stopped.stop();
        Answer down = new Answer();
        GameApi.getBaseInfo(down);
        assertEquals(-1, ((KTError) down.await().error).code);
    }

    /**
     * With enabled set to off, uploadStartup is refused locally with a KTError and never reaches
     * the server, while getBaseInfo still goes through.
     */
    @Test
    public void disabledPortalStopsRequestsUnlessSkipped() throws Exception {
        FeatureSwitch.parse("{\"enabled\":\"off\"}");
        Answer refused = new Answer();
        GameApi.uploadStartup(refused);
        assertTrue(refused.await().error instanceof KTError);
        assertTrue(server.callsTo("game/startup/upload").isEmpty());

        Answer baseInfo = new Answer();
        GameApi.getBaseInfo(baseInfo);
        assertTrue(baseInfo.await().success);
    }

    @Test
    public void tokenGoesOnlyWithFlaggedRequests() throws Exception {
        CheckableItem user = new CheckableItem();
        user.userId = "u1";
        user.userToken = server.issueToken("u1");
        LoginManager.setLoginUser(user);
        server.addPath("game/msgbox/delete", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) throws Exception {
                return new JSONObject().put("user", call.requireUser());
            }
        });
        Answer flagged = new Answer();
        GameApi.deleteMessage("9", flagged);
        assertEquals("u1", ((JSONObject) flagged.await().result).getString("user"));

        Answer plain = new Answer();
        GameApi.uploadStartup(plain);
        plain.await();
        assertNull(server.callsTo("game/startup/upload").get(0).param("user_token"));
    }

    @Test
    public void signRequiredRequestIsSigned() throws Exception {
        // The sign is computed from this secret; no activity is needed for this request.
        AppContext.init(null, "secret");
        server.addPath("friendlist/friendships/show", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) throws Exception {
                return new JSONObject().put("status", 1);
            }
        });
        Answer answer = new Answer();
        FriendApi.showFriendship("a", "b", answer);
        answer.await();
        CommunityServer.Call call = server.callsTo("friendlist/friendships/show").get(0);
        // pairs is the URL-encoded form of source_user_id=a&target_user_id=b. The expected sign is
        // the hash of the hashed secret followed by that string, so both the param order and the
        // encoding affect the result.
        String pairs = "source_user_id%3Da%26target_user_id%3Db";
        assertEquals(HashUtil.hash(HashUtil.hash("secret") + pairs), call.param("sign"));
    }

    @Test
    public void multipartCarriesFilesAndText() throws Exception {
        server.addPath("game/topic/create", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) {
                return null;
            }
        });
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        // The bytes include 0xff and a CR LF pair, so the multipart body has to carry raw binary
        // intact.
        images.add(new byte[] {0, 1, 2, (byte) 0xff, 13, 10});
        images.add(new byte[] {42});
        Answer answer = new Answer();
        // Text fields keep non-ASCII characters, and images are sent as images0 and images1 in
        // list order.
        TopicApi.createTopic("héllo", 3, images, answer);
        assertTrue(answer.await().success);
        CommunityServer.Call call = server.callsTo("game/topic/create").get(0);
        assertEquals("héllo", call.param("content"));
        assertEquals("3", call.param("category"));
        assertArrayEquals(images.get(0), call.files.get("images0"));
        assertArrayEquals(images.get(1), call.files.get("images1"));
    }

    @Test
    public void friendListDataPagesThroughUsers() throws Exception {
        server.addPath("game/user/list", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) throws Exception {
                // Echoes the requested page in the user id and returns page + 1 as next_cursor.
                // Asking for page 2 gives user "p2" and cursor 3, which FriendListData exposes
                // along with the total of 3.
                int page = Integer.parseInt(call.param("pageindex"));
                JSONArray users = new JSONArray();
                users.put(new JSONObject().put("user_id", "p" + page));
                return new JSONObject().put("total", 3).put("next_cursor", page + 1).put("users", users);
            }
        });
        Answer answer = new Answer();
        TopicApi.getUserList(2, 1, 0L, answer);
        FriendListData page = (FriendListData) answer.await().result;
        assertEquals(3, page.getTotal());
        assertEquals(3, page.nextCursor);
        assertEquals("p2", ((CheckableItem) page.getItems().get(0)).userId);
    }

    @Test
    public void cancelledRequestIsNotAnswered() throws Exception {
        server.addPath("game/startup/upload", new CommunityServer.Handler() {
            public Object handle(CommunityServer.Call call) throws Exception {
                // Sleeps 300 ms, so the first request is still unanswered when it is cancelled and
                // while the later request completes.
                Thread.sleep(300);
                return null;
            }
        });
        Answer cancelled = new Answer();
        NetRequests.cancel(GameApi.uploadStartup(cancelled));
        Answer later = new Answer();
        GameApi.getBaseInfo(later);
        later.await();
        // Waits past the 300 ms handler delay and idles the looper, so any late answer to the
        // cancelled request would already have been delivered.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        assertFalse(cancelled.done);
    }
}
