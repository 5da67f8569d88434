package com.elmetia.friend.nearby;

import static com.elmetia.friend.FriendWorld.answerDialog;
import static com.elmetia.friend.FriendWorld.chooseMenuItem;
import static com.elmetia.friend.FriendWorld.click;
import static com.elmetia.friend.FriendWorld.row;
import static com.elmetia.friend.FriendWorld.shows;
import static com.elmetia.friend.FriendWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.AddFriendsManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.nearby.data.NearbyState;
import com.elmetia.res.R;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.standin.sns.StandInSnsPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Finding friends from the phone's contacts and from the device's location, from the add-friends page. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /** The phone's address book: rows of {contact id, name, number}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the rows the test added
         * before registering it.
         */
        static final ArrayList<String[]> rows = new ArrayList<String[]>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all rows in these three columns; the uri, projection, selection
            // and order are not looked at.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private FriendWorld w;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        w = new FriendWorld();
        w.addUser("1", "Alice");
        // The stored Bob gets a phone number that equals the contact "Bobby" in the contacts test.
        w.addUser("2", "Bob").put("phone_regioncode", "1").put("phone_number", "5551234");
        w.addUser("3", "Carol");
        w.logIn("1");
        // The game's call opens the add-friends page on its own.
        AddFriendsManager.openStandalone();
        FriendWorld.idle();
        assertTrue(w.page() instanceof AddFriendsPage);
        list = (ListView) w.page().getContentView().findViewById(R.id.list);
        // The test waits for the default list to load, so the header entries and rows exist before
        // any test clicks.
        waitUntil(() -> shows(list, "Bob"));
    }

    @After
    public void tearDown() {
        w.stop();
    }

    /** Opens the entry of the add-friends page's list header; the consent dialog is then on screen. */
    private void openEntry(int id) throws Exception {
        // Scrolling to position 0 lays out the header entries, so the entry is tappable when
        // clicked.
        FriendWorld.shownRow(list, 0);
        click(list.findViewById(id));
    }

    @Test
    public void contactsAreUploadedMatchedAndInvitedBySms() throws Exception {
        Contacts.rows.add(new String[] {"10", "Bobby", "5551234"});
        Contacts.rows.add(new String[] {"11", "Zed", "5559999"});
        // Registered under the contacts authority, so the page's contact queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        NearbyState.needRefresh = true;

        // Declining leaves the contacts page.
        openEntry(R.id.addFromContacts);
        assertTrue(w.page() instanceof ContactsFriendPage);
        answerDialog(false);
        waitUntil(() -> w.page() instanceof AddFriendsPage);
        // Declining uploaded nothing.
        assertTrue(w.server.callsTo("account/addressbook/upload").isEmpty());

        openEntry(R.id.addFromContacts);
        answerDialog(true);
        ListView contacts = (ListView) w.page().getContentView().findViewById(R.id.contactsListView);
        waitUntil(() -> shows(contacts, "Bobby") && shows(contacts, "Zed"));
        // Both contacts went into the first address book the server stored.
        assertEquals(2, w.friends.addressBooks.get(0).length());

        // A contact who plays is asked to be a friend; one who does not gets an SMS invite.
        click(row(contacts, "Bobby").findViewById(R.id.action));
        waitUntil(() -> w.friends.requests.size() == 1);
        // Bobby's number equals Bob's, so the request targets user 2.
        assertEquals("2", w.friends.requests.get(0).getString("target_user_id"));
        click(row(contacts, "Zed").findViewById(R.id.action));
        // Zed matches no user, so tapping his row starts an SMS intent to his number instead of
        // sending a request.
        Intent sms = shadowOf(w.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5559999", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Alice"));
    }

    @Test
    public void nearbyUsersAreFoundFromTheDeviceLocationAndAdded() throws Exception {
        w.friends.locations.put("2", new double[] {116.40, 39.90});
        w.friends.locations.put("3", new double[] {116.41, 39.91});
        LocationManager manager = (LocationManager) w.activity.getSystemService(Context.LOCATION_SERVICE);
        // Location and the network provider are switched on, so the page can ask for a position
        // once consent is given.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Declining the location consent leaves the nearby page.
        openEntry(R.id.addNearby);
        assertTrue(w.page() instanceof NearbyFriendAddController);
        answerDialog(false);
        waitUntil(() -> w.page() instanceof AddFriendsPage);

        openEntry(R.id.addNearby);
        answerDialog(true);
        // The fix uses the provider name from LocationService, so the simulated location reaches
        // the listener the page registered.
        Location here = new Location(com.elmetia.core.LocationService.getProvider());
        here.setLongitude(116.405);
        here.setLatitude(39.905);
        shadowOf(manager).simulateLocation(here);
        ListView users = (ListView) w.page().getContentView().findViewById(R.id.userList);
        waitUntil(() -> shows(users, "Bob") && shows(users, "Carol"));
        // The device longitude was sent with the nearby list call.
        assertEquals("116.405", w.server.callsTo("game/user/nearby_list").get(0).param("longitude"));

        // Selecting Carol's row first; then the page's add button sends the request for her.
        click(row(users, "Carol"));
        click(w.page().getContentView().findViewById(R.id.addButton));
        waitUntil(() -> w.friends.requests.size() == 1);
        assertEquals("3", w.friends.requests.get(0).getString("target_user_id"));

        // The consent is kept for this user: the next visit locates at once.
        Dialog consent = ShadowDialog.getLatestDialog();
        PanelManager.getWidget().goBack(w.activity);
        openEntry(R.id.addNearby);
        // The latest dialog is still the earlier one, so this visit opened no new consent dialog.
        assertSame(consent, ShadowDialog.getLatestDialog());
        // One listener is registered, which shows the page started locating on this visit.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void snsFriendsAreMatchedAddedAndInvited() throws Exception {
        StandInSnsPlugin sns = new StandInSnsPlugin("standin");
        SnsPluginRegistry.register(w.activity, sns);
        // The plugin is marked authorized and lists one friend, whose SNS id is linked to Carol's
        // account below.
        sns.authorized = true;
        sns.friends.add(new KTSNSUser("standin", "sns-carol", "Carol on SNS", 0, null, null, null));
        w.accounts.users.get("3").getJSONObject("sns_list").put("standin", "sns-carol");
        // The page is opened again after the plugin is registered, and the test waits for its
        // default list again before using the SNS entry.
        AddFriendsManager.openStandalone();
        FriendWorld.idle();
        list = (ListView) w.page().getContentView().findViewById(R.id.list);
        waitUntil(() -> shows(list, "Bob"));

        // The SNS entry's picker lists the plugin; picking it asks the plugin for the friends.
        openEntry(R.id.addFromSns);
        chooseMenuItem(0);
        waitUntil(() -> w.page() instanceof SnsFriendsPage);
        ListView friends = (ListView) w.page().getContentView().findViewById(R.id.list);
        waitUntil(() -> shows(friends, "Carol on SNS"));
        // The SNS friends' ids are sent to the server to match them to accounts; here only
        // sns-carol.
        assertEquals("sns-carol", w.server.callsTo("friendlist/sns_friends/list_by").get(0).param("ids"));

        // "Carol" matches the row "Carol on SNS" by substring; its follow button sends the friend
        // request.
        click(row(friends, "Carol").findViewById(R.id.followButton));
        waitUntil(() -> w.friends.requests.size() == 1);
        assertEquals("3", w.friends.requests.get(0).getString("target_user_id"));
        // Inviting the others: a post through the plugin.
        click(w.page().getContentView().findViewById(R.id.shareButton));
        waitUntil(() -> sns.posts.size() == 1);
    }
}
