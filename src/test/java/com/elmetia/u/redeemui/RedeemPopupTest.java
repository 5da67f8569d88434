/*
 * Exercises the redeem-code popup opened through LoginDialogManager. A code typed on the
 * RedeemCodeController page is checked with game/redeem/check, and the RedemptionResultController
 * page lists its rewards. Once a user is logged in, the code is redeemed and the rewards are
 * posted as a kt.rewards.received notification. The observer added before each test collects every
 * posted list, so the tests judge delivery by the size of received.
 */
package com.elmetia.u.redeemui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.msgbox.MsgboxTestBase;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.IdRes;
import com.elmetia.widget.Controller;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The redeem-code popup the game opens with LoginDialogManager.show. */
@RunWith(RobolectricTestRunner.class)
public class RedeemPopupTest extends MsgboxTestBase {
    /**
     * Holds one entry per kt.rewards.received notification, each the list carried in the message's
     * data. It stays empty when no rewards reach the game.
     */
    private final List<List<?>> received = new ArrayList<List<?>>();

    @Before
    public void codesAndRewards() throws Exception {
        // GIFT1 holds two rewards: one built by rewards with value 50 named Gold, and one appended
        // with type_id 4, value 2, named Gem. That is why the result list expects 2 rows and the
        // first received reward has value 50.
        msgbox.redeemCodes.put("GIFT1", rewards(3, 50, "Gold").put(new JSONObject().put("type_id", 4).put("value", 2).put("name", "Gem")));
        NotificationCenter.addObserver(new Observer() {
            public void update(Observable o, Object data) {
                received.add((List<?>) ((EventMessage) data).data);
            }
        }, "kt.rewards.received");
    }

    private Controller page() {
        return LoginDialogManager.getSharedDialog().getCurrentController();
    }

    /** Opens the popup and checks the code; answers the page shown after the check. */
    private void check(String code) throws Exception {
        // The wait requires both a showing dialog and RedeemCodeController as its current page
        // before the code field is filled.
        LoginDialogManager.show(1);
        waitUntil(() -> LoginDialogManager.currentDialog != null && LoginDialogManager.currentDialog.isShowing()
                && page() instanceof RedeemCodeController);
        ((EditText) page().getContentView().findViewById(IdRes.fo)).setText(code);
        click(page().getContentView().findViewById(IdRes.fn));
        waitUntil(() -> server.callsTo("game/redeem/check").size() == 1);
        waitUntil(() -> true);
    }

    @Test
    public void checksACodeShowsItsRewardsAndRedeemsWhenLoggedIn() throws Exception {
        login("player1");
        check("GIFT1");
        waitUntil(() -> page() instanceof RedemptionResultController);
        ListView list = (ListView) page().getContentView().findViewById(IdRes.fs);
        assertEquals(2, ItemAdapter.from(list).getCount());
        // logged in: redeemed at once, the signed rewards handed to the game
        waitUntil(() -> received.size() == 1);
        assertEquals(2, received.get(0).size());
        assertEquals(50, ((KTRewardItem) received.get(0).get(0)).getValue());
        assertEquals(1, msgbox.redeemed.size());
        // the button closes the popup
        click(page().getContentView().findViewById(IdRes.fp));
        waitUntil(() -> LoginDialogManager.currentDialog == null);
    }

    @Test
    public void logsInFirstThenRedeems() throws Exception {
        check("GIFT1");
        waitUntil(() -> page() instanceof RedemptionResultController);
        // While logged out, the same button leaves the result page without closing the popup, and
        // nothing has been received yet.
        click(page().getContentView().findViewById(IdRes.fp));
        waitUntil(() -> !(page() instanceof RedemptionResultController));
        assertTrue(received.isEmpty());
        // the user logs in on the login page; the code is redeemed after
        login("player1");
        waitUntil(() -> received.size() == 1);
        assertEquals(1, server.callsTo("game/redeem/usage").size());
    }

    @Test
    public void refusesAnUnknownCodeAndRewardsWithABadSignature() throws Exception {
        check("NOPE");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid redeem code", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof RedeemCodeController);
        // back on the first page closes the popup
        LoginDialogManager.currentDialog.onBackPressed();
        waitUntil(() -> LoginDialogManager.currentDialog == null);

        // With a different appSecret in the fixture, the returned rewards carry a signature that
        // does not match. The usage call still happens, but nothing is posted to the game.
        msgbox.appSecret = "not-the-app-secret";
        login("player1");
        // Clearing the recorded calls lets check's wait for exactly one game/redeem/check call
        // succeed a second time.
        server.calls.clear();
        check("GIFT1");
        waitUntil(() -> server.callsTo("game/redeem/usage").size() == 1);
        // Ten extra rounds give a late notification time to arrive before asserting that none
        // came.
        for (int i = 0; i < 10; i++) {
            waitUntil(() -> true);
        }
        assertTrue(received.isEmpty());
    }
}
