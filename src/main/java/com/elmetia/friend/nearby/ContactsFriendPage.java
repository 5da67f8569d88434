/*
 * Shows the device address book as a list of contacts who can be invited by SMS or sent a friend
 * request, merged with what the server returns for those numbers. On resume the page checks a
 * per-user consent flag and either shows a confirmation dialog or calls initPage, which binds the
 * list view and then loads contacts. A load that needs refreshing reads the contacts provider on a
 * worker thread, groups numbers per contact, uploads them as JSON and merges the reply into the
 * static contactList. Later loads that do not need refreshing only redisplay that stored list. The
 * search field filters contactList by name, pinyin initials or number into the static
 * searchResults.
 */
package com.elmetia.friend.nearby;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.CountryResolver;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.cell.GameActionCell;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AddressBookResult;
import com.elmetia.nearby.data.NearbyState;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.DialogUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ContactsFriendPage extends ListPage implements OnItemActionListener {

    /**
     * Static, so it outlives the page and is shared by every instance; it first holds the local
     * address book and, after a successful upload, the merged server-and-local list.
     */
    private static ArrayList<ItemModel> contactList = new ArrayList<ItemModel>();
    private ListView listView;
    /**
     * Reused buffer for filter results, cleared and refilled on each non-empty query instead of
     * being reallocated.
     */
    private static ArrayList<ItemModel> searchResults;
    /**
     * Region code resolved in buildContactsPayload and copied into each uploaded entry and each
     * AddressBookResult by addContact.
     */
    private String regionCode;
    /**
     * Upload payload built by addContact; each element holds "phone_regioncode" and
     * "phone_number".
     */
    private JSONArray phoneNumbers;

    public ContactsFriendPage(Context context, Intent data) {
        super(context, data);
    }

    /**
     * setupListView must run first because loadData ends in showList, which attaches an adapter to
     * listView.
     */
    private void initPage() {
        setupListView();
        loadData();
    }

    private void loadData() {
        loadContacts();
    }

    /**
     * Returns the JSON string of phoneNumbers, or null if reading contacts throws
     * SecurityException; it also rebuilds contactList as a side effect.
     */
    private String buildContactsPayload() {
        String contactsParam = null;
        try {
            contactList.clear();
            phoneNumbers = new JSONArray();
            TelephonyManager tpm = (TelephonyManager) getActivityContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country is preferred; when it is empty the default locale's country is used
            // instead.
            String userCountry = tpm.getSimCountryIso();
            if (TextUtils.isEmpty(userCountry)) {
                userCountry = Locale.getDefault().getCountry();
            }
            regionCode = CountryResolver.find(getActivityContext(), userCountry).subtitle;
            ContentResolver cr = getActivityContext().getContentResolver();
            // Keyed by contact id; each list holds the display name at index 0 followed by that
            // contact's distinct numbers.
            HashMap<String, ArrayList<String>> contactPhones = new HashMap<String, ArrayList<String>>();
            Cursor cursor = cr.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NUMBER}, null, null, null);
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                String code = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                ArrayList<String> phones = contactPhones.get(contactId);
                if (phones == null) {
                    phones = new ArrayList<String>();
                    phones.add(name);
                }
                // The first entry is the display name, the rest are the contact's numbers
                for (int i = 0; i < phones.size() && (phones.size() == 1 || !phones.get(i).equals(number)); i++) {
                    // Trace: a new contact with 111 gives [name], i=0 is the last index, so 111 is
                    // appended; a later row 222 scans name and 111, reaches index 1 and appends; a
                    // repeat 111 stops the loop at index 1, so it is not added again.
                    if (i == (phones.size() - 1)) {
                        phones.add(number);
                        contactPhones.put(contactId, phones);
                    }
                }
            }
            cursor.close();
            Iterator<Entry<String, ArrayList<String>>> itr = contactPhones.entrySet().iterator();
            while (itr.hasNext()) {
                Entry<String, ArrayList<String>> entry = itr.next();
                ArrayList<String> phones = entry.getValue();
                // Starts at 1 to skip the display name; each number becomes its own contact row
                // with the same name.
                for (int i = 1; i < phones.size(); i++) {
                    try {
                        addContact(phones.get(0), phones.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sorting uses the default-locale Collator on the display name, so rows are in locale
            // order rather than raw string order.
            sortByName(contactList);
            contactsParam = phoneNumbers.toString();
        } catch (SecurityException e) {
            // No permission to read contacts
        }
        return contactsParam;
    }

    /**
     * Does nothing unless PageUtils.tryLogin returns true; otherwise it shows the loading state
     * until the request completes.
     */
    private void requestFriend(final BaseCell cell, final AddressBookResult result) {
        if (PageUtils.tryLogin(ContactsFriendPage.this)) {
            scheduleLoadingDefault();
            final int tag = FriendApi.requestFriendship(result.profile.userId, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                    cancelLoading();
                    if (success) {
                        // On success the model is marked selected and the cell is told through
                        // event 2 so it can redraw, and a "kt.friendrec.complete" notification is
                        // posted for other listeners.
                        result.selected = true;
                        cell.handleEvent(2, 0, result);
                        NotificationCenter.postNotification(new EventMessage("kt.friendrec.complete"));
                    } else {
                        PageUtils.showError(error);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    /**
     * An empty query restores the full contactList; a non-empty one matches each entry by display
     * name (with pinyin initials) or by number substring.
     */
    private void filterContacts(final CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            refreshAdapter(toCells(contactList));
        } else {
            // With no contacts loaded the method returns without touching the adapter, so the list
            // keeps what it showed before.
            if (contactList == null || contactList.size() == 0) {
                return;
            }
            if (searchResults != null) {
                searchResults.clear();
            } else {
                searchResults = new ArrayList<ItemModel>();
            }
            int size = contactList.size();
            for (int i = 0; i < size; i++) {
                AddressBookResult result = (AddressBookResult) contactList.get(i);
                String name = result.phoneDisplay;
                String number = result.phoneNumber;
                // The number check uses the raw query, while matchesQuery also compares
                // upper-cased pinyin initials.
                if (matchesQuery(name, s.toString()) || number.contains(s)) {
                    searchResults.add(result);
                }
            }
            refreshAdapter(toCells(searchResults));
        }
    }

    /**
     * Skips empty numbers and falls back to the number as the name; every call with a number adds
     * a row to contactList, even when its number is already in the payload.
     */
    private void addContact(String name, String number) throws JSONException {
        if (!TextUtils.isEmpty(number)) {
            JSONObject jsonArgsPhone = new JSONObject();
            if (TextUtils.isEmpty(name)) {
                name = number;
            }
            // index ends at the last position only when the scan finds no match; for [a,b,c] and d
            // it reaches 2 and d is appended, while for b it breaks at i=1 with index 0, so
            // nothing is appended.
            int index = 0;
            for (int i = 0; i < phoneNumbers.length(); i++) {
                JSONObject json = phoneNumbers.getJSONObject(i);
                String key = json.getString("phone_number");
                if (key.equals(number)) {
                    break;
                }
                index = i;
            }
            if (phoneNumbers.length() == 0 || index == (phoneNumbers.length() - 1)) {
                jsonArgsPhone.put("phone_regioncode", regionCode);
                jsonArgsPhone.put("phone_number", number);
                phoneNumbers.put(jsonArgsPhone);
            }
            AddressBookResult result = new AddressBookResult();
            result.phoneDisplay = name;
            result.phoneNumber = number;
            result.regionCode = regionCode;

            if (result != null) {
                contactList.add(result);
            }
        }
    }

    /**
     * Casts every element to AddressBookResult, so the list may contain only that type.
     */
    private void sortByName(ArrayList<ItemModel> data) {
        final Collator localCollator = Collator.getInstance();
        Collections.sort(data, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                AddressBookResult b1 = (AddressBookResult) o1;
                AddressBookResult b2 = (AddressBookResult) o2;
                return localCollator.compare(b1.phoneDisplay, b2.phoneDisplay);
            }
        });
    }

    /**
     * Replaces the adapter outright; refreshAdapter later depends on the adapter attached here.
     */
    private void showList(ArrayList<BaseCell> rows, int totalCount) {
        ItemAdapter items = new ItemAdapter(getActivityContext(), listView, rows);
        listView.setAdapter(items);
    }

    /**
     * Combines the server reply with the local contacts: server entries come first, sorted by
     * name, followed by the local contacts the server did not match, and the result also replaces
     * contactList.
     */
    private ArrayList<ItemModel> mergeContacts(ArrayList<ItemModel> friendContacts) {
        ArrayList<ItemModel> mergeResult = new ArrayList<ItemModel>();
        // Both loops run backwards so removing an element does not shift the indexes still to be
        // visited.
        for (int i = contactList.size() - 1; i >= 0; i--) {
            AddressBookResult contact = (AddressBookResult) contactList.get(i);
            for (int j = friendContacts.size() - 1; j >= 0; j--) {
                AddressBookResult friendContact = (AddressBookResult) friendContacts.get(j);
                // Marks the server entries it visits with contactFlag 1, which tells them apart
                // from plain local rows.
                friendContact.contactFlag = 1;
                // A match drops the local row; a server entry with friendStatus 1 is dropped too,
                // otherwise it keeps its place and takes the local display name. Example: local
                // A:111, B:222 and server 111 with status 1, 222 with status 0 give a single row
                // 222 named B.
                if (contact.phoneNumber.equals(friendContact.phoneNumber)) {
                    if (friendContact.friendStatus == 1) {
                        contactList.remove(i);
                        friendContacts.remove(j);
                    } else {
                        contactList.remove(i);
                        friendContact.phoneDisplay = contact.phoneDisplay;
                        friendContacts.set(j, friendContact);
                    }
                }

            }
        }
        // Only the server part is sorted here; the leftover local rows were already sorted when
        // the payload was built.
        sortByName(friendContacts);
        for (int i = 0; i < contactList.size(); i++) {
            friendContacts.add(contactList.get(i));
        }
        // Later loads without a refresh and later filtering now work on this merged list.
        contactList = friendContacts;
        return friendContacts;
    }

    /**
     * True when item contains the query as is, or when its pinyin initials contain the upper-cased
     * query; the name part is case-sensitive.
     */
    private boolean matchesQuery(String item, final String filteredNewText) {
        String twoChar = null;
        twoChar = PinyinUtils.toPinyinInitials(item);
        return item.contains(filteredNewText) || (twoChar != null && twoChar.contains(filteredNewText.toUpperCase()));
    }

    /**
     * Null input yields an empty row list; each model becomes a GameActionCell with this page as
     * its action listener.
     */
    private ArrayList<BaseCell> toCells(ArrayList<ItemModel> model) {
        final int modelSize = (model == null) ? 0 : model.size();
        ArrayList<BaseCell> rows = new ArrayList<BaseCell>();

        for (int i = 0; i < modelSize; i++) {
            GameActionCell result = new GameActionCell(this, (AddressBookResult) model.get(i), true);
            rows.add(result);
        }
        return rows;
    }

    /**
     * Reuses the adapter already on listView, swapping its items and refreshing instead of
     * creating a new adapter.
     */
    private void refreshAdapter(ArrayList<BaseCell> rows) {
        ItemAdapter adapter = ItemAdapter.from(listView);
        adapter.clear();
        adapter.setItems(rows);
        adapter.refresh();
    }

    protected void loadContacts() {
        // NearbyState.needRefresh is static and set again on logout. After one successful upload,
        // later pages show the stored contactList and neither read the address book nor upload again.
        if (NearbyState.needRefresh) {
            scheduleLoadingDefault();
            // The contacts query and upload start on a pool thread so the provider read does not
            // run on the calling thread; a null payload is passed on unchanged.
            com.lanvotec.util.ThreadPool.getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    final int tag = FriendApi.uploadAddressBook(buildContactsPayload(), new KTNetRequestListener() {
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                            if (success) {
                                FriendListData model = (FriendListData) data;
                                ArrayList<ItemModel> contactSelectedList = model.getItems();
                                // Merging rewrites contactList before the rows are built, so the
                                // list shows server entries first.
                                ArrayList<BaseCell> rowData = toCells(ContactsFriendPage.this.mergeContacts(contactSelectedList));
                                ContactsFriendPage.this.showList(rowData, 0);
                                // needRefresh is cleared only on success, so a failed upload is
                                // retried on the next load.
                                NearbyState.needRefresh = false;
                                showContent();
                            } else {
                                // The error object is cast to KTError to show its description;
                                // revealContent is called instead of showContent.
                                StringUtils.showToast(((KTError) error).description);
                                revealContent();
                            }
                            cancelLoading();
                        }
                    });

                    addRequestTag(tag);
                }
            });
        } else {
            // Shows the stored list without reading the address book again.
            showList(toCells(contactList), 0);
            showContent();
        }
    }

    /**
     * Builds a header with a title, back button and search input whose callbacks all feed
     * filterContacts.
     */
    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.title = context.getResources().getString(StringIds.contactsTitle);
        options.showBackButton = true;
        options.addDefaultItem();
        options.inputClickListener = new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // A tap on the input focuses it and then calls closeKeyboardOf on the same view.
                v.requestFocus();
                closeKeyboardOf(v);
            }
        };
        options.editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        filterContacts(v.getText());
                        break;
                    default:
                        break;
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the search filter.
                return false;
            }
        };
        options.textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit, so the search key only repeats the filter already
                // applied.
                filterContacts(s);
            }
        };
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View content) {
        super.onViewCreated(context, content);
    }

    @Override
    public void onButtonClick(View v) {
        final int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Action 0 opens an SMS invite to the contact's number and action 1 sends a friend request;
     * both cast data to AddressBookResult.
     */
    @Override
    public void onItemAction(BaseCell itemView, int what, Object data) {
        switch (what) {
            case 0: {
                AddressBookResult contact = (AddressBookResult) data;
                sendMessage(contact.phoneNumber);
            }
            break;
            case 1:
                AddressBookResult contact = (AddressBookResult) data;
                requestFriend(itemView, contact);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the invite template with the app name, download URL and the logged-in user's nickname,
     * then opens an SENDTO intent for the "smsto:" URI with the text in "sms_body".
     */
    private void sendMessage(String number) {
        String downloadUrl = FeatureSwitch.appDownloadUrl;
        String gameName = FeatureSwitch.appName;
        String text2Send = StringUtils.format(AppContext.getContext().getString(StringIds.smsInviteText), gameName, downloadUrl, LoginManager.getLoginUser().nickname);
        Uri imgUri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, imgUri);
        smsIntent.putExtra("sms_body", text2Send);
        AppContext.getContext().startActivity(smsIntent);
    }

    @Override
    protected int[] getClickableIds() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.contactsFriendPage;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{IdRes.contactsAdapterView};
    }

    @Override
    protected void requestData() {

    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Consent is stored per user id, so a different login sees the confirmation dialog again;
        // once stored, initPage runs on each resume.
        if (!PreferenceUtil.getPreferences(getActivityContext()).getBoolean("kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getLoginUser().userId, false)) {
            DialogUtils.showContactsConfirm(getActivityContext(), ContactsFriendPage.this, LayoutIds.contactsConfirmDialog, StringIds.contactsConfirmMessage, StringIds.contactsConfirmDecline, StringIds.contactsConfirmAccept, getHandler());
        } else {
            initPage();
        }

    }

    @Override
    protected View createFooterView(Context context) {
        return super.createFooterView(context);
    }

    /**
     * Message 1 runs initPage, the same step onResume takes once consent is stored; message 2
     * calls startTransition with null arguments.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                initPage();
                break;
            case 2:
                startTransition(getActivityContext(), null, null);
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected ListView getListView() {
        return null;
    }

    // Looks up the list view and sets it up
    public void setupListView() {
        // Assigns the listView field that showList and refreshAdapter use, and clears focus while
        // the list scrolls.
        listView = (ListView) getContentView().findViewById(IdRes.contactsListView);
        PageUtils.clearFocusOnScroll(listView);
    }
}
