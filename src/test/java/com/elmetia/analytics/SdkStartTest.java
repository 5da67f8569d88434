/*
 * Starts AppActivity under Robolectric against a local CommunityServer, found through the
 * ApiUrls.BASE_SETTING system property. Each test then checks what startSdk does with the base
 * info. The server's answer is parsed, cached in preferences and followed by a startup upload, and
 * a cached copy is used when the server cannot be reached. The analytics keys, the resume-to-pause
 * session and the statistics upload are checked too.
 */
package com.elmetia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.api.GameApi;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.standin.CommunityServer;
import com.lanvotec.analytics.AnalyticsAgent;
import com.lanvotec.util.PreferenceUtil;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SDK's start: base info (cached, then the server's), the startup and statistics uploads, analytics keys. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private CommunityServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; getBaseUrl carries the chosen one.
        server = CommunityServer.start(0);
        // Set before any Activity is built, so the requests made during startSdk go to this
        // server.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests do not reach a stopped server.
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of idling the main looper and sleeping 20 ms, about 4 seconds, then one
        // final assert; callbacks posted to the main thread run only when the looper is idled.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void startTakesServersBaseInfoAndUploads() throws Exception {
        server.baseInfo.put("app_info", new JSONObject().put("app_name", "Tale"));
        server.baseInfo.put("thirdparty_keys", new JSONObject().put("analytics_elmetia", "kt-key").put("analytics_game", "game-key"));
        // A server without statistics config sends the key as null; the sections after it are still read.
        server.baseInfo.put("data_stats", JSONObject.NULL);
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = game.get();
        // The startup upload follows only a successful base-info request, so one such call shows
        // the server's answer was taken.
        waitUntil(() -> server.callsTo("game/startup/upload").size() == 1);
        assertTrue(FeatureSwitch.isAvailable());
        assertEquals("Tale", FeatureSwitch.appName);
        // The same preference that the second test seeds by hand; only a non-empty value is
        // checked here.
        assertTrue(PreferenceUtil.getPreferences(activity).getString("kt_app_baseinfo", "").length() > 0);

        Analytics.trackEvent(activity, "elmetia_community_topic_more", null);
        Object[] event = AnalyticsAgent.events.get(AnalyticsAgent.events.size() - 1);
        // The event carries the analytics_elmetia key from thirdparty_keys, so the config applied
        // at start reached Analytics.
        assertEquals("kt-key", event[0]);
        assertEquals("elmetia_community_topic_more", event[1]);
        // the game's session runs from each resume to its pause
        game.pause().resume();
        // After the extra pause and resume the session keyed by analytics_game is open; the next
        // pause closes it.
        assertTrue(AnalyticsAgent.sessions.contains("game-key"));
        game.pause();
        assertFalse(AnalyticsAgent.sessions.contains("game-key"));

        // game_id 7 and the JSON must arrive as separate form parameters, checked from the
        // recorded call below.
        GameApi.uploadStatistics(7, "1.0", "{\"kills\":3}", null);
        waitUntil(() -> server.callsTo("game/statistics/upload").size() == 1);
        CommunityServer.Call call = server.callsTo("game/statistics/upload").get(0);
        assertEquals("7", call.param("game_id"));
        assertEquals("{\"kills\":3}", call.param("data"));
    }

    @Test
    public void startUsesCachedBaseInfoWhileServerIsDown() throws Exception {
        String cached = new JSONObject().put("app_info", new JSONObject().put("app_name", "Cached Tale")).toString();
        // The cache is seeded as Base64 of the UTF-8 JSON, the form the start reads back.
        PreferenceUtil.commit(PreferenceUtil.getEditor(RuntimeEnvironment.getApplication())
                .putString("kt_app_baseinfo", Base64.encodeToString(cached.getBytes("utf-8"), Base64.DEFAULT)));
        // Starting and then stopping a server gives a URL on which nothing listens, so the
        // base-info request fails.
        CommunityServer down = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, down.getBaseUrl());
        down.stop();
        Robolectric.buildActivity(AppActivity.class).setup();
        // No waiting is needed: the cached values are loaded during setup, before the request is
        // made.
        assertEquals("Cached Tale", FeatureSwitch.appName);
        assertTrue(FeatureSwitch.isAvailable());
    }
}
