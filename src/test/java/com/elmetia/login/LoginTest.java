/*
 * Robolectric tests that drive LoginManager's login modes through the login dialog's pages and the
 * panel, against a CommunityServer started fresh for each test, checking both the screens and what
 * the server recorded. start() publishes the server's base URL and builds an AppActivity. stop()
 * clears the login user, the status listener and the saved accounts, which live in static state
 * that outlasts a test. The helpers share one pattern: run the main looper forward a little, sleep
 * so the request threads can answer, and retry until a condition holds or a bounded count runs
 * out. Pages are found by reading the dialog's current controller through reflection.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elmetia.likes.UserProfilePage;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.Country;
import com.elmetia.model.GameItem;
import com.elmetia.model.PlatformLoginQueryResult;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.standin.AccountPaths;
import com.elmetia.standin.CommunityServer;
import com.elmetia.widget.Controller;
import com.elmetia.widget.LoginDialogBuilder;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** Every login mode through LoginManager and the pages, against the server stand-in's account paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Created anew by start() for each test on port 0, so the system picks a free port; stop()
     * shuts it down.
     */
    private CommunityServer server;
    /**
     * The server's account records (smsCodes keyed "regioncode number", users keyed by user id,
     * resetMails), read directly by the tests to get texted codes and check stored profiles.
     */
    private AccountPaths accounts;
    /**
     * Built and set up in start(); stop() uses it to reach the saved accounts.
     */
    private AppActivity activity;

    /** A login listener that keeps the answer. */
    static class Result implements KTAccountManager.KTLoginListener, KTNetRequestListener, OnResetPasswordListener,
            KTAccountManager.OnSetNicknameListener {
        /**
         * Both flags are volatile because the listener may be called on another thread while
         * await() polls on the test thread. Each callback writes done last, so once await() sees
         * done, the fields written before it are visible too.
         */
        volatile boolean done, ok;
        KTUser user;
        KTError error;
        /**
         * The payload of a net-request answer, such as the CheckableItem that modifyProfile
         * returns.
         */
        Object out;

        public void onLoginResult(boolean s, KTUser u, KTError e) { ok = s; user = u; error = e; done = true; }
        /**
         * The error object is cast to KTError, so an answer carrying any other error type would
         * throw inside the callback.
         */
        public void onNetRequestComplete(KTNetRequest r, boolean s, Object o, Object e) { ok = s; out = o; error = (KTError) e; done = true; }
        public void onResetPasswordResult(boolean s, String email, KTError e) { ok = s; error = e; done = true; }
        public void onSetNicknameResult(boolean s, String nickname, KTUser u, KTError e) { ok = s; user = u; error = e; done = true; }

        /**
         * Polls up to 300 rounds, each advancing the main looper by 50 ms and sleeping 10 ms of
         * real time. That gives about 3 s real and 15 s looper time before the test fails with "no
         * answer". It returns this so calls chain, as in r.await().error.
         */
        Result await() throws Exception {
            for (int i = 0; i < 300 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose the port; getBaseUrl() carries whichever port was bound.
        server = CommunityServer.start(0);
        accounts = server.accounts;
        // Set before the activity is built so the SDK's URLs come from this server; stop() clears
        // the property again.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        // setup() takes the activity through create, start and resume, so its views and lifecycle
        // callbacks are ready before any test step.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void stop() {
        // The listener and the login user are static in LoginManager, so they are reset here or
        // they would leak into the next test.
        LoginManager.setLoginStatusListener(null);
        LoginManager.updateLoginUser(null, false);
        // The saved accounts are cached for the process, which outlives a test.
        ArrayList<AccountEntry> saved = SsoManager.loadAccounts(activity, false);
        // Iterates over a copy so removeAccount can't change the list being walked; a null result
        // counts as no saved accounts.
        for (AccountEntry entry : saved == null ? new ArrayList<AccountEntry>() : new ArrayList<AccountEntry>(saved)) {
            SsoManager.removeAccount(activity, entry.user.platformLoginCode);
        }
        // The server is stopped before the base URL setting is cleared.
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    /**
     * Runs the main-thread tasks due in the next 50 ms of looper time; it doesn't wait for
     * background request threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Uptime of the last click; static, so it carries over between tests while the looper clock
     * starts again.
     */
    private static long lastClick;

    private static void click(View view) {
        // The click throttle drops clicks until its time has passed; the looper's clock restarts
        // with each test while the throttle keeps the last click's time.
        long wait = Math.max(1000, lastClick + 1000 - android.os.SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        lastClick = android.os.SystemClock.uptimeMillis();
        // Fails the test if the view can't be tapped or performClick reports that no click
        // listener ran.
        assertTrue(FriendWorld.tappable(view) && view.performClick());
        // Lets the main-thread work queued by the click run before the caller looks at the result.
        idle();
    }

    /** Types into a field of the login dialog, which the user taps first. */
    private static void type(int id, String text) {
        // Checks the field could be tapped first, since setText alone would also reach a hidden or
        // covered field.
        assertTrue(FriendWorld.tappable(LoginManager.loginDialog.findViewById(id)));
        ((EditText) LoginManager.loginDialog.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Registers "bob" with the password "pw1234" and logs out, so the dialog has a real account to
     * skip past, fail against and finally log in with.
     */
    @Test
    public void loginDialogSkipsOrLogsInByAccount() throws Exception {
        Result reg = new Result();
        LoginManager.registerWithPhone("bob", "pw1234", reg);
        assertTrue(String.valueOf(reg.await().error), reg.ok);
        LoginManager.logout();

        // Skip: the caller hears "Cancelled".
        Result skipped = new Result();
        LoginManager.loginWithPortalCheck(true, 0, skipped);
        idle();
        assertTrue(LoginManager.loginDialog.isShowing());
        // Skipping ends the dialog's flow; the caller's listener hears a failure whose description
        // is "Cancelled".
        click(LoginManager.loginDialog.findViewById(R.id.kt_login_skip));
        assertFalse(skipped.await().ok);
        assertEquals("Cancelled", skipped.error.description);

        Result result = new Result();
        LoginManager.loginWithPortalCheck(true, 0, result);
        idle();
        click(LoginManager.loginDialog.findViewById(R.id.account_login_button));
        // The button is enabled only with a username and a long enough password: "bob"/"pw1" and
        // ""/"wrong1" keep it disabled, and "bob"/"wrong1" enables it.
        View button = LoginManager.loginDialog.findViewById(R.id.accountLoginButton);
        type(R.id.accountLoginUsernameInput, "bob");
        assertFalse(button.isEnabled());
        type(R.id.accountLoginPasswordInput, "pw1");
        assertFalse(button.isEnabled());
        type(R.id.accountLoginUsernameInput, "");
        type(R.id.accountLoginPasswordInput, "wrong1");
        assertFalse(button.isEnabled());
        type(R.id.accountLoginUsernameInput, "bob");
        assertTrue(button.isEnabled());

        // Wrong password twice for the same account: the login-failed dialog offers the e-mail page.
        Dialog before = ShadowDialog.getLatestDialog();
        click(button);
        // Waits until the server has recorded the first login_by_nickname call; the single wrong
        // password must not open a new dialog.
        waitFor(server, 1);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        click(button);
        // The second wrong password for the same account is what brings up the login-failed
        // dialog.
        waitFor(server, 2);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed != before && failed.isShowing());
        click(failed.findViewById(R.id.dialog_positive_button));
        waitForPage("EmailBindFragment");
        // Back from the e-mail page returns to the account login page without logging in.
        LoginManager.loginDialog.onBackPressed();
        waitForPage("AccountLoginPage");
        assertFalse(LoginManager.isLoggedIn());

        // The username field still holds "bob", so only the password changes for the third login
        // call.
        type(R.id.accountLoginPasswordInput, "pw1234");
        click(button);
        waitFor(server, 3);
        // The dialog closes and its caller hears of the login.
        assertTrue(result.await().ok);
        // The dialog is cleared once closed, and both the login user and the last login username
        // are "bob".
        assertNull(LoginManager.loginDialog);
        assertEquals("bob", LoginManager.getLoginUser().username);
        assertEquals("bob", LoginManager.getLastLoginUsername());
    }

    /** Waits for the code texted to the number; answers its "regioncode number". */
    private String texted(String number) throws Exception {
        for (int i = 0; i < 200; i++) {
            synchronized (accounts) {
                for (String phone : accounts.smsCodes.keySet()) {
                    if (phone.endsWith(" " + number)) {
                        return phone;
                    }
                }
            }
            idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no code texted to " + number);
    }

    /**
     * The first loop waits up to about 2 s for the server to have recorded at least that many
     * login_by_nickname calls. It then always runs ten rounds of idle and 20 ms sleep so the
     * answer's main-thread work lands. It doesn't assert the count itself; the caller's checks
     * that follow do.
     */
    private static void waitFor(CommunityServer server, int logins) throws Exception {
        for (int i = 0; i < 200 && server.callsTo("user/account/login_by_nickname").size() < logins; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void accountLoginFromTheProfileTabShowsTheProfile() throws Exception {
        Result reg = new Result();
        LoginManager.registerWithPhone("bob", "pw1234", reg);
        assertTrue(reg.await().ok);
        LoginManager.logout();
        PanelManager.open();
        idle();
        // Module 1003 is opened after the panel, with an idle after each step so the page is in
        // place before it is read.
        PanelManager.openModule(1003);
        idle();
        click(PanelManager.getWidget().getCurrentController().getContentView().findViewById(R.id.account_login_button));
        View form = PanelManager.getWidget().getCurrentController().getContentView();
        ((EditText) form.findViewById(R.id.accountLoginUsernameInput)).setText("bob");
        ((EditText) form.findViewById(R.id.accountLoginPasswordInput)).setText("pw1234");
        click(form.findViewById(R.id.accountLoginButton));
        // The same login_by_nickname wait as in the dialog test; here the assertions check the
        // panel's stack afterwards.
        waitFor(server, 1);
        // the login pages are done and leave: the profile is the tab's only page
        assertTrue(PanelManager.getWidget().getCurrentController() instanceof UserProfilePage);
        assertEquals(1, PanelManager.getWidget().getStackSize());
        PanelManager.dismiss();
    }

    @Test
    public void registerByNameThenFillProfile() throws Exception {
        Result result = new Result();
        LoginManager.loginWithPortalCheck(true, 0, result);
        idle();
        click(LoginManager.loginDialog.findViewById(R.id.phone_register_button));
        waitForPage("PhoneRegisterPage");
        View page = page().getContentView();
        ((EditText) page.findViewById(R.id.phoneField)).setText("carl");
        ((EditText) page.findViewById(R.id.passwordField)).setText("pw1234");
        click(page.findViewById(R.id.registerButton));
        // Registering logs in at once, but the caller's listener answers only after the profile
        // page is saved.
        waitForPage("ProfileEditFragment");
        assertTrue(LoginManager.isLoggedIn());

        View save = page().getContentView().findViewById(R.id.saveProfileButton);
        // Save stays disabled until a nickname is typed; the nickname then reaches the server's
        // record for the new user id.
        assertFalse(save.isEnabled());
        ((EditText) page().getContentView().findViewById(R.id.nicknameInput)).setText("Carl");
        idle();
        click(save);
        assertTrue(result.await().ok);
        String id = LoginManager.getLoginUser().userId;
        assertEquals("Carl", accounts.users.get(id).getString("nickname"));
    }

    @Test
    public void phoneSmsSnsGuestResetAndProfile() throws Exception {
        final List<Boolean> status = new ArrayList<Boolean>();
        LoginManager.setLoginStatusListener(new KTAccountManager.OnLoginStatusChangedListener() {
            public void onLoginStatusChanged(boolean loggedIn, KTUser user) {
                status.add(loggedIn);
            }
        });
        final List<String> events = new ArrayList<String>();
        Observer observer = new Observer() {
            public void update(Observable o, Object data) {
                events.add(((EventMessage) data).name);
            }
        };
        // The same observer is registered for login, logout and register events and records each
        // event name in the order it is delivered.
        NotificationCenter.addObserver(observer, "kt.login");
        NotificationCenter.addObserver(observer, "kt.logout");
        NotificationCenter.addObserver(observer, "kt.register");

        // Register by phone on the phone login page, with the texted code.
        LoginManager.loginWithPortalCheck(true, 0, new Result());
        idle();
        click(LoginManager.loginDialog.findViewById(R.id.phone_register_button));
        waitForPage("PhoneRegisterPage");
        // The register page's login button leads to the phone login page, where the code is
        // requested.
        click(page().getContentView().findViewById(R.id.loginButton));
        waitForPage("PhoneLoginPage");
        type(R.id.phoneLoginPhoneInput, "13800000000");
        click(LoginManager.loginDialog.findViewById(R.id.phoneLoginSubmitButton));
        String phone = texted("13800000000");
        Country country = new Country();
        // The region code is the part of the texted key before the space, for example "86" from
        // "86 13800000000".
        country.subtitle = phone.split(" ")[0];
        Result r = new Result();
        // A login with the made-up code "000000" must fail with error 150203 before the real
        // texted code is typed.
        LoginManager.loginWithAccountAndToken(country, "13800000000", "pw5678", "000000", r);
        assertEquals(150203, r.await().error.code);
        type(R.id.phoneLoginCodeInput, accounts.smsCodes.get(phone));
        type(R.id.phoneLoginPasswordInput, "pw5678");
        click(LoginManager.loginDialog.findViewById(R.id.phoneLoginButton));
        waitForPage("ProfileEditFragment");
        assertTrue(LoginManager.isLoggedIn());
        // The dialog is dismissed before logging out, so the next loginWithPortalCheck opens a
        // fresh dialog.
        LoginManager.loginDialog.dismiss();
        LoginManager.logout();

        // Reset the password by SMS on its page, reached from the password login; only the new one
        // logs in. The first code's minute of countdown has ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        LoginManager.loginWithPortalCheck(true, 0, new Result());
        idle();
        // otherLoginButton, then the account login, then the password link lead to the password
        // login page. Its register button opens the page used here for the SMS reset.
        click(LoginManager.loginDialog.findViewById(R.id.otherLoginButton));
        click(LoginManager.loginDialog.findViewById(R.id.account_login_button));
        click(LoginManager.loginDialog.findViewById(R.id.accountLoginPasswordLink));
        waitForPage("PasswordLoginPage");
        click(LoginManager.loginDialog.findViewById(R.id.register_button));
        waitForPage("RegisterPage");
        type(R.id.registerPhoneInput, "13800000000");
        click(LoginManager.loginDialog.findViewById(R.id.registerSubmitButton));
        type(R.id.registerCodeInput, accounts.smsCodes.get(texted("13800000000")));
        type(R.id.registerPasswordInput, "pw9999");
        click(LoginManager.loginDialog.findViewById(R.id.registerButton));
        // A successful reset returns to the password login page.
        waitForPage("PasswordLoginPage");
        LoginManager.loginDialog.dismiss();
        r = new Result();
        LoginManager.loginWithAccount(country, "13800000000", "pw5678", r);
        // The old password now fails with 150202 and the new one logs in. Country code and number
        // are stored as the last login.
        assertEquals(150202, r.await().error.code);
        r = new Result();
        LoginManager.loginWithAccount(country, "13800000000", "pw9999", r);
        assertTrue(String.valueOf(r.await().error), r.ok);
        assertEquals(country.subtitle, LoginManager.getLastLoginCountryCode());
        assertEquals("13800000000", LoginManager.getLastLoginPhoneNumber());

        // Fill the profile after registering, then reset the password by that e-mail.
        final CheckableItem profile = LoginManager.getLoginUser().copy();
        profile.nickname = "phoneuser";
        profile.email = "p@example.com";
        // The anonymous subclass's initializer passes itself as the listener to modifyProfile, and
        // await() then waits on that same object; r.out holds the profile the server returned.
        r = new Result() {{ AccountApi.modifyProfile(profile, null, null, this); }}.await();
        assertTrue(String.valueOf(r.error), r.ok);
        assertEquals("phoneuser", ((CheckableItem) r.out).nickname);
        // The game renames the user: the stored login user takes the new name.
        r = new Result();
        // setNickname's listener gets the updated user, and getLoginUser() then reports the new
        // name.
        LoginManager.setNickname("renamed", r);
        assertTrue(String.valueOf(r.await().error), r.ok);
        assertEquals("renamed", LoginManager.getLoginUser().nickname);
        r = new Result();
        LoginManager.resetPassword("p@example.com", r);
        assertTrue(r.await().ok);
        // The server records each reset mail it sends, so the first entry is the profile's
        // address; an unknown address fails with 150207.
        assertEquals("p@example.com", accounts.resetMails.get(0));
        r = new Result();
        LoginManager.resetPassword("nobody@example.com", r);
        assertEquals(150207, r.await().error.code);

        // SNS plugin: the SNS user's name goes to the new account's profile.
        LoginManager.logout();
        r = new Result();
        // The SNS login is authorized through the plugin named by the string.
        LoginManager.authorizeSns("standin", r);
        assertTrue(String.valueOf(r.await().error), r.ok);
        // Polls until a second modifyprofile call has been recorded; the earlier profile edit in
        // this test accounts for the first. The second one must carry the SNS user's name as
        // platform_nickname.
        for (int i = 0; i < 200 && server.callsTo("user/account/modifyprofile").size() < 2; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("standin user", server.callsTo("user/account/modifyprofile").get(1).param("platform_nickname"));

        // Guest: a game user gets a guest account.
        final Result guest = new Result();
        // Adapts the game-user listener to Result by forwarding everything except the game user
        // id.
        LoginManager.loginWithGameUser("g1", new KTAccountManager.KTGameUserLoginListener() {
            public void onLoginResult(boolean s, String id, KTUser u, KTError e) {
                guest.onLoginResult(s, u, e);
            }
        });
        assertTrue(guest.await().ok);
        assertTrue(guest.user.getNickname().startsWith("guest"));

        LoginManager.logout();
        // The idle lets the logout's status change and notification run before the lists are
        // checked.
        idle();
        assertNull(LoginManager.getLoginUser());
        assertTrue(status.contains(true));
        // The last status change must be a logout, and the last event "kt.logout"; a login must
        // have been reported at some point.
        assertFalse(status.get(status.size() - 1));
        assertTrue(events.contains("kt.register"));
        assertEquals("kt.logout", events.get(events.size() - 1));
        // NotificationCenter is static, so the observer is removed or it would keep collecting
        // events in later tests.
        NotificationCenter.removeObserver(observer);
    }

    /** The page on top of the login dialog. */
    private static Controller page() throws Exception {
        // Reads the private host field of the login dialog by reflection. If loginDialog is null,
        // Field.get throws NullPointerException, since host is an instance field.
        Field host = EventDialog.class.getDeclaredField("host");
        host.setAccessible(true);
        return ((LoginDialogBuilder) host.get(LoginManager.loginDialog)).getCurrentController();
    }

    private static void waitForPage(String name) throws Exception {
        // Compares simple class names, so no page class needs importing; after up to 200 rounds
        // the final assertEquals reports the expected and the actual page.
        for (int i = 0; i < 200 && !page().getClass().getSimpleName().equals(name); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(name, page().getClass().getSimpleName());
    }

    /** Picks a face on the security question page and confirms: the right one or a wrong one. */
    private static boolean retryShows(int id) throws Exception {
        // True only when the view exists and is visible, which lets the caller poll until the lock
        // state reaches the retry page.
        View view = page().getContentView().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The avatarData object last answered. answer() compares by reference and waits for a newer
     * one, so a second question isn't answered from stale data.
     */
    private static Object shownAvatars;

    private static void answer(String userId, boolean right) throws Exception {
        waitForPage("SecurityQuestionPage");
        // Reads the page's private avatarData field; it stays null until the avatars have arrived.
        Field data = page().getClass().getDeclaredField("avatarData");
        data.setAccessible(true);
        // The page asks for new avatars each time it shows; the answer is read once it has come.
        for (int i = 0; i < 200 && (data.get(page()) == null || data.get(page()) == shownAvatars); i++) {
            idle();
            Thread.sleep(10);
        }
        shownAvatars = data.get(page());
        List<GameItem> games = ((PlatformLoginQueryResult) data.get(page())).getGames();
        int pick = 0;
        // Walks the games to the one whose id is the user's; an id that isn't present runs past
        // the end and throws IndexOutOfBoundsException.
        while (!userId.equals(games.get(pick).id)) {
            pick++;
        }
        GridView grid = (GridView) page().getContentView().findViewById(R.id.securityAvatarGrid);
        // A wrong answer takes the next cell, wrapping at 8: the right index 7 becomes 0, and 2
        // becomes 3.
        pick = right ? pick : (pick + 1) % 8;
        View avatar = FriendWorld.shownRow(grid, pick);
        assertTrue(FriendWorld.tappable(avatar));
        // The chosen row view, its position and its id (also the position) are passed so the
        // grid's item listener records the pick before confirming.
        grid.performItemClick(avatar, pick, pick);
        click(page().getContentView().findViewById(R.id.securityConfirmButton));
        waitForPage("LoginRetryPage");
    }

    @Test
    public void savedAccountSecurityQuestionAndRestart() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Country cn = new Country();
        cn.subtitle = "86";
        // The code is requested directly through AccountApi for region "86", so the server stores
        // it under "86 13900000000".
        assertTrue(new Result() {{ AccountApi.requestSmsVerifyCode("86", "13900000000", 0, this); }}.await().ok);
        Result r = new Result();
        LoginManager.loginWithAccountAndToken(cn, "13900000000", "pw1234", accounts.smsCodes.get("86 13900000000"), r);
        assertTrue(r.await().ok);
        String id = LoginManager.getLoginUser().userId;
        LoginManager.logout();

        // The dialog offers the saved account; it is entered by answering the security question.
        Result result = new Result();
        LoginManager.loginWithPortalCheck(true, 0, result);
        idle();
        waitForPage("AccountSwitchFragment");
        // the saved account is kept in the game's own files, not on storage other apps share
        final java.nio.file.Path own = activity.getFilesDir().toPath().resolve(".elmetia");
        // Path.endsWith compares whole name elements, so this waits for an entry named exactly
        // ".ktsso" somewhere under files/.elmetia.
        FriendWorld.waitUntil(() -> java.nio.file.Files.walk(own).anyMatch(f -> f.endsWith(".ktsso")));
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), ".elmetia").exists());
        click(page().getContentView().findViewById(R.id.loginButton));
        // Every answer() waits for new avatars, so each wrong answer is made against a freshly
        // shown question.
        answer(id, false);
        // Wrong once: one try left; retry goes back to the question.
        assertEquals(View.VISIBLE, page().getContentView().findViewById(R.id.retryButtonLayout).getVisibility());
        click(page().getContentView().findViewById(R.id.retryBackButton));
        answer(id, false);
        // Wrong twice: the account is locked and only giving up is offered, which leaves the question.
        for (int i = 0; i < 200 && !retryShows(R.id.retryBottomButton); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, page().getContentView().findViewById(R.id.retryBottomButton).getVisibility());
        // After two wrong answers the saved account is still not expired; only giving up is
        // offered.
        assertFalse(SsoManager.loadAccounts(activity, false).get(0).isExpired());
        click(page().getContentView().findViewById(R.id.retryBottomButton));
        assertFalse(page().getClass().getSimpleName().startsWith("Security"));
        assertFalse(LoginManager.isLoggedIn());
        // Closing the dialog after giving up sends a failure to the caller.
        LoginManager.loginDialog.close(activity);
        assertFalse(result.await().ok);

        // A right answer logs in once the retry page is finished.
        SsoManager.loadAccounts(activity, false).get(0).reset(activity);
        result = new Result();
        LoginManager.loginWithPortalCheck(true, 0, result);
        idle();
        waitForPage("AccountSwitchFragment");
        click(page().getContentView().findViewById(R.id.loginButton));
        answer(id, true);
        // The login is reported to the caller only after the retry page's finish button.
        click(page().getContentView().findViewById(R.id.retryFinishButton));
        assertTrue(result.await().ok);
        assertEquals(id, LoginManager.getLoginUser().userId);

        // Logged in, the user survives a restart of the game's activity.
        LoginManager.updateLoginUser(null, false);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertNotNull(LoginManager.getLoginUser());
        assertEquals(id, LoginManager.getLoginUser().userId);
    }
}
