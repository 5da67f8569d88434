/*
 * Shows users near the device's location and lets the signed-in user send friend requests to
 * several of them at once. Loading starts in onViewCreated through setupPage and reloadData:
 * checkLocationEnabled needs a login and a stored per-user LBS confirmation, and then locateNearby
 * registers locationListener with LocationService while a Locator runs, whose failure callback
 * ends an attempt that got no fix. The first fix stops both, calls FriendApi.listNearbyUsers and
 * turns each returned CheckableRow into a CheckableRowCell. Cell events 0 and 1 add a cell to or
 * remove it from selectedUsers, and the add button sends that selection through
 * submitSelectedFriends. Activity-resume notifications rerun the lookup through requestData
 * without showing the confirm dialog.
 */
package com.elmetia.friend.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.Locator;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.cell.CheckableRowCell;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.LocationService;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableRow;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.DialogUtils;

import java.util.ArrayList;

public class NearbyFriendAddController extends ListPage implements Locator.Listener, OnItemActionListener {

    /**
     * Passed as the count of listNearbyUsers; it is the only size the nearby request uses.
     */
    private final int pageSize = 20;
    private View emptyView;
    private ListView listView;
    /**
     * Replaced by toUserItems with the last raw list from the server, which can be null, while
     * items holds the cells built from it.
     */
    private ArrayList<ItemModel> friends = null;
    private ItemAdapter adapter = null;
    private boolean resumed = false;
    /**
     * Created by the first locateNearby and reused after that; onDestroy stops it, clears its
     * listener and sets it to null.
     */
    private Locator locator = null;
    /**
     * Holds the last fix from locationListener; locateNearby resets it to null before each lookup
     * so that onLocatorFailed can tell whether this attempt got a fix.
     */
    private Location location = null;
    /**
     * Holds the cells the user has checked, in tap order; it is cleared on each reload and after a
     * successful send, and set to null in onDestroy.
     */
    private ArrayList<CheckableRowCell> selectedUsers = new ArrayList<CheckableRowCell>();

    public NearbyFriendAddController(Context context, Intent data) {
        super(context, data);
        friends = new ArrayList<ItemModel>();
        // Both observers deliver to onNotification, where "kt.activity.resume" reruns the lookup.
        NotificationCenter.addObserver(this, "kt.activity.resume");
        NotificationCenter.addObserver(this, "kt.friend.invi.sent");
    }

    /**
     * Holds the cells last shown, set by showUserList.
     */
    ArrayList<BaseCell> items = null;

    /**
     * initViews must run first, because the first-page branch of showUserList sets the adapter on
     * the listView field that initViews fills; onLoaded is empty.
     */
    private void setupPage() {
        initViews();
        onLoaded();
        reloadData();
    }

    private void checkLocationEnabled() {
        // Without a login, the loading indicator started by reloadData is cancelled and nothing
        // else happens.
        if (!PageUtils.tryLogin(this)) {
            cancelLoading();
            return;
        }
        // A reload drops any earlier selection, so the add button stays disabled until a cell
        // reports event 0.
        selectedUsers.clear();
        getContentView().findViewById(IdRes.addButton).setEnabled(false);
        // The skip flag is stored per login user: the user's id is
        // appended to the key. Until it is true, the LBS confirm dialog is shown and no location
        // lookup starts.
        boolean confirm = PreferenceUtil.getPreferences(getActivityContext()).getBoolean("kt_comfirm_lbs_skip" + LoginManager.getLoginUser().userId, false);
        if (!confirm) {
            // No lookup starts on this path; requestData starts one only after the skip flag has
            // been stored.
            DialogUtils.showLbsConfirm((Activity) getActivityContext(), this, LayoutIds.alertDialog, StringIds.lbsConfirmMessage, StringIds.cancel, StringIds.lbsConfirmButton);
            return;
        }
        locateNearby();
    }

    /**
     * Joins the user ids of all checked cells with commas and sends them in one requestFriendship
     * call. With ids a and b, the loop builds "a,b," and the substring drops the trailing comma to
     * give "a,b".
     */
    private void submitSelectedFriends() {
        if (!PageUtils.tryLogin(this)) {
            return;
        }
        if (selectedUsers.isEmpty()) {
            return;
        }
        String ids = "";
        for (CheckableRowCell cell : selectedUsers) {
            ids += cell.item.userId + ",";
        }
        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }
        scheduleLoadingDefault();
        int tag = FriendApi.requestFriendship(ids, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                // The page can be destroyed while the request is in flight, and onDestroy sets
                // selectedUsers to null, so returning here keeps the code below from using it.
                if (isDestroyed()) {
                    return;
                }
                cancelLoading();
                if (success) {
                    getContentView().findViewById(IdRes.addButton).setEnabled(false);
                    for (CheckableRowCell cell : selectedUsers) {
                        // Each sent cell gets event 1 before the selection is cleared and the
                        // adapter redraws the rows.
                        cell.handleEvent(1, 0, null);
                    }
                    selectedUsers.clear();
                    adapter.refresh();
                    return;
                }
                PageUtils.showError(error);
            }
        });
        addRequestTag(tag);
    }

    /**
     * When isEmptyPage accepts the page, a new ItemAdapter is put on the listView field; otherwise
     * the adapter already on the list gets the new cells and refreshes. Both branches reach the
     * same IdRes.userList view, one through the field and one through the local lookup.
     */
    private void showUserList(ArrayList<BaseCell> users, int page) {
        this.items = users;
        ListView listView = (ListView) getContentView().findViewById(IdRes.userList);
        if (isEmptyPage(page)) {
            adapter = new ItemAdapter(getActivityContext(), this.listView, users);
            this.listView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.from(listView);
            adapter.setItems(users);
            adapter.refresh();
        }
    }

    /**
     * Every model must be a CheckableRow, as listNearbyUsers parses them; a null list gives 0
     * cells instead of an exception.
     */
    private ArrayList<BaseCell> toUserItems(ArrayList<ItemModel> data) {
        this.friends = data;
        int n = (data == null) ? 0 : (data.size());
        ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
        for (int i = 0; i < n; i++) {
            CheckableRow user = (CheckableRow) data.get(i);
            CheckableRowCell cell = new CheckableRowCell(this, user, false);
            cells.add(cell);
        }
        return cells;
    }

    /**
     * Starts the loading indicator and resets paging before the login and confirmation checks; the
     * no-login, no-provider and locator-failure paths each call cancelLoading.
     */
    public void reloadData() {
        scheduleLoadingDefault();
        resetPaging();
        checkLocationEnabled();
    }


    public void onLoaded() {

    }

    /**
     * Clears any earlier fix, registers locationListener with the chosen provider and starts the
     * Locator again. A locator that is still running is stopped first, so start is never called on
     * one that is already running.
     */
    public void locateNearby() {
        if (LocationService.isEnabled()) {
            String provider = LocationService.getProvider();
            if (TextUtils.isEmpty(provider)) {
                //没有可用的定位提供者
                cancelLoading();
                StringUtils.showToast(StringIds.noLocationProvider);
            } else {
                location = null;
                LocationService.requestUpdates(provider, locationListener);
                if (locator == null) {
                    locator = new Locator(20, 1);
                    locator.setListener(this);
                }
                if (locator.isRunning()) {
                    locator.stop();
                }
                locator.start();
            }
        } else {
            KTLog.w("KTFriendAddFromNearByController", "Location is not opened");
            DialogUtils.showLocationSettingsDialog((Activity) getActivityContext(), this, LayoutIds.alertDialog, StringIds.locationFailed, StringIds.cancel, StringIds.openLocationSettings);
        }
    }


    @Override
    protected View createHeaderView(Context context) {
        // The header has a back button and takes its title from nearbyFriendsTitle.
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = getActivityContext().getResources().getString(StringIds.nearbyFriendsTitle);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        setupPage();
    }

    @Override
    public void onButtonClick(View view) {
        // The add button is the only id in getClickableIds, so it is the only view handled here.
        if (view.getId() == IdRes.addButton) {
            submitSelectedFriends();
        }
    }

    @Override
    protected void bindList(AdapterView adapterView) {
        super.bindList(adapterView);
    }

    @Override
    public void onNotification(EventMessage message) {
        super.onNotification(message);
        if (message.matches("kt.activity.resume")) {
            // On every activity resume the nearby lookup runs again through
            // requestData.
            requestData();
        } else if (message.matches("kt.friend.invi.sent")) {

        }
    }


    @Override
    public void onLocatorStart(Locator locator) {

    }

    @Override
    public void onLocatorError(Locator locator, int error) {

    }

    /**
     * Events come from the cells: 0 and 1 carry the CheckableRowCell to add to or remove from the
     * selection, and 2 carries what showModelPage opens.
     */
    @Override
    public void onItemAction(BaseCell cell, int event, Object userData) {
        switch (event) {
            case 0:
                addSelectedUser((CheckableRowCell) userData);
                break;
            case 1:
                removeSelectedUser((CheckableRowCell) userData);
                break;
            case 2:
                PageUtils.showModelPage(this, userData);
                break;
        }
    }

    /**
     * There is no duplicate check: a cell added twice is listed twice, and one removeSelectedUser
     * call then removes only its first copy, which leaves the button enabled.
     */
    public void addSelectedUser(CheckableRowCell user) {
        selectedUsers.add(user);
        getContentView().findViewById(IdRes.addButton).setEnabled(!selectedUsers.isEmpty());
    }


    @Override
    public int[] getClickableIds() {
        return new int[]{IdRes.addButton};
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.nearbyFriendPage;
    }

    /**
     * The selection is cleared and set to null, and both locationListener and the locator listener
     * are detached before the base class tears down the page.
     */
    @Override
    public void onDestroy(Context context) {
        selectedUsers.clear();
        selectedUsers = null;

        LocationService.removeUpdates(locationListener);
        if (locator != null) {
            if (locator.isRunning()) {
                locator.stop();
            }
            locator.setListener(null);
            locator = null;
        }
        super.onDestroy(context);
    }

    //定位失败
    @Override
    public void onLocatorFailed(Locator locator) {
        // A failure after a fix has arrived is ignored, because onLocationChanged has already
        // stored the location and started the server request.
        if (location == null) {
            cancelLoading();
            LocationService.removeUpdates(locationListener);
            StringUtils.showToast(StringIds.locationFailed);
        }
    }

    public void removeSelectedUser(CheckableRowCell user) {
        selectedUsers.remove(user);
        getContentView().findViewById(IdRes.addButton).setEnabled(!selectedUsers.isEmpty());
    }

    @Override
    public void onResume(Context context) {
        // Any open keyboard is hidden each time the page resumes.
        KeyboardUtils.hideKeyboard(getContentView());
        super.onResume(context);
        resumed = true;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{IdRes.userList};
    }

    /**
     * Only onLocationChanged acts; status and provider changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(final Location location) {
            // The first non-null fix ends the lookup: it stops the locator and removes updates
            // before asking the server, so later fixes do not start more requests.
            if (location != null) {
                NearbyFriendAddController.this.location = location;
                if (locator != null && locator.isRunning()) {
                    locator.stop();
                }
                LocationService.removeUpdates(locationListener);
                scheduleLoadingDefault();
                int tag = FriendApi.listNearbyUsers(location.getLongitude(), location.getLatitude(), pageSize, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                        if (isDestroyed()) {
                            return;
                        }
                        cancelLoading();
                        FriendListData result = null;
                        if (success) {
                            result = (FriendListData) data;
                            if (result != null) {
                                ArrayList<ItemModel> users = result.getItems();
                                showUserList(toUserItems(users), 0);
                            }
                            showContent();
                        } else {
                            PageUtils.showError(error);
                            revealContent();
                        }
                        // applyData runs on both outcomes; on failure result stays null and the
                        // failure flag is set.
                        applyData(result, !success, 15);
                    }
                });
                addRequestTag(tag);
            }
        }
    };

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        resumed = false;
    }

    @Override
    protected void requestData() {
        // Unlike checkLocationEnabled, this never shows the confirm dialog: with no login user or
        // no stored skip flag it returns quietly, so a resume before confirmation does nothing.
        if (LoginManager.getLoginUser() == null || !PreferenceUtil.getPreferences(getActivityContext()).getBoolean("kt_comfirm_lbs_skip" + LoginManager.getLoginUser().userId, false)) {
            return;
        }
        locateNearby();
    }

    @Override
    protected ListView getListView() {
        return null;
    }

    /**
     * Stores the list view that the first-page branch of showUserList attaches its adapter to, and
     * empties the selection.
     */
    public void initViews() {
        LayoutInflater layoutInflater = ((Activity) getActivityContext()).getLayoutInflater();
        listView = (ListView) getContentView().findViewById(IdRes.userList);
        emptyView = (ViewGroup) layoutInflater.inflate(LayoutIds.emptyList, null);
        selectedUsers.clear();
    }
}
