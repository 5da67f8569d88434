/*
 * Drives the account settings pages reached from the profile tab through FriendWorld, which holds
 * the activity, the page stack and a local server with account records. Setup creates user 1 with
 * a stored password hash, logs in, resets the static click throttle, opens tab 1003 and pushes
 * AccountSettingsPage, so every test starts on that page. Tests click rows and type into fields,
 * then poll until both the server's records and the page's views show the change. Covered are the
 * avatar upload through gallery and crop, nickname, password and gender edits, phone binding with
 * an SMS code followed by logout, and the submit button's enable rules.
 */
package com.elmetia.likes;

import static com.elmetia.friend.FriendWorld.click;
import static com.elmetia.friend.FriendWorld.shows;
import static com.elmetia.friend.FriendWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.avatar.crop.AvatarCropPage;
import com.elmetia.avatar.crop.PhotoPickerPage;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.friend.FriendWorld;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.lanvotec.util.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The account settings reached from my profile, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private FriendWorld w;

    @Before
    public void setUp() throws Exception {
        w = new FriendWorld();
        w.addUser("1", "Alice").put("password", 1);
        // The hash of secret1 is the current password the password test types before setting
        // secret2.
        w.accounts.passwords.put("1", HashUtil.hash("secret1"));
        w.logIn("1");
        // Without this reset, a click time left from an earlier test could make the first clicks
        // here be ignored.
        ProfilePagesTest.forgetLastClick();
        w.openTab(1003);
        ((BaseViewController) w.page()).openController(new AccountSettingsPage(w.activity, null));
        FriendWorld.idle();
        assertTrue(w.page() instanceof AccountSettingsPage);
    }

    @After
    public void tearDown() {
        w.stop();
    }

    private View find(int id) {
        return w.page().getContentView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) find(id)).setText(text);
        FriendWorld.idle();
    }

    /** Puts PNG images in Robolectric's media store, as a gallery would. */
    public static void gallery(int count) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.content.ContentResolver resolver = AppContext.getContext().getContentResolver();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Camera");
            android.net.Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // Each image is a 200 by 300 ARGB bitmap encoded losslessly as PNG at quality 100.
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The media store names the file; the image is written there.
            Cursor c = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            c.moveToFirst();
            // The DATA column gives the file path the store assigned; the parent folders are made
            // first because they may not exist yet.
            File file = new File(c.getString(0));
            c.close();
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(png.toByteArray());
            out.close();
        }
    }

    public static BaseCell cell(AdapterView<?> grid, int i) {
        // Grid items are BaseCell wrappers; their getItem gives the model that the page's
        // onItemAction receives.
        return (BaseCell) grid.getAdapter().getItem(i);
    }

    /**
     * Turns a view's screen position and size into a Rect, so containment between views can be
     * checked whatever their parents are.
     */
    private static android.graphics.Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void changesAvatarFromTheGalleryCropped() throws Exception {
        gallery(2);
        click(find(R.id.settings_avatar_row));
        assertTrue(w.page() instanceof PhotoPickerPage);
        final AdapterView<?> grid = (AdapterView<?>) find(R.id.photoGrid);
        // The photo grid loads asynchronously, so the test waits for an adapter holding exactly
        // the two inserted images.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        BaseCell first = cell(grid, 0);
        ((PhotoPickerPage) w.page()).onItemAction(first, 0, first.getItem());
        FriendWorld.idle();
        assertTrue(w.page() instanceof AvatarCropPage);
        final BaseViewController crop = (BaseViewController) w.page();
        waitUntil(() -> ((android.widget.ImageView) crop.getContentView().findViewById(R.id.cropImage)).getDrawable() != null);
        // Laid out as on a screen; the first confirm may only snap the image over the mask.
        View root = crop.getContentView();
        // An exact 300 by 402 measure and layout gives the views real sizes; without it their
        // bounds would be empty and the containment checks below would prove nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(402, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 300, 402);
        // the round mask shows with room inside the page, over the photo
        View mask = root.findViewById(R.id.cropMask);
        assertTrue(FriendWorld.tappable(mask));
        assertTrue(onScreen(root).contains(onScreen(mask)));
        assertTrue(onScreen(root.findViewById(R.id.cropImage)).contains(onScreen(mask)));
        // Up to three taps on view 1001 of the inner view, stopping once the crop page has gone,
        // because an early tap may only move the image under the mask.
        for (int i = 0; i < 3 && w.page() == crop; i++) {
            click(crop.getInnerView().findViewById(1001));
        }

        waitUntil(() -> w.accounts.avatars.containsKey("1"));
        waitUntil(() -> w.page() instanceof AccountSettingsPage);
        // the server serves the new avatar at its own URL, and the page shows it
        final android.widget.ImageView avatar = (android.widget.ImageView) find(R.id.settings_avatar);
        // Compares the bitmap by identity, so the view must show the very bitmap the login user
        // holds, not merely an equal image.
        waitUntil(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap() == LoginManager.getLoginUser().getAvatar());
    }

    @Test
    public void changesNicknamePasswordAndGender() throws Exception {
        // Nickname edit: submitting the typed name must return to settings showing it and store it
        // on the server record.
        click(find(R.id.settings_sns_bind_row));
        assertTrue(w.page() instanceof AccountEditPage);
        type(R.id.primary_input, "Alicia");
        click(find(R.id.submit_button));
        waitUntil(() -> w.page() instanceof AccountSettingsPage && shows(find(R.id.settings_nickname), "Alicia"));
        assertEquals("Alicia", w.accounts.users.get("1").getString("nickname"));

        click(find(R.id.settings_password_row));
        assertTrue(w.page() instanceof AccountEditPage);
        // The current password goes in the primary field and the new one in the secondary; the
        // server's stored hash must become that of secret2.
        type(R.id.primary_input, "secret1");
        type(R.id.secondary_input, "secret2");
        click(find(R.id.submit_button));
        waitUntil(() -> HashUtil.hash("secret2").equals(w.accounts.passwords.get("1")));

        waitUntil(() -> w.page() instanceof AccountSettingsPage);
        click(find(R.id.settings_gender_row));
        // Menu item 1 is expected to select female, stored as gender 2 on both the login user and
        // the server record.
        FriendWorld.chooseMenuItem(1);
        waitUntil(() -> LoginManager.getLoginUser().gender == 2
                && shows(find(R.id.settings_gender), w.activity.getString(R.string.gender_female)));
        assertEquals(2, w.accounts.users.get("1").getInt("gender"));
    }

    @Test
    public void bindsPhoneWithSmsCode() throws Exception {
        click(find(R.id.settings_phone_row));
        assertTrue(w.page() instanceof PhoneBindPage);
        type(R.id.phone_bind_number_input, "5551234");
        click(find(R.id.phone_bind_code_button));
        // The server keeps each issued SMS code, and the test types that code back, as a user
        // would from the message.
        waitUntil(() -> w.accounts.smsCodes.size() == 1);
        type(R.id.phone_bind_code_input, w.accounts.smsCodes.values().iterator().next());
        click(find(R.id.phone_bind_button));

        waitUntil(() -> w.page() instanceof AccountSettingsPage && shows(find(R.id.settings_phone_value), "5551234"));
        assertEquals("5551234", LoginManager.getLoginUser().phoneNumber);
        assertEquals("5551234", w.accounts.users.get("1").getString("phone_number"));
        // No e-mail is bound, which is the condition the logout warning below depends on.
        assertTrue(LoginManager.getLoginUser().email == null || LoginManager.getLoginUser().email.isEmpty());

        // Log out, with no e-mail bound outside the home region, warns first; then the login page
        click(find(R.id.settings_logout));
        // Answering the warning with false still ends in logout and the login page.
        FriendWorld.answerDialog(false);
        waitUntil(() -> !LoginManager.isLoggedIn() && w.page() instanceof com.elmetia.account.login.SnsLoginPage);
    }

    @Test
    public void tooShortPasswordOrEmptyNicknameKeepsTheButtonOff() throws Exception {
        // Type 0 opens the password edit, where a three-character new password keeps submit
        // disabled and six characters enable it.
        Intent password = new Intent().putExtra("type", 0);
        ((BaseViewController) w.page()).openController(new AccountEditPage(w.activity, password));
        FriendWorld.idle();
        type(R.id.primary_input, "secret1");
        type(R.id.secondary_input, "abc");
        assertFalse(find(R.id.submit_button).isEnabled());
        type(R.id.secondary_input, "abcdef");
        assertTrue(find(R.id.submit_button).isEnabled());
        w.page().onBackPressed(w.activity);
        FriendWorld.idle();

        ((BaseViewController) w.page()).openController(new AccountEditPage(w.activity, new Intent().putExtra("type", 1)));
        FriendWorld.idle();
        type(R.id.primary_input, "");
        assertFalse(find(R.id.submit_button).isEnabled());
        type(R.id.primary_input, "A");
        assertTrue(find(R.id.submit_button).isEnabled());
    }
}
