/*
 * Opens the window with the new home tab as the primary entry, taps the home page's view with id
 * 3000, and checks the games list that follows. The two games seeded on the server appear once, a
 * single store request is made, and a row's button opens that game's download URL. Both AppConfig
 * flags are static and are reset in finally.
 */
package com.elmetia.t.topics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.friend.FriendWorld;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.msgbox.MsgboxTestBase;
import com.elmetia.res.ids.IdRes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The games store, opened by the home page's "more games" button. */
@RunWith(RobolectricTestRunner.class)
public class GamesStoreTest extends MsgboxTestBase {

    @Test
    public void listsTheStoresGamesOnceAndOpensOne() throws Exception {
        // Games are listed in store order, g1 then g2, so "Sea" becomes row 1.
        msgbox.games.add(new JSONObject().put("id", "g1").put("name", "Sky").put("description", "Fly").put("download_url", "http://example.com/sky"));
        msgbox.games.add(new JSONObject().put("id", "g2").put("name", "Sea").put("description", "Sail").put("download_url", "http://example.com/sea"));
        AppConfig.newHomeTab = true;
        AppConfig.primaryEntry = true;
        try {
            PageUtils.launchStandaloneMode();
            waitUntil(() -> PanelManager.getWidget() != null && PanelManager.getWidget().getCurrentController() != null
                    && PanelManager.getWidget().getCurrentController().getContentView().findViewById(3000) != null);
            click(PanelManager.getWidget().getCurrentController().getContentView().findViewById(3000));
            waitUntil(() -> PanelManager.getWidget().getCurrentController() instanceof TopicListController
                    && ItemAdapter.from((ListView) PanelManager.getWidget().getCurrentController().getContentView().findViewById(IdRes.hj)) != null);
            final ListView list = (ListView) PanelManager.getWidget().getCurrentController().getContentView().findViewById(IdRes.hj);
            // Waiting for at least one call and two rows, then checking for exactly one call
            // afterwards, catches a repeated load that would add the rows again.
            waitUntil(() -> server.callsTo("game/store/content").size() >= 1 && ItemAdapter.from(list).getCount() == 2);
            // loaded once: no second answer appends the rows again
            for (int i = 0; i < 20; i++) {
                // With a condition that is already true, each waitUntil just idles the main looper
                // once, so this gives twenty more looper runs in which a second answer could be
                // handled.
                waitUntil(() -> true);
            }
            assertEquals(2, ItemAdapter.from(list).getCount());
            assertEquals(1, server.callsTo("game/store/content").size());

            android.view.View row = FriendWorld.shownRow(list, 1);
            assertEquals("Sea", ((TextView) row.findViewById(IdRes.game_title)).getText().toString());
            click(row.findViewById(IdRes.game_button));
            // The tap starts the browser activity at once, so it is read from the shadow
            // activity's queue without waiting.
            assertEquals("http://example.com/sea", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            AppConfig.newHomeTab = false;
            AppConfig.primaryEntry = false;
        }
    }
}
