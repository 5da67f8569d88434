/*
 * Follows tagging events from the KTTagging calls to the server's tagging log, and through an
 * outage. Building AppActivity sets tagging up and stores the tagging_account_id preference, after
 * which events reach server.taggingEvents. While the server is stopped, a new event is written to
 * a cache file. Once a server on the same port is started with the old device and account records,
 * pausing the activity sends the events that were waiting.
 */
package com.elmetia.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elmetia.core.ApiUrls;
import com.elmetia.open.KTTagging;
import com.elmetia.standin.CommunityServer;
import com.lanvotec.util.HashUtil;
import com.lanvotec.util.PreferenceUtil;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Tool;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** Game data tagging as the start sets it up: KTTagging -> Tagging -> StartupApi -> the tagging server. */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {

    /**
     * This class's own polling wait: up to 200 rounds of 20 ms, about four seconds, with no final
     * idle.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static JSONObject find(List<JSONObject> events, String action) {
        // Locks the list while scanning, because the server may add events while the test reads
        // them.
        synchronized (events) {
            for (JSONObject event : events) {
                if (action.equals(event.optString("action"))) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void eventsReachTheServerAndWaitOnDiskWhileItIsDown() throws Exception {
        final CommunityServer server = CommunityServer.start(0);
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        try {
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
            final Context context = controller.get();
            waitUntil(() -> PreferenceUtil.getPreferences(context).contains("tagging_account_id"));

            // onStageStart returns true and stores stage 3 in tagging_last_stage at once, without
            // waiting on the server.
            assertTrue(KTTagging.onStageStart(3));
            assertEquals(3, PreferenceUtil.getPreferences(context).getInt("tagging_last_stage", 0));
            assertTrue(KTTagging.onChargeRequest("order-1", "gem100", 6.0, "CNY", 60, "migu"));
            // The charge's currency and item arrive on the server as currency_type and iap_type
            // inside params.
            waitUntil(() -> find(server.taggingEvents, "charge_request") != null);
            JSONObject charge = find(server.taggingEvents, "charge_request").getJSONObject("params");
            assertEquals("CNY", charge.getString("currency_type"));
            assertEquals("gem100", charge.getString("iap_type"));
            // sent at the start before the ids existed: kept on disk, then sent with this batch
            assertTrue(find(server.taggingEvents, "activate") != null);
            assertEquals(3, find(server.taggingEvents, "stage_start").getJSONObject("params").getInt("stage"));

            String base = server.getBaseUrl();
            server.stop();
            assertTrue(KTTagging.onChargeSuccess("order-1"));
            // The cache file name is the hash of a fixed prefix plus the app key from the manifest
            // metadata; the charge_success made while the server is down must appear there.
            final File cache = new File(context.getFilesDir(), HashUtil.hash("elmetia_tagging_" + Tool.getMetaDataByKey("elmetia.app.key")));
            waitUntil(() -> cache.exists());

            // The regex keeps the port digits at the end of the base URL, so the new server
            // listens where the SDK already sends. The copied maps give it the device and account
            // records the first server issued.
            final CommunityServer again = CommunityServer.start(Integer.parseInt(base.replaceAll(".*:(\\d+)/$", "$1")));
            try {
                again.taggingDevices.putAll(server.taggingDevices);
                again.taggingAccounts.putAll(server.taggingAccounts);
                // Pausing the activity leads to a usage event, and the charge_success cached
                // during the outage reaches the new server as well.
                controller.pause();
                waitUntil(() -> find(again.taggingEvents, "usage") != null);
                assertTrue(find(again.taggingEvents, "charge_success") != null);
            } finally {
                again.stop();
            }
        } finally {
            System.clearProperty(ApiUrls.BASE_SETTING);
        }
    }
}
