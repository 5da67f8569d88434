/*
 * Drives the interstitial flow through the game's UI hooks against a local community server
 * started on a free port for each test. Setup points the API base URL property at that server and
 * registers leaderboard routes whose interstitials, shows and clicks the test reads. It then
 * builds the activity and initializes the SDK context and URLs, in that order. The test opens the
 * login UI to trigger the query, opens level select to show the dialog, taps its button, and
 * reopens level select to check that no second show follows.
 */
package com.elmetia.interstial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.friend.FriendWorld;
import com.elmetia.res.R;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.LeaderboardServerPaths;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.GameLogic;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The game's interstitial: preloaded when the login screen opens, shown on the first level select. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private CommunityServer server;
    private LeaderboardServerPaths paths;

    @Before
    public void startGame() throws Exception {
        // Port 0 lets the server pick a free port, so the base URL is read back from it rather
        // than fixed.
        server = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        paths = LeaderboardServerPaths.addTo(server);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The SDK start as AppActivity's start does it (not in the tree yet).
        AppContext.init(activity, "tale-secret");
        ApiUrls.init(activity);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps this stopped server's URL from leaking into later tests in
        // the same JVM.
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, running queued main-looper tasks
        // each round so posted callbacks can finish; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void levelSelectShowsInterstitialOncePerLoginAndReportsTheTap() throws Exception {
        paths.interstitials.put("affiche", new JSONObject().put("intersitial_id", "9").put("title", "Spring sale")
                .put("content", "Gems half price").put("button_title", "Go"));
        GameLogic.uiOpen("LoginUI");
        waitUntil(() -> server.callsTo("game/intersitial/query").size() == 1);
        assertEquals("affiche", server.callsTo("game/intersitial/query").get(0).param("point"));
        // Ten more idle rounds, about 200 ms, give the query response time to be stored before
        // level select opens.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        GameLogic.uiOpen("SelectLevelUI");
        waitUntil(() -> paths.shows.size() == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Spring sale", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Gems half price", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("{\"intersitial_id\":\"9\",\"point\":\"affiche\"}", paths.shows.get(0).toString());

        TextView button = (TextView) dialog.findViewById(R.id.dialog_positive_button);
        assertEquals("Go", button.getText().toString());
        assertTrue(FriendWorld.tappable(button) && button.performClick());
        waitUntil(() -> paths.clicks.size() == 1);
        assertEquals("9", paths.clicks.get(0).getString("intersitial_id"));

        // Reopening level select in the same login must neither build a new dialog nor record
        // another show.
        GameLogic.uiOpen("SelectLevelUI");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, paths.shows.size());
    }
}
