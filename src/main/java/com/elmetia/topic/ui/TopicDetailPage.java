/*
 * Shows one topic with its replies in a pull-to-refresh list, with an optional share-reward bar
 * and vote-status bar above the topic card. onViewCreated binds the list and calls
 * loadTopicDetail. A successful load swaps the fetched topic into topicModel and keeps the
 * requested one in cachedTopic. setupListHeaders then rebuilds the headers, first downloading
 * reward icons when the topic offers a share reward and a sharing plugin exists, and always ends
 * by loading the first reply page; later pages come through requestData. Cells report taps through
 * onItemAction as integer codes, and NotificationCenter events adjust counts, toggle the reply
 * button or reload the topic.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cell.FeedItemCell;
import com.elmetia.cell.ImageGroupCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.GameReward;
import com.elmetia.model.ImageItem;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicReply;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.AnimIds;
import com.elmetia.ui.res.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.share.ShareParams;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.community.api.TopicApi;
import com.elmetia.ui.DialogUtils;
import com.elmetia.ui.UserCardView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PressFeedbackListener;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Topic detail page.
 */
public class TopicDetailPage extends ListPage implements OnItemActionListener {

	/**
	 * Static, so it is shared by every instance of the page; onDestroy sets it back to null.
	 */
	public static CheckBox selectBox;

	private Context context;

	private UserCardView topicHeader;

	private ListView replyList;
	private TextView replyButton;
	/**
	 * The topic being shown. It is null after a failed detail load or after onDestroy; most
	 * handlers read it without a check, so they rely on a successful load first.
	 */
	private Topic topicModel;
	/**
	 * Holds the topic that the last detail request was made with. loadTopicDetail falls back to it
	 * when topicModel is null, and the like and favorite handlers adjust its counts.
	 */
	private Topic cachedTopic;

	private boolean fromTopicList = false;
	private boolean initialized = false;
	/**
	 * Set by refresh(). The next detail failure or reply-page completion uses it to choose between
	 * ending the pull-refresh and cancelling the loading indicator, then clears it.
	 */
	private boolean refreshing;
	/**
	 * Reset to 0 on every reload and increased by each page's size; the request offset itself
	 * comes from getTotalCount().
	 */
	private int replyOffset;
	/**
	 * statusHeader and rewardHeader are both inflated from topic_header_bar. A null value means
	 * the bar is not in the list.
	 */
	private View statusHeader;
	private View rewardHeader;
	private boolean standaloneMode;
	/**
	 * True while a reply page request is in flight. It stops requestData from starting a second
	 * request for the same page.
	 */
	private boolean loadingReplies = false;
	/**
	 * Decided once in the constructor. It gates both the share button and the reward bar.
	 */
	private boolean shareSupported;

	/**
	 * createHeaderView reads topicModel.favorited, so params is expected to carry a Topic under
	 * "model".
	 */
	public TopicDetailPage(final Context context, final Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		this.context = context;

		this.topicModel = (Topic) params.get("model");
		// Both extras default to false when no intent is given.
		this.fromTopicList = intent != null?((boolean) intent.getBooleanExtra("from_topic_list", false)):false;
		this.standaloneMode = intent!=null && intent.getBooleanExtra("standalone-mode", false);

		// Region 0 maps to "China" and any other value to "International". Sharing counts as
		// supported when at least one plugin handles "postStatus".
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus",
				RegionHelper.getRegion() == 0 ? "China" : "International");
		this.shareSupported = plugins != null && !plugins.isEmpty();
	}

	/**
	 * Nulling the field makes showRewardHeader inflate a new bar and add it to the list again next
	 * time.
	 */
	private void removeRewardHeader() {
		if (rewardHeader != null) {
			ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
			listView.removeHeaderView(rewardHeader);
			rewardHeader = null;
		}
	}

	/**
	 * Setup status header.
	 */
	private void showStatusHeader() {
		// style 1: vote topic, style 0: normal topic
		if (topicModel.style == 1) {
			// A vote topic gets no bar without options or with a duration of zero or less. A
			// normal topic never gets one, and any other style value goes on to build the bar.
			if (topicModel.styleOpts == null || topicModel.styleOpts.duration <= 0) {
				removeStatusHeader();
				return;
			}
		} else if (topicModel.style == 0) {
			removeStatusHeader();
			return;
		}
		Activity activity = (Activity) getActivityContext();
		boolean headerExisted;
		// headerExisted records whether the view is already in the list, so the end of the method
		// adds it only once.
		if (statusHeader == null) {
			statusHeader = activity.getLayoutInflater().inflate(LayoutIds.topic_header_bar, null);
			headerExisted = false;
		} else {
			headerExisted = true;
		}

		// The tips and "more" texts are hidden, leaving only the vote icon, the vote count and the
		// countdown.
		TextView rewardTips = (TextView) statusHeader.findViewById(IdRes.header_tips);
		rewardTips.setVisibility(View.GONE);
		TextView rewardMore = (TextView) statusHeader.findViewById(IdRes.header_more);
		rewardMore.setVisibility(View.GONE);

		ImageView icon = (ImageView) statusHeader.findViewById(IdRes.header_icon);
		icon.setImageResource(DrawableIds.vote_icon);
		icon.setBackgroundResource(ColorIds.vote_icon_background);

		KTCompoundText desc = (KTCompoundText) statusHeader.findViewById(IdRes.header_desc);
		// styleValue is turned into a string, passed through StringUtils.formatNumber and placed
		// into vote_count_format. updateRewardCount repeats this after a vote.
		desc.setText(String.format(StringUtils.format(AppContext.getContext().getString(StringIds.vote_count_format),
				new Object[] { StringUtils.formatNumber(topicModel.styleValue + "", 3) })));
		TextView coutdown = (TextView) statusHeader.findViewById(IdRes.header_countdown);
		String rewardFormat = getActivityContext().getResources().getString(StringIds.countdown_prefix) + " ";
		long time = topicModel.styleOpts.duration;
		String rewardExpiredTime = Tools.formatTime(time);
		// The countdown shows only for a non-negative duration that Tools.formatTime can render.
		// Otherwise it becomes INVISIBLE, which keeps its space in the bar.
		if ((time >= 0) && (rewardExpiredTime != null)) {
			coutdown.setVisibility(View.VISIBLE);
			coutdown.setText(rewardFormat + rewardExpiredTime);
		} else {
			coutdown.setVisibility(View.INVISIBLE);
		}

		if (!headerExisted) {
			ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
			listView.addHeaderView(statusHeader);
		}
	}

	private void removeStatusHeader() {
		if (statusHeader != null) {
			ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
			listView.removeHeaderView(statusHeader);
			statusHeader = null;
		}
	}

	/*-*********************************************************************/
	/*                              Data                                   */
	/*-*********************************************************************/
	/**
	 * Loads topic detail information.
	 */
	private void loadTopicDetail() {
		// After a failed load topicModel is null, so the request uses cachedTopic's id. When both
		// are null, no request is made.
		final Topic target = topicModel != null ? topicModel : cachedTopic;
		if (target != null) {
			int requestId = TopicApi.getTopicDetail(target.topicId, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result, Object error) {
					// The page may have been detached while the request ran; touching its views
					// then is skipped.
					if (isDetached()) {
						return;
					}

					if (successful) {
						/** Cache the old topic data */
						cachedTopic = target;
						// The response object becomes the shown topic, and the object it was
						// requested with moves to cachedTopic.
						topicModel = (Topic) result;

						/** Create or reuse list header */
						setupListHeaders(getContentView());

						// No animation here: the favorite item only takes on the loaded state
						// silently.
						updateFavoriteState(false);

						/** Load topic header */
						topicHeader.setData(topicModel);

						/** Show reply button unless the topic is locked */
						showReplyButton();
					} else {
						/** Stop pull-refresh and progress animation */
						PullRefreshView refreshView = (PullRefreshView) getContentView().findViewById(IdRes.pullRefreshView);
						// On failure no reply page follows, so this branch must itself end the
						// pull-refresh or the loading indicator.
						refreshView.onRefreshComplete();
						if (refreshing) {
							refreshing = false;
						} else {
							cancelLoading();
						}
						revealContent();

						// After a failed load topicModel is null. The last known topic stays in
						// cachedTopic, so later refresh, login or new-reply events can still reload
						// the page.
						if (topicModel != null) {
							cachedTopic = topicModel;
						}
						topicModel = null;

						KTError err = (KTError) error;
						// the topic no longer exists
						if (err.code == 150103) {
							// Takes out every header and installs an empty adapter, so the page
							// shows only its footer.
							clearReplies();
						}

						/** Show error message */
						PageUtils.showError(error);
					}
				}
			});
			addRequestTag(requestId);
		}
	}

	/**
	 * Hides and disables the reply button, removes all three headers and nulls their fields, then
	 * installs an empty adapter. Because topicHeader becomes null, the next successful load builds
	 * a new UserCardView.
	 */
	private void clearReplies() {
		if (replyButton != null) {
			replyButton.setEnabled(false);
			replyButton.setVisibility(View.GONE);
		}

		ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
		if (topicHeader != null && topicHeader.getRootView() != null) {
			listView.removeHeaderView(topicHeader.getRootView());
			topicHeader = null;
		}
		if (statusHeader != null) {
			listView.removeHeaderView(statusHeader);
			statusHeader = null;
		}
		if (rewardHeader != null) {
			listView.removeHeaderView(rewardHeader);
			rewardHeader = null;
		}
		listView.setAdapter(new ItemAdapter((Activity) getActivityContext(), listView, null));

		/** Show footer */
		showFooterState(0);
	}

	/**
	 * Loads the next page of replies, starting at the current total count.
	 */
	private void loadReplies() {
		final int offset = getTotalCount();
		// Requests 10 replies from offset. The same offset goes to showReplies, where
		// isEmptyPage(offset) decides between replacing and appending. For example, the first call
		// has offset 0 and creates a new adapter; after 10 replies the next call asks from offset
		// 10 and appends.
		int requestId = TopicApi.getReplyList(topicModel.topicId, offset, 10, 0,
				0, getNextCursor(), new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result,
							Object error) {
						/** Stop pull-refresh */
						if (refreshing) {
							refreshing = false;
						} else {
							cancelLoading();
						}
						PullRefreshView refreshView = (PullRefreshView) getContentView().findViewById(IdRes.pullRefreshView);
						refreshView.onRefreshComplete();

						TopicReplyPagination pagination = null;
						/** Parse return message */
						if (successful) {
							pagination = (TopicReplyPagination) result;
							ArrayList<ItemModel> list = pagination.getItems();
							// Accumulates across pages; reloads reset it to 0.
							replyOffset = replyOffset + list.size();

							/** Show list. */
							showReplies(list, offset);

							// hide reply button on locked topics
							if (topicModel.locked) {
								replyButton.setVisibility(View.GONE);
							}

							showContent();
						} else {
							/** Error message */
							StringUtils.showToast(((KTError) error).description);
							revealContent();
						}

						/** Start the reward hint animation shortly */
						Handler handler = getHandler();
						Message msg = handler.obtainMessage(1, 0, 0);
						handler.sendMessageDelayed(msg, 300);

						// On failure pagination stays null and the second argument is true. 10
						// matches the page size requested above.
						applyData(pagination, successful == true ? false : true, 10);

						// Cleared last, so requestData can start the next page only
						// after this one is fully applied.
						loadingReplies = false;
					}
				});
		addRequestTag(requestId);
	}

	@Override
	protected void requestData() {
		// After a failed detail load there is no topic to page; the detail is loaded again.
		if (topicModel == null) {
			refresh();
			return;
		}
		// During a pull-refresh the refresh animation stands in for the loading indicator.
		if (!refreshing) {
			scheduleLoadingDefault();
		}
		// A call made while a page is still loading only schedules the indicator; no second
		// request starts.
		if (!loadingReplies) {
			loadingReplies = true;
			loadReplies();
		}
	}

	/*-*********************************************************************/
	/*                            User Interface                           */
	/*-*********************************************************************/
	@Override
	protected View createHeaderView(Context context) {
		Activity activity = (Activity) context;

		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(StringIds.topic_detail_title);

		options.showBackButton = true;
		options.showCloseButton = standaloneMode;
		// item id 1 is looked up again in updateFavoriteState()
		options.addItemWithId(DrawableIds.favorite_icon, new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (topicModel == null) {
					StringUtils.showToast(StringIds.topic_not_loaded);
				} else if (topicModel.favorited) {
					TopicActions.unfavoriteTopic(getActivityContext(), topicModel, TopicDetailPage.this);
				} else {
					TopicActions.favoriteTopic(getActivityContext(), topicModel, TopicDetailPage.this);
				}
			}
		}, 1, topicModel.favorited);
		if (shareSupported) {
			options.addItem(DrawableIds.share_icon, new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					if (topicModel == null) {
						StringUtils.showToast(StringIds.topic_not_loaded);
					} else if (!Tools.isFastClick()) {
						shareTopic();
					}
				}
			});
		}

		View titleView = DialogViews.buildView(context, this, options);
		return titleView;
	}

	/**
	 * Fills ShareParams from the topic's share fields and opens the share picker as a popup at the
	 * top-right of the page's inner view. The reward bar's click also leads here.
	 */
	private void shareTopic() {
		/** Share content to SNS */
		ShareParams params = new ShareParams();
		String appName = FeatureSwitch.appName;
		String shareText = StringUtils.format(getActivityContext().getString(StringIds.share_text_format),
				new Object[] { appName });
		params.description = topicModel.content;
		params.statusText = shareText;
		params.link = topicModel.shareUrl;
		params.startEvent = "elmetia_sns_share_click";
		params.successEvent = "elmetia_sns_share_success";
		params.title = topicModel.shareTitle;
		params.defaultDescription = topicModel.shareSummary;
		// Only a topic with a shareReward reports the share; it also gets the reporting callback
		// below.
		params.requestReward = topicModel.shareReward != null;
		params.inviteFriends = false;
		params.shareId = String.valueOf(topicModel.topicId);
		ArrayList<String> images = topicModel.images;
		if (images != null && !images.isEmpty()) {
			// Only the first topic image is offered as the share image.
			params.imageUrl = images.get(0);
		}

		PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
		popupParams.anchor = getInnerView();
		// Offsetting by the anchor's full width places the popup at its right edge, together with
		// the RIGHT | TOP gravity.
		popupParams.offsetX = popupParams.anchor.getWidth();
		popupParams.gravity = Gravity.RIGHT | Gravity.TOP;
		popupParams.themeMode = 1;

		/**
		 * callback is only needed when sharing may give a reward
		 */
		if (topicModel.shareReward != null) {
			// After a successful share, the share is reported with GameApi.reportShared. With a
			// reward, the bar is removed, RewardListPage opens with the GameReward as "model", and
			// the reward message is marked read. Without a reward, a toast shows and the bar is
			// dropped anyway. A plugin failure is ignored.
			params.callback = new KTPluginExecutor.Callback() {

				@Override
				public void onExecutionSuccess(Object result) {

					/** Report user has shared this post out */
					int requestTag = GameApi.reportShared(String.valueOf(topicModel.topicId),
							new KTNetRequestListener() {

								@Override
								public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result,
										Object error) {
									if (successful) {
										GameReward rewardModel = (GameReward) result;

										if (rewardModel.hasReward) {
											removeRewardHeader();

											/*
											 * reward data need show in
											 * RewardListPage, so put into
											 * params here
											 */
											HashMap<String, Object> params = new HashMap<String, Object>();
											params.put("model", rewardModel);
											RewardListPage rewardPage = new RewardListPage(getActivityContext(),null, params);
											TopicDetailPage.this.openControllerFrom(getActivityContext(), rewardPage);
											GameApi.readMessages(rewardModel.msgId, null);
										} else {
											StringUtils.showToast(StringIds.share_no_reward);
											// no reward given, drop the reward bar anyway
											removeRewardHeader();
										}

									} else {
										PageUtils.showError(error);
									}
								}
							});
					addRequestTag(requestTag);
				}

				@Override
				public void onExecutionFailure(KTPluginError error) {
				}
			};
		}
		/** Open Share dialog page */
		applyPopupBounds(popupParams);
		// The picker is shown on the Activity that AppContext returns, not on this page's own
		// context.
		SnsShareUtils.showSharePicker(this, (Activity) AppContext.getContext(), params, popupParams);

	}

	private void updateRewardCount() {
		// Expects statusHeader to exist, which holds only for a topic whose status bar was built.
		KTCompoundText desc = (KTCompoundText) statusHeader.findViewById(IdRes.header_desc);
		desc.setText(String.format(StringUtils.format(AppContext.getContext().getString(StringIds.vote_count_format),
				new Object[] { StringUtils.formatNumber(topicModel.styleValue + "", 3) })));
	}

	private void updateFavoriteState(boolean animate) {
		// 1 is the id given to the favorite item in createHeaderView.
		View favoriteItem = getInnerView().findViewById(1);
		// The view changes only when its state differs from topicModel.favorited, so a repeated
		// event does not replay the animation.
		if (favoriteItem.isSelected() != topicModel.favorited) {
			favoriteItem.setSelected(topicModel.favorited);
			if (animate) {
				favoriteItem.startAnimation(AnimationUtils.loadAnimation(getActivityContext(), AnimIds.favorite_toggle));
			}
		}
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		/** Get views */
		replyList = (ListView) contentView.findViewById(IdRes.reply_list);
		replyButton = (TextView) contentView.findViewById(IdRes.reply_button);

		/** Bind to list */
		bindList(replyList);

		/** Get detail data */
		loadTopicDetail();
	}

	@Override
	public void onButtonClick(View view) {
		/** Write a new reply */
		if (view.getId() == IdRes.reply_button && PageUtils.tryLogin(this)) {
			// kt.createdreply is observed only once the user opens the composer from here, so only
			// then does a new reply reload this page.
			NotificationCenter.addObserver(this, "kt.createdreply");

			Context context = getActivityContext();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", topicModel);

			Intent intent = new Intent();
			intent.putExtra("action", 1);
			// ComposePage gets "action" 1 in its intent and the topic as "model".
			openControllerFrom(context, new ComposePage(context, intent, params));
		}
	}

	/**
	 * The callback method of notification center.
	 * 
	 * @param msg
	 */
	@Override
	protected void onNotification(EventMessage msg) {
		super.onNotification(msg);

		if (msg.matches("kt.createdreply")) {
			// Reloading the detail rebuilds the headers and restarts the replies from the first
			// page.
			replyOffset = 0;
			loadTopicDetail();
		} else if (msg.matches("kt.deletedtopic")) {
			enterPage(getActivityContext());
		} else if (msg.matches("kt.scrollup")) {
			// Scrolling up slides the reply button out. fillAfter keeps it off-screen, and it is
			// disabled at the end of the animation so the hidden button takes no taps.
			if (topicModel != null && !topicModel.locked) {
				if (replyButton != null) {
					Animation upAnim = AnimationUtils.loadAnimation(getActivityContext(), AnimIds.slide_out);
					upAnim.setFillAfter(true);
					upAnim.setInterpolator(new OvershootInterpolator());
					upAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (replyButton != null) {
								replyButton.setEnabled(false);
							}
						}
					});
					replyButton.startAnimation(upAnim);
				}
			}
		} else if (msg.matches("kt.scrolldown")) {
			// Scrolling down reverses this: the button is enabled and made visible as the slide-in
			// starts.
			if (topicModel != null && !topicModel.locked) {
				if (replyButton != null) {
					Animation downAnim = AnimationUtils.loadAnimation(getActivityContext(), AnimIds.slide_in);
					downAnim.setInterpolator(new OvershootInterpolator());
					downAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							if (replyButton != null) {
								replyButton.setEnabled(true);
								replyButton.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (replyButton == null) {

							}
						}
					});
					replyButton.startAnimation(downAnim);
				}
			}
		} else if (msg.matches("kt.likedtopic")) {
			if (cachedTopic != null) {
				// Counts are changed on cachedTopic, then the topic card is asked to redraw with
				// event 1.
				cachedTopic.likeCount++;
				cachedTopic.liked = true;
			}
			if (!isDetached() && topicHeader != null) {
				topicHeader.handleEvent(1, 0, null);
			}
		} else if (msg.matches("kt.unlikedtopic")) {
			if (cachedTopic != null) {
				cachedTopic.likeCount--;
				cachedTopic.liked = false;
			}
			if (!isDetached() && topicHeader != null) {
				topicHeader.handleEvent(1, 0, null);
			}
		} else if (msg.matches("kt.favoritedtopic")) {
			if (cachedTopic != null) {
				cachedTopic.favoriteCount++;
				cachedTopic.favorited = true;
			}
			updateFavoriteState(true);
		} else if (msg.matches("kt.unfavoritedtopic")) {
			if (cachedTopic != null) {
				cachedTopic.favoriteCount--;
				cachedTopic.favorited = false;
			}
			updateFavoriteState(true);
		} else if (msg.matches("kt.login")) {
			// Logging in reloads the whole topic, headers and first reply page included.
			loadTopicDetail();
		}
	}

	/**
	 * Called after a reply is deleted on the server. It expects topicModel, cachedTopic and
	 * topicHeader to be non-null, since it decrements both reply counts and updates the card
	 * before taking the cell out of the adapter.
	 */
	public void removeReplyItem(BaseCell feedItemCell) {
		NotificationCenter.addObserver(this, "kt.deletedreply");

		replyOffset = 0;
		topicModel.replyCount--;
		cachedTopic.replyCount--;

		topicHeader.updateContent(true);

		ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
		ItemAdapter adapter = ItemAdapter.from(listView);
		adapter.removeItem(feedItemCell);
		adapter.refresh();
	}

	/*-*********************************************************************/
	/*                             Item actions                            */
	/*-*********************************************************************/
	@Override
	public void onItemAction(final BaseCell cell, int action, final Object data) {
		// Codes 0 to 6 come from reply cells, and codes from 1001 up come from the topic card;
		// unknown codes are ignored.
		switch (action) {

		case 0: // report reply
			reportReply((TopicReply) data);
			break;
		case 1: // delete reply
			deleteReply(cell, (TopicReply) data);
			break;
		case 2: // like reply
			praiseReply(cell, (TopicReply) data);
			break;
		case 3:
		case 1005:
			PageUtils.showModelPage(this, data);
			break;
		case 4: { // open image
			// Wraps the image code in an ImageItem and opens the gallery in preview mode with that
			// one image; case 1009 does the same for topic images.
			ImageItem imageItem = new ImageItem();
			imageItem.code = (String) data;
			Intent intent = new Intent();
			HashMap<String, Object> params = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			params.put("image_single_url", imageItem);
			PageUtils.showImageGallery(intent, params, this);
		}
			break;
		case 5: // unlike reply
			unpraiseReply(cell, (TopicReply) data);
			break;
		case 6: { // more options of a reply
			// Anchors the popup at the more_button inside the list row that shows this cell.
			View anchor = PageUtils.findItemView((ListView) getContentView().findViewById(IdRes.reply_list), cell).findViewById(
					IdRes.more_button);
			PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
			popupParams.anchor = anchor;
			popupParams.gravity = Gravity.RIGHT | Gravity.TOP;
			popupParams.menu = new ActivityMenu(getActivityContext());
			Activity activity = (Activity) getActivityContext();
			activity.getMenuInflater().inflate(MenuIds.reply_more, popupParams.menu);
			// Only the reply's own creator keeps the delete entry; everyone else sees just report.
			if (!((TopicReply) data).creator.isCurrentUser()) {
				popupParams.menu.removeItem(IdRes.menu_delete);
			}
			popupParams.dismissCallback = new MenuPopup.Listener() {

				@Override
				public void onMenuDismissed(MenuPopup menu) {
				}

				@Override
				public void onItemSelected(MenuPopup menu, MenuItem item) {
					int itemId = item.getItemId();
					if (itemId == IdRes.menu_report) {
						reportReply((TopicReply) data);
					} else if (itemId == IdRes.menu_delete) {
						deleteReply(cell, (TopicReply) data);
					}
				}
			};
			showPopupMenu(popupParams);
		}
			break;
		case 1001:
			TopicActions.deleteTopic(getActivityContext(), (Topic) data, this);
			break;
		case 1002:
			TopicActions.reportTopic(getActivityContext(), (Topic) data, this);
			break;
		case 1003:
			TopicActions.likeTopic(getActivityContext(), (Topic) data, this);
			break;
		case 1004:
			TopicActions.unlikeTopic(getActivityContext(), (Topic) data, this);
			break;
		case 1008: { // more options of the topic
			View anchor = getContentView().findViewById(IdRes.more_button);
			PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
			popupParams.anchor = anchor;
			popupParams.gravity = Gravity.RIGHT | Gravity.TOP;
			popupParams.menu = new ActivityMenu(getActivityContext());
			Activity activity = (Activity) getActivityContext();
			// The topic menu reuses the reply menu resource, and delete is removed unless the
			// current user created the topic.
			activity.getMenuInflater().inflate(MenuIds.reply_more, popupParams.menu);
			if (!((Topic) data).creator.isCurrentUser()) {
				popupParams.menu.removeItem(IdRes.menu_delete);
			}
			popupParams.dismissCallback = new MenuPopup.Listener() {

				@Override
				public void onMenuDismissed(MenuPopup menu) {
				}

				@Override
				public void onItemSelected(MenuPopup menu, MenuItem item) {
					int itemId = item.getItemId();
					if (itemId == IdRes.menu_report) {
						TopicActions.reportTopic(getActivityContext(), (Topic) data, TopicDetailPage.this);
					} else if (itemId == IdRes.menu_delete) {
						TopicActions.deleteTopic(getActivityContext(), (Topic) data, TopicDetailPage.this);
					}
				}
			};
			showPopupMenu(popupParams);
		}
			break;
		case 1009: {
			ImageItem imageItem = new ImageItem();
			imageItem.code = (String) data;
			Intent intent = new Intent();
			HashMap<String, Object> params = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			params.put("image_single_url", imageItem);
			PageUtils.showImageGallery(intent, params, this);

		}
			break;
		case 1010: // vote
			// Voting requires login. If login is not available, nothing else happens.
			if (!PageUtils.tryLogin(this)) {
				break;
			}
			// Further image-group clicks are suppressed and the submit button is disabled before
			// the request goes out.
			ImageGroupCell.suppressClicks = true;
			topicHeader.submitButton.setEnabled(false);
			TopicApi.voteTopic(topicModel.topicId + "", (String) data, new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result, Object error) {
					if (isDetached()) {
						return;
					}
					if (successful) {
						// On success the local vote count goes up by one, the card gets event 2
						// with 1 and the result, and the status bar text is rewritten. On failure
						// the card gets event 2 with 0 and the error.
						topicModel.styleValue++;
						topicHeader.handleEvent(2, 1, result);
						updateRewardCount();

					} else {
						topicHeader.handleEvent(2, 0, error);

					}

				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * After login, opens ReportPage with the reply id as "reportId" and "reportTopicReply" as
	 * "type".
	 */
	private void reportReply(TopicReply reply) {
		if (!PageUtils.tryLogin(this)) {
			return;
		}

		Context context = getActivityContext();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reply.replyId);
		params.put("type", "reportTopicReply");

		ReportPage reportPage = new ReportPage(getActivityContext(), null, params);
		openControllerFrom(getActivityContext(), reportPage);
	}

	private void praiseReply(final BaseCell cell, final TopicReply reply) {
		if (!PageUtils.tryLogin(this))
			return;
		int requestId = TopicApi.likeReply(reply.replyId, reply.topicId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result, Object error) {
				// The reply's count and liked flag change only after the server confirms, then the
				// cell redraws with event 2.
				if (successful) {
					reply.likeCount++;
					reply.liked = 1;
					cell.handleEvent(2, 0, null);
				} else {
					StringUtils.showToast(((KTError) error).description);
				}
			}
		});
		addRequestTag(requestId);
	}

	private void unpraiseReply(final BaseCell cell, final TopicReply reply) {
		if (!PageUtils.tryLogin(this))
			return;
		int requestId = TopicApi.unlikeReply(reply.replyId, reply.topicId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result, Object error) {
				// Unlike praiseReply, this completion also cancels the loading indicator.
				cancelLoading();
				if (successful) {
					reply.likeCount--;
					reply.liked = 0;
					cell.handleEvent(3, 0, null);
				} else {
					StringUtils.showToast(((KTError) error).description);
				}
			}
		});
		addRequestTag(requestId);
	}

	/**
	 * images runs parallel to topicModel.shareReward.rewards: entry i is the downloaded icon of
	 * reward i, or null. The first non-null icon replaces the bar's default icon.
	 */
	private void showRewardHeader(String[] reward, Bitmap[] images) {
		Activity activity = (Activity) getActivityContext();
		boolean headerExisted;
		if (rewardHeader == null) {
			rewardHeader = activity.getLayoutInflater().inflate(LayoutIds.topic_header_bar, null);
			headerExisted = false;
		} else {
			headerExisted = true;
		}
		int size = topicModel.shareReward.rewards.size();
		/*
		 * find first valid image to set to icon, otherwise default icon image
		 * is used
		 */
		Bitmap coin = null;
		for (int i = 0; i < size; i++) {
			if (images[i] != null) {
				coin = images[i];
				break;
			}
		}
		if (coin != null) {
			ImageView icon = (ImageView) rewardHeader.findViewById(IdRes.header_icon);
			icon.setImageBitmap(coin);
		}
		StringBuilder builder = new StringBuilder();
		builder.append(activity.getString(StringIds.share_reward_prefix));
		HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
		for (int i = 0; i < size; i++) {
			if (images[i] != null) {
				// Each reward with an icon gets a placeholder key, the sum of i and the current
				// time in milliseconds, written into the text and mapped to the bitmap for
				// KTCompoundText. With time T, a reward 0 named Gold worth 5 gives the prefix,
				// then T, then "Goldx5", with ", " between entries.
				String key = String.valueOf(i + System.currentTimeMillis());
				builder.append(key);
				imageMap.put(key, images[i]);
			}
			KTRewardItem item = (KTRewardItem) topicModel.shareReward.rewards.get(i);
			builder.append(item.getName()).append("x").append(item.getValue());
			if (i < size - 1) {
				builder.append(", ");
			}
		}
		KTCompoundText desc = (KTCompoundText) rewardHeader.findViewById(IdRes.header_desc);
		desc.setImages(imageMap);
		desc.setText(builder.toString());

		TextView coutdown = (TextView) rewardHeader.findViewById(IdRes.header_countdown);
		String rewardFormat = getActivityContext().getResources().getString(StringIds.countdown_prefix) + " ";
		// Same countdown rule as the status bar, but using the share reward's duration.
		long time = topicModel.shareReward.duration;
		String rewardExpiredTime = Tools.formatTime(time);

		if ((time >= 0) && (rewardExpiredTime != null)) {
			coutdown.setVisibility(View.VISIBLE);
			coutdown.setText(rewardFormat + rewardExpiredTime);
		} else {
			coutdown.setVisibility(View.INVISIBLE);
		}

		// Listeners are attached and the bar is added only when it was newly inflated. Tapping it
		// opens sharing.
		if (!headerExisted) {
			rewardHeader.setOnTouchListener(new PressFeedbackListener());
			rewardHeader.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					shareTopic();
				}
			});
			ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
			listView.addHeaderView(rewardHeader);
		}
	}

	private void showReplies(ArrayList<ItemModel> modelList, int offset) {
		Activity activity = (Activity) getActivityContext();
		// A null list is handled as an empty page.
		int listSize = modelList == null ? 0 : modelList.size();
		ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
		for (int i = 0; i < listSize; i++) {
			TopicReply model = (TopicReply) modelList.get(i);
			FeedItemCell c = new FeedItemCell(this, model);
			cells.add(c);
		}

		ListView listView = (ListView) getContentView().findViewById(IdRes.reply_list);
		if (!isEmptyPage(offset)) {
			// Once headers exist, ListView wraps the adapter in a HeaderViewListAdapter, so the
			// ItemAdapter is unwrapped to append. For the first page a new adapter replaces
			// everything.
			ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
			adapter.addItems(cells);
			adapter.refresh();
		} else {
			listView.setAdapter(new ItemAdapter(activity, listView, cells));
		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { IdRes.reply_button };
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { IdRes.reply_list };
	}

	@Override
	protected int[] getFooterTextIds() {
		return new int[] { StringIds.list_footer_empty, StringIds.list_footer_more };
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topic_detail_page;
	}

	@Override
	protected ListView getListView() {
		return (ListView) getContentView().findViewById(IdRes.reply_list);
	}

	@Override
	public void onDestroy(Context context) {
		/** Clean up all references here! */
		topicModel = null;
		topicHeader = null;
		selectBox = null;

		super.onDestroy(context);
	}

	@Override
	public void refresh() {
		super.refresh();

		/** Do pull-refresh */
		refreshing = true;
		replyOffset = 0;
		// Reloading the detail also rebuilds headers and starts the replies from the first page.
		loadTopicDetail();
	}

	@Override
	public void showContent() {
		// Runs after every successful reply page, so these observers are registered again each
		// time.
		super.showContent();

		/** Register for notifications */
		NotificationCenter.addObserver(this, "kt.deletedtopic");
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
		NotificationCenter.addObserver(this, "kt.likedtopic");
		NotificationCenter.addObserver(this, "kt.unlikedtopic");
		NotificationCenter.addObserver(this, "kt.favoritedtopic");
		NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(this, "kt.login");
	}

	private void setupListHeaders(View contentView) {
		/** Create header */
		Activity activity = (Activity) getActivityContext();
		// The topic card is built once and reused across reloads; clearReplies is the only place
		// here that drops it.
		if (topicHeader == null) {
			topicHeader = new UserCardView(topicModel, this);
			topicHeader.reloadImages();
		}
		final ListView listView = (ListView) contentView.findViewById(IdRes.reply_list);
		// The reward branch waits for the icons, resized to thumbnail size and cached in the small
		// cache, before adding any header.
		if (topicModel.shareReward != null && shareSupported) {
			final int size = topicModel.shareReward.rewards.size();
			String[] urls = new String[size];
			for (int i = 0; i < size; i++) {
				String icon = ((KTRewardItem) topicModel.shareReward.rewards.get(i)).getIcon();
				icon = StringUtils.resizeImageUrl(icon, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
				urls[i] = icon;
			}
			BitmapUtil.batchDownload(urls, BitmapCaches.getSmallCache(), new BatchDownloadListener() {

				@Override
				public void onDownloadFailed(String[] urls) {
					// A failed download still shows the bar, passing one null bitmap per reward so
					// the default icon is used.
					onDownloadComplete(urls, new Bitmap[size]);
				}

				@Override
				public void onDownloadComplete(String[] urls, Bitmap[] images) {
					if (isDetached()) {
						return;
					}
					// The status bar is removed before the reward bar is added and then re-added.
					// For newly added headers the list order is reward bar, status bar, then the
					// topic card, which is added last and made unselectable.
					removeStatusHeader();
					showRewardHeader(urls, images);
					showStatusHeader();
					listView.removeHeaderView(topicHeader.getRootView());
					listView.addHeaderView(topicHeader.getRootView(), null, false);
					replyOffset = 0;
					// Paging is reset and the first reply page loaded in both branches, after the
					// headers are in place.
					resetPaging();
					loadReplies();
				}

			});
		} else {
			// Without a reward, the reward bar is taken out of the list. The status bar is then
			// shown, and the topic card is removed and re-added so it ends up as the last,
			// unselectable header.
			listView.removeHeaderView(topicHeader.getRootView());
			if (rewardHeader != null)
				listView.removeHeaderView(rewardHeader);
			showStatusHeader();
			listView.removeHeaderView(topicHeader.getRootView());
			listView.addHeaderView(topicHeader.getRootView(), null, false);
			replyOffset = 0;
			resetPaging();
			loadReplies();
		}
	}

	private void deleteReply(final BaseCell cell, final TopicReply reply) {
		if (!PageUtils.tryLogin(this)) {
			return;
		}

		final Context context = getActivityContext();
		// Asks for confirmation first. On confirm, the loading indicator runs while the delete
		// request is pending.
		DialogUtils.showSimpleAlert(context,null, context.getString(StringIds.delete_reply_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				scheduleLoadingDefault();
				int requestId = TopicApi.deleteReply(reply.topicId, reply.replyId, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean successful, Object result,
							Object error) {
						cancelLoading();
						if (successful) {
							// On success the cell is removed locally and kt.deletedreply is posted
							// with the reply as its data.
							removeReplyItem(cell);
							EventMessage msg = new EventMessage("kt.deletedreply");
							msg.data = reply;
							NotificationCenter.postNotification(msg);
						} else {
							StringUtils.showToast(((KTError) error).description);
						}
					}
				});
				addRequestTag(requestId);
			}
		}, true);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 is the delayed reward hint sent by loadReplies; every message is still passed
		// to the base class.
		switch (msg.what) {
		case 1:
			if (rewardHeader != null) {
				Animation animStar = AnimationUtils.loadAnimation(rewardHeader.getContext(), AnimIds.reward_hint);
				TextView rewardMore = (TextView) rewardHeader.findViewById(IdRes.header_more);
				rewardMore.startAnimation(animStar);
			}
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	private void showReplyButton() {
		// A locked topic hides the button. Otherwise the button slides in and is enabled as the
		// animation starts.
		if (!topicModel.locked) {
			replyButton.setVisibility(View.VISIBLE);
			Animation downAnim = AnimationUtils.loadAnimation(getActivityContext(), AnimIds.slide_in);
			downAnim.setInterpolator(new OvershootInterpolator());
			downAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (replyButton != null) {
						replyButton.setEnabled(true);
						replyButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			replyButton.startAnimation(downAnim);
		} else {
			replyButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);

		// Scroll events are observed only while the page is resumed; onResume registers them
		// again.
		NotificationCenter.removeObserver(this,"kt.scrollup");
		NotificationCenter.removeObserver(this,"kt.scrolldown");
	}


	@Override
	public void onResume(Context context) {
		super.onResume(context);

		/** Listen for scrolling again */
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
	}

}
