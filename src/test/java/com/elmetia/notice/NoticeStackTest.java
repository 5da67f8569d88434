/*
 * Feeds five notices with alert levels 0, 1, 1, 3 and 3 into a NoticeStack, then checks how they
 * are split and what is kept for the next start. The pushed stack and a fresh one share stored
 * data through AppContext, which must first be initialised with an activity.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elmetia.core.AppContext;
import com.elmetia.core.StatusFlags;
import com.elmetia.model.ItemModel;
import com.elmetia.model.NoticeItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Notices sorted by alert level: dialogs kept, the newest tile and the newest interstitial (kept across starts). */
@RunWith(RobolectricTestRunner.class)
public class NoticeStackTest {

    /**
     * Builds a notification through fromJSON with the title "N" plus the id, so an item reloaded
     * from storage can be matched by its title.
     */
    private static NoticeItem notice(String id, int alertLevel) throws Exception {
        NoticeItem item = new NoticeItem();
        item.fromJSON(new JSONObject().put("msg_id", id).put("type", "notification").put("alert_level", alertLevel).put("title", "N" + id), null);
        return item;
    }

    @Test
    public void sortsNoticesByAlertLevelAndKeepsTheInterstitial() throws Exception {
        AppContext.init(Robolectric.buildActivity(Activity.class).setup().get(), "secret");
        ArrayList<ItemModel> notices = new ArrayList<ItemModel>();
        notices.add(notice("1", 0));
        notices.add(notice("2", 1));
        notices.add(notice("3", 1));
        notices.add(notice("4", 3));
        notices.add(notice("5", 3));
        NoticeStack stack = new NoticeStack();
        stack.pushNotices(notices);

        // Level 0 goes to the dialog notices (one). Of the two level-1 notices only id 2 is
        // pending, and of the two level-3 notices only id 4 is the interstitial. All five ids are
        // recorded, and status flags 128, 64 and 32 are set.
        assertEquals(1, stack.dialogNotices.size());
        assertEquals(1, stack.getPendingNotices().size());
        assertEquals("2", ((NoticeItem) stack.getPendingNotices().get(0)).msgId);
        assertEquals(1, stack.getInterstitialNotices().size());
        assertEquals("4", ((NoticeItem) stack.getInterstitialNotices().get(0)).msgId);
        assertEquals(5, stack.noticeIds.size());
        assertTrue(StatusFlags.flagOf(128) && StatusFlags.flagOf(64) && StatusFlags.flagOf(32));

        // the interstitial is stored and comes back on the next start
        NoticeStack next = new NoticeStack();
        // A new stack reads the stored interstitial back, title included.
        next.loadInterstitialNotices();
        assertEquals(1, next.getInterstitialNotices().size());
        assertEquals("N4", ((NoticeItem) next.getInterstitialNotices().get(0)).title);
    }
}
