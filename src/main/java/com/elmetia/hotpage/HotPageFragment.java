/*
 * Builds the main hot page: a banner pager with a dot indicator, a horizontal image gallery, and a
 * bottom gallery that shows either games or active users under a section title. onViewCreated
 * sizes the views, binds image clicks and starts the main-page request. The request's listener
 * fills bannerList, imageList and gameList; then it either posts a handler message at once or
 * first fetches active users and posts the message when that request completes. handleMessage
 * answers that message with showLoadedSections, which builds the adapters from the stored lists.
 * Topic and reply notifications repeat the main request.
 */
package com.elmetia.hotpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.cell.AvatarAdapter;
import com.elmetia.cell.BannerCell;
import com.elmetia.cell.PhotoCell2;
import com.elmetia.cell.TextCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CustomPagerAdapter;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusFlags;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.model.FriendListData;
import com.elmetia.model.GameItem;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Topic;
import com.elmetia.msgbox.MessageBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.pagination.DiscoverFeed;
import com.elmetia.res.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.StringUtils;
import com.elmetia.topic.ui.TopicDetailPage;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Cells built with this as their listener report their actions back through onItemAction.
 */
public class HotPageFragment extends BaseViewController implements OnItemActionListener {

	/**
	 * Id of the message-box header item. createHeaderView registers the button under it, and every
	 * PageUtils.setViewVisible call must pass the same value to reach that button.
	 */
	private static int refreshCode = 999;
	private final int maxListSize = 5;
	protected boolean pendingRefresh;
	private CustomPagerAdapter bannerAdapter;
	private ItemAdapter gameGalleryAdapter;
	private ItemAdapter imageGalleryAdapter; 		// adapter for image cells
	private ItemAdapter userGalleryAdapter; 		// adapter for avatars
	private OnItemClickListener bannerClickListener;
	private OnItemClickListener imageClickListener;
	private OnItemClickListener gameClickListener;
	private OnItemClickListener userClickListener;
	private KTNetRequestListener dataRequestListener;

	private int lastRequestId;

	private boolean imageGalleryLoaded;		// image gallery has loaded content.
	private boolean gameGalleryLoaded;
	private boolean userGalleryLoaded;
	/**
	 * Assigned in initGalleries, so initGalleries must run before setGameGallery or setUserGallery
	 * change its text.
	 */
	private TextView sectionTitle;
	// store the lists of model used in gallery views.
	private ArrayList<Topic> bannerList = new ArrayList<Topic>();
	private ArrayList<Topic> imageList = new ArrayList<Topic>();
	private ArrayList<GameItem> gameList = new ArrayList<GameItem>();
	private ArrayList<ItemModel> userList = new ArrayList<ItemModel>(); 	//active users uses ItemModel as item
	/**
	 * Kept from onViewCreated and handed to the click binders of the bottom gallery.
	 */
	private View rootView;

	public HotPageFragment(Context context) {
		// The five event names registered here are the ones onNotification tells apart.
		super(context);

		// register to observe events of create/delete a topic and reply.
		NotificationCenter.addObserver(this, "kt.createdreply");
		NotificationCenter.addObserver(this, "kt.deletedreply");
		NotificationCenter.addObserver(this, "kt.createdtopic");
		NotificationCenter.addObserver(this, "kt.deletedtopic");
		NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
	}

	@Override
	public void onDestroy(Context context) {
		// kill data, cell adapter, and item click listeners
		bannerList = null;
		imageGalleryAdapter = null;
		imageClickListener = null;
		imageList = null;
		gameGalleryAdapter = null;
		gameClickListener = null;
		bannerAdapter = null;
		bannerClickListener = null;
		gameList = null;
		userGalleryAdapter = null;
		userClickListener = null;
		userList = null;
		super.onDestroy(context);
	}

	@Override
	public int[] getAdapterViewIds() {
		// Both horizontal galleries are reported to the base controller as adapter views.
		return new int[] { R.id.yp_hot_image_gallery, R.id.yp_game_gallery };
	}

	@Override
	public int[] getClickableIds() {
		// Copies the collected ids into an int array; when none are collected it returns null
		// rather than an empty array.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (!ids.isEmpty()) {
			int count = ids.size();
			int[] array = new int[count];
			for (int i = 0; i < count; i++) {
				array[i] = (Integer)ids.get(i);
			}
			return array;
		}
		return null;
	}
	
	@Override
	protected Hashtable<String, Object> getExtraParams() {
		// Extra parameters are sent only when the config flag and feature switch 1 are both on;
		// otherwise null means none.
		if (AppConfig.enabled && FeatureSwitch.isSwitchOn(1)) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("analytics", "mainpage");
			return params;
		}
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.yp_hot_main_page;
	}

	// setup the banner views
	private void setupBanners(ArrayList<Topic> list) {

		// One TextCell is made per topic and the indicator gets the same count, so each dot maps
		// to one page; a null list gives zero pages and zero dots.
		Context context = getActivityContext();
		// create a banner adapter
		ArrayList<BaseCell> array = new ArrayList<BaseCell>();
		array.clear();
		int len = list == null ? 0 : list.size();
		final PageIndicator indicator = ((PageIndicator)getContentView().findViewById(R.id.yp_hot_indicator));
		indicator.setPageCount(len);
		Resources res = context.getResources();
		indicator.setDotSpacing(res.getDimensionPixelSize(R.dimen.yp_indicator_dot_space));
		for (int i = 0; i < len; i++) {
			Topic topic = list.get(i);
			array.add(new TextCell(topic, this));
		}

		ViewPager bannerGallery = (ViewPager)getContentView().findViewById(R.id.yp_hot_banners);
		// A new pager adapter replaces the previous one on every call, so repeated refreshes never
		// append to old banners.
		bannerAdapter = new CustomPagerAdapter(getActivityContext(), array);
		showContent();
		bannerGallery.setAdapter(bannerAdapter);
		bannerGallery.setCurrentItem(0);
		// keep the indicator in step with the selected banner
		bannerGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageSelected(int arg0) {
				// arg0 is the index of the newly selected page, which is the same index as its
				// dot.
				indicator.setCurrentPage(arg0);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		bannerAdapter.start();
	}

	/**
	 * Runs only from onViewCreated; refreshes from notifications call requestContent directly and
	 * show no loading indicator.
	 */
	private void loadContent(View view) {
		scheduleLoadingDefault();					// setup loading indicator
		requestContent(AppContext.getContext());		// make request to fetch content data for views
	}

	private void setImageGallery(final ArrayList<Topic> list) {
		// find the image gallery view
		HorizontalListView lv = (HorizontalListView)getContentView().findViewById(R.id.yp_hot_image_gallery);
		Context context = getActivityContext();
		imageGalleryLoaded = true;
		// create array list of BaseCell and add photo cells
		ArrayList<BaseCell> array = new ArrayList<BaseCell>();
		array.clear();
		int len = list == null ? 0 : list.size();
		for (int i = 0; i < len; i++) {
			// Each photo cell gets this page for item actions and the list view it is drawn in.
			BaseCell cell = new PhotoCell2(list.get(i), this, lv);
			array.add(cell);
		}
		// The first call creates and attaches the adapter; later calls reuse it and only swap its
		// items, unlike the game and user galleries, which get a new adapter each time.
		if (imageGalleryAdapter == null) {
			imageGalleryAdapter = new ItemAdapter(context, lv, array);
			lv.setAdapter(imageGalleryAdapter);
		} else {
			imageGalleryAdapter.clear();
			imageGalleryAdapter.setItems(array);
		}
		lv.setSelection(0);
		imageGalleryAdapter.notifyDataSetChanged();
		imageGalleryAdapter.refresh();
		KTLog.d("YpHotPage", "setImageGallery size=" + array.size());
	}
	
	private void bindGameClicks(View rootView) {
		// The listener is created once and reads gameGalleryAdapter at click time, so it always
		// resolves positions against the adapter attached most recently.
		if (gameClickListener == null) {
			gameClickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					BannerCell cell = (BannerCell)gameGalleryAdapter.getItem(position);
					if (cell != null) {
						GameItem game = (GameItem)cell.getItem();
						if (game != null) {
							String url = game.downloadUrl;
							// Only games with a download URL are tracked and opened; other clicks
							// do nothing.
							if (url != null) {
								Analytics.trackEvent(getActivityContext(), "elmetia_cross_promotion_main", null);
								StringUtils.openUrl(url);
							}
						}
					}
				}
			};
		}
		HorizontalListView gv = (HorizontalListView) rootView.findViewById(R.id.yp_game_gallery);
		gv.setOnItemClickListener(gameClickListener);
	}
	
	private void setGameGallery(ArrayList<GameItem> list) {
		// find the game gallery view
		Context context = getActivityContext();
		gameGalleryLoaded = true;
		// create array list of BaseCell and add banner cells
		ArrayList<BaseCell> array = new ArrayList<BaseCell>();
		int len = list == null ? 0 : list.size();
		for (int i = 0; i < len; i++) {
			GameItem item = list.get(i);
			BannerCell cell = new BannerCell(item);
			array.add(cell);
		}
		// Games and active users share this one view, so whichever gallery is set last owns its
		// adapter, title and click listener.
		HorizontalListView gv = (HorizontalListView) getContentView().findViewById(R.id.yp_game_gallery);
		gameGalleryAdapter = new ItemAdapter(context, gv, array);
		gv.setAdapter(gameGalleryAdapter);
		gv.setSelection(0);
		sectionTitle.setText(R.string.yp_hot_section_title_popular);
		bindGameClicks(rootView);
		gameGalleryAdapter.notifyDataSetChanged();
		gameGalleryAdapter.refresh();
		KTLog.d("YpHotPage", "setGamesGallery size=" + list.size());
	}

	private void setUserGallery(ArrayList<ItemModel> list) {
		Context context = getActivityContext();
		userGalleryLoaded = true;
		// create array list of BaseCell and add avatar cells
		ArrayList<BaseCell> array = new ArrayList<BaseCell>();
		int len = list == null ? 0 : list.size();
		for (int i = 0; i < len; i++) {
			ItemModel item = (ItemModel)list.get(i);
			// Items are cast to CheckableItem, so every entry in the list must be one.
			BaseCell cell = new AvatarAdapter((CheckableItem)item);
			array.add(cell);
		}
		// create adapter and assign to controller.
		HorizontalListView gv = (HorizontalListView) getContentView().findViewById(R.id.yp_game_gallery);
		userGalleryAdapter = new ItemAdapter(context, gv, array);
		gv.setAdapter(userGalleryAdapter);
		gv.setSelection(0);
		sectionTitle.setText(R.string.yp_hot_section_title_active);
		bindUserClicks(rootView);
		userGalleryAdapter.notifyDataSetChanged();
		userGalleryAdapter.refresh();
		KTLog.d("YpHotPage", "setUserGallery size=" + list.size());
	}
	
	@Override
	protected boolean isTopLevel() {
		return true;
	}

	private void bindUserClicks(View rootView) {
		if (userClickListener == null) {
			userClickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The user gallery adapter is looked up at click time, so the position is
					// matched against the user cells currently shown.
					AvatarAdapter cell = (AvatarAdapter)userGalleryAdapter.getItem(position);
					if (cell != null) {
						CheckableItem item = (CheckableItem)cell.getItem();
						if (item != null) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							Analytics.trackEvent(getActivityContext(), "elmetia_cross_active_users_main", null);
							map.put("model", item);
							// The clicked user goes to the profile page under the "model" key.
							UserProfilePage page = new UserProfilePage(getActivityContext(), null, map);
							openControllerFrom(getActivityContext(), page);
						}
					}
				}
			};
		}
		HorizontalListView gv = (HorizontalListView) rootView.findViewById(R.id.yp_game_gallery);
		gv.setOnItemClickListener(userClickListener);
	}
	
	private void initGalleries() {
		// finds required views
		View view = getContentView();
		PageIndicator indicator = ((PageIndicator)view.findViewById(R.id.yp_hot_indicator));
		indicator.setDotDrawable(R.drawable.yp_indicator_normal_white);
		indicator.setSelectedDotDrawable(R.drawable.yp_indicator_selected_white);
		HorizontalListView gv = (HorizontalListView) view.findViewById(R.id.yp_game_gallery);
		sectionTitle = (TextView) view.findViewById(R.id.yp_hot_section_title);
		// Applies the same message-box visibility flag that onNotification applies for status 1,
		// using the header item id from createHeaderView.
		PageUtils.setViewVisible(this, refreshCode, StatusFlags.flagOf(1));
		
		// adjust the image gallery height to fit the panel
		Context context = AppContext.getContext();
		Resources res = context.getResources();
		HorizontalListView ig = (HorizontalListView)view.findViewById(R.id.yp_hot_image_gallery);
		ViewGroup.LayoutParams params = ig.getLayoutParams();
		// The image gallery gets the panel height minus the bottom gallery height, and in
		// portrait also minus the title height. For example, 800 - 200 - 60 = 540 px in portrait
		// and 600 px in landscape.
		params.height = PanelLayout.panelRect.height() - res.getDimensionPixelSize(R.dimen.yp_dim_gallery_height);
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.height -= res.getDimensionPixelSize(R.dimen.yp_hot_main_page_title_height);
		}
		ig.setLayoutParams(params);
	}

	// inflate the loaded data into all corresponding galleries
	private void showLoadedSections() {
		// assign banners from data returned
		if (bannerList != null) {
			// After a response the lists are empty rather than null, so banners, images and games
			// are rebuilt even with no items, and zero banners give zero dots.
			setupBanners(bannerList);
		}
		// assign image gallery from data returned.
		if (imageList != null) {
			setImageGallery(imageList);
		}
		// assign games from data returned
		if (gameList != null) {
			setGameGallery(gameList);
		}
		// assign active users from the sub request
		if (userList != null && userList.size() > 0) {
			setUserGallery(userList);
		}
	}

	// bind item clicks of the image gallery
	private void bindImageGalleryClick() {
		if (imageClickListener == null) {
			imageClickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The cell's model goes under "model", the same key onItemAction uses for
					// action 2002.
					map.put("model", ((BaseCell)imageGalleryAdapter.getItem(position)).getItem());
					TopicDetailPage page = new TopicDetailPage(getActivityContext(), null, map);
					openControllerFrom(getActivityContext(), page);
				}
			};

		}
		HorizontalListView gv = (HorizontalListView) getContentView().findViewById(R.id.yp_hot_image_gallery);
		gv.setOnItemClickListener(imageClickListener);
	}

	private KTNetRequestListener createDataRequestListener() {
		// Each call makes a new listener and stores it in dataRequestListener, replacing the one
		// for the previous request.
		dataRequestListener = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				// Results that arrive after the page is detached are dropped before touching any
				// view.
				if (isDetached()) {
					return;
				}
				// The loading indicator is cancelled for both success and failure.
				cancelLoading();
				if (success) {
					DiscoverFeed discoverFeed = (DiscoverFeed)data;
					if (discoverFeed != null) {
						if (bannerList != null) {
							bannerList.clear();
						}
						// The loop breaks once index passes 4: after the fifth topic index is 5,
						// so at most five banners are kept.
						int index = 0;
						for( Topic item:discoverFeed.getTopics() ){
							bannerList.add(item);
							index++;
							if( index > 4 ){
								break;
							}
						}
						if (imageList != null) {
							imageList.clear();
						}
						// Image topics are not capped; every one in the feed is kept.
						imageList.addAll(discoverFeed.getTopicImages());
						if ( gameList != null ) {
							gameList.clear();
						}
						// When there are games and feature switch 0 is on, the page is drawn now.
						// Otherwise drawing waits until the active-user request in requestLivelyUsers
						// completes.
						if ( discoverFeed.getGames().size() > 0 && FeatureSwitch.isSwitchOn(0) ) {
							gameList.addAll(discoverFeed.getGames());
							if (userList != null) {
								userList.clear();
							}
							
							Handler handler = getHandler();
							// obtainMessage() leaves what at 0, which is the case handleMessage
							// answers with showLoadedSections.
							handler.sendMessage(handler.obtainMessage());
							showContent();
						}else{
							requestLivelyUsers();
						}
					}

				} else {
					// On failure the error is expected to be a KTError; its description is shown
					// as a toast and the content is revealed again.
					KTError e = (KTError)error;
					StringUtils.showToast(e.description);
					revealContent();
				}

			}
		};
		return dataRequestListener;
	}

	private void requestContent(Context context) {
		// The request's returned value is passed to addRequestTag, so the base controller tracks
		// each request started here.
		lastRequestId = -1;
		
		addRequestTag(GameApi.getMainPageContent(createDataRequestListener()));
	}

	@Override
	protected View createHeaderView(Context context) {
		// The context must be an Activity, because the header button opens the message box within
		// it.
		final Activity activity = (Activity)context;
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(R.string.yp_hot_main_page_screen_title);
		// The button is registered under refreshCode, so later PageUtils.setViewVisible calls with
		// that id reach it; the throttled listener guards against repeated taps.
		options.addItemWithId(R.drawable.yp_msg_box_bar, new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				MessageBoxListPage page = new MessageBoxListPage(activity, null);
				openControllerWithinContext(activity, page);
			}
		},refreshCode, false);
		
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		// Order matters: rootView and the view setup in initGalleries must exist before the click
		// binders and the content request use them.
		super.onViewCreated(context, view);
		rootView = view;
		initGalleries();
		// initialize image gallery
		bindImageGalleryClick();
		loadContent(view);
	}
	
	@Override
	public void onButtonClick(View view) {
	}

	@Override
	protected void onNotification(EventMessage message) {

		// Creating or deleting a topic or reply refetches the whole page rather than patching
		// single lists.
		if (message.matches("kt.deletedtopic")
				|| message.matches("kt.createdtopic")
				|| message.matches("kt.deletedreply")
				|| message.matches("kt.createdreply")) {
			requestContent(getActivityContext());

		} else if (message.matches("kt.newmsgstatus.changed")) {
			int status = message.code;
			// Only status 1 shows the message-box button again; other codes leave it as it is.
			if (status == 1) {
				PageUtils.setViewVisible(this, refreshCode, StatusFlags.flagOf(1));
			}
		}
	}

	@Override
	public void onItemAction(BaseCell cell, int action, Object extra) {
		// Actions 1001 and 2001 open the model page for extra, action 2002 opens extra as a topic
		// detail, and any other action is ignored.
		switch (action) {
		case 1001:
		case 2001:
			PageUtils.showModelPage(this, extra);
			break;
		case 2002:
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("model", extra);
			TopicDetailPage page = new TopicDetailPage(getActivityContext(), null, map);
			openControllerFrom(getActivityContext(), page);
			break;
		default:
			break;
		}
	}

	protected void requestLivelyUsers(){
		// Asks for ten active users; the result replaces userList only when the request succeeds
		// with data.
		addRequestTag(FriendApi.listLivelyUsers(10, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				if (isDetached()) {
					return;
				}
				if (success) {
					FriendListData flData = (FriendListData)data;
					if (flData != null) {
						if (userList != null) {
							userList.clear();
						}
						userList.addAll(flData.getItems());
					}
					showContent();
				}
				// notify main window.
				Handler handler = getHandler();
				handler.sendMessage(handler.obtainMessage());	
			}
		}));
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (pendingRefresh) { }
			// Both the game path and the active-user path send this message, so the sections are
			// drawn on the handler's thread once the data is in.
			showLoadedSections();
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		Intent intent = PanelManager.getPanelIntent();
		// When the panel was opened with the message-box action and that action is not yet marked
		// handled, the message box opens on top of this page.
		if ("action-open-msgbox".equals(intent.getStringExtra("action"))) {
			if (!PanelManager.isActionHandled("action-open-msgbox")) {
				MessageBoxListPage page = new MessageBoxListPage(context, null);
				openController(page);
			}
		}
	}
}
