/*
 * Lets the user pick a social network target and posts a share to it through KTSNS plugins.
 * showSharePicker builds a popup menu from the targets of plugins supporting postStatus, plus,
 * when friend invites are requested, targets of requestFriends plugins ranked by priority.
 * Selecting an item either posts a friend-invite notification or calls shareToSns. shareToSns
 * shows a loading indicator, resolves the text, link and image form the chosen plugin expects, and
 * posts the status. Its callback tracks analytics, shows toasts, optionally reports the share for
 * a reward and forwards the result to params.callback.
 */
package com.elmetia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.RewardManager;
import com.elmetia.core.SessionData;
import com.elmetia.login.LoginManager;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.GameReward;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsShareUtils {

	/**
	 * popup.menu and popup.dismissCallback are assigned here before the popup is shown, replacing
	 * whatever the caller put in them.
	 */
	public static void showSharePicker(final BaseViewController controller, final Context pluginContext, final ShareParams params, PopupMenuHelper.PopupParams popup) {

		final Activity activity = (Activity) AppContext.getContext();
		// Region 0 selects the plugin set registered for "China"; any other region uses
		// "International".
		boolean isChinese = RegionHelper.getRegion() == 0 ? true : false;
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(pluginContext, "postStatus", isChinese ? "China" : "International");
		// Maps each share target to the plugin that serves it. targets and priorities are parallel
		// lists, so index i in one matches index i in the other, and that index later doubles as
		// the menu item id.
		final HashMap<String, String> targetPlugins = new HashMap<>();

		final ArrayList<String> targets = new ArrayList<>();
		final ArrayList<Integer> priorities = new ArrayList<Integer>();
		// Targets of postStatus plugins are appended in the order the plugins are returned, each
		// carrying its plugin's priority.
		for (KTPlugin plugin : plugins) {
			String pluginName = plugin.getName(pluginContext);
			int priority = plugin.getPriority(pluginContext);
			String[] snsTargets = KTSNS.shareableTargets(pluginContext, plugin.getName(pluginContext));
			for (int i = 0; i < snsTargets.length; i++) {
				targetPlugins.put(snsTargets[i], pluginName);
				targets.add(snsTargets[i]);
				priorities.add(priority);
			}
		}

		if (params.inviteFriends) {
			ArrayList<KTPlugin> inviteFriendPlugins = KTSNS.pluginsWithActionSupported(pluginContext, "requestFriends", isChinese ? "China"
					: "International");

			for (KTPlugin plugin : inviteFriendPlugins) {
				String pluginName = plugin.getName(pluginContext);
				int priority = plugin.getPriority(pluginContext);
				String[] snsTargets = KTSNS.shareableTargets(pluginContext, plugin.getName(pluginContext));
				for (int i = 0; i < snsTargets.length; i++) {
					// A target already offered for posting is not added again, so its postStatus
					// plugin keeps it.
					if (false == targetPlugins.containsKey(snsTargets[i])) {
						targetPlugins.put(snsTargets[i], pluginName);
						int size = targets.size();
						// Inserts before the first entry whose priority is less than or equal to
						// this one. For example, priorities [5, 3] with a new 4 become [5, 4, 3],
						// and a new 5 goes to index 0.
						for (int j = 0; j < size; j++) {
							if (priorities.get(j) <= priority) {
								targets.add(j, snsTargets[i]);
								priorities.add(j, priority);
								break;
							}
						}
						// If no entry had a lower or equal priority, the size is unchanged and the
						// target goes to the end.
						if (size == targets.size()) {
							targets.add(snsTargets[i]);
							priorities.add(priority);
						}

					}
				}
			}
		}

		// The menu is shown when a postStatus plugin exists or invites were requested, even if the
		// invite lookup added no targets.
		boolean show = (plugins != null && false == plugins.isEmpty()) || params.inviteFriends;

		if (show) {

			ActivityMenu menu = new ActivityMenu(pluginContext);
			popup.menu = menu;

			int i = 0;
			for (String target : targets) {
				String pluginName = targetPlugins.get(target);
				Drawable bg = KTSNS.localizedIcon(activity, pluginName, "medium", target);
				String title = KTSNS.localizedName(activity, pluginName, target);

				MenuItemImpl item = new MenuItemImpl(pluginContext);
				item.setIcon(bg);
				item.setTitle(title);
				// Item ids count from 0 in the same order as targets, which is how onItemSelected
				// recovers the chosen target and its plugin.
				item.setItemId(i++);
				menu.add(item);
			}

			popup.dismissCallback = new MenuPopup.Listener() {

				@Override
				public void onMenuDismissed(MenuPopup popup) {

				}

				@Override
				public void onItemSelected(MenuPopup menu, MenuItem item) {
					String snsTarget = targets.get(item.getItemId());
					String snsName = targetPlugins.get(snsTarget);
					// An invite is sent only when the user is logged in, invites were requested
					// and the chosen plugin supports requestFriends; otherwise the target gets an
					// ordinary share.
					if (LoginManager.isLoggedIn() && params.inviteFriends && KTSNS.isActionSupported(AppContext.getContext(), snsName, "requestFriends")) {
						EventMessage msg = new EventMessage("kt.friend.snsinv");
						msg.data = snsName;
						NotificationCenter.postNotification(msg);
					}
					else {
						shareToSns(controller, snsName, snsTarget, params.imageUrl, params);
					}
				}
			};
			PopupMenuHelper.show(activity, popup);
		}
	}

	/**
	 * The loading indicator started here is cancelled just before each postStatus call, and only
	 * while the controller is alive; if it has been destroyed, nothing is posted.
	 */
	public static void shareToSns(final BaseViewController controller, final String pluginName, final String snsName, final Object image, final ShareParams params) {

		controller.scheduleLoading(true, true);

		// desc prefers description over defaultDescription and is the body for app-icon shares;
		// message, built below, puts statusText first and is the body otherwise.
		final String desc = !TextUtils.isEmpty(params.description) ? params.description : params.defaultDescription;

		RewardManager.setSharing(true);
		final HashMap<String, String> paramMap = new HashMap<>();
		paramMap.put("sns", snsName);
		byte[] gamebox = null;
		if (image instanceof byte[]) {
			gamebox = (byte[]) image;
		}

		Analytics.trackEvent(AppContext.getContext(), params.startEvent, paramMap);
		final Activity activity = (Activity) AppContext.getContext();

		final KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {

			@Override
			public void onExecutionSuccess(Object result) {
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("sns", snsName);
				Analytics.trackEvent(AppContext.getContext(), params.successEvent, paramMap);
				StringUtils.showToast(StringIds.kt_share_success);
				// When a reward is requested, the share is reported by shareId. Only a reply with
				// hasReward refreshes the session data, and a failed report is only logged.
				if (params.requestReward) {
					GameApi.reportShared(params.shareId, new KTNetRequestListener() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
							if (success) {
								GameReward game = (GameReward) result;
								if (game.hasReward) {
									SessionData.getInstance().refresh();
								}
							}
							else {
								KTLog.d("KTSNSUtils", "request reward to sns share fail");
							}
						}
					});

				}
				// params.callback is told right after the report request is started, not after it
				// completes.
				if (params.callback != null) {
					params.callback.onExecutionSuccess(result);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				// Each listed plugin error code maps to its own toast. 11001 names the plugin in
				// its message, and unlisted codes get the same generic toast as 11005.
				switch (error.code) {
					case 11001:
						StringUtils.showToast(StringUtils.format(activity.getString(StringIds.kt_share_fail_sns), new Object[]{KTSNS.localizedName(activity, pluginName, null)}));
						break;
					case 11005:
						StringUtils.showToast(StringIds.kt_share_error_desp);
						break;
					case 11008:
						StringUtils.showToast(StringIds.kt_postal_not_auth);
						break;
					case 11009:
						StringUtils.showToast(StringIds.kt_share_error_network);
						break;
					default:
						StringUtils.showToast(StringIds.kt_share_error_desp);
						break;
				}
				if (params.callback != null) {
					params.callback.onExecutionFailure(error);
				}
			}

		};

		String url = params.imageUrl;
		String message = !TextUtils.isEmpty(params.statusText) ? params.statusText : !TextUtils.isEmpty(params.description) ? params.description : params.defaultDescription;
		final boolean useSecond = params.useAppIcon;
		// The title falls back from params.title to the configured app name and then to the
		// installed app's label. The link falls back to the app download URL when params.link is
		// empty.
		String text = !TextUtils.isEmpty(params.title) ? params.title : !TextUtils.isEmpty(FeatureSwitch.appName) ? FeatureSwitch.appName : SysUtils.getAppName(AppContext.getContext());
		String link = TextUtils.isEmpty(params.link) == true ? FeatureSwitch.appDownloadUrl : params.link;

		// The plugin's image.path.type property picks how the image is handed over: empty means no
		// image, url a remote address, path a cached local file, and data a Bitmap. Any other
		// value matches no branch and posts nothing.
		String imageType = (String) KTSNS.getProperty(activity, pluginName, "image.type");
		String imagePathType = (String) KTSNS.getProperty(activity, pluginName, "image.path.type");
		String SNSAppIcon = FeatureSwitch.appIconUrl;
		// photo sharing is switched off
		final boolean sharePhoto = false;

		if (TextUtils.isEmpty(imagePathType)) {
			if (sharePhoto) {
				String urlPath = StringUtils.resizeImageUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight);
				String cachedPath = ImageCache.getCachedFilePath(urlPath);
				if (cachedPath != null) {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						KTSNS.postStatus(activity, pluginName, snsName, text, desc, cachedPath, link, callback);
					}

				}
			}
			else {
				if (false == controller.isDestroyed()) {
					controller.cancelLoading();
					KTSNS.postStatus(activity, pluginName, snsName, text, desc, null, link, callback);
				}
			}
		}
		else if ("url".equals(imagePathType)) {
			if ("photo".equals(imageType) && sharePhoto) {
				String urlPath = StringUtils.resizeImageUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight);
				if (false == controller.isDestroyed()) {
					controller.cancelLoading();
					KTSNS.postStatus(activity, pluginName, snsName, text, desc, urlPath, link, callback);
				}
			}
			else if (!TextUtils.isEmpty(useSecond ? SNSAppIcon : url)) {
				// Facebook gets a 768 by 1024 app icon; other targets use the square
				// shareIconSize.
				int w = snsName.equals("facebook") ? 768 : ImageConfig.shareIconSize;
				int h = snsName.equals("facebook") ? 1024 : ImageConfig.shareIconSize;
				SNSAppIcon = StringUtils.resizeImageUrl(SNSAppIcon, w, h);
				String imageUrl = StringUtils.resizeImageUrl(url, 768, 1024);

				KTLog.d("KTSNSUtils", "appIconUrl =" + SNSAppIcon);
				if (useSecond) {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						// With the app icon option, facebook still prefers the shared image when
						// one exists, while other targets always get the app icon.
						if (snsName.equals("facebook")) {
							KTSNS.postStatus(activity, pluginName, snsName, text, desc, (url == null) ? SNSAppIcon : imageUrl, link, callback);
						}
						else {
							KTSNS.postStatus(activity, pluginName, snsName, text, desc, SNSAppIcon, link, callback);
						}

					}
				}
				else {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						// tencent_qzone is given the app icon even when an image URL is set.
						if (snsName.equals("tencent_qzone")) {
							KTSNS.postStatus(activity, pluginName, snsName, text, message, SNSAppIcon, link, callback);
						}
						else {
							KTSNS.postStatus(activity, pluginName, snsName, text, message, (url == null) ? SNSAppIcon : imageUrl, link, callback);
						}

					}
				}

			}
			else {
				// Without a usable source, app-icon shares post no image. Other shares post the
				// app icon, resized to 768 by 1024 except for tencent_qzone.
				if (useSecond) {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						KTSNS.postStatus(activity, pluginName, snsName, text, desc, null, link, callback);
					}
				}
				else {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						if (false == snsName.equals("tencent_qzone") && SNSAppIcon != null) {
							SNSAppIcon = StringUtils.resizeImageUrl(SNSAppIcon, 768, 1024);
						}
						KTSNS.postStatus(activity, pluginName, snsName, text, message, SNSAppIcon, link, callback);
					}
				}
			}
		}
		else if ("path".equals(imagePathType)) {
			if ("photo".equals(imageType) && sharePhoto) {
				String urlPath = StringUtils.resizeImageUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight);
				String filePath = ImageCache.getCachedFilePath(urlPath);
				if (filePath != null) {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
						KTSNS.postStatus(activity, pluginName, snsName, text, desc, filePath, link, callback);
					}
				}
			}
			else {
				// Both candidates are resized to 768 by 1024 and looked up in the local image
				// cache; a hit posts the cached file path straight away.
				SNSAppIcon = StringUtils.resizeImageUrl(SNSAppIcon, 768, 1024);
				String imageUrl = StringUtils.resizeImageUrl(url, 768, 1024);
				String appPath = ImageCache.getCachedFilePath(SNSAppIcon);
				String filePath = ImageCache.getCachedFilePath(imageUrl);
				// The path checked is the app icon file only for app-icon shares with no image
				// URL; otherwise it is the image file.
				if (!TextUtils.isEmpty(useSecond ? url == null ? appPath : filePath : filePath)) {
					if (useSecond) {
						if (false == controller.isDestroyed()) {
							controller.cancelLoading();
							KTSNS.postStatus(activity, pluginName, snsName, text, desc, url == null ? appPath : filePath, link, callback);
						}
					}
					else {
						if (false == controller.isDestroyed()) {
							controller.cancelLoading();
							KTSNS.postStatus(activity, pluginName, snsName, text, message, filePath, link, callback);
						}
					}
				}
				else {
					AsyncBitmapLoader loader = BitmapCaches.getSmallCache();
					final String sendUrl = url;
					// Both arms of the nested conditional choose the same URL: params.imageUrl, or
					// the app icon URL when it is null, resized to 768 by 1024.
					loader.loadBitmap(StringUtils.resizeImageUrl(useSecond ? url == null ? FeatureSwitch.appIconUrl : url : url == null ? FeatureSwitch.appIconUrl : url, 768, 1024),
							new BitmapLoadCallback() {

								@Override
								public void onLoaded(String url, Bitmap bm) {
									String path = null;
									if (bm != null) {

										// try 10 times
										int count = 0;
										// Polls the cache for the file up to 10 times, sleeping
										// 500 ms after each miss, so the post waits at most about
										// 5 seconds. After that it goes out with whatever path was
										// found, possibly null.
										while (count++ < 10) {
											path = ImageCache
													.getCachedFilePath(StringUtils.resizeImageUrl(useSecond ? sendUrl == null ? FeatureSwitch.appIconUrl : sendUrl : sendUrl == null ? FeatureSwitch.appIconUrl : sendUrl, 768, 1024));
											if (!TextUtils.isEmpty(path)) {
												break;
											}
											else {

												try {
													Thread.sleep(500);
												}
												catch (Exception e) {
												}
											}
										}

									}

									if (useSecond) {
										if (false == controller.isDestroyed()) {
											controller.cancelLoading();
											KTSNS.postStatus(activity, pluginName, snsName, text, desc, path, link, callback);
										}
									}
									else {
										if (false == controller.isDestroyed()) {
											controller.cancelLoading();
											KTSNS.postStatus(activity, pluginName, snsName, text, message, path, link, callback);
										}
									}

								}

								// A failed load is followed by onLoaded with a null bitmap, which posts with a null path.
								@Override
								public void onLoadFailed(String url) {
								}
							});
				}
			}
		}
		else if ("data".equals(imagePathType)) {
			if ("photo".equals(imageType) && sharePhoto) {
				String urlPath = StringUtils.resizeImageUrl(null, ImageConfig.photoWidth, ImageConfig.photoHeight);
				BitmapCaches.getSmallCache().loadBitmap(urlPath, new BitmapLoadCallback() {

					@Override
					public void onLoadFailed(String url) {
					}

					@Override
					public void onLoaded(String url, Bitmap bm) {
						if (bm == null) {
							bm = SysUtils.loadAppIcon(activity);
						}
						if (false == controller.isDestroyed()) {
							controller.cancelLoading();
							KTSNS.postStatus(activity, pluginName, snsName, text, desc, bm, link, callback);
						}
					}
				});
			}
			else {
				// The data form always loads the app icon at iconSize, even when an image URL was
				// given; only the body text depends on useAppIcon.
				BitmapCaches.getSmallCache().loadBitmap(StringUtils.resizeImageUrl(SNSAppIcon, ImageConfig.iconSize, ImageConfig.iconSize), new BitmapLoadCallback() {

					@Override
					public void onLoadFailed(String url) {
					}

					@Override
					public void onLoaded(String url, Bitmap bm) {
						// A missing bitmap falls back to the installed app's icon from
						// SysUtils.loadAppIcon.
						if (bm == null) {
							bm = SysUtils.loadAppIcon(activity);
						}
						if (useSecond) {
							if (false == controller.isDestroyed()) {
								controller.cancelLoading();
								KTSNS.postStatus(activity, pluginName, snsName, text, desc, bm, link, callback);
							}
						}
						else {
							if (false == controller.isDestroyed()) {
								controller.cancelLoading();
								KTSNS.postStatus(activity, pluginName, snsName, text, message, bm, link, callback);
							}
						}

					}
				});
			}
		}
	}
}
