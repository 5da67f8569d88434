/*
 * Base page controller: builds each page's view tree (optional header, content, a touch-blocking
 * loading overlay and an optional extra button), wires click and pull-to-refresh listeners, and
 * tears all of them down in onDestroy. Loading indicators go through a main-looper Handler, with
 * refreshPending shared by scheduleLoading, cancelLoading and handleMessage. Observer
 * notifications that arrive while the page is in the background are queued and replayed on resume.
 * Page navigation is delegated to a LoginDialogBuilder, either one set explicitly or the default
 * navigator.
 */
package com.elmetia.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.ActionTracker;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.t.topics.TopicListController;
import com.elmetia.net.request.NetRequests;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.Controller;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.PressFeedbackListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * BaseViewController.java <br>
 * Description: This is the base view controller of all the view controllers under KT Play UI package.
 */
public abstract class BaseViewController extends Controller implements Handler.Callback, PullRefreshView.OnRefreshListener, Observer {
	/**
	 * View ids assigned in createView: 2000 goes on the outermost root and 1000 on the header,
	 * which getInnerView and refreshContentView look up later.
	 */
	private static final int DEFAULT_CONTENT_CONTAINER_ID = 2000;
	private static final int DEFAULT_HEADER_CONTAINER_ID = 1000;
	/**
	 * Message codes for handleMessage; START is sent with a delay and DONE immediately.
	 */
	private static final int MSG_REFRESH_START = 1001;
	private static final int MSG_REFRESH_DONE = 1002;

	private Handler handler;
	protected ArrayList<String> ignoredKeys;

	/**
	 * True from scheduleLoading until cancelLoading or a DONE message; a delayed START only shows
	 * anything while this is still true.
	 */
	private boolean refreshPending;
	/**
	 * Id of the clickable overlay made in createView, kept so handleMessage can show or hide it.
	 */
	private int progressViewId;

	/**
	 * Notifications queued by update while the page is in the background; replayed by
	 * flushPendingNotifications.
	 */
	private Vector<EventMessage> pendingNotifications;

	private Context context;

	private LoginDialogBuilder navigator;

	/**
	 * Ids whose click listener is already set, so a second bindClickListeners call does not stack
	 * listeners.
	 */
	private SparseBooleanArray clickBound = new SparseBooleanArray();

	protected View contentView;

	/**
	 * Shared default options handed out by getOptions until getOptionsCopy gives this instance its
	 * own clone.
	 */
	private static ViewOptions sharedOptions;
	private ViewOptions options;

	public static class ViewOptions implements Cloneable {
		public boolean hideTitleBar = false;

		public ViewOptions copy() {
			ViewOptions c = null;
			try {
				c = (ViewOptions) clone();
			} catch (Exception e) {
				KTLog.d("Options", "", e);
			}
			return c;
		}
	}

	/**
	 * Network request tags cancelled one by one in onDestroy.
	 */
	private ArrayList<Integer> requestTags;

	private ArrayList<LoginDialogBuilder> panels;

	public BaseViewController(Context context, Intent extra) {
		this(context, extra, null);
	}

	public BaseViewController(Context context, Intent intent, HashMap<String, Object> externalParams) {
		this(context);
	}

	public BaseViewController(Context context) {
		super(context);

		this.context = context;

	}

	/**
	 * Add an requests tag to the controller, auto cancel request if the controller detached from the view.
	 * 
	 * @param tag
	 */
	synchronized public void addRequestTag(int tag) {
		// Created lazily; duplicates are kept, and each entry is cancelled on destroy.
		if (requestTags == null) {
			requestTags = new ArrayList<Integer>();
		}
		requestTags.add(tag);
	}

	/**
	 * A builder whose pages live inside this page; they are destroyed with it.
	 */
	public void registerPanel(LoginDialogBuilder panel) {
		// Each registered panel is destroyed from onDestroy, after requests are cancelled.
		if (panels == null) {
			panels = new ArrayList<LoginDialogBuilder>();
		}
		panels.add(panel);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// Runs after the superclass has attached the view, so the tree built by createView is in
		// place for the lookups below.
		dismissKeyboard();

		PullRefreshView pullRefreshView = getPullRefreshView();
		if (pullRefreshView != null) {
			pullRefreshView.setOnRefreshListener(this);
		}
		bindClickListeners(view);

		// The wrapper FrameLayout from createView exists under the same condition, so the button
		// is added on top of the page.
		if (AppConfig.communityEnabled) {
			addMoreGameButton(view);
		}

	}

	public void startTransition(Context context, Animation enterAnim, Animation exitAnim) {
		LoginDialogBuilder controller = getDefaultNavigator();
		if (controller != null) {
			// A page that is done leaves: the current one is popped, any other is taken out of the
			// stack wherever it stands.
			if (controller.getCurrentController() == this) {
				controller.popTo(context, enterAnim, exitAnim);
			} else {
				controller.close(context, this);
			}
		}
	}

	protected void applyPopupBounds(PopupMenuHelper.PopupParams params) {
		// Only fills in bounds the caller left null, using the content view's visible rectangle in
		// screen coordinates; without a content view the bounds stay null.
		if (params.bounds == null) {
			View rootView = getContentView();
			if (rootView != null) {
				params.bounds = new Rect();
				rootView.getGlobalVisibleRect(params.bounds);
			}
		}
	}

	protected void addIgnoredKey(String key) {
		// Empty or null keys are skipped and a key already present is not added twice.
		if (!TextUtils.isEmpty(key)) {
			synchronized (this) {
				if (ignoredKeys == null) {
					ignoredKeys = new ArrayList<String>();
				}

				if (!ignoredKeys.contains(key)) {
					ignoredKeys.add(key);
				}
			}
		}
	}

	private boolean popToSameType(Controller controller) {
		if (controller != null) {
			LoginDialogBuilder navigator = getDialogBuilder();
			if (navigator != null) {
				Controller tc = navigator.getCurrentController();
				// A tab's root page stays, so going back from the new page returns to it.
				if (tc != null && tc.getClass() == controller.getClass() && navigator.getStackSize() > 1) {
					navigator.popTo(getActivityContext(), null, null);
				}
			}
			// This returns true for any non-null controller, whether or not it popped; the pop
			// happens only when the current controller has the same class and a page below it.
			return true;
		}
		return false;
	}

	public void openControllerFrom(Context context, Controller controller) {
		if (popToSameType(controller)) {
			// The navigator is fetched again after popToSameType, which may already have popped
			// the current page.
			getDialogBuilder().showPage(context, controller, null, null);
		}
	}

	protected int[] getClickableIds() {
		return null;
	}

	public void openControllerWithinContext(Context context, Controller controller) {
		if (popToSameType(controller)) {
			getDialogBuilder().showPage(context, controller, null, null);
		}
	}

	public void openController(Controller controller) {
		if (popToSameType(controller)) {
			getDialogBuilder().showPage(getActivityContext(), controller, null, null);
		}
	}

	public void closeController(Controller controller) {
		if (controller != null) {
			// A null controller is ignored; otherwise the navigator removes it wherever it sits in
			// its stack.
			getDialogBuilder().close(getActivityContext(), controller);
		}
	}

	protected abstract int getLayoutId();

	@Override
	public void onDestroy(Context context) {

		// Removing the observer first stops update from queuing or handling notifications while
		// the views below are being unbound.
		NotificationCenter.removeObserver(this);

		// Clears refreshPending and posts DONE; handleMessage skips that DONE once the page is
		// detached.
		cancelLoading();
		dismissKeyboard();

		PullRefreshView pullRefreshView = getPullRefreshView();
		if (pullRefreshView != null) {
			pullRefreshView.setOnRefreshListener(null);
		}

		// Undoes bindClickListeners for each configured id, clearing both the throttled click and
		// the press-feedback touch listener.
		int[] clickIds = getClickableIds();
		if (clickIds != null) {
			for (int id : clickIds) {
				View view = getContentView().findViewById(id);
				if (view != null) {
					view.setOnClickListener(null);
					view.setOnTouchListener(null);
				}
			}
		}

		View innerView = getInnerView();
		if (innerView != null) {
			View refreshView = innerView.findViewById(IdRes.refreshButton);
			if (refreshView != null) {
				refreshView.setOnTouchListener(null);
				refreshView.setOnClickListener(null);
			}
			View closeView = innerView.findViewById(IdRes.closeButton);
			if (closeView != null) {
				closeView.setOnTouchListener(null);
				closeView.setOnClickListener(null);
			}
		}

		// Id 3000 is the extra button added by addMoreGameButton under the same condition.
		if (AppConfig.communityEnabled && getExtraParams() != null) {
			View view = getContentView().findViewById(3000);
			if (view != null) {
				view.setOnClickListener(null);
			}
		}

		int[] adapterViewIds = getAdapterViewIds();
		if (adapterViewIds != null) {
			for (int id : adapterViewIds) {
				// Each adapter is released before being detached from its view.
				AdapterView<?> adapterView = (AdapterView<?>) getContentView().findViewById(id);
				if (adapterView != null) {
					ItemAdapter adapter = ItemAdapter.from(adapterView);
					if (adapter != null) {
						adapter.release();
					}
					adapterView.setAdapter(null);
				}
			}
		}

		if (pendingNotifications != null) {
			pendingNotifications.clear();
			pendingNotifications = null;
		}

		if (requestTags != null) {
			// Locks the list while iterating, the same object addRequestTag's synchronized method
			// adds to.
			synchronized (requestTags) {
				String tag = this.getClass().getSimpleName();
				for (Integer i : requestTags) {
					NetRequests.cancel(i);
					if (KTLog.isLogOn()) {
						KTLog.v(tag, "KTNet-CancelFromController(tag=" + i + ",thread=" + Thread.currentThread().getName() + ")");
					}
				}
			}
		}

		if (panels != null) {
			for (LoginDialogBuilder panel : panels) {
				panel.destroy(context);
			}
			panels = null;
		}

		// The superclass teardown runs last, after every listener, adapter and request owned here
		// has been released.
		clickBound = null;

		super.onDestroy(context);

	}

	public void enterPage(Context context) {
		// Both entry points hand off to startTransition with no animations, which pops this page
		// or closes it in the navigator.
		startTransition(context, null, null);
	}

	public void resumePage(Context context) {
		startTransition(context, null, null);
	}

	public void closeKeyboardOf(View v) {
		KeyboardUtils.hideKeyboard(v);
	}

	protected View createHeaderView(Context context) {
		return null;
	}

	protected View createFooterView(Context context) {
		return null;
	}

	protected void refreshContentView() {
		// Does nothing unless a header was built with id 1000.
		View view = getContentView().findViewById(DEFAULT_HEADER_CONTAINER_ID);
		if (view != null) {
			ViewGroup contentView = (ViewGroup) getContentView();
			// When createView wrapped the tree in an extra FrameLayout, the header's parent is
			// that wrapper's first child, the vertical LinearLayout.
			if (contentView instanceof FrameLayout) {
				contentView = (ViewGroup) contentView.getChildAt(0);
			}

			contentView.removeView(view);

			View newHeaderView = createHeaderView(getActivityContext());
			if (newHeaderView != null) {
				newHeaderView.setId(DEFAULT_HEADER_CONTAINER_ID);
				// Index 0 keeps the new header above the content; the status bar is re-applied
				// because the header is the inner view it pads.
				contentView.addView(newHeaderView, 0);
				updateStatusBar();
			}
		}

	}

	public View getInnerView() {
		// Returns null once detached or before a view exists; otherwise the view with the header
		// id 1000.
		if (!isDetached() && getContentView() != null) {
			return getContentView().findViewById(DEFAULT_HEADER_CONTAINER_ID);
		}
		return null;
	}

	public int[] getAdapterViewIds() {
		return null;
	}

	protected void bindClickListeners(View view) {
		int[] clickIds = getClickableIds();
		if (clickIds != null) {
			for (int i = 0, length = clickIds.length; i < length; i++) {
				int id = clickIds[i];
				View clickView = view.findViewById(clickIds[i]);
				// An id already in clickBound keeps its first listener, so repeated calls are
				// harmless.
				if (clickView != null && !clickBound.get(id)) {
					clickView.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							onButtonClick(v);
						}
					});
					clickBound.put(id, true);
					List<Integer> toSkipIds = getNoTouchIds();
					// Ids from getNoTouchIds get the click listener but no press-feedback touch
					// listener.
					if (toSkipIds == null || !toSkipIds.contains(clickIds[i])) {
						clickView.setOnTouchListener(new PressFeedbackListener());
					}
				}
			}
		}

	}

	protected List<Integer> getNoTouchIds() {
		return null;
	}

	public void onButtonClick(View view) {

	}

	public void showPopupMenu(PopupMenuHelper.PopupParams params) {
		// apply a default bounds
		applyPopupBounds(params);
		PopupMenuHelper.show((Activity) getActivityContext(), params);
	}

	synchronized protected ViewOptions getOptions() {
		ViewOptions o;

		// Until getOptionsCopy runs, every instance shares one static ViewOptions, so changes made
		// through it reach all pages.
		if (options == null) {
			if (sharedOptions == null) {
				sharedOptions = new ViewOptions();
			}

			o = sharedOptions;
		} else {
			o = options;
		}

		return o;
	}

	synchronized protected ViewOptions getOptionsCopy() {
		ViewOptions o = getOptions();

		// Copy-on-write: the first call clones the shared options into this instance, and later
		// calls return that same copy.
		if (o == sharedOptions) {
			options = o.copy();
		}

		return options;
	}

	private void updateStatusBar() {
		View innerView = getInnerView();
		if (innerView != null) {
			ViewOptions options = getOptions();
			BaseDialog dialog = PanelManager.getDialog();
			if (dialog != null) {
				View titleBar = dialog.getWindow().getDecorView().findViewById(IdRes.titleBar);

				if (titleBar != null && titleBar.isEnabled()) {
					// Acts only while the dialog's title bar exists and is enabled; hiding it also
					// zeroes the inner view's right padding.
					titleBar.setVisibility(options.hideTitleBar ? View.GONE : View.VISIBLE);

					if (options.hideTitleBar && innerView != null) {
						innerView.setPadding(innerView.getPaddingLeft(), innerView.getPaddingTop(), 0, innerView.getPaddingBottom());
					}
				}
			}
		}
	}

	protected Handler getHandler() {
		if (handler == null) {
			// Bound to the main looper so handleMessage touches views on the UI thread whichever
			// thread schedules loading.
			handler = new Handler(Looper.getMainLooper(), this);
		}

		return handler;
	}

	protected Context getActivityContext() {
		return context;
	}

	protected boolean isTopLevel() {
		return false;
	}

	@Override
	public void onPause(Context context) {

		dismissKeyboard();

		super.onPause(context);
	}

	@Override
	public void onResume(Context context) {

		super.onResume(context);

		updateStatusBar();
		PageUtils.noOp();

		// Panel visibility and the extra layout area follow isTopLevel only when this page lives
		// in the panel widget's navigator.
		if (getDefaultNavigator() == PanelManager.getWidget()) {
			PanelManager.setPanelVisible(isTopLevel());
			PanelLayout.showExtra = (isTopLevel());
			PanelLayout.layout(getActivityContext());
		}

		ActionTracker.track(1);
		NotificationCenter.postNotification("kt.useraction");
		// Queued notifications are replayed only after the page is visible and the user-action
		// event is posted.
		flushPendingNotifications();

	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
	}

	/**
	 * Overridden by extended class to provide a container of extra parameters set while pushing this view.
	 */
	protected Hashtable<String, Object> getExtraParams() {
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!isDetached() && data != null && data instanceof EventMessage) {
			EventMessage message = (EventMessage) data;
			// A notification is queued while in the background unless its name is in ignoredKeys,
			// in which case it is handled at once.
			boolean pending = isInBackground();

			if (pending && ignoredKeys != null) {
				synchronized (ignoredKeys) {
					pending = !ignoredKeys.contains(message.name);
				}
			}

			if (pending) {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.pendingNotification:" + message);

				if (pendingNotifications == null) {
					pendingNotifications = new Vector<EventMessage>();
				}

				pendingNotifications.add(message);
			} else {
				KTLog.v(getClass().getSimpleName(), "LifeCycle.handleNotification:" + message);

				onNotification(message);

				// onNotificationsFlushed fires after a direct notification only if nothing is
				// still queued.
				if (pendingNotifications == null || pendingNotifications.isEmpty()) {
					onNotificationsFlushed();
				}
			}
		}
	}

	/**
	 * Called if the controller hold the key of a notification.
	 * 
	 * @param message
	 */
	protected void onNotification(EventMessage message) {

	}

	protected void onNotificationsFlushed() {

	}

	private void flushPendingNotifications() {
		synchronized (this) {
			if (pendingNotifications == null) {
				return;
			}
			// Iterates over a copy, so update can add to the queue during onNotification without
			// breaking the loop.
			for (EventMessage message : new ArrayList<EventMessage>(pendingNotifications)) {
				if (isDetached()) {
					break;
				}
				onNotification(message);
			}

			// A page detached during replay keeps its queue untouched; onNotificationsFlushed is
			// still called.
			if (!isDetached()) {
				pendingNotifications.clear();
			}

			onNotificationsFlushed();
		}
	}

	protected PullRefreshView getPullRefreshView() {
		return (PullRefreshView) getContentView().findViewById(IdRes.pullRefreshView);
	}

	public void scheduleLoadingDefault() {
		scheduleLoading(false, false);
	}

	public void scheduleLoading(boolean showAsActivated, boolean containForeground) {
		// Example: scheduleLoading at t=0 posts START for t=200 ms; if cancelLoading runs at
		// t=150, refreshPending is false when START arrives, so no indicator ever appears. A
		// second call while pending posts nothing.
		if (!refreshPending) {
			refreshPending = true;
			Handler handler = getHandler();
			// arg1 carries showAsActivated (show the blocking overlay) and arg2 carries
			// containForeground (show the foreground loading view).
			handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_START, showAsActivated ? 1 : 0, containForeground ? 1 : 0), 200);
		}
	}

	public void cancelLoading() {
		// Does nothing when no load is pending, so repeated calls post at most one DONE.
		if (refreshPending) {
			refreshPending = false;
			getHandler().sendEmptyMessage(MSG_REFRESH_DONE);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_DONE:
			if (!isDetached()) {
				refreshPending = false;

				View rootView = getContentView();
				// The overlay and foreground views are hidden only when the layout has a loading
				// view.
				View loadingView = rootView.findViewById(IdRes.loadingView);
				if (loadingView != null) {
					loadingView.setVisibility(View.INVISIBLE);

					View maskView = getContentView().findViewById(progressViewId);
					if (maskView != null) {
						maskView.setVisibility(View.GONE);
					}

					View foregroundView = rootView.findViewById(IdRes.loadingForeground);
					if (foregroundView != null) {
						foregroundView.setVisibility(View.GONE);
					}
				}
			}

			return false;
		case MSG_REFRESH_START:
			// Skipped when the page has detached or cancelLoading ran during the 200 ms delay.
			if (!isDetached() && refreshPending) {
				View rootView = getContentView();
				View loadingView = rootView.findViewById(IdRes.loadingView);
				if (loadingView != null) {
					PullRefreshView refreshView = getPullRefreshView();
					// While pull-to-refresh is already refreshing, the loading view stays
					// invisible so two spinners are not shown.
					loadingView.setVisibility(refreshView != null && refreshView.isRefreshing() ? View.INVISIBLE : View.VISIBLE);

					if (msg.arg1 > 0) {
						View maskView = rootView.findViewById(progressViewId);
						if (maskView != null) {
							maskView.setVisibility(View.VISIBLE);
						}
					}

					if (msg.arg2 > 0) {
						View foregroundView = rootView.findViewById(IdRes.loadingForeground);
						if (foregroundView != null) {
							foregroundView.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			return false;
		}

		return false;
	}

	@Override
	public void onRefresh() {

	}

	public LoginDialogBuilder getDialogBuilder() {
		// A navigator set through setNavigator takes precedence over the default one.
		return navigator != null ? navigator : getDefaultNavigator();
	}

	public void setNavigator(LoginDialogBuilder navigator) {
		this.navigator = navigator;
	}

	public void dismissKeyboard() {
		KeyboardUtils.hideKeyboard(getContentView());
	}

	protected void revealContent() {
		// The content container starts INVISIBLE in createView and is shown by this or
		// showContent.
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
		showLoadingIndicator();
	}

	public void showContent() {
		if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
			contentView.setVisibility(View.VISIBLE);
		}
		showLoadingIndicator();
	}

	private void showLoadingIndicator() {
		View innerView = getInnerView();
		if (innerView != null) {
			View loadingIndicator = innerView.findViewById(IdRes.loadingIndicator);
			if (loadingIndicator.getVisibility() != View.VISIBLE) {
				loadingIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	protected View createContentView(Context context) {
		View contentView = null;
		int layoutId = getLayoutId();
		// A layout id of 0 falls back to createFooterView, which may return null.
		if (layoutId != 0) {
			contentView = ((Activity) context).getLayoutInflater().inflate(layoutId, null);
		} else {
			contentView = createFooterView(context);
		}

		return contentView;
	}

	@Override
	protected View createView(Context context) {
		// Panel layout is applied before the views are built, using this page's isTopLevel value.
		PanelLayout.showExtra = (isTopLevel());
		PanelLayout.layout(getActivityContext());

		View headerView = createHeaderView(context);
		contentView = new FrameLayout(context);
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		View contentView2 = createContentView(context);

		// clickable overlay that blocks touches while loading
		View progressView = new View(context);
		// Hidden by default; clickable so that, when shown by handleMessage, it swallows touches
		// meant for the content beneath.
		progressView.setVisibility(View.GONE);
		progressView.setClickable(true);

		// The id comes from the clock, cast to int, and is kept in progressViewId for later
		// lookups.
		progressViewId = Math.abs((int) System.currentTimeMillis());
		progressView.setId(progressViewId);

		progressView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		((ViewGroup) contentView).addView(contentView2);
		((ViewGroup) contentView).addView(progressView);

		View rootView = null;

		// With a header, a vertical LinearLayout stacks the header (id 1000) over the content
		// frame; without one the frame itself is the root.
		if (headerView != null) {
			headerView.setId(DEFAULT_HEADER_CONTAINER_ID);
			LinearLayout rootViewContainer = new LinearLayout(context);
			rootViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			rootViewContainer.setOrientation(LinearLayout.VERTICAL);

			rootViewContainer.addView(headerView);
			rootViewContainer.addView(contentView);

			rootView = rootViewContainer;
		} else {
			rootView = contentView;
		}

		// An extra FrameLayout wrapper gives addMoreGameButton a layer to draw its button over the
		// page.
		if (AppConfig.communityEnabled && getExtraParams() != null) {
			FrameLayout rootViewContainer = new FrameLayout(context);
			rootViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			rootViewContainer.addView(rootView);
			rootView = rootViewContainer;
		}

		// The content stays invisible until revealContent or showContent makes it visible.
		contentView.setVisibility(View.INVISIBLE);

		rootView.setId(DEFAULT_CONTENT_CONTAINER_ID);

		return rootView;

	}

	protected void addMoreGameButton(View view) {
		if (AppConfig.communityEnabled && getExtraParams() != null) {
			ViewGroup rootLayout = (ViewGroup) view;
			// Inflated with the root as parent for layout params but not attached, then added last
			// so it sits on top; id 3000 lets onDestroy find it.
			View moreGameView = ((Activity) getActivityContext()).getLayoutInflater().inflate(LayoutIds.moreGameButton, rootLayout, false);
			moreGameView.setId(3000);
			rootLayout.addView(moreGameView);
			moreGameView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Context ctx = getActivityContext();
					Analytics.trackEvent(ctx, "elmetia_community_more_game_click", null);
					TopicListController moreGameController = new TopicListController(ctx, null);
					// Goes through popToSameType, so if the current page is already a
					// TopicListController with a page below it, that page is popped first.
					openControllerWithinContext(ctx, moreGameController);
				}
			});
			moreGameView.setOnTouchListener(new PressFeedbackListener());
		}
	}

}
