/*
 * Loads the topped topics of one category in two chained requests. The first fetches the topic
 * list, using getTotalCount() as the offset and 15 as the page size. The second fetches summaries
 * for those ids and merges each one into the topic with the same topicId. The merged topics become
 * TopicCells, and their ids are saved to preferences as a comma-joined string. The cells either
 * replace the list's adapter or are appended to it. Both requests are registered through
 * addRequestTag, and refresh and requestData go down the same path.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.cell.TopicCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListController extends TopicListBase implements
		OnItemActionListener {	
	
	public TopicListController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		// Defaults to 0 when there is no intent or it has no "category" extra.
		categoryId = intent == null ? 0 : intent.getIntExtra("category", 0);
	}

	// the category chosen in the topic list
	private int categoryId;
	
	/**
	 * Static and never changed here; the request pages by getTotalCount() instead.
	 */
	public static int pageIndex = 0;
	
	@Override
	protected void onViewCreated(Context context, final View contentView) {
		super.onViewCreated(context, contentView);
		Activity activity = (Activity) getActivityContext();
		initAdapter(contentView);
		scheduleLoadingDefault();
		loadToppedTopics(pageIndex);
	}
	
	private void loadToppedTopics(final int pageIndexTmp) {
		// Captured before the request, so the offset passed on to loadTopicSummaries is the one
		// the page was asked for.
		final int count = getTotalCount();
		int request = TopicApi.getToppedTopicList(categoryId, count,
				15, new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean isSuccess, Object data, Object error) {
						// On success, the pull-to-refresh and loading states end here, before the
						// summary request starts. On failure, revealContent brings the page back
						// after the toast.
						getPullRefreshView().onRefreshComplete();
						cancelLoading();
						if (isSuccess) {
							final FriendListData rl = (FriendListData) data;
							if (rl != null) {
								loadTopicSummaries(rl, count);
							}
						} else {
							KTError ktErr = (KTError) error;
							KTLog.d("KTTopicListController",
									"getTopicTopped failed, errorCode = "
											+ ktErr.code);
							StringUtils.showToast(ktErr.description);
							TopicListController.this.revealContent();
						}
					}
				});

		addRequestTag(request);
	}


	/**
	 * Builds the saved id string along the way: ids 12 and 34 give "12,34," and the trimmed result
	 * is "12,34". An empty list saves "" and still posts the notification.
	 */
	private ArrayList<BaseCell> toTopicItems(ArrayList<ItemModel> data) {
		int count = data == null ? 0 : data.size();
		ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
		String appendTopicid = "";
		for (int i = 0; i < count; i++) {
			Topic topic = (Topic) data.get(i);
			cells.add(new TopicCell(this, topic));
			appendTopicid += topic.topicId + ",";
		}

		if (appendTopicid.length() > 0) {
			appendTopicid = appendTopicid.substring(0,
					appendTopicid.length() - 1);
		}
		saveToppedTopicIds(appendTopicid);
		NotificationCenter.postNotification(new EventMessage(
				"kt.toppedtopics.read"));
		return cells;
	}

	/**
	 * The second parameter receives the offset count from loadToppedTopics. showTopics passes it
	 * to isEmptyPage to choose between replacing the adapter and appending to it.
	 */
	private void loadTopicSummaries(final FriendListData ornamenteds,
			final int pageIndex) {
		int ornamentsLength = ornamenteds == null ? 0
				: ornamenteds.items.size();
		// With no topics, the summary request is skipped; applyData is still told there was no
		// error, and an empty cell list is shown.
		if (ornamentsLength == 0) {
			applyData(ornamenteds, false,
					15);
			showTopics(toTopicItems(ornamenteds.items), pageIndex);
			return;
		}
		// 贴士id
		String tipIds = "";
		for (int i = 0; i < ornamentsLength; i++) {
			Topic ornamented = (Topic) ornamenteds.items.get(i);
			tipIds += ornamented.topicId + ",";
		}
		if (tipIds.length() > 0) {
			tipIds = tipIds.substring(0, tipIds.length() - 1);
		}
		// Copied to a final local so the listener can loop over the same count the ids were built
		// from.
		final int loadCount=ornamentsLength;
		int request = TopicApi.getTopicSummaries(tipIds,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean isSuccess, Object data, Object error) {
						cancelLoading();
						if (isSuccess) {
							final FriendListData rl = (FriendListData) data;
							if (rl != null) {

								ArrayList<ItemModel> topicSummaries = rl
										.getItems();
								for (int i = 0; i < loadCount; i++) {
									Topic ornamented = (Topic) ornamenteds.items.get(i);
									int summaryLength=topicSummaries==null?0:topicSummaries.size();
									// Linear search per topic; only the first summary with a
									// matching topicId is applied.
									for(int j=0;j<summaryLength;j++){
										if(ornamented.topicId==((Topic.TopicState)topicSummaries.get(j)).topicId){
											((Topic.TopicState)topicSummaries.get(j)).applyTo(ornamented);
											break;
										}
									}
								}
								showTopics(toTopicItems(ornamenteds.items), pageIndex);
							}
							TopicListController.this.showContent();
						} else {
							KTError ktErr = (KTError) error;
							KTLog.d("KTTopicListController",
									"topicSummaries failed, errorCode = "
											+ ktErr.code);
							StringUtils.showToast(ktErr.description);
						}
						// Runs on both success and failure, with the error flag set to !isSuccess,
						// so paging state is updated either way.
						applyData(ornamenteds, !isSuccess, 15);
					}

				});

		addRequestTag(request);
	}

	/**
	 * Synchronized on the class, so writes from any instance to the same preference key are
	 * serialized.
	 */
	private static synchronized void saveToppedTopicIds(String toppedIds) {
		PreferenceUtil.putString(AppContext.getContext(),
				"kt_readed_topic_topped_ids", toppedIds);
	}

	private void showTopics(ArrayList<BaseCell> cells, int pageIndex) {
		if (listView != null) {
			// On the first page a fresh adapter replaces the list's contents; later pages are
			// appended to the adapter already on the list.
			if (isEmptyPage(pageIndex)) {
				ItemAdapter itemAdapter = new ItemAdapter(getActivityContext(), listView, cells);
				listView.setAdapter(itemAdapter);
			} else {
				ItemAdapter itemAdapter = ItemAdapter.from(listView);
				int cellCount = cells == null ? 0 : cells.size();
				for (int i = 0; i < cellCount; i++) {
					itemAdapter.addItem(cells.get(i));
				}
				itemAdapter.refresh();
			}
		}
	}
	
	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.toppedTopics);
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected View createContentView(Context context) {
		View rootView = super.createContentView(context);
		// Set up after super.createContentView, which is where listView becomes available to this
		// class.
		PageUtils.clearFocusOnScroll(listView);
		return rootView;
	}

	@Override
	protected void requestData() {
		loadToppedTopics(pageIndex);
	}

	@Override
	public void refresh() {
		KTLog.v("KTTopicListController", "TopicList refresh...");
		super.refresh();
		// Runs after super.refresh(), then hides the keyboard.
		onRefresh();
		KeyboardUtils.hideKeyboard(getContentView());
	}

	@Override
	public void onButtonClick(View contentView) {

	}

	@Override
	public void onPause(Context context) {
		// Hides the keyboard before the base class pauses.
		KeyboardUtils.hideKeyboard(getContentView());
		super.onPause(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	public int[] getNotificationIds() {
		return new int[] { IdRes.stickyUpdated, IdRes.toppedTopicRead };
	}

	private void initAdapter(View rootView) {

		// 初始化adapter
		Activity activity = (Activity) getActivityContext();
		// Installs an adapter with no items up front, so the list already has one when later pages
		// are appended through ItemAdapter.from.
		ItemAdapter itemAdapter = new ItemAdapter(activity, listView, null);
		listView.setAdapter(itemAdapter);
	}

	@Override
	public void onItemAction(BaseCell cell, int action, Object extra) {
		super.onItemAction(cell, action, extra);
	}

	@Override
	public void onNotification(EventMessage message) {
		super.onNotification(message);
	}
}
