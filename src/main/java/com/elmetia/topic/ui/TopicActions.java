/*
 * Static helpers for topic screens. A main-looper handler opens compose and detail pages from
 * posted messages. Search suggestions merge local history with network tips into a popup.
 * Share-action checks read the panel intent. Like, favorite, delete and report actions require
 * login, show loading, register request tags with the controller, and post a NotificationCenter
 * event on success. Static state is shared across all callers: the handler, the last search
 * keyword and one lazily built Helper.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.model.TipList;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.resources.values.ColorRes;
import com.elmetia.resources.values.DrawableRes;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.community.api.TopicApi;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicActions {

	/**
	 * The handler is bound to the main looper, so openTopic, shareScreenshot and shareImage can be
	 * called from any thread and the pages still open on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Here msg.obj is the content string. The intent carries the screenshot flag and has
			// no ui-path.
			case MessageTypes.SHARE_SCREENSHOT: {
				Intent intent = new Intent();
				intent.putExtra("ui-description", msg.obj.toString());
				intent.putExtra("standalone-mode", true);
				intent.putExtra("screenshot", true);
				intent.putExtra("action", 0);
				HashMap<String, Object> args = new HashMap<String, Object>();
				PanelManager.openWithPage(new ComposePage(AppContext.getContext(), intent, args));
			}
				break;
			case MessageTypes.SHARE_IMAGE: {
				Intent intent = new Intent();
				// Here msg.obj is the two-element array built by shareImage: index 0 is the path
				// and index 1 is the description.
				String[] imageParams = (String[]) msg.obj;
				intent.putExtra("ui-description", imageParams[1]);
				intent.putExtra("standalone-mode", true);
				intent.putExtra("ui-path", imageParams[0]);
				intent.putExtra("action", 0);
				HashMap<String, Object> args = new HashMap<String, Object>();
				PanelManager.openWithPage(new ComposePage(AppContext.getContext(), intent, args));
			}
				break;
			case MessageTypes.OPEN_TOPIC: {
				Intent intent = new Intent();
				intent.putExtra("standalone-mode", true);
				Topic topic = new Topic();
				// The cast to Long works because obtainMessage(int, Object) autoboxes the long
				// passed by openTopic.
				topic.topicId = (Long) msg.obj;
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("model", topic);
				PanelManager.openWithPage(new TopicDetailPage(AppContext.getContext(), intent, args));
			}
				break;
			}
			return false;
		}
	});

	private static class MessageTypes {
		public static final int SHARE_SCREENSHOT = 1;
		public static final int SHARE_IMAGE = 2;
		public static final int OPEN_TOPIC = 3;
	}

	public static void openTopic(long topicId) {
		handler.obtainMessage(MessageTypes.OPEN_TOPIC, topicId).sendToTarget();
	}

	public static void bindStatusView(Context context, View view, CheckableItem item) {
		// If either argument is null, nothing happens. The check view may be absent, but the name
		// view is assumed present, and context must be non-null.
		if (view != null && item != null) {
			View checkView = view.findViewById(IdRes.item_check);
			if (checkView != null) {
				// Official items show the check mark and the checked text color; all other items
				// hide the check mark and use the normal color.
				checkView.setVisibility(item.official ? View.VISIBLE : View.GONE);
			}
			TextView titleView = (TextView) view.findViewById(IdRes.name);
			Resources resources = context.getResources();
			titleView.setTextColor(item.official ? resources.getColor(ColorRes.text_checked)
					: resources.getColor(ColorRes.text_normal));
		}
	}

	/**
	 * Does nothing but ask for a login when the user is not logged in.
	 */
	public static void reportTopic(Context context, Topic topic, BaseViewController controller) {
		// When tryLogin returns true, this opens a ReportPage from the given context, passing the
		// topic id as reportId and the type "reportTopic".
		if (PageUtils.tryLogin(controller)) {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("reportId", topic.topicId);
			args.put("type", "reportTopic");
			controller.openControllerFrom(context, new ReportPage(context, null, args));
		}
	}

	public static void showSearchSuggestions(final View anchor, final BaseViewController controller, final String keyword,
			final MenuPopup.Listener listener) {
		// The keyword is stored statically before the empty check. A later call with an empty
		// keyword therefore makes any pending network callback dismiss the popup instead of
		// showing stale results.
		searchKeyword = keyword;
		if (TextUtils.isEmpty(searchKeyword)) {
			PopupMenuHelper.dismiss();
			return;
		}
		searchKeyword = searchKeyword.trim();
		Resources resources = anchor.getResources();
		Configuration configuration = resources.getConfiguration();
		// suggestions are only shown in portrait
		if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
			return;
		}
		// A keyword of only spaces trims to length 0 and dismisses the popup. For example, "  "
		// becomes "".
		if (searchKeyword.length() < 1) {
			PopupMenuHelper.dismiss();
			return;
		}

		// Local matches use the trimmed keyword, but the network request below sends the keyword
		// as passed, untrimmed.
		final ArrayList<SearchSuggestion> matches = findMatchingItems(searchKeyword);
		int requestTag = TopicApi.getKeywordTips(keyword, "5", new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData, Object error) {
				// Failed requests change nothing, so any popup already showing stays as it is.
				if (bSuccess) {
					TipList response = (TipList) userData;
					ArrayList<SearchSuggestion> suggestions = null;
					if (response != null) {
						suggestions = response.tips;
					}
					if (!TextUtils.isEmpty(searchKeyword))
						showShareMenu(anchor, matches, suggestions, listener);
					else
						PopupMenuHelper.dismiss();
				}
			}
		});
		controller.addRequestTag(requestTag);
	}

	private static String searchKeyword;
	/**
	 * Returns null when there is no history at all. Otherwise it returns, in history order, at
	 * most matchCount (2) entries whose text contains the keyword as a case-sensitive substring.
	 * With history ["java tips", "javascript", "java"] and keyword "java", the result is the first
	 * two entries.
	 */
	private static ArrayList<SearchSuggestion> findMatchingItems(String keyword) {
		Context context = AppContext.getContext();

		ArrayList<SearchSuggestion> histories = SearchHistory2.loadHistory(context);
		ArrayList<SearchSuggestion> matches = null;
		int matchCount = 2;
		if (histories != null) {
			matches = new ArrayList<SearchSuggestion>();
			for (SearchSuggestion suggestion : histories) {
				if (TextUtils.isEmpty(keyword))
					continue;
				if (suggestion.text.contains(keyword)) {
					matches.add(suggestion);
					if (matches.size() == matchCount) {
						break;
					}
				}
			}
		}

		return matches;
	}

	/**
	 * Builds the menu in two passes. The first adds up to MAX_HISTORY non-empty history items with
	 * the history icon. The second adds up to MAX_SUGGESTION new network items, so the menu holds
	 * at most 7 items.
	 */
	private static void showShareMenu(View anchor, ArrayList<SearchSuggestion> histories, ArrayList<SearchSuggestion> networkItems,
			MenuPopup.Listener listener) {
		Context context = AppContext.getContext();
		ActivityMenu menu = new ActivityMenu(context);
		int count = 0;
		final int MAX_HISTORY = 2;
		if (histories != null) {
			for (int i = 0; i < histories.size(); i += 1) {
				String suggestion = histories.get(i).text;
				if (TextUtils.isEmpty(suggestion))
					continue;
				MenuItemImpl item = new MenuItemImpl(context);
				item.setTitle(suggestion);
				item.setIcon(DrawableRes.search_history);
				menu.add(item);
				count += 1;
				if (count == MAX_HISTORY) {
					break;
				}
			}
		}

		final int MAX_SUGGESTION = MAX_HISTORY + 3;
		// The count is reset so the network limit counts only added suggestions. Skipped or
		// duplicate entries do not use up the quota.
		count = 0;
		if (networkItems != null) {
			for (int i = 0; i < networkItems.size(); i += 1) {
				String keyword = networkItems.get(i).text;
				if (TextUtils.isEmpty(keyword)) {
					continue;
				}
				boolean found = false;
				// A network title equal to any item already in the menu is skipped, whether it
				// came from history or from the network. With history ["abc"] and network ["abc",
				// "x"], only "x" is added, giving 2 items.
				for (int j = 0; j < menu.size(); j += 1) {
					if (menu.getItem(j).getTitle().equals(keyword)) {
						found = true;
						break;
					}
				}
				if (!found) {
					MenuItemImpl item = new MenuItemImpl(context);
					item.setTitle(keyword);
					item.setIcon(DrawableRes.search_suggestion);
					menu.add(item);
					count += 1;
				}

				if (count == MAX_SUGGESTION)
					break;
			}
		}
		// An empty menu dismisses any open popup. Otherwise the popup uses the anchor's bounds
		// width, stays open until dismissed explicitly, and reports dismissal to the listener.
		if (menu.size() > 0) {
			Object activity = context;
			PopupMenuHelper.PopupParams params = new PopupMenuHelper.PopupParams();
			params.menu = menu;
			params.useBoundsWidth = true;
			params.anchor = anchor;
			params.dismissCallback = listener;
			params.autoDismiss = false;
			PageUtils.setPopupBounds(params);
			// This cast requires AppContext.getContext() to return an Activity; otherwise it
			// throws ClassCastException.
			PopupMenuHelper.show((Activity) activity, params);
		} else {
			PopupMenuHelper.dismiss();
		}
	}

	public static void shareScreenshot(String content) {
		// Sends only in debug mode with the feature flag set; in every other case the call does
		// nothing.
		if (AppConfig.debugMode && FeatureFlags.isEnabled(2048L)) {
			handler.obtainMessage(MessageTypes.SHARE_SCREENSHOT, content).sendToTarget();
		}
	}

	public static void shareImage(String path, String description) {
		// Unlike shareScreenshot, this only requires debug mode.
		if (AppConfig.debugMode) {
			final String[] params = new String[2];
			params[0] = path;
			params[1] = description;
			handler.obtainMessage(MessageTypes.SHARE_IMAGE, params).sendToTarget();
		}
	}

	private static final String ACTION_SHARE_SCREENSHOT = "ui-action-share-screenshot";

	private static final String ACTION_SHARE_IMAGE = "ui-action-share-image";

	/**
	 * Returns true only when the panel intent's "action" extra equals the image key and
	 * PanelManager does not report that key as handled. The panel intent must be non-null.
	 */
	public static boolean isShareImageAction() {
		final String key = ACTION_SHARE_IMAGE;
		final Intent intent = PanelManager.getPanelIntent();
		String action = intent.getStringExtra("action");
		return key.equals(action) && !PanelManager.isActionHandled(key);
	}

	public static boolean isShareScreenshotAction() {
		final String key = ACTION_SHARE_SCREENSHOT;
		final Intent intent = PanelManager.getPanelIntent();
		String action = intent.getStringExtra("action");
		return key.equals(action) && !PanelManager.isActionHandled(key);
	}

	/**
	 * Marks both keys handled so the two checks above stop returning true for them.
	 * ShareActionPage calls this on pause.
	 */
	public static void clearShareActions() {
		PanelManager.markActionHandled(ACTION_SHARE_SCREENSHOT);
		PanelManager.markActionHandled(ACTION_SHARE_IMAGE);
	}

	/**
	 * Requires login and shows loading until the request completes. On success, the shared Topic
	 * object is updated in place, so every holder sees the new count and flag, and the event
	 * carries the topic. On failure, error is cast to KTError and its description is shown as a
	 * toast.
	 */
	public static void favoriteTopic(Context context, final Topic topic, final BaseViewController controller) {
		if (PageUtils.tryLogin(controller)) {
			controller.scheduleLoadingDefault();
			int requestTag = TopicApi.favoriteTopic(topic.topicId, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData, Object error) {
					controller.cancelLoading();
					if (bSuccess) {
						topic.favoriteCount += 1;
						topic.favorited = true;
						EventMessage event = new EventMessage("kt.favoritedtopic");
						event.data = topic;
						NotificationCenter.postNotification(event);
					} else {
						KTError e = (KTError) error;
						StringUtils.showToast(e.description);
					}
				}
			});
			controller.addRequestTag(requestTag);
		}
	}

	/**
	 * Mirrors favoriteTopic: on success it decrements favoriteCount, clears favorited and posts
	 * "kt.unfavoritedtopic".
	 */
	public static void unfavoriteTopic(Context context, final Topic topic, final BaseViewController controller) {
		if (PageUtils.tryLogin(controller)) {
			controller.scheduleLoadingDefault();
			int requestTag = TopicApi.unfavoriteTopic(topic.topicId, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData, Object error) {
					controller.cancelLoading();
					if (bSuccess) {
						topic.favoriteCount -= 1;
						topic.favorited = false;
						EventMessage event = new EventMessage("kt.unfavoritedtopic");
						event.data = topic;
						NotificationCenter.postNotification(event);
					} else {
						KTError e = (KTError) error;
						StringUtils.showToast(e.description);
					}
				}
			});
			controller.addRequestTag(requestTag);
		}
	}

	private static com.lanvotec.util.Helper helper;

	/**
	 * Synchronized, so concurrent first calls cannot create two instances. Every caller gets the
	 * same Helper.
	 */
	public synchronized static com.lanvotec.util.Helper getHelper() {
		if (helper == null) {
			helper = new com.lanvotec.util.Helper();
		}
		return helper;
	}

	/**
	 * Works like favoriteTopic, except the id is sent as a string and likeCount and liked are
	 * updated instead.
	 */
	public static void likeTopic(Context context, final Topic topic, final BaseViewController controller) {
		if (PageUtils.tryLogin(controller)) {
			controller.scheduleLoadingDefault();
			int requestTag = TopicApi.likeTopic(String.valueOf(topic.topicId), new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData, Object error) {
					controller.cancelLoading();
					if (bSuccess) {
						topic.likeCount += 1;
						topic.liked = true;
						EventMessage event = new EventMessage("kt.likedtopic");
						event.data = topic;
						NotificationCenter.postNotification(event);

					} else {
						KTError e = (KTError) error;
						StringUtils.showToast(e.description);
					}
				}

			});

			controller.addRequestTag(requestTag);
		}
	}

	/**
	 * Mirrors likeTopic: on success it decrements likeCount, clears liked and posts
	 * "kt.unlikedtopic".
	 */
	public static void unlikeTopic(Context context, final Topic topic, final BaseViewController controller) {
		if (PageUtils.tryLogin(controller)) {
			controller.scheduleLoadingDefault();
			int requestTag = TopicApi.unlikeTopic(String.valueOf(topic.topicId), new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData, Object error) {
					controller.cancelLoading();
					if (bSuccess) {
						topic.likeCount -= 1;
						topic.liked = false;
						EventMessage event = new EventMessage("kt.unlikedtopic");
						event.data = topic;
						NotificationCenter.postNotification(event);

					} else {
						KTError e = (KTError) error;
						StringUtils.showToast(e.description);
					}
				}

			});
			controller.addRequestTag(requestTag);
		}

	}

	/**
	 * After login, a confirmation dialog is shown. Loading and the delete request start only when
	 * its positive button is clicked.
	 */
	public static void deleteTopic(Context context, final Topic topic, final BaseViewController controller) {
		if (PageUtils.tryLogin(controller)) {
			DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					controller.scheduleLoadingDefault();
					int requestTag = TopicApi.deleteTopic(topic.topicId, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object userData,
								Object error) {
							controller.cancelLoading();
							if (bSuccess) {
								// The event carries no data, so listeners are not told which topic
								// was deleted.
								EventMessage event = new EventMessage("kt.deletedtopic");
								NotificationCenter.postNotification(event);
							} else {
								// Unlike the like and favorite failures, this error goes to
								// PageUtils.showError instead of being cast to KTError.
								PageUtils.showError(error);
							}
						}
					});
					controller.addRequestTag(requestTag);
				}
			};
			Resources resources = context.getResources();
			String message = resources.getString(StringIds.delete_topic_confirm);
			DialogUtils.showSimpleAlert(context, null, message, positiveClick, true);
		}
	}

}
