/*
 * Edits a nickname, a gender and an avatar and sends them with AccountApi.modifyProfile. A
 * ViewEnabler enables the save button from a nickname validator that requires non-blank text and
 * applies a LengthValidator of 1 and 128. Gender comes from a popup menu; the avatar comes from
 * PhotoPickerPage through a callback and is kept in the avatar field. Saving builds a
 * CheckableItem, encodes the avatar as JPEG when one was picked, and calls modifyProfile. On
 * success finishProfile hands the LoginSession to LoginManager.finishLoginRegister and starts a
 * transition; on failure the error description is shown in a toast.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.avatar.crop.PhotoPickerPage;
import com.elmetia.callback.DataCallback;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.LengthValidator;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.form.ViewEnabler;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.ImageItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.menu.MenuPopup;
import com.elmetia.open.KTError;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileEditFragment extends BaseViewController {

	private ViewEnabler form;
	/**
	 * Bitmap picked by the user; null until one is picked, in which case no image data is sent. It
	 * is cleared in onDestroy.
	 */
	private Bitmap avatar;

	/**
	 * 0 until a menu item is picked; showGender shows 1 as male and 2 as female and leaves the
	 * text unchanged for 0.
	 */
	private int gender = 0;

	private LoginSession loginSettings;

	@SuppressWarnings("unchecked")
	public ProfileEditFragment(Context context, Intent intent,
							   HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSession) extras.get("login_settings");
		}
	}

	/**
	 * With a null bitmap and a non-zero resource id, the drawable is loaded and cast to
	 * BitmapDrawable, so the resource must be a bitmap. With a null bitmap and id 0 the image is
	 * cleared. The border width 2 is passed as is, without a dp conversion.
	 */
	private void updateAvatar(Bitmap bm, int defaultResId) {
		if (bm == null && defaultResId != 0) {
			Drawable drawable = getActivityContext().getResources().getDrawable(defaultResId);
			bm = ((BitmapDrawable)drawable).getBitmap();
		}

		if (bm != null) {
			bm = BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE);
		}

		ImageView imageView =  (ImageView) getContentView().findViewById(IdRes.avatarImage);
		imageView.setImageBitmap(bm);
	}

	private void showGender() {
		TextView statusView = (TextView) getContentView().findViewById(IdRes.genderText);
		if (gender == 1) {
			statusView.setText(StringIds.genderMale);
		} else if (gender == 2) {
			statusView.setText(StringIds.genderFemale);
		}
	}

	/**
	 * Runs only after a successful save; it ends the login or registration flow with this page's
	 * session and starts the page transition.
	 */
	private void finishProfile() {
		LoginManager.finishLoginRegister(getActivityContext(), loginSettings, this);
		startTransition(getActivityContext(), null, null);
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(StringIds.titleEditProfile);
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		// Shows the default avatar until the user picks a picture.
		updateAvatar(null, DrawableIds.defaultAvatar);

		/* Core control: button enabler */
		form = new ViewEnabler(contentView.findViewById(IdRes.saveProfileButton));
		TextFieldValidator nicknameValidator = new TextFieldValidator((TextView)contentView.findViewById(IdRes.nicknameInput));
		nicknameValidator.addValidator(FilterFactory.notBlank());
		nicknameValidator.addValidator(new LengthValidator(1, 128));
		form.addGroup(nicknameValidator);
		form.refresh();

		showContent();
	}

	@Override
	public void onButtonClick(View v) {
		int viewId = v.getId();
		if (viewId == IdRes.saveProfileButton) {
			// Reads the nickname field, even though the local variable is called password.
			String password = ((EditText)getContentView().findViewById(IdRes.nicknameInput)).getText().toString();

			CheckableItem profile = new CheckableItem();
			profile.gender = gender;
			profile.nickname = password;

			// Stays null when no picture was picked, and is passed as null to modifyProfile.
			byte[] avatarData = null;
			if (avatar != null) {
				avatarData = BitmapUtil.bitmapToJpeg(avatar);
			}

			scheduleLoadingDefault();
			/* Start updating */
			int request = AccountApi.modifyProfile(profile, null, avatarData, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object resultObj, Object errorObj) {
					cancelLoading();
					if (succeeded) {
						finishProfile();
					} else {
						// Assumes the error object is a KTError and shows its description in a
						// toast.
						KTError error = (KTError) errorObj;
						StringUtils.showToast(error.description);
					}
				}
			});
			addRequestTag(request);

		} else if (viewId == IdRes.genderText) {
			PopupMenuHelper.PopupParams params = new PopupMenuHelper.PopupParams();
			params.menuResId = MenuIds.genderMenu;
			params.anchor = v;
			params.dismissCallback = new MenuPopup.Listener() {

				@Override
				public void onItemSelected(MenuPopup menuPopup, MenuItem menuItem) {
					int menuId = menuItem.getItemId();
					// Any item other than the male entry maps to 2, so a menu with two entries
					// gives 1 for male and 2 for the other.
					gender = (menuId == IdRes.menuGenderMale ? 1 : 2);

					showGender();
				}

				@Override
				public void onMenuDismissed(MenuPopup menuPopup) {
				}
			};
			showPopupMenu(params);
		} else if (viewId == IdRes.avatarImage) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("photoRequestListener", new DataCallback() {

				@Override
				public void onDataLoaded(ArrayList<ImageItem> data) {
					// Only the first item of a non-null list is used; the list is assumed not to
					// be empty.
					if (data != null) {
						avatar = data.get(0).bitmap;
						// Passing 0 means there is no default-image fallback; the picked bitmap is
						// stored for upload and shown with a border.
						updateAvatar(data.get(0).bitmap, 0);
					}
				}
			});

			Intent intent = new Intent();
			// The picker receives the callback through extras under "photoRequestListener" and the
			// crop flag through the intent.
			intent.putExtra("need_crop", true);
			openController(new PhotoPickerPage(AppContext.getContext(), intent, extras));
		}
	}

	@Override
	protected int[] getClickableIds() {
		return new int[] {IdRes.saveProfileButton, IdRes.genderText, IdRes.avatarImage};
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.profileEdit;
	}

	@Override
	public void onDestroy(Context context) {
		avatar = null;
		super.onDestroy(context);
	}

	/**
	 * Overrides the base onResume with an empty body, so the base resume behavior never runs for
	 * this page.
	 */
	@Override
	public void onResume(Context context) {

	}

}
