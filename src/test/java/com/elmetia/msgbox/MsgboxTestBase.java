/*
 * Shared setup for the UI tests. Before each test it clears the click throttle, starts a
 * CommunityServer on a free port, points ApiUrls at it, builds the game's AppActivity and feeds
 * the base-info switches to FeatureSwitch. After each test it closes the static windows and the
 * login, then stops the server. Subclasses drive the UI through click and waitUntil, which run
 * Robolectric's main looper so that posted work and network answers get handled.
 */
package com.elmetia.msgbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.FriendWorld;
import com.elmetia.login.LoginManager;
import com.elmetia.u.redeemui.LoginDialogManager;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.MsgboxServerPaths;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * The game's Activity, which starts the SDK, against the server stand-in, with the base info's
 * switches for the game's icon and more-games entries.
 */
public abstract class MsgboxTestBase {
    protected static final String SECRET = "tale-secret";
    protected CommunityServer server;
    protected MsgboxServerPaths msgbox;
    protected AppActivity activity;

    @Before
    public void startGame() throws Exception {
        // the last tap of an earlier test (the clock starts again for each test) throttles no tap here
        java.lang.reflect.Field lastTap = ThrottledClickListener.class.getDeclaredField("lastGlobalClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        server = CommunityServer.start(0);
        // Set before the activity is built, so every request the SDK makes while starting goes to
        // this server.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        msgbox = server.msgbox;
        msgbox.appSecret = SECRET;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The switches go into the server's base info and are also parsed directly, so
        // FeatureSwitch holds them without waiting for a base-info request.
        server.baseInfo.put("switches", new JSONObject().put("cp_icon", "on").put("cp_moregame", "on"));
        FeatureSwitch.parse(server.baseInfo.toString());
    }

    @After
    public void stopServer() {
        // the SDK's windows and login are static: closed for the next test
        LoginDialogManager.dismiss();
        PanelManager.dismiss();
        // Runs the dismissals posted to the main looper before logout and the server stop.
        shadowOf(Looper.getMainLooper()).idle();
        LoginManager.logout();
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    /**
     * Polls up to 250 times, about five seconds, running the main looper and sleeping 20 ms
     * between checks. A final idle and assertion fail the test if the condition never held.
     */
    protected void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    /** A tap, a second after the last one (clicks are throttled by the clock). */
    protected static void click(View view) {
        // Moving the looper clock forward one second keeps each tap outside the throttle window.
        // The assertion fails if the view is not tappable or performClick finds no click listener.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(FriendWorld.tappable(view) && view.performClick());
    }

    protected void login(final String gameUserId) throws Exception {
        LoginManager.loginWithGameUser(gameUserId, null);
        waitUntil(() -> LoginManager.isLoggedIn());
    }

    protected static JSONArray rewards(int typeId, int value, String name) throws Exception {
        // A one-element reward array with type_id, value, name and an empty icon_url, ready to be
        // stored under a message id in msgbox.rewards.
        return new JSONArray().put(new JSONObject().put("type_id", typeId).put("value", value).put("name", name).put("icon_url", ""));
    }

    /** The first view under root (depth first) that is shown and whose text is the given text. */
    protected static View findText(View root, String text) {
        // Searches depth first, checking a view before its children. Only a shown TextView whose
        // whole text equals the given text matches, and the method returns null when nothing does.
        if (root instanceof android.widget.TextView && root.isShown() && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
