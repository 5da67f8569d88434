/*
 * Shows a profile screen for either the logged-in user or another user: avatar, nickname, gender,
 * signature, counts, a friend button and a horizontal strip of games. The constructor subscribes
 * to notifications; onViewCreated shows the loading state and calls setupViews, which finds the
 * views, writes the labels and starts loadUserInfo. A successful profile reply replaces userModel
 * (and the login user for the own profile), then refreshViews redraws the header, resolves the
 * friend state and calls requestData to fill the game strip through setTopics. getUser is the
 * shared source of user data, and later notifications refetch the profile, shift counts or redraw
 * parts of the header.
 */
package com.elmetia.likes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.RoundAvatarItemCell;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.friend.nearby.NearbyFriendAddController;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.FriendshipInfo;
import com.elmetia.model.GameItem;
import com.elmetia.model.ImageItem;
import com.elmetia.model.ItemModel;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.DialogUtils;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * A ListPage whose getListView returns null; the only list on screen is the horizontal game strip
 * filled by setTopics.
 */
public class UserProfilePage extends ListPage implements Observer {

	/**
	 * Profile of the viewed user, taken from the "model" extra and replaced by every successful
	 * profile load. The topic and favorite counts are read from this field even on the own
	 * profile.
	 */
	private CheckableItem userModel;
	private ImageView avatarView;
	private TextView nameView;

	private View likeButton;

	private TextView likeCountView;

	/**
	 * Read once from the "is_myprofile" intent extra and false without an intent; it picks the
	 * layout, the header, the observed events and where getUser reads from.
	 */
	private boolean isMyProfile;
	/**
	 * Static, so it is shared by all instances; this page only ever clears it, when the own
	 * profile opens the follow list.
	 */
	public static boolean needRefresh = false;

	private AdapterView.OnItemClickListener itemClickListener;

	private HorizontalListView horizontalList;

	private ImageView genderView;

	private View signatureLayout;

	private TextView signatureView;

	private View topicButton;

	private TextView topicCountView;

	/**
	 * extra supplies the viewed user under the "model" key; the intent only carries the
	 * own-profile flag.
	 */
	public UserProfilePage(Context context, Intent intent, HashMap<String, Object> extra) {
		super(context, intent);
		userModel = (CheckableItem) extra.get("model");
		if (intent != null) {
			isMyProfile = intent.getBooleanExtra("is_myprofile", false);
		} else {
			isMyProfile = false;
		}

		// Login changes are observed for both kinds of profile: onNotification reloads the own
		// profile, or recomputes the friend button for another user.
		NotificationCenter.addObserver(this, "kt.loginstatus.changed");

		if (isMyProfile) {
			// Bind events are subscribed only while the matching field is still empty; either
			// event triggers onRefresh.
			if(TextUtils.isEmpty(getUser().email)){
				NotificationCenter.addObserver(this, "kt.email.bind");
			}
			if(TextUtils.isEmpty(getUser().phoneNumber)){
				NotificationCenter.addObserver(this, "kt.phone.bind");
			}
			NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
			NotificationCenter.addObserver(this, "kt.nickname.changed");
			NotificationCenter.addObserver(this, "kt.gender.changed");
			NotificationCenter.addObserver(this, "kt.avatar.changed");
			// Deleted topics and replies refetch the profile, while favorite events only move
			// userModel.favoriteCount by one.
			if (AppConfig.socialEnabled) {
				NotificationCenter.addObserver(this, "kt.deletedtopic");
				NotificationCenter.addObserver(this, "kt.deletedreply");
				NotificationCenter.addObserver(this, "kt.favoritedtopic");
				NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
			}
		} else {
			// A view of someone else's profile is tracked once per page construction, with
			// from=others.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("from", "others");
			Analytics.trackEvent(getActivityContext(), "elmetia_community_view_userprofile", map);
		}
	}

	/**
	 * The order matters: views must be found before setupLabelsAndLoad writes labels and before
	 * updateNewMsgBadge reads topicButton and likeButton.
	 */
	private void setupViews() {
		findViews();
		setupLabelsAndLoad();
		updateNewMsgBadge();
	}

	/**
	 * Fields for disabled features stay null; for example, with socialEnabled false, topicButton
	 * and likeButton are never bound, which updateNewMsgBadge checks for.
	 */
	private void findViews() {
		View contentView = getContentView();
		avatarView = (ImageView) contentView.findViewById(R.id.avatar_iv);
		nameView = (TextView) contentView.findViewById(R.id.nickname_tv);

		// friendButton is bound only for another user's profile while friends are enabled.
		if (!isMyProfile) {
			if(AppConfig.friendEnabled){
				friendButton = (TextView) contentView.findViewById(R.id.add_friend_btn);
			}
			else{
				contentView.findViewById(R.id.add_friend_btn).setVisibility(View.GONE);
			}
		}

		if (AppConfig.socialEnabled) {
			topicButton = contentView.findViewById(R.id.topic_btn);
			likeButton = contentView.findViewById(R.id.like_btn);
			followButton = contentView.findViewById(R.id.follow_id_btn);
			topicCountView = (TextView) contentView.findViewById(R.id.topic_count_tv);
			likeCountView = (TextView) contentView.findViewById(R.id.like_count_tv);
			followCountView = (TextView) contentView.findViewById(R.id.follow_id_count_tv);
		} else {
			contentView.findViewById(R.id.topic_btn).setVisibility(View.GONE);
			contentView.findViewById(R.id.like_btn).setVisibility(View.GONE);
			contentView.findViewById(R.id.follow_id_btn).setVisibility(View.GONE);
			// favored_btn is hidden only on the own profile, the case where getLayoutId picks
			// my_profile.
			if (isMyProfile) {
				contentView.findViewById(R.id.favored_btn).setVisibility(View.GONE);
			}
		}
		
		// This runs after the social block, so follow_id_btn ends up hidden when either feature is
		// off.
		if(!AppConfig.friendEnabled){
			contentView.findViewById(R.id.follow_id_btn).setVisibility(View.GONE);
		}

		horizontalList = (HorizontalListView) contentView.findViewById(R.id.user_recommand_hlv);
		infoView = (TextView) contentView.findViewById(R.id.user_recommand_info_tv);
		genderView = (ImageView) contentView.findViewById(R.id.gender_iv);

		signatureLayout = contentView.findViewById(R.id.signature_ll);
		signatureView = (TextView) contentView.findViewById(R.id.signature_tv);

	}

	private TextView friendButton;

	/**
	 * Asks the server for the friendship between the logged-in user and the viewed user. A
	 * successful reply stores its status, shows follow_btn only for status 1 and restyles the
	 * friend button. A successful but null result shows the error info, and a failed request shows
	 * nothing.
	 */
	private void loadFriendStatus() {
		addRequestTag(FriendApi.showFriendship(LoginManager.getLoginUser().userId, getUser().userId,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
							Object errorInfo) {
						if (success) {
							FriendshipInfo info = (FriendshipInfo) result;
							if (info != null) {
								friendStatus = info.status;
								getContentView().findViewById(R.id.follow_btn).setVisibility(
										friendStatus == 1 ? View.VISIBLE : View.GONE);
								setFriendButton(friendStatus);
							} else {
								PageUtils.showError(errorInfo);
							}
						}
					}
				}));

	}

	/**
	 * Friendship state that onButtonClick uses to choose between add and delete; it is written by
	 * setFriendButton and by loadFriendStatus.
	 */
	private int friendStatus;

	/**
	 * The listener is created and attached only once, so repeated calls from setTopics on each
	 * game load reuse the first instance.
	 */
	private void setupItemClickListener() {

		if (itemClickListener == null) {
			itemClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Items are the RoundAvatarItemCell wrappers around GameItem built in
					// setTopics. Tapping one that has a downloadUrl logs from=self or from=others
					// and opens that URL.
					RoundAvatarItemCell cellInfo = (RoundAvatarItemCell) horizontalList
							.getAdapter().getItem(position);
					if (cellInfo != null) {
						GameItem gameItem = (GameItem) cellInfo.getItem();
						if (gameItem != null) {
							String linkUrl = gameItem.downloadUrl;
							if (linkUrl != null) {
								HashMap<String, String> map = new HashMap<String, String>();

								if (isMyProfile) {
									map.put("from", "self");
								} else {
									map.put("from", "others");
								}
								Analytics.trackEvent(AppContext.getContext(), "elmetia_cross_promotion_profile", map);
								StringUtils.openUrl(linkUrl);
							}
						}
					}

				}
			};
			horizontalList.setOnItemClickListener(itemClickListener);
		}
	}

	/**
	 * Runs only if PageUtils.tryLogin passes. On success it broadcasts kt.friend.invi.sent
	 * carrying the viewed user and switches the button to status 2 (invitation sent); on failure
	 * it shows the error.
	 */
	private void addFriend() {
		Analytics.trackEvent(getActivityContext(), "elmetia_community_profile_click_add_friend", null);

		if (PageUtils.tryLogin(this)) {
			scheduleLoadingDefault();

			addRequestTag(FriendApi.requestFriendship(getUser().userId, new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object errorInfo) {
					cancelLoading();
					if (success) {
						EventMessage message = new EventMessage("kt.friend.invi.sent");
						message.data = getUser();
						NotificationCenter.postNotification(message);
						setFriendButton(2);
					} else {
						PageUtils.showError(errorInfo);
					}
				}
			}));
		}
	}

	/**
	 * First asks for confirmation, showing the user's nickname; only the dialog's click callback
	 * runs the login check and the removal request. Success resets the button to status 0 and
	 * broadcasts kt.friend.delete.
	 */
	private void deleteFriend() {
		if(AppConfig.friendEnabled){
			Activity activity = (Activity) getActivityContext();
			DialogUtils.showSimpleAlert(activity, null, StringUtils.format(
					activity.getString(R.string.delete_friend_confirm), new Object[] { getUser().nickname }),
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (PageUtils.tryLogin(UserProfilePage.this)) {
								scheduleLoadingDefault();
								int requestId = FriendApi.removeFriendship(getUser().userId, new KTNetRequestListener() {
									@Override
									public void onNetRequestComplete(KTNetRequest req, boolean success, Object result,
											Object errorInfo) {
										cancelLoading();
										if (success) {
											setFriendButton(0);
											EventMessage message = new EventMessage("kt.friend.delete");
											message.data = getUser();
											NotificationCenter.postNotification(message);
										} else {
											PageUtils.showError(errorInfo);
										}
									}
								});
								addRequestTag(requestId);
							}
						}
					}, true);
		}
	}

	private TextView infoView;

	private View followButton;

	private TextView followCountView;

	/**
	 * Only gender 1 and 2 set an icon; any other value leaves the current background unchanged.
	 */
	private void updateGenderIcon() {
		if (genderView != null) {
			if (getUser().gender == 1) {
				genderView.setBackgroundResource(R.drawable.gender_male);
			} else if (getUser().gender == 2) {
				genderView.setBackgroundResource(R.drawable.gender_female);
			}
		}
	}

	/**
	 * When isMyProfile is set, user data comes from LoginManager rather than userModel; each
	 * profile load updates the login user. userModel stays the source for other users.
	 */
	private CheckableItem getUser() {
		return isMyProfile ? LoginManager.getLoginUser() : userModel;
	}

	/**
	 * With a head URL, tapping the avatar opens a single-image preview of that URL. The own avatar
	 * comes from the login user's bitmap; another user's avatar is loaded from the small cache,
	 * resized to ImageConfig.defaultSize on both sides. Without a URL the default avatar shows and
	 * the tap listener is removed.
	 */
	private void updateAvatar() {
		if (!TextUtils.isEmpty(getUser().headUrl)) {
			avatarView.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					ImageItem item = new ImageItem();
					item.code = getUser().headUrl;
					Intent intent = new Intent();
					HashMap<String, Object> extra = new HashMap<String, Object>();
					intent.putExtra("image_isPreview", true);
					extra.put("image_single_url", item);
					PageUtils.showImageGallery(intent, extra, UserProfilePage.this);
				}
			});
			if (isMyProfile) {
				CheckableItem user = LoginManager.getLoginUser();
				avatarView.setImageBitmap(user.getAvatar());
			} else {
				BitmapCaches.getSmallCache().loadBitmap(
						StringUtils.resizeImageUrl(getUser().headUrl, ImageConfig.defaultSize,
								ImageConfig.defaultSize), new BitmapLoadCallback() {
							@Override
							public void onLoadFailed(String imageUrl) {

							}

							@Override
							public void onLoaded(String imageUrl, Bitmap bitmap) {
								// onDestroy nulls avatarView, so a load that finishes after
								// destruction must be dropped here.
								if (bitmap != null && !isDestroyed()) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						});
			}
		} else {
			avatarView.setImageResource(R.drawable.default_avatar);
			avatarView.setOnClickListener(null);
		}
	}

	/**
	 * Applies only to the own profile with social features on: StatusFlags flag 8 drives the topic
	 * badge and flag 16 drives the like badge.
	 */
	private void updateNewMsgBadge() {
		if (isMyProfile && AppConfig.socialEnabled) {
			if (topicButton != null)
				topicButton.findViewById(R.id.newmsg_status).setVisibility(StatusFlags.flagOf(8) ? View.VISIBLE
						: View.GONE);
			if (likeButton != null)
				likeButton.findViewById(R.id.newmsg_status).setVisibility(StatusFlags.flagOf(16) ? View.VISIBLE
						: View.GONE);
		}
	}

	/**
	 * Wraps each item in a RoundAvatarItemCell and shows the caption only when at least one item
	 * came back. totalCount, captured before the request, decides the adapter: when
	 * isEmptyPage(totalCount) is true the strip gets a new ItemAdapter, otherwise the existing
	 * adapter is cleared and refilled.
	 */
	private void setTopics(ArrayList<ItemModel> topics, int totalCount) {
		Activity activity = (Activity) getActivityContext();
		ArrayList<BaseCell> itemInfos = new ArrayList<BaseCell>();
		horizontalList = (HorizontalListView) getContentView().findViewById(R.id.user_recommand_hlv);
		itemInfos.clear();
		int count = 0;
		// A null list counts as zero items, so the caption is hidden and the adapter ends up
		// empty.
		if (topics != null) {
			count = topics.size();
		}
		if (count > 0) {
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.GONE);
		}
		for (int i = 0; i < count; i++) {
			itemInfos.add(new RoundAvatarItemCell((GameItem) topics.get(i)));
		}

		if (!isEmptyPage(totalCount)) {
			ItemAdapter adapter = (ItemAdapter) horizontalList.getAdapter();
			adapter.clear();
			adapter.setItems(itemInfos);
		} else {
			ItemAdapter adapter = new ItemAdapter(activity, horizontalList, itemInfos);
			horizontalList.setAdapter(adapter);
		}
		setupItemClickListener();

	}

	/**
	 * Redraws the avatar, name and counts from the current user, then resolves the friend button.
	 * With isLoadMore true it skips requestData, so the favorite-count notifications redraw the
	 * header without refetching the game strip.
	 */
	private void refreshViews(boolean isLoadMore) {
		Context context = getActivityContext();
		updateAvatar();
		nameView.setText(getUser().nickname);
		if(AppConfig.socialEnabled){
			// Each label reads as text plus count in brackets; for example, topicCount 5 shows the
			// topics string followed by "(5)". The topic and favorite counts come from userModel,
			// the like count from getUser().
			int topicCount = getUser().topicCount;
			((TextView) getContentView().findViewById(R.id.topic_count_tv)).setText(context
					.getString(R.string.topics) + "(" + userModel.topicCount + ")");
			((TextView) getContentView().findViewById(R.id.like_count_tv)).setText(context
					.getString(R.string.likes) + "(" + getUser().beLikedCount + ")");
			if(isMyProfile){
				((TextView) getContentView().findViewById(R.id.favorite_count_tv)).setText(context
						.getString(R.string.favorites) + "(" + userModel.favoriteCount + ")");
			}
		}
		
		if(AppConfig.friendEnabled && !isMyProfile){
			((TextView) getContentView().findViewById(R.id.follow_count_tv)).setText(context
					.getText(R.string.follows) + "(" + getUser().topicFollowCount + ")");
		}

		// For another user: when logged out the status is 0. A cached isFriend gives status 3,
		// which setFriendButton handles in its default case by hiding the button. Otherwise the
		// status is asked from the server.
		if(AppConfig.friendEnabled)
			if (!isMyProfile) {
				if (!LoginManager.isLoggedIn()) {
					setFriendButton(0);
				} else {
					if (getUser().isFriend) {
						setFriendButton(3);
					} else {
						loadFriendStatus();
					}
				}
			}
		if(!isLoadMore)
			requestData();
	}

	/**
	 * 0: not friends, 1: friends, 2: invitation sent; any other value hides the button.
	 */
	private void setFriendButton(int status) {
		// When friends are disabled nothing changes here, not even friendStatus.
		if(AppConfig.friendEnabled){
			friendStatus = status;
			friendButton.setVisibility(View.VISIBLE);
			switch (friendStatus) {
				case 0: {
					friendButton.setBackgroundResource(R.drawable.add_friend_bg);
					friendButton.setText(R.string.add_friend);
					break;
				}
				case 1: {
					friendButton.setBackgroundResource(R.drawable.delete_friend_bg);
					friendButton.setText(R.string.delete_friend);
					// Only the delete state adds press feedback, and this touch listener stays
					// attached after the button later switches to another state.
					friendButton.setOnTouchListener(new PressFeedbackListener());
					break;
				}
				case 2: {
					friendButton.setBackgroundResource(R.drawable.invitation_sent_bg);
					friendButton.setText(R.string.invitation_sent);
					break;
				}
				default: {
					friendButton.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	/**
	 * Sets the count labels and the recommendation caption, then fires the
	 * first profile request.
	 */
	private void setupLabelsAndLoad() {
		Activity activity = (Activity) getActivityContext();
		if (isMyProfile) {
			if(AppConfig.socialEnabled){
				likeButton.setVisibility(View.VISIBLE);
				topicCountView.setText(activity.getString(R.string.topics));
				likeCountView.setText(activity.getString(R.string.likes));
				followCountView.setText(activity.getString(R.string.follow_id));
			}
			String info = activity.getString(R.string.recommend_info_format);
			infoView.setText(StringUtils.format(info, new Object[] { activity.getString(R.string.me) }));
			// Both branches start the profile load with isLoadMore false, so its reply also calls
			// requestData for the game strip.
			loadUserInfo(false);
		} else {
			if(AppConfig.socialEnabled){
				likeButton.setVisibility(View.VISIBLE);
				topicCountView.setText(activity.getString(R.string.topics));
				likeCountView.setText(activity.getString(R.string.likes));
				followCountView.setText(activity.getString(R.string.follow_id));
			}
			String info = activity.getString(R.string.recommend_info_format);
			infoView.setText(StringUtils.format(info, new Object[] { activity.getString(R.string.his_topics) }));
			loadUserInfo(false);
		}
		// This uses the user known before the load, meaning the passed-in model or the login user,
		// until loadUserInfo's reply calls updateGenderIcon.
		if (getUser().gender == 1) {
			genderView.setBackgroundResource(R.drawable.gender_male);
		} else if (getUser().gender == 2) {
			genderView.setBackgroundResource(R.drawable.gender_female);
		}
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions dialogOptions = new DialogViews.DialogOptions();
		if (isMyProfile) {
			dialogOptions.addItem(R.drawable.settings_icon, new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Analytics.trackEvent(getActivityContext(), "elmetia_community_profile_click_setting", null);
					AccountSettingsPage accountSettingsPage = new AccountSettingsPage(context, null);
					openControllerFrom(context, accountSettingsPage);
				}
			});
			dialogOptions.title = context.getString(R.string.me);
		} else {
			dialogOptions.showBackButton = true;
			dialogOptions.title = context.getString(R.string.user_profile_title);
		}

		return DialogViews.buildView(getActivityContext(), this, dialogOptions);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		if (view != null) {
			scheduleLoadingDefault();
			setupViews();
		}
	}

	@Override
	public void onButtonClick(View v) {
		int id = v.getId();

		if (id == R.id.topic_btn) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("from", isMyProfile ? "myself" : "others");
			Analytics.trackEvent(getActivityContext(), "elmetia_community_profile_click_topic", map);
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", isMyProfile);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("model", getUser());
			UserTopicListController page = new UserTopicListController(AppContext.getContext(), intent, extra);
			openControllerFrom(AppContext.getContext(), page);
		} else if (id == R.id.follow_btn) {
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", isMyProfile);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("model", getUser());
			UserListPage listPage = new UserListPage(AppContext.getContext(), intent, extra);
			openControllerFrom(AppContext.getContext(), listPage);
			// Opening the own follow list clears the static needRefresh flag.
			if (isMyProfile) {
				needRefresh = false;
			}
		} else if (id == R.id.like_btn) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("from", isMyProfile ? "myself" : "others");
			Analytics.trackEvent(getActivityContext(), "elmetia_community_profile_click_like", map);
			Intent intent = new Intent();
			HashMap<String, Object> extra = new HashMap<String, Object>();
			intent.putExtra("is_myprofile", isMyProfile);
			extra.put("model", getUser());
			UserLikesPage likesPage = new UserLikesPage(AppContext.getContext(), intent, extra);
			openControllerFrom(AppContext.getContext(), likesPage);
		} else if (id == R.id.favored_btn) {
			UnfavoritedTopicsPage unfavoritedTopicsPage = new UnfavoritedTopicsPage(AppContext.getContext(), null, getUser().userId); 
			openControllerFrom(AppContext.getContext(), unfavoritedTopicsPage);
		}

		else if (id == R.id.add_friend_btn) {
			// Status 2 (invitation sent) and any other value do nothing on tap.
			if (friendStatus == 0) {
				addFriend();
			} else if (friendStatus == 1) {
				deleteFriend();
			} else if (friendStatus == 2) {

			}
		} else if (id == R.id.follow_id_btn) {
			NearbyFriendAddController nearbyUsersPage = new NearbyFriendAddController(AppContext.getContext(), null);
			openControllerFrom(AppContext.getContext(), nearbyUsersPage);
		}
	}

	@Override
	public void onNotification(EventMessage event) {
		super.onNotification(event);
		if ("kt.loginstatus.changed".equals(event.name)) {
			if (isMyProfile) {
				getHandler().sendEmptyMessage(1);
			} else {
				if (LoginManager.isLoggedIn()) {
					if (userModel.isFriend) {
						setFriendButton(3);
					} else {
						loadFriendStatus();
					}
				} else {
					setFriendButton(0);
				}
			}
		} else if ("kt.email.bind".equals(event.name) || "kt.phone.bind".equals(event.name)) {
			onRefresh();
		} else if (event.matches("kt.newmsgstatus.changed")) {
			updateNewMsgBadge();
		} else if (event.matches("kt.nickname.changed")) {
			if (isMyProfile) {
				nameView.setText(LoginManager.getLoginUser().nickname);
			}
		} else if (event.matches("kt.gender.changed")) {
			if (isMyProfile) {
				updateGenderIcon();
			}
		} else if (event.matches("kt.avatar.changed")) {
			if (isMyProfile) {
				updateAvatar();
			}
		} else if (event.matches("kt.deletedtopic")) {
			loadUserInfo(false);
		} else if (event.matches("kt.deletedreply")) {
			loadUserInfo(false);
		} else if (event.matches("kt.favoritedtopic")) {
			// Favorites are counted locally, for example 4 becomes 5 on favorite and goes back to
			// 4 on unfavorite, and refreshViews(true) redraws without refetching games.
			userModel.favoriteCount = userModel.favoriteCount + 1;
			refreshViews(true);
		} else if (event.matches("kt.unfavoritedtopic")) {
			userModel.favoriteCount = userModel.favoriteCount - 1;
			refreshViews(true);
		}
	}
	
	/**
	 * Fetches the current user's profile and does nothing when getUser() is null. Replies that
	 * arrive after destruction are ignored. On success the result replaces userModel and the
	 * header is redrawn; on failure the error is shown and revealContent runs instead of
	 * showContent.
	 */
	protected void loadUserInfo(final boolean isLoadMore) { 
		if(getUser() != null){
			addRequestTag(AccountApi.getProfile(getUser().userId, new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object errorInfo) {
					if (isDestroyed()) {
						return;
					}
		
					cancelLoading();
					if (success) {
						CheckableItem user = (CheckableItem) result;
						if (user != null) {
							// The fresh profile takes over the extra of the user shown so far,
							// so it survives replacing userModel.
							user.extra = getUser().extra;
			
							userModel = user;
							// Own profile only: the loaded profile, with the session's token,
							// becomes the login user and is persisted.
							if (isMyProfile) {
								user.userToken = getUser().userToken;
								LoginManager.updateLoginUser(user, true);
							}
							refreshViews(isLoadMore);
							updateGenderIcon();
			
							// The signature row is revealed only on the own profile with a
							// non-empty signature; nothing here hides it again.
							if (isMyProfile && !TextUtils.isEmpty(getUser().signature)) {
								signatureLayout.setVisibility(View.VISIBLE);
								signatureView.setText(getUser().signature);
							}
						}
						// showContent also runs when the request succeeded but returned a null
						// profile.
						showContent();
					} else {
						PageUtils.showError(errorInfo);
						revealContent();
					}
				}
			}));
		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] {
			R.id.topic_btn,
			R.id.like_btn,
			R.id.favored_btn,
			R.id.follow_btn,
			R.id.add_friend_btn,
			R.id.follow_id_btn
		};
	}

	@Override
	protected ListView getListView() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return isMyProfile ? R.layout.my_profile : R.layout.user_profile;
	}

	@Override
	public void onDestroy(Context context) {
		horizontalList = null;
		userModel = null;
		avatarView = null;
		nameView = null;
		infoView = null;
		topicButton = null;
		followButton = null;
		likeButton = null;
		topicCountView = null;
		likeCountView = null;
		followCountView = null;
		itemClickListener = null;
		super.onDestroy(context);
	}
	
	@Override
	protected boolean isTopLevel() {
		return isMyProfile;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	protected void requestData() {
		if (FeatureSwitch.isSwitchOn(2)){
			final int tag = getTotalCount();
			addRequestTag(FriendApi.listUserGames(getUser().userId, new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object errorInfo) {
					
					if (isDestroyed()) {
						return;
					}
					if (success) {
						FriendListData data = (FriendListData) result;
						if (data != null) {
							ArrayList<ItemModel> items = data.getItems();
							setTopics(items,tag);
						} else {
							PageUtils.showError(errorInfo);
						}
					}
				}
			}));
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				if (isMyProfile) {
					if (LoginManager.isLoggedIn()) {
						createHeaderView(AppContext.getContext());
					} else {
						if (topicButton != null && topicButton.findViewById(R.id.newmsg_status) != null) {
							topicButton.findViewById(R.id.newmsg_status).setVisibility(View.GONE);
						}
						if (likeButton != null && likeButton.findViewById(R.id.newmsg_status) != null) {
							likeButton.findViewById(R.id.newmsg_status).setVisibility(View.GONE);
						}
						if (followButton != null && followButton.findViewById(R.id.newmsg_status) != null) {
							followButton.findViewById(R.id.newmsg_status).setVisibility(View.GONE);
						}
					}
					onViewCreated(AppContext.getContext(), getContentView());

				}

				break;
			default:
				break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	protected List<Integer> getNoTouchIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add( R.id.topic_btn);
		ids.add( R.id.like_btn);
		ids.add( R.id.favored_btn);
		ids.add( R.id.follow_btn);
		ids.add( R.id.follow_id_btn);

		return ids;
	}
}
