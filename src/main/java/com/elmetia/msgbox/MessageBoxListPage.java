/*
 * Shows the game's inbox as a paged list and lets the user delete, open, read, claim rewards from
 * or clear its notices. onViewCreated binds the list and calls requestData. On the first page,
 * requestData first queries for the latest messages and then calls requestMessages, which fetches
 * 15 items from the current cursor. The results are wrapped into MessageCell objects, placed in
 * the adapter by updateList and reported read by markAllRead. Cell actions arrive in onItemAction
 * as numeric codes. Every network call's id is passed to addRequestTag. The cursor field is
 * shared: onRefresh resets it to 0, and each successful page response replaces it with the
 * server's next cursor.
 */
package com.elmetia.msgbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.likes.AccountSettingsPage;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.MessageCell;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ClientConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.MessageNotifier;
import com.elmetia.core.RewardManager;
import com.elmetia.core.SessionData;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageItem;
import com.elmetia.model.ItemModel;
import com.elmetia.model.NoticeItem;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.reward.RewardHelper;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.lanvotec.ui.widget.res.ViewIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageBoxListPage extends ListPage implements OnItemActionListener {
	ListView listView;
	private ArrayList<BaseCell> items;
	/**
	 * Position of the next page to fetch; 0 makes requestData take the first-page path, with the
	 * latest-message query.
	 */
	private int cursor = 0;
	/**
	 * Read by onRefresh: while true, a pull-to-refresh is ended without reloading; updateList sets
	 * it back to false.
	 */
	private boolean needRefresh;
	/**
	 * Set from the "standalone-mode" intent extra; a null intent leaves it false, and it only
	 * decides whether the header shows a close button.
	 */
	private boolean standaloneMode;

	public MessageBoxListPage(Context context, Intent intent) {
		super(context, intent);
		StatusFlags.setFlag(1,false);
		 standaloneMode = intent != null && intent.getBooleanExtra("standalone-mode", false);
	}

	/**
	 * A null list yields an empty result; each item is cast to NoticeItem, so any other ItemModel
	 * type throws ClassCastException.
	 */
	private ArrayList<BaseCell> wrapItems(ArrayList<ItemModel> items) {
		int count = items == null ? 0 : items.size();
		ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
		for (int i = 0; i < count; i++) {
			cells.add(new MessageCell(this, (NoticeItem) items.get(i)));
		}
		return cells;
	}

	@Override
	protected View createHeaderView(final Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(StringIds.messageBoxTitle);
		options.showCloseButton = standaloneMode;
		// In message-only mode the header gets a clear-all icon (and a back button if enabled);
		// otherwise a logged-in user gets a settings icon, and a logged-out user gets no extra
		// item.
		if (AppConfig.messageOnlyMode) {
			if (AppConfig.backButtonEnabled)
				options.showBackButton = true;
			options.addItem(DrawableIds.clearAllIcon, new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					final View view = getContentView().findViewById(ViewIds.messageList);
					String message = context
							.getString(StringIds.clearAllConfirm);

					// No confirmation is shown when the list view is missing, has no adapter or
					// has no rows.
					if (view == null
							|| ItemAdapter.from((ListView) view) == null
							|| ItemAdapter.from((ListView) view).getCount() <= 0) {
						return;
					}
					DialogUtils.showAlert(context, null, message,
							StringIds.confirm, StringIds.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Rechecked at confirm time because the page may have been
									// destroyed, or the network lost, while the dialog was open.
									if (isDestroyed() || !PageUtils.checkNetwork(MessageBoxListPage.this))
										return;
									scheduleLoadingDefault();
									int pendingId = GameApi.emptyMessageBox(new KTNetRequestListener() {
										@Override
										public void onNetRequestComplete(
												KTNetRequest request,
												boolean succeed,
												Object data, Object userData) {
											cancelLoading();
											// Only a successful server call empties the local
											// adapter, so a failed clear leaves the rows visible.
											if (succeed) {
												ItemAdapter adapter = ItemAdapter
														.from((ListView) view);
												adapter.clear();
												adapter.refresh();
											} else {
												PageUtils.showError(userData);
											}
										}
									});
									addRequestTag(pendingId);
								}
							}, true);
				}
			});
		} else if (LoginManager.isLoggedIn()) {
			options.addItem(DrawableIds.settingsIcon, new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					openControllerFrom(context,
							new AccountSettingsPage(context, null));
				}
			});
		}
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Marks the "action-open-msgbox" action as handled; the container does the same when it
		// pauses.
		PanelManager.markActionHandled("action-open-msgbox");
		// Only outside message-only mode does the page observe login changes; onNotification then
		// rebuilds the content view.
		if (!AppConfig.messageOnlyMode) {
			NotificationCenter.addObserver(this,
					"kt.loginstatus.changed");
		}

		listView = (ListView) view.findViewById(ViewIds.messageList);
		bindList(listView);
		// The loading indicator started here is cancelled in the requestMessages callback.
		scheduleLoadingDefault();
		requestData();

	}

	/**
	 * The cell is removed from the adapter only after the server confirms the delete; failures
	 * show the error and keep the row.
	 */
	private void deleteItem(final BaseCell task, final NoticeItem notice) {
		if (!PageUtils.checkNetwork(this))
			return;
		scheduleLoadingDefault();
		addRequestTag(GameApi.deleteMessage(notice.msgId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean succeed, Object data, Object userData) {
				cancelLoading();
				if (succeed) {
					updateItem((MessageCell) task);
				} else {
					PageUtils.showError(userData);
				}
			}
		}));
	}

	/**
	 * size is the item count taken before this response arrived. If isEmptyPage(size) holds, a new
	 * adapter is built over the incoming list. Otherwise each cell is attached to the existing
	 * adapter and appended to this.items, the same list object the adapter was built with. For
	 * example, the first 15 items get a fresh adapter, and the next 15 are appended to it.
	 */
	private void updateList(ArrayList<BaseCell> items, int size) {
		needRefresh = false;
		ListView listView = (ListView) getContentView().findViewById(ViewIds.messageList);
		if (isEmptyPage(size)) {
			this.items = items;
			listView.setAdapter(new ItemAdapter(getActivityContext(), listView, this.items));
		} else {
			ItemAdapter adapter = ItemAdapter.from(listView);
			int count = items == null ? 0 : items.size();
			for (int i = 0; i < count; i++) {
				BaseCell cell = items.get(i);
				cell.attachAdapter(adapter);
				this.items.add(cell);
			}

			adapter.refresh();
		}
	}

	@Override
	public void onButtonClick(View button) {
	}

	@Override
	protected void onNotification(EventMessage message) {
		String name = message.name;
		if ("kt.loginstatus.changed".equals(name)) {
			refreshContentView();
		}
	}

	@Override
	public void onItemAction(BaseCell cell, int action, Object data) {
		// Action codes: 0 previews the icon image, 2 deletes, 3 reports a click and opens the
		// download URL, 4 marks read, 5 claims rewards, 6 shows the item menu and 7 opens a topic;
		// any other code does nothing.
		NoticeItem notice = (NoticeItem) data;
		switch (action) {
		case 2:
			deleteItem(cell, notice);
			break;
		case 3:
			// The click report is sent with a null listener, so the URL opens whatever the server
			// replies.
			addRequestTag(GameApi.clickMessage(notice.msgId, null));
			StringUtils.openUrl(notice.downloadUrl);
			break;

		case 6:
			PopupMenuHelper.PopupParams options = new PopupMenuHelper.PopupParams();
			options.menuResId = MenuIds.messageItemMenu;
			options.dismissCallback = new MenuPopup.Listener() {
				@Override
				public void onMenuDismissed(MenuPopup menu) {
				}

				@Override
				public void onItemSelected(MenuPopup menu, MenuItem item) {
					int id = item.getItemId();
					// Delete is the only menu choice handled; it follows the same path as action
					// 2.
					if (id == ViewIds.deleteMenuItem) {
						deleteItem(cell, notice);
					}
				}
			};
			applyPopupBounds(options);
			PopupMenuHelper.showForListItem((Activity) getActivityContext(),
					listView, cell, options);
			break;

		case 4:
			markRead(cell, notice);
			break;
		case 5:
			fetchRewards(notice);
			break;
		case 7:
			openTopic(notice);
			break;
		case 0:
			// The notice's icon URL is wrapped in an ImageItem and shown as a single-image
			// preview.
			ImageItem imageItem = new ImageItem();
			imageItem.code = notice.iconUrl;
			Intent intent = new Intent();
			HashMap<String, Object> map = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			map.put("image_single_url", imageItem);
			PageUtils.showImageGallery(intent, map, this);
			break;
		}
	}

	/**
	 * Calls RewardHelper.claimReward with the message id and true. On success it sends the cell
	 * event 1; a destroyed page or a failure changes nothing.
	 */
	private void markRead(final BaseCell cell, NoticeItem notice) {
		RewardHelper.claimReward(this, notice.msgId, true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean succeed, Object data, Object userData) {
				if (isDestroyed()) {
					return;
				}

				if (succeed) {
					cell.handleEvent(1, 0, null);
				}
			}
		});
	}

	public void updateItem(MessageCell cell) {
		ListView listView = (ListView) getContentView().findViewById(ViewIds.messageList);
		// Skipped when the list view is gone, for example after the content view is replaced.
		if (listView != null) {
			ItemAdapter adapter = ItemAdapter.from(listView);
			adapter.removeItem(cell);
			adapter.refresh();
		}
	}

	public void fetchRewards(NoticeItem notice) {
		addRequestTag(GameApi.requestRewards(
				notice.msgId,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean succeed, Object data, Object userData) {
						// data must be a GameRewardsPagination here, and userData a KTError on
						// failure.
						if (succeed) {
							// On success the rewards are applied to the session and the whole
							// ElmeTia UI is dismissed.
							GameRewardsPagination globalreward = (GameRewardsPagination) data;
							RewardManager.getInstance()
									.addRewards(globalreward.getItems());
							ElmeTia.dismiss();
						} else {
							KTError error = (KTError) userData;
							String msg = error.description;
							int errorCode = error.code;
							StringUtils.showToast(msg);
							KTLog.e("YpMsgBoxListPage",
									"getRewards failed, errorCode = "
											+ errorCode);
						}
					}
				}));
	}

	private void openTopic(NoticeItem notice) {
		addRequestTag(GameApi.clickMessage(notice.msgId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean succeed, Object data, Object userData) {
				// A success without data is handled like a failure, so userData is then cast to
				// KTError.
				if (succeed && data != null) {
					Topic topic = (Topic) data;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("model", topic);
					// The detail page receives the Topic under the "model" key.
					TopicDetailPage detailPage = new TopicDetailPage(AppContext.getContext(), null, map);
					openControllerFrom(getActivityContext(), detailPage);
					Analytics.trackEvent(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
				} else {
					KTError error = (KTError) userData;
					String msg = error.description;
					int errorCode = error.code;
					StringUtils.showToast(msg);
					KTLog.e("YpMsgBoxListPage",
							"gotopic failed, errorCode = "
									+ errorCode);
				}
			}
		}));
	}

	// 标记所有未读消息为已读
	private void markAllRead(ArrayList<ItemModel> data) {
		// Only items whose status is "0" and whose id is non-null are sent. Statuses "0","1","0"
		// with ids a, b, c give "a,c". If nothing matches, no request is made.
		int count = data.size();
		String msgId = "";
		for (int i = 0; i < count; i++) {
			NoticeItem item = (NoticeItem) data.get(i);
			String readState = item.status;
			String id = item.msgId;
			if (readState != null && id != null && readState.equals("0")) {
				// Ids are joined with commas, so ids a and b give "a,b".
				msgId = msgId.length() == 0 ? id : msgId + "," + id;
			}
		}

		if (!TextUtils.isEmpty(msgId)) {
			GameApi.readMessages(msgId, null);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.messageBoxPage;
	}

	@Override
	public void onDestroy(Context context) {
		// Clears status flag 1, drops the cell list and empties both session message caches before
		// the base teardown.
		StatusFlags.setFlag(1,false);
		items = null;
		SessionData.messageCache.clear();
		SessionData.noticeCache.clear();
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public boolean isTopLevel() {
		// The page is top-level unless the app runs in embedded mode.
		return !AppConfig.embeddedMode;
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { ViewIds.messageList };
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	private void requestMessages() {
		addRequestTag(GameApi.getMessageList(cursor,
				15,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(
							KTNetRequest request,
							boolean succeed, Object data, Object userData) {

						// A response arriving after the page is destroyed is dropped before any
						// view is touched.
						if (isDestroyed()) {
							return;
						}
						// Read before updateList changes the list, so it tells updateList whether
						// this is the first page (replace) or a later one (append).
						int size = getTotalCount();
						cancelLoading();
						// Pull-to-refresh is ended on both success and failure.
						getPullRefreshView().onRefreshComplete();
						GameInformPagination page = null;
						if (succeed) {
							page = (GameInformPagination) data;
							if (page != null) {
								ArrayList<ItemModel> items = page.getItems();

								// The next request continues from the server's cursor; nextCursorStr
								// must be numeric.
								cursor = Integer.parseInt(page.nextCursorStr);
								updateList(wrapItems(items), size);
								// Unread items are reported only after they have been added to the
								// list.
								markAllRead(items);
							}
							showContent();
						} else {
							KTError error = (KTError) userData;
							KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = "+ error.code);
							StringUtils.showToast(error.description);
							revealContent();
						}

						// On failure page is null and the error flag is set, so the list footer
						// can reflect the failed load; 15 matches the requested page size.
						applyData(page, !succeed,
								15);
					}
				}));
	}

	@Override
	protected int[] getFooterTextIds() {
		return new int[] { 0, StringIds.messageBoxStatus };
	}

	@Override
	protected void requestData() {
		// 首页加载前先查询新消息
		if (cursor == 0) {
			// Sends the stored "kt_query_last_msgid" preference (default "0") and passes the
			// result to MessageNotifier. requestMessages runs whether or not this query succeeds,
			// so a failure here never blocks the list.
			addRequestTag(GameApi.getLatestMessages(
					PreferenceUtil.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0"),
					new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request,boolean succeed, Object data, Object error) {
							MessageNotifier.getInstance().onQueryComplete(succeed, data, error);
							requestMessages();
						}
					}));
		} else {
			requestMessages();
		}
	}

	@Override
	public void onRefresh() {
		if (!needRefresh) {
			// Resetting the cursor before super.onRefresh makes the reload start from the first
			// page.
			cursor = 0;
			super.onRefresh();
		} else {
			// While a refresh is pending, the pull gesture is only closed.
			getPullRefreshView().onRefreshComplete();
		}
	}

	@Override
	protected ListView getListView() {
		return listView;
	}
}
