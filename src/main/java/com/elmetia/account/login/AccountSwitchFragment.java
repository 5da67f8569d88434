/*
 * Shows the accounts saved on the device and lets the user pick one to log in with, or switch to
 * another login page. The constructor reads the LoginSession and the account list from the shared
 * extras map, loading saved accounts when the key is absent, and writes the session back so later
 * pages see the same object. setupAccountList builds one AvatarSelectCell per account. With no
 * accounts it opens SnsLoginPage, with one it shows the single-account panel with a bordered
 * circular avatar, and with several it fills the list. Cell actions set selectedModel, which the
 * login button hands on to SecurityQuestionPage, and notifications about deleted or disabled
 * accounts rebuild the list.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.cell.AvatarSelectCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginSession;
import com.elmetia.login.SsoManager;
import com.elmetia.model.AccountEntry;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountSwitchFragment extends BaseViewController implements OnItemActionListener {

	private ListView accountList;
	private ItemAdapter adapter;
	/**
	 * Account offered for login. buildAccountCells sets it to the first account, onItemAction
	 * replaces or clears it, and the login button puts it into extras under "login_usermodel".
	 */
	private AccountEntry selectedModel;
	/**
	 * Static, so shared by all instances. Cleared in onPause and onDestroy together with the cache
	 * processor.
	 */
	private static AsyncBitmapLoader imageCache;
    /**
     * Also static. It is created in showSelectedAccount and set to null again in onPause and
     * onDestroy.
     */
    private static ImageLoader avatarLoader;
	/**
	 * The map passed to the constructor, or a new one when that was null; the same map is passed
	 * to the next pages, so entries put here travel forward.
	 */
	HashMap<String, Object> extras;
	/**
	 * Saved accounts; index 0 is the one preselected.
	 */
	private ArrayList<AccountEntry> userModels;
	private LoginSession loginSettings;

	@SuppressWarnings("unchecked")
	public AccountSwitchFragment(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		this.extras = extras;
		if (this.extras != null) {
			loginSettings = (LoginSession) extras.get("login_settings");
		} else {
			this.extras = new HashMap<String, Object>();
		}

		// Falls back to a fresh session when the map is null or holds none under "login_settings".
		if (loginSettings == null) {
			loginSettings = new LoginSession();
		}

		// If the key is present but maps to null, userModels stays null, and buildAccountCells
		// then returns null, which sends the user to SnsLoginPage.
		if (this.extras.containsKey("userModels")) {
			userModels = (ArrayList<AccountEntry>) this.extras.get("userModels");
		} else {
			userModels = SsoManager.loadAccounts(AppContext.getContext(), true);
		}

		// Written back so that every page opened with this map reads the same LoginSession,
		// including one created just above.
		this.extras.put("login_settings", loginSettings);

		// These events are handled in onNotification.
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		NotificationCenter.addObserver(this, "kt.sso.disabled");
		NotificationCenter.addObserver(this, "kt.sso.deleted");
	}

	private void showSelectedAccount(AccountEntry um) {
		selectedModel = um;
		// The list panel and the single-account panel share the screen; only one is visible at a
		// time.
		getContentView().findViewById(IdRes.accountListPanel).setVisibility(View.GONE);
		getContentView().findViewById(IdRes.singleAccountPanel).setVisibility(View.VISIBLE);

		ImageView userThumbView = (ImageView) getContentView().findViewById(IdRes.singleAvatarImage);
		BitmapCaches.getInstance();
		// Reassigns the static field, so the processor is set on the cache each time a single
		// account is shown.
		imageCache = BitmapCaches.getSmallCache();
		// Sets a processor on the shared small cache that draws a 2dp green circular border. It is
		// removed again in onPause and onDestroy.
		imageCache.setProcessor(new AsyncBitmapLoader.Processor() {
			@Override
			public Bitmap process(String url, Bitmap bitmap) {
				// dip2px converts 2dp to pixels for the border width, so the border looks the same
				// on any screen density.
				return BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(getActivityContext(), 2), 0xFF16AE2B);
			}
		});

        avatarLoader = new ImageLoader(userThumbView, imageCache) {
            @Override
            protected void showBitmap(View target, Bitmap bitmap) {
            	// A null bitmap is passed through unchanged, so super.showBitmap receives null
            	// rather than a bordered image.
            	bitmap = bitmap == null ? null :BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(getActivityContext(), 2), 0xFF16AE2B);
                super.showBitmap(target, bitmap);
            }
        };

		avatarLoader.setPlaceholder(DrawableIds.avatarPlaceholder);

		String url = null;
		// Without a head URL the default avatar is decoded from resources and bordered here
		// directly, without going through the loader.
		if (!TextUtils.isEmpty(um.user.headUrl)) {
			url = StringUtils.resizeImageUrl(um.user.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
			avatarLoader.loadImage(url, userThumbView);
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), DrawableIds.defaultAvatar);
			bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(getActivityContext(), 2), 0xFF16AE2B);
			userThumbView.setImageBitmap(bitmap);
		}

		TextView nicknameView = (TextView) getContentView().findViewById(IdRes.singleNicknameText);
		nicknameView.setText(um.user.nickname);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] {IdRes.accountListView};
	}

	/**
	 * A null argument means there are no accounts, so it opens SnsLoginPage and resumes this page.
	 * One cell shows the single panel without creating an adapter, so adapter keeps its earlier
	 * value. Two or more cells get a new ItemAdapter.
	 */
	private void showAccountList(ArrayList<BaseCell> navigator) {
		if (navigator == null) {
			SnsLoginPage ssoPage = new SnsLoginPage(AppContext.getContext(), null, extras);
			openControllerFrom(getActivityContext(), ssoPage);
			resumePage(getActivityContext());
		} else {
			if (navigator.size() == 1) {
				// The cell list has one entry per account, so with one cell userModels.get(0) is
				// the only account.
				showSelectedAccount(userModels.get(0));
			} else {
				adapter = new ItemAdapter(getActivityContext(), accountList, navigator);
				accountList.setAdapter(adapter);
			}
		}
	}

	/**
	 * Needs the content view, so it is called from onViewCreated and again after an account
	 * notification.
	 */
	private void setupAccountList() {
		findAccountList();
		showAccountList(buildAccountCells());
	}

	private void findAccountList() {
		accountList = (ListView)getContentView().findViewById(IdRes.accountListView);
	}

	/**
	 * Returns null for a null or empty list; otherwise one cell per account, with only the first
	 * flagged. For example, three accounts give the flags true, false, false, and selectedModel
	 * becomes the first account.
	 */
	private ArrayList<BaseCell> buildAccountCells() {
		ArrayList<BaseCell> navigator = new ArrayList<BaseCell>();
		if (userModels == null || userModels.isEmpty()) {
			navigator = null;
		} else {
			selectedModel = userModels.get(0);
			for (int i = 0; i<userModels.size();i++) {
				navigator.add(new AvatarSelectCell(this, userModels.get(i), i==0?true:false));
			}
		}
		return navigator;
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(StringIds.titleSwitchAccount);
		// The back button is offered only when rememberPassword is set.
		options.showBackButton = loginSettings.rememberPassword;
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		setupAccountList();

		showContent();
	}

	@Override
	public void onButtonClick(View v) {
		int viewId = v.getId();
		if (viewId == IdRes.loginButton) {
			// Without a network it only shows a toast, and no page is opened.
			if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
				StringUtils.showToast(StringIds.networkUnavailable);
			} else {
				extras.put("login_usermodel", selectedModel);
				extras.put("login_settings", loginSettings);
				SecurityQuestionPage verifyController = new SecurityQuestionPage(getActivityContext(), null, extras);
				openControllerFrom(getActivityContext(), verifyController);
			}
		} else if (viewId == IdRes.otherLoginButton) {
			SnsLoginPage ssoPage = new SnsLoginPage(AppContext.getContext(), null, extras);
			openControllerFrom(getActivityContext(), ssoPage);
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] { IdRes.loginButton,
						   IdRes.otherLoginButton };
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.accountSwitch;
	}

	@Override
	public void onItemAction(BaseCell cell, int action, Object data) {
		// Action 0 selects the account passed as data: if a list adapter exists, event 3 goes to
		// the previously selected cell, found by userId, before data replaces selectedModel and
		// login is enabled. Action 1 clears the selection and disables login. Other actions do
		// nothing.
		switch(action) {
		case 0:
			if (adapter != null && selectedModel != null) {
				adapter.findCell(selectedModel.user.userId).handleEvent(3, 0, null);
				adapter.refresh();
			}
			selectedModel = (AccountEntry) data;
			getContentView().findViewById(IdRes.loginButton).setEnabled(true);
			break;
		case 1:
			if (selectedModel != null) {
				selectedModel = null;
			}
			getContentView().findViewById(IdRes.loginButton).setEnabled(false);
		}
	}

	@Override
	public void onDestroy(Context context) {
		selectedModel = null;
		if (imageCache != null) {
			imageCache.setProcessor((AsyncBitmapLoader.Processor) null);
			imageCache = null;
		}
		avatarLoader = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context activityContext) {
		// isTopLevel is false when rememberPassword is set or retryCount is 1. With retryCount 0
		// the condition reduces to rememberPassword being true, for example retryCount 0 with
		// rememberPassword true resumes the page.
		if (0 == loginSettings.retryCount && !isTopLevel()) {
			resumePage(activityContext);
		}
	}

	@Override
	protected boolean isTopLevel() {
		// True only when rememberPassword is false and retryCount is not 1, for example false with
		// retryCount 1.
		return !loginSettings.rememberPassword && 1 != loginSettings.retryCount;
	}

	@Override
	public void onPause(Context context) {
		// Because imageCache is static, clearing its processor here also affects any other
		// instance still holding the cache.
		if (imageCache != null) {
			imageCache.setProcessor((AsyncBitmapLoader.Processor) null);
			imageCache = null;
		}
		avatarLoader = null;
		super.onPause(context);
	}

	@Override
	public void onNotification(EventMessage message) {

		// "kt.loginregister.finish" only resumes this page; the two account events rebuild the
		// list.
		if (message.matches("kt.loginregister.finish")) {
			resumePage(getActivityContext());
		} else if (message.matches("kt.sso.deleted") || message.matches("kt.sso.disabled")) {
			/* Reload the saved accounts and refresh the page */
			userModels = SsoManager.loadAccounts(AppContext.getContext(), true);
			// After a reload the page may switch to the single panel, or open SnsLoginPage if no
			// accounts are left.
			setupAccountList();
		}
	}

}
