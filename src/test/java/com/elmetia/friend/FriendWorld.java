package com.elmetia.friend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.BaseCell;
import com.elmetia.core.page.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.res.R;
import com.elmetia.standin.AccountPaths;
import com.elmetia.standin.CommunityServer;
import com.elmetia.standin.FriendServerPaths;
import com.elmetia.standin.TopicServerPaths;
import com.elmetia.widget.Controller;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The friend tests' world: the server stand-in with accounts, friend and forum paths, the game's
 * activity with the SDK's start, and users to log in as.
 */
public class FriendWorld {
    /**
     * Public so tests can seed and inspect the server's state directly, such as friend lists,
     * requests and recorded calls.
     */
    public final CommunityServer server;
    public final AccountPaths accounts;
    public final FriendServerPaths friends;
    public final TopicServerPaths topics;
    public final AppActivity activity;

    public FriendWorld() throws Exception {
        server = CommunityServer.start(0);
        // Set before the activity is built, so the SDK's requests go to this server; stop clears
        // it again.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        accounts = server.accounts;
        // The friend paths get the same accounts object, so users added through addUser are the
        // ones the friend paths work with.
        friends = FriendServerPaths.addTo(server, accounts);
        // The friend tab's user grid and popular users are the forum's paths, over the same users.
        topics = server.topics;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    public void stop() {
        // The panel and the login are cleared, and the looper is idled, before the server stops,
        // so the work they queue runs while the server still answers.
        PanelManager.dismiss();
        LoginManager.updateLoginUser(null, false);
        idle();
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    public JSONObject addUser(String id, String nickname) throws Exception {
        JSONObject user = new JSONObject().put("user_id", id).put("nickname", nickname).put("sns_list", new JSONObject());
        // The put is synchronized on accounts, so it does not interleave with other code that
        // locks the same object.
        synchronized (accounts) {
            accounts.users.put(id, user);
        }
        // The returned object is the one stored in the map, so callers can add fields to the
        // stored user afterwards, such as a phone number.
        return user;
    }

    public void logIn(String id) throws Exception {
        CheckableItem user = new CheckableItem();
        // The stored user is copied through its string form before the token is added, so
        // user_token never ends up in the accounts map.
        user.fromJSON(new JSONObject(accounts.users.get(id).toString()).put("user_token", server.issueToken(id)), null);
        LoginManager.updateLoginUser(user, false);
        // Runs the main-thread work the login queued, so the logged-in state has settled before
        // the test continues.
        idle();
    }

    public void befriend(String a, String b) {
        // Friendship is stored on both sides: befriend("1", "2") adds 2 to 1's friends and 1 to
        // 2's.
        friends.friendsOf(a).add(b);
        friends.friendsOf(b).add(a);
    }

    /** Opens the community window at a tab. */
    public void openTab(int tab) throws Exception {
        PanelManager.open();
        // Idling between the steps lets the window exist before a module is opened in it.
        idle();
        PanelManager.openModule(tab);
        idle();
    }

    public Controller page() {
        return PanelManager.getWidget().getCurrentController();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of 50 ms looper time plus 20 ms of real sleep. That is 12.5 s of looper
        // time and at least 5 s of real time before giving up; the real sleep gives other threads
        // time to answer.
        for (int i = 0; i < 250 && !done.call(); i++) {
            // Runs what is due, and lets the looper's clock pass the pages' short delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // On a timeout, prints the current page and its view tree before the assertion fails, so
        // the log shows what was on screen.
        if (!done.call() && PanelManager.getWidget() != null) {
            System.out.println("DEBUG page " + PanelManager.getWidget().getCurrentController());
            dump(PanelManager.getWidget().getView(), "");
        }
        // done is checked once more here, so a condition that became true during the last round
        // still passes.
        assertTrue(done.call());
    }

    static void dump(View view, String indent) {
        // Only TextViews get their text printed; other views show their class, id and visibility.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + view.getId() + " vis=" + view.getVisibility() + text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** Clicks as a user would: after the click throttles' time has passed. */
    public static void click(View view) throws Exception {
        // What the user sees and taps; the waits below only pass the click throttles' time.
        assertTrue(tappable(view));
        Thread.sleep(600);
        // The looper's clock restarts with each test while the throttles keep the last click's
        // time, so it is moved past that first.
        long wait = Math.max(1000, lastClick + 1000 - android.os.SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        // Recorded after idling, so the next click is moved at least 1000 ms past this one.
        lastClick = android.os.SystemClock.uptimeMillis();
        assertTrue(view.performClick());
        idle();
    }

    /**
     * Static, so it carries over between tests just as the throttles' kept times do; it starts at
     * 0.
     */
    private static long lastClick;

    /** Answers the dialog on screen (ConfirmDialog's buttons). */
    public static void answerDialog(boolean positive) throws Exception {
        // Only the most recently shown dialog is answered, so this must follow the action that
        // opened it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(positive ? R.id.dialog_positive_button : R.id.dialog_negative_button));
    }

    /** Picks an entry of the popup menu on screen. */
    public static void chooseMenuItem(int position) throws Exception {
        // The most recent popup of the application is used and must still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View row = shownRow(findList(popup.getContentView()), position);
        // A row with a click area takes the tap there; otherwise the whole row is tapped.
        View area = row.findViewById(com.lanvotec.ui.widget.res.ViewIds.itemClickArea);
        assertTrue(tappable(area != null ? area : row));
        (area != null ? area : row).performClick();
        idle();
    }

    /** The list's row at a position of its adapter, scrolled to as a user would and laid out on the screen. */
    public static View shownRow(AdapterView<?> list, int position) {
        // Lets pending layout run, so the visible range read below is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At most ten tries to bring the position into the visible range. Each try sets the
        // selection and lets the layout run.
        for (int i = 0; i < 10 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (position < list.getFirstVisiblePosition() && list instanceof AbsListView) {
                // a header above can't be selected: the list is scrolled back as a finger would
                ((AbsListView) list).scrollListBy(-list.getHeight());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // The child index is counted from the first visible position: position 5 with first
        // visible 3 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Depth-first; returns the first AbsListView found under view, or null when there is none.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The page's title-bar action item at index (in the order the page adds them). */
    public static View headerItem(Controller page, int index) {
        java.util.List<View> items = new java.util.ArrayList<View>();
        // Collects, in tree order, the clickable parents of every R.id.icon view on the page, so
        // index 0 is the first one found.
        collectIcons(((com.elmetia.controller.BaseViewController) page).getInnerView(), items);
        return items.get(index);
    }

    private static void collectIcons(View view, java.util.List<View> items) {
        // Only icons whose parent has a click listener count, which leaves out icons nothing
        // reacts to.
        if (view.getId() == R.id.icon && view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners()) {
            items.add((View) view.getParent());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectIcons(((ViewGroup) view).getChildAt(i), items);
        }
    }

    /** The list row that shows text, scrolled to as a user would and laid out on the screen. */
    public static View row(AdapterView<?> list, String text) throws Exception {
        // The loads under way land first: the list keeps its adapter for a while.
        Object adapter;
        // Repeats while the adapter changes across a 300 ms sleep and one second of looper time,
        // so a reload that swaps the adapter finishes before any rows are read.
        do {
            adapter = list.getAdapter();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        } while (adapter != list.getAdapter());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are matched too; the
            // first match is then scrolled into view.
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return shownRow(list, i);
            }
        }
        // null when no row shows the text.
        return null;
    }

    /** Whether the list's cells hold a user with that nickname. */
    public static boolean lists(View view, String nickname) {
        AdapterView<?> list = (AdapterView<?>) view;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object cell = list.getAdapter().getItem(i);
            // Only BaseCell cells that wrap a CheckableItem are compared, by exact nickname; other
            // items never match.
            Object item = cell instanceof BaseCell ? ((BaseCell) cell).getItem() : null;
            if (item instanceof CheckableItem && nickname.equals(((CheckableItem) item).nickname)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a user can see and tap the view: shown, with a width and a height on the screen. */
    public static boolean tappable(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** Whether a visible TextView under view shows text. */
    public static boolean shows(View view, String text) {
        // Views that are not VISIBLE never match, and neither does anything under them.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matching is by substring, so "Bob" also matches "Bobby" and "3" matches any text
        // containing that digit.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Adapter views are searched through freshly built item views, so rows not on screen count
        // too; their current children are not searched.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (shows(list.getAdapter().getView(i, null, list), text)) {
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
