/*
 * Shows a paged list of users who liked the given model's user, fetched 15 at a time through
 * AccountApi.getLikers. onViewCreated installs an empty adapter, binds the list and calls
 * requestData, which runs loadLikers. Each response becomes NotificationItemCell rows, which
 * either replace or extend the list. On the viewer's own profile a cursor from the reply is saved
 * to preferences, and cells built later receive it as their start time. The static lastId is
 * shared by every instance.
 */
package com.elmetia.likes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.cell.NotificationItemCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户的被赞消息.
 */
public class UserLikesPage extends ListPage implements OnItemActionListener {
	/**
	 * Passed as the paging cursor; each constructor resets it to "0", so it is shared across all
	 * instances.
	 */
	public static String lastId;
	private CheckableItem model;

	private ItemAdapter adapter;
	private ArrayList<BaseCell> items;
	private boolean isMyProfile;

	protected ListView getListView(){
		return (ListView)getContentView().findViewById(IdRes.kt_likes_list);
	}

	public UserLikesPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent);
		// The data map must hold a CheckableItem under "model"; later calls read model.userId
		// without a null check.
		model = (CheckableItem) data.get("model");
		lastId = "0";
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}

	private ArrayList<BaseCell> buildItems(ArrayList<ItemModel> models) {
		int modelsize = models == null ? 0 : models.size();
		ArrayList<BaseCell> items = new ArrayList<BaseCell>();
		long startTime = 0;
		if(isMyProfile){
			// The key ends with the logged-in user's id, while loadLikers writes it with
			// model.userId. Defaults to 0 when nothing is stored.
			startTime = PreferenceUtil.getPreferences(getActivityContext()).getLong("kt_query_user_likes" + LoginManager.getLoginUser().userId, 0);
		}
		for (int i = 0; i < modelsize; i++) {
			items.add(new NotificationItemCell((CheckableItem) models.get(i), this, startTime, isMyProfile));
		}
		return items;
	}

	/**
	 * Whether isEmptyPage(totalCount) holds decides between a fresh adapter over the new list and
	 * appending to the existing items.
	 */
	private void applyItems(ArrayList<BaseCell> items, int totalCount) {
		ListView listView = (ListView) getContentView().findViewById(IdRes.kt_likes_list);
		if (isEmptyPage(totalCount)) {
			this.items = items;
			adapter = new ItemAdapter(getActivityContext(), listView, this.items);
			listView.setAdapter(adapter);
		} else {
			this.items.addAll(items);
			adapter.setItems(this.items);
			adapter.refresh();
		}
	}

	private void loadLikers() {
		getActivityContext();
		// Captured before the request so the callback pages against the count as it was when the
		// request was sent, even if the list changes meanwhile.
		final int totalCount = getTotalCount();
		addRequestTag(AccountApi.getLikers(model.userId, lastId, totalCount, 15, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean isSucceed, Object responseObject, Object error) {
				// The reply can arrive after the page is detached; touching views then is skipped.
				if (!isDetached()) {

					cancelLoading();
					UserLikesPage.this.getPullRefreshView().onRefreshComplete();

					FriendListData data = null;
					if (isSucceed) {
						data = (FriendListData) responseObject;
						ArrayList<ItemModel> models = data.getItems();
						ArrayList<BaseCell> items = buildItems(models);
						applyItems(items, totalCount);

						// The save happens after buildItems, so this reply's cells compare against
						// the previously stored cursor and only the next load sees the new one.
						if(isMyProfile){
							SharedPreferences.Editor editor = PreferenceUtil.getEditor(getActivityContext());
							editor.putLong("kt_query_user_likes"+model.userId, data.nextCursor);
							PreferenceUtil.commit(editor);
						}

						showContent();
					} else {
						PageUtils.showError(error);
						revealContent();
					}
					// Called on failure too, with data still null; 15 matches the page size sent
					// in the request.
					applyData(data, !isSucceed, 15);
				}
			}
		}));
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.showBackButton = true;
		if(isMyProfile){
			options.title = AppContext.getContext().getString(StringIds.kt_likes_title);
		}else{
			options.title = AppContext.getContext().getString(StringIds.kt_likes_title);
		}
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(IdRes.kt_likes_list);
		// A placeholder adapter with no items keeps the list valid until the first reply replaces
		// it in applyItems.
		listView.setAdapter(new ItemAdapter(getActivityContext(), listView, null));
		bindList(listView);
		requestData();
		scheduleLoadingDefault();
	}
	
	@Override
	public void onButtonClick(View view) {
	}

	@Override
	public void onItemAction(BaseCell cell, int actionId, Object data) {
		switch (actionId) {
		// Only action 1 is handled: it opens the page for the item's data; other actions are
		// ignored.
		case 1:
			PageUtils.showModelPage(this, data);
			break;
		default:
			break;
		}
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.kt_likes_page;
	}

	@Override
	public void onDestroy(Context context) {
		// Status flag 16 is cleared only when leaving the viewer's own profile.
		if(isMyProfile){
			StatusFlags.setFlag(16, false);
		}
		model = null;
		items = null;

		super.onDestroy(context);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { IdRes.kt_likes_list };
	}

	@Override
	protected int[] getFooterTextIds() {
		// The second entry depends on whether the model is the current user.
		return new int[] { 
			0, model.isCurrentUser() ? StringIds.kt_status_checked : StringIds.kt_status_unchecked };
	}

	@Override
	protected void requestData() {
		loadLikers();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Every resume, including the first, triggers a refresh.
		onRefresh();
	}
}
