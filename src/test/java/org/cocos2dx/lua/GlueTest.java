/*
 * Starts AppActivity under Robolectric and checks the Java glue it relies on: Channel's payment
 * and exit, Dataeye's analytics calls, Tool's device readings, LeBianUpdate, and the JPush
 * lifecycle hooks. GameInterface, Cocos2dxLuaJavaBridge, DCAgent, GameSdk and JPushInterface keep
 * static call records that the tests compare. The records are cleared before each activity start,
 * and the paid flag is reset after each test so it cannot leak into the next.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import cn.cmgame.billing.api.GameInterface;
import cn.jpush.android.api.JPushInterface;

import com.dataeye.DCAgent;
import com.excelliance.kxqp.sdk.GameSdk;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The game's Java glue, reached through AppActivity as the start sets it up. */
@RunWith(RobolectricTestRunner.class)
public class GlueTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        Cocos2dxLuaJavaBridge.calls.clear();
        DCAgent.calls.clear();
        // setup takes the activity through create, start and resume. That is when the
        // setReportMode and onResume records checked later are made.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void unpay() {
        GameInterface.setPaid(false);
    }

    /**
     * Runs everything queued on the main looper; each test calls it after an action whose effects
     * it then checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payUnpaidReachesLuaAsDefault() {
        Channel.pay(7, 42);
        idle();
        // The pay code is zero-padded to three digits, so 7 becomes 007. An unpaid billing reports
        // 42:default to Lua and then releases 42.
        assertEquals("007", GameInterface.billedPaycodes.get(GameInterface.billedPaycodes.size() - 1));
        assertEquals(Arrays.asList("42:default"), Cocos2dxLuaJavaBridge.calls);
        assertEquals(42, (int) Cocos2dxLuaJavaBridge.released.get(Cocos2dxLuaJavaBridge.released.size() - 1));
    }

    @Test
    public void payPaidReachesLuaAsSuccess() {
        GameInterface.setPaid(true);
        Channel.pay(12, 5);
        idle();
        assertEquals("012", GameInterface.billedPaycodes.get(GameInterface.billedPaycodes.size() - 1));
        // When already paid, 5:success reaches Lua twice.
        assertEquals(Arrays.asList("5:success", "5:success"), Cocos2dxLuaJavaBridge.calls);
    }

    @Test
    public void backKeyAsksToExitAndConfirmFinishes() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The exit dialog's negative button cancels, so the activity keeps running.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown() && dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        idle();
        assertTrue(!activity.isFinishing());
        // Channel.exit raises the same kind of dialog from code, and its positive button finishes
        // the activity.
        Channel.exit();
        idle();
        View ok = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.isShown() && ok.performClick());
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataeyeEventsCoinsAndLevels() {
        assertTrue(DCAgent.calls.contains("DCAgent.setReportMode 1"));
        assertTrue(DCAgent.calls.contains("DCAgent.onResume AppActivity"));
        DCAgent.calls.clear();
        Dataeye.onEvent("buy", "item@count@item", "sword@2@shield");
        Dataeye.setCoinNum(12.9f, "r1");
        Dataeye.gain("r1", "gold", 3.7f, 10.2f, "");
        Dataeye.lost("r1", "gold", 1.5f, 8.9f, "L2");
        Dataeye.get("i1", "potion", 1, "use", "");
        Dataeye.consume("i1", "potion", 1, "use", "L3");
        // Keys and values split on @ and pair up by position, and a repeated key keeps its last
        // value, so item=shield. Float amounts are cut toward zero: 12.9 becomes 12, 3.7 becomes 3
        // and 8.9 becomes 8. An empty level argument selects the plain call, and a non-empty one
        // selects the InLevel variant.
        assertEquals(Arrays.asList(
                "DCEvent.onEvent buy, {count=2, item=shield}",
                "DCCoin.setCoinNum 12, r1",
                "DCCoin.gain r1, gold, 3, 10",
                "DCCoin.lostInLevel r1, gold, 1, 8, L2",
                "DCItem.get i1, potion, 1, use",
                "DCItem.consumeInLevel i1, potion, 1, use, L3"), DCAgent.calls);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void dataeyeEventWithFewerValuesThanKeysThrows() {
        // Two keys but one value make the pairing read past the end of the values array.
        Dataeye.onEvent("e", "a@b", "1");
    }

    @Test
    public void toolReadsOperatorIdsAndMetaData() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460011234567890");
        // The operator is taken from the subscriber id, and a null id gives unknown.
        assertEquals("unicom", Tool.getOperators());
        shadowOf(tm).setSubscriberId("46003999");
        assertEquals("ct", Tool.getOperators());
        shadowOf(tm).setSubscriberId(null);
        assertEquals("unknown", Tool.getOperators());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdefXYZ");
        shadowOf(tm).setDeviceId("");
        // With an empty device id, getIMEI falls back to the first 15 characters of ANDROID_ID.
        // getUUID's expected value begins with those same 15 characters.
        assertEquals("0123456789abcde", Tool.getIMEI(activity));
        assertEquals("0123456789abcde" + "0123456789abcdef" + "g", Tool.getUUID(activity));
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", Tool.getIMEI(activity));

        assertTrue(Tool.isDebug());
        assertEquals("TALE-DC-APPID", Tool.getDataAppId());
        assertEquals("com.sx.tale", Tool.getPackName());
    }

    @Test
    public void leBianVersionAndUpdateCheck() {
        assertEquals("1.0", LeBianUpdate.getVerName());
        assertEquals(1, LeBianUpdate.getVerCode());
        int before = GameSdk.queries.size();
        LeBianUpdate.update();
        // One call to update adds exactly one query to GameSdk.
        assertEquals(before + 1, GameSdk.queries.size());
    }

    @Test
    public void jpushFollowsTheLifecycle() {
        JPushInterface.calls.clear();
        controller.pause();
        controller.resume();
        // Pause and then resume are forwarded to JPushInterface in that order.
        assertEquals(Arrays.asList("onPause AppActivity", "onResume AppActivity"), JPushInterface.calls);
    }
}
