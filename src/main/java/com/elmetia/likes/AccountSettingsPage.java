package com.elmetia.likes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.callback.DataCallback;
import com.elmetia.chat.session.BlockListPage;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppState;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.avatar.crop.PhotoPickerPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.ImageItem;
import com.elmetia.nearby.data.NearbyState;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ConfirmDialog;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The page is also the checked-change listener for both checkbox rows, and onCheckedChanged tells
 * them apart by view id.
 */
public class AccountSettingsPage extends BaseViewController implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set only by the first bindViews call; a later call with another view leaves it unchanged.
     */
    private View rootView;
    /**
     * accountRow is the password row: bindViews can hide it, and updatePhoneRow or updateEmailRow
     * make it visible again once a phone or an e-mail exists. avatarRow holds the
     * settings_account_header view.
     */
    private View accountRow, avatarRow;
    /**
     * leftRow and chatRow are the block-list divider and row; bindViews only ever makes them
     * visible, when chat is enabled, so otherwise they keep the layout's own visibility.
     */
    private View leftRow;
    private View chatRow;
    /**
     * phoneRow and phoneBindRow are hidden together when phone features are off; phoneBindRow is
     * the row that updateEmailRow fills with the e-mail address.
     */
    private View phoneRow;
    private View phoneBindRow;


    /**
     * Each name registered here has a branch in onNotification that redraws one row.
     */
    public AccountSettingsPage(Context context, Intent data) {
        super(context, data);
        NotificationCenter.addObserver(this, "kt.email.bind");
        NotificationCenter.addObserver(this, "kt.gender.changed");
        NotificationCenter.addObserver(this, "kt.nickname.changed");
        NotificationCenter.addObserver(this, "kt.avatar.changed");
        NotificationCenter.addObserver(this, "kt.password.set");
        NotificationCenter.addObserver(this, "kt.phone.bind");
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViews.DialogOptions options = new DialogViews.DialogOptions();
        options.showBackButton = true;
        options.title = context.getString(StringIds.settings_title);
        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        // Fills and hides the rows before calling showContent().
        super.onViewCreated(context, view);
        bindViews(view, true);
        showContent();
    }

    /**
     * Finds rows in v, but the helpers it calls (showNickname, showGender, updatePhoneRow and the
     * rest) look up their views through getContentView(), so both must refer to the same view
     * tree.
     */
    private void bindViews(View v, boolean updateStatusBar) {
        if (rootView == null) {
            rootView = v;
        }

        View profileRow = v.findViewById(IdRes.settings_logout);
        accountRow = v.findViewById(IdRes.settings_password_row);
        // The password row stays only if the user has a phone, an e-mail or a positive password
        // value; a user with none of the three loses it.
        if (!hasPhone() && !hasEmail() && !hasBindingStatus()) {
            accountRow.setVisibility(View.GONE);
        }
        avatarRow = v.findViewById(IdRes.settings_account_header);
        // While phone features are on, the header row stays even for a user with no phone, no
        // e-mail and no password.
        if (!AppConfig.phoneEnabled && !hasPhone() && !hasEmail() && !hasBindingStatus()) {
            avatarRow.setVisibility(View.GONE);
        }
        showNickname();

        // The SNS row may be missing from the layout, hence the null check; the row and its
        // divider show only when the login user has a non-empty SNS nickname.
        CheckableItem loginUser = LoginManager.getLoginUser();
        View snsProfile = v.findViewById(IdRes.settings_sns_row);
        if (snsProfile != null) {
            boolean showProfiles = !TextUtils.isEmpty(loginUser.snsNickname);
            snsProfile.setVisibility(showProfiles ? View.VISIBLE : View.GONE);
            v.findViewById(IdRes.settings_sns_divider).setVisibility(showProfiles ? View.VISIBLE : View.GONE);
            if (showProfiles) {
                TextView snsNameView = (TextView) v.findViewById(IdRes.settings_sns_name);
                if (snsNameView != null) {
                    snsNameView.setText(loginUser.snsNickname);
                }
            }
        }

        // These helpers redraw from LoginManager's user; updatePhoneRow and updateEmailRow can
        // also set accountRow back to visible.
        showGender();
        showPasswordStatus();

        updatePhoneRow();
        updateEmailRow();


        showAvatar();

        // The listener is attached before setChecked, so a stored value that differs from the
        // layout's initial state fires onCheckedChanged, which writes the same value back. Both
        // keys default to true when nothing has been stored.
        CheckBox cbGroupNotification = (CheckBox) v.findViewById(IdRes.settings_notify_checkbox);
        cbGroupNotification.setOnCheckedChangeListener(this);
        boolean groupNotificationChecked = PreferenceUtil.getPreferences(AppContext.getContext()).
                getBoolean("kt_receive_new_status", true);
        cbGroupNotification.setChecked(groupNotificationChecked);

        CheckBox cbSound = (CheckBox) v.findViewById(IdRes.settings_sound_checkbox);
        cbSound.setOnCheckedChangeListener(this);
        boolean soundChecked = PreferenceUtil.getPreferences(AppContext.getContext()).
                getBoolean("kt_sound", true);
        cbSound.setChecked(soundChecked);

        // This runs after the phone and e-mail helpers, so in recording mode the password row's
        // visibility depends only on hasPassword() and overrides what they set; the logout and SNS
        // rows are hidden.
        if (LoginManager.isRecordingEnabled()) {
            profileRow.setVisibility(View.GONE);
            snsProfile.setVisibility(View.GONE);
            boolean hasPwd = LoginManager.getLoginUser().hasPassword();
            accountRow.setVisibility(hasPwd ? View.VISIBLE : View.GONE);
        }

        leftRow = v.findViewById(IdRes.settings_block_list_divider);
        chatRow = v.findViewById(IdRes.settings_block_list_row);
        if (AppConfig.chatEnabled) {
            leftRow.setVisibility(View.VISIBLE);
            chatRow.setVisibility(View.VISIBLE);
        }

        phoneRow = v.findViewById(IdRes.settings_phone_row);
        phoneBindRow = v.findViewById(IdRes.settings_phone_bind_row);
        if (!AppConfig.phoneEnabled) {
            phoneRow.setVisibility(View.GONE);
            phoneBindRow.setVisibility(View.GONE);
        }

        // The notification row and its divider show if either chat or feed is enabled.
        boolean showNoti = AppConfig.chatEnabled || AppConfig.feedEnabled;
        v.findViewById(IdRes.settings_notify_row).setVisibility(showNoti ? View.VISIBLE : View.GONE);
        v.findViewById(IdRes.settings_notify_divider).setVisibility(showNoti ? View.VISIBLE : View.GONE);

    }

    /**
     * True only for a non-empty number; null and the empty string both count as no phone.
     */
    private boolean hasPhone() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().phoneNumber);
    }

    private boolean hasEmail() {
        return !TextUtils.isEmpty(LoginManager.getLoginUser().email);
    }

    /**
     * Reads the numeric password field, not a password string: any value above zero counts as set,
     * and PhoneBindPage writes 1 after a successful bind.
     */
    private boolean hasBindingStatus() {
        return LoginManager.getLoginUser().password > 0;
    }

    @Override
    public void onButtonClick(View v) {
        int viewId = v.getId();
        // The cast needs the controller to be hosted in an Activity context; activity is captured
        // by the dialog listeners below.
        final Activity activity = (Activity) getActivityContext();
        final CheckableItem user = LoginManager.getLoginUser();
        // Opens the photo picker with cropping requested, passing the callback through secretData
        // under "photoRequestListener"; the picker decides when onDataLoaded runs.
        if (viewId == IdRes.settings_avatar_row) {
            HashMap<String, Object> secretData = new HashMap<String, Object>();
            secretData.put("photoRequestListener", new DataCallback() {
                @Override
                public void onDataLoaded(ArrayList<ImageItem> result) {
                    // A null result sends nothing. Otherwise only the first image is used: it is
                    // encoded as JPEG bytes and uploaded together with a copy of the user.
                    if (result != null) {
                        // 更新头像
                        CheckableItem model = user.copy();
                        byte[] avatar = BitmapUtil.bitmapToJpeg(result.get(0).bitmap);
                        AccountApi.modifyProfile(model, null, avatar, new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest request,
                                                             boolean success, Object callbackParam, Object data) {
                                // The page may have closed while the upload ran; in that case the
                                // callback returns without touching login state.
                                if (isDestroyed()) {
                                    return;
                                }
                                if (success) {
                                    // On success callbackParam is read as the updated user; its
                                    // headUrl goes to LoginManager.updateAvatar, and then the
                                    // login user is persisted.
                                    CheckableItem user = (CheckableItem) callbackParam;
                                    LoginManager.updateAvatar(user.headUrl);
                                    LoginManager.persistLoginUser(getActivityContext());
                                } else {
                                    PageUtils.showError(data);
                                }
                            }
                        });

                    }
                }
            });
            Intent newdata = new Intent();
            newdata.putExtra("need_crop", true);
            PhotoPickerPage page = new PhotoPickerPage(AppContext.getContext(), newdata, secretData);
            openController(page);
        } else if (viewId == IdRes.settings_password_row) {
            Intent data = new Intent();
            if (hasBindingStatus()) {
                data.putExtra("type", 0);
                AccountEditPage page = new AccountEditPage(AppContext.getContext(), data);
                openControllerFrom(AppContext.getContext(), page);
            }
        } else if (viewId == IdRes.settings_phone_row) {//account phone
            if (!hasPhone()) {
                PhoneBindPage phoneBindPage = new PhoneBindPage(getActivityContext(), null, null);
                openControllerFrom(getActivityContext(), phoneBindPage);
            }

        } else if (viewId == IdRes.settings_phone_bind_row) {
            // Type 2 is the same editor mode the non-domestic logout dialogs open for binding an
            // e-mail.
            Intent data = new Intent();
            data.putExtra("type", 2);
            AccountEditPage page = new AccountEditPage(AppContext.getContext(), data);
            openControllerFrom(AppContext.getContext(), page);
        } else if (viewId == IdRes.settings_logout) {
            // Region 0 counts as domestic. When phone features are on and the user lacks the
            // contact their region needs (a phone at home, an e-mail elsewhere), logout asks
            // first. Example: region 0, no phone, phoneEnabled true and one SNS key give a dialog
            // with logout_warning_sns and bind_now; region 1 with an e-mail logs out at once.
            boolean isDomestic = (RegionHelper.getRegion() == 0);
            ArrayList<String> snsNames = LoginManager.getLoginUser().getSnsKeys();
            // A null key list and an empty one both count as no SNS accounts; this only chooses
            // the dialog text and button label.
            boolean hasSnsAccounts = snsNames != null && snsNames.size() > 0;
            if (isDomestic && !hasPhone() && AppConfig.phoneEnabled) {
                ConfirmDialog confirmDialog = new ConfirmDialog(activity,
                        LayoutIds.confirm_dialog);
                // With SNS names linked, the SNS warning text is used; both branches open the
                // phone bind page.
                if (hasSnsAccounts) {
                    confirmDialog.setMessage(activity.getString(StringIds.logout_warning_sns));
                    confirmDialog.setPositiveButton(activity.getString(StringIds.bind_now),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 进入修改页面
                                    PhoneBindPage page = new PhoneBindPage(activity,
                                            null, null);
                                    openControllerFrom(activity,
                                            page);
                                }
                            });
                } else {
                    confirmDialog.setMessage(activity.getString(StringIds.logout_warning_phone));
                    confirmDialog.setPositiveButton(activity.getString(StringIds.bind_account),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 进入修改页面
                                    PhoneBindPage page = new PhoneBindPage(activity,
                                            null, null);
                                    openControllerFrom(activity,
                                            page);
                                }
                            });
                }
                // The negative button is the only way from this dialog to logout(); the positive
                // button opens the bind page and leaves the user logged in.
                confirmDialog.setNegativeButton(activity.getString(StringIds.logout_anyway),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg, int which) {
                                logout();
                            }
                        });
                confirmDialog.show();
            } else if (!isDomestic && !hasEmail() && AppConfig.phoneEnabled) {
                ConfirmDialog confirmDialog = new ConfirmDialog(activity,
                        LayoutIds.confirm_dialog);
                // Outside the domestic region the bind button opens the e-mail editor (type 2)
                // instead of PhoneBindPage.
                if (hasSnsAccounts) {
                    confirmDialog.setMessage(activity.getString(StringIds.logout_warning_sns));
                    confirmDialog.setPositiveButton(activity.getString(StringIds.bind_now),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 进入修改页面
                                    Intent data = new Intent();
                                    data.putExtra("type", 2);
                                    AccountEditPage page = new AccountEditPage(
                                            activity, data);
                                    openControllerFrom(activity,
                                            page);
                                }
                            });
                } else {
                    confirmDialog.setMessage(activity.getString(StringIds.logout_warning_email));
                    confirmDialog.setPositiveButton(activity.getString(StringIds.bind_account),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 进入修改页面
                                    Intent data = new Intent();
                                    data.putExtra("type", 2);
                                    AccountEditPage page = new AccountEditPage(
                                            activity, data);
                                    openControllerFrom(activity,
                                            page);
                                }
                            });
                }
                confirmDialog.setNegativeButton(activity.getString(StringIds.logout_anyway),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg, int which) {
                                logout();
                            }
                        });
                confirmDialog.show();
            } else {
                // Reached when phone features are off, or when the user already has the contact
                // their region asks for.
                logout();
            }
        } else if (viewId == IdRes.settings_gender_row) {
            showMoreMenu();
        } else if (viewId == IdRes.settings_switch_account) {
            // Opens the login page with no session.
            openController(PageUtils.createLoginPage(null));
        } else if (viewId == IdRes.settings_sns_bind_row) {
            // This row is in getClickableIds only while the feature flag checked there is on; it
            // opens the editor with type 1.
            Intent data = new Intent();
            data.putExtra("type", 1);
            AccountEditPage page = new AccountEditPage(AppContext.getContext(), data);
            openControllerFrom(AppContext.getContext(), page);
        } else if (viewId == IdRes.settings_block_list_row) {
            BlockListPage page = new BlockListPage(getActivityContext(), null);
            openControllerFrom(getActivityContext(), page);
        }
    }

    /**
     * Every logout path in onButtonClick ends here, either directly or through a dialog's negative
     * button. Nearby data is flagged for refresh before LoginManager clears the login, and the
     * app's force-refresh flag is then reset to false after enterPage.
     */
    private void logout() {
        NearbyState.needRefresh = true;
        LoginManager.logout();
        enterPage(getActivityContext());
        AppState.getInstance().setForceRefresh(false);

    }

    /**
     * Does nothing when logged out, so the layout's own text stays.
     */
    private void showNickname() {

        if (LoginManager.isLoggedIn()) {

            TextView tvProfileSignature = (TextView) getContentView().findViewById(IdRes.settings_nickname);
            tvProfileSignature.setText(LoginManager.getLoginUser().nickname);
        }
    }

    private boolean menuOpen;

    private void showMoreMenu() {
        // Shows nothing unless PageUtils.tryLogin(this) returns true.
        if (!menuOpen && PageUtils.tryLogin(this)) {
            PopupMenuHelper.PopupParams params = new PopupMenuHelper.PopupParams();
            params.menuResId = MenuIds.gender_menu;
            params.anchor = getContentView().findViewById(IdRes.settings_gender_row);
            int anchorWidth = params.anchor.getWidth();
            // Shifts the popup by the anchor row's full width, measured at click time, and places
            // it with TOP|RIGHT gravity.
            params.offsetX = anchorWidth;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.dismissCallback = new MenuPopup.Listener() {

                @Override
                public void onItemSelected(MenuPopup popup, MenuItem item) {
                    // The male item maps to 1 and any other item to 2, the codes showGender reads
                    // as male and female.
                    int gender = (item.getItemId() == IdRes.menu_gender_male) ? 1 : 2;
                    setGender(gender);
                }

                @Override
                public void onMenuDismissed(MenuPopup popup) {
                }
            };
            showPopupMenu(params);
        }
    }

    /**
     * Sends a copy, so the stored user changes only after the server accepts. The copy carries the
     * new gender, has headUrl cleared and goes with no avatar bytes.
     */
    private void setGender(final int gender) {
        scheduleLoadingDefault();
        final CheckableItem user = LoginManager.getLoginUser();
        CheckableItem model = user.copy();
        model.headUrl = null;
        model.gender = gender;
        AccountApi.modifyProfile(model, null, null, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                                             Object callbackParam, Object data) {
                // The loading indicator started above is cancelled on both outcomes.
                cancelLoading();
                if (success) {
                    // Both the captured user and a fresh getLoginUser() get the gender before
                    // persisting, so the value lands on the current login user even if it is not
                    // the object captured above.
                    user.gender = gender;
                    CheckableItem loginUser = LoginManager.getLoginUser();
                    loginUser.gender = gender;
                    LoginManager.persistLoginUser(getActivityContext());
                    // This event makes this page call showGender, which redraws the gender text.
                    NotificationCenter.postNotification("kt.gender.changed");
                } else {
                    // On failure data is read as a KTError; its code is logged and its description
                    // shown as a toast.
                    KTError error = (KTError) data;
                    KTLog.d("YpSettingsPage",
                            "setEvent.netUserAccountModifyprofile failed, errorCode = "
                                    + error.code);
                    StringUtils.showToast(error.description);
                }
            }
        });
    }

    /**
     * showGender only redraws the gender label.
     */
    private void showGender() {
        if (LoginManager.isLoggedIn()) {
            CheckableItem user = LoginManager.getLoginUser();
            TextView tvProfileGender = (TextView) getContentView().findViewById(IdRes.settings_gender);
            // Example: gender 2 shows gender_female; 0 or any value other than 1 or 2 shows
            // gender_unspecified.
            int gender = user.gender;
            int genderDesc;
            switch (gender) {
                case 1:
                    genderDesc = StringIds.gender_male;
                    break;
                case 2:
                    genderDesc = StringIds.gender_female;
                    break;
                default:
                    genderDesc = StringIds.gender_unspecified;
                    break;
            }
            tvProfileGender.setText(genderDesc);
        }
    }

    /**
     * showAvatar redraws the avatar; with no bitmap but a non-empty URL the current
     * image is left as it is.
     */
    private void showAvatar() {
        if (LoginManager.isLoggedIn()) {
            CheckableItem user = LoginManager.getLoginUser();
            ImageView ivProfileAvatar = (ImageView) getContentView().findViewById(IdRes.settings_avatar);
            // An in-memory bitmap comes first; the default drawable is used only when there is no
            // bitmap and no head URL either.
            Bitmap bitmap = user.getAvatar();
            if (bitmap != null) {
                ivProfileAvatar.setImageBitmap(bitmap);
            } else if (TextUtils.isEmpty(user.headUrl)) {
                ivProfileAvatar.setImageResource(DrawableIds.default_avatar);
            }
        }
    }

    /**
     * With a phone bound, the number takes the arrow's place and the row stops taking clicks;
     * without one, the arrow and status_not_set are shown. Both branches set the same label text.
     */
    private void updatePhoneRow() {
        View v = getContentView();
        Context context = getActivityContext();
        TextView tvProfileSignature = (TextView) v.findViewById(IdRes.settings_phone_value);
        if (hasPhone()) {
            // Once a phone exists, this undoes bindViews hiding the password row.
            accountRow.setVisibility(View.VISIBLE);
            v.findViewById(IdRes.settings_phone_arrow).setVisibility(View.GONE);
            tvProfileSignature.setText(LoginManager.getLoginUser().phoneNumber);
            TextView tvProfileSignatureH = (TextView) v.findViewById(IdRes.settings_phone_label);
            tvProfileSignatureH.setText(context.getString(StringIds.phone_row_label));
            v.findViewById(IdRes.settings_phone_row).setClickable(false);
        } else {
            v.findViewById(IdRes.settings_phone_arrow).setVisibility(View.VISIBLE);
            tvProfileSignature.setText(context.getString(StringIds.status_not_set));
            TextView tvProfileSignatureH = (TextView) v.findViewById(IdRes.settings_phone_label);
            if (LoginManager.getLoginUser() != null) {
                tvProfileSignatureH.setText(context.getString(StringIds.phone_row_label));
            } else {
                tvProfileSignatureH.setText(context.getString(StringIds.phone_row_label));
            }
        }
    }

    private void updateEmailRow() {
        View v = getContentView();
        Context context = getActivityContext();
        TextView tvProfileSignature = (TextView) v.findViewById(IdRes.settings_phone_bind_value);
        CheckableItem user = LoginManager.getLoginUser();
        View emailBindView = v.findViewById(IdRes.settings_phone_bind_row);
        // A bound e-mail also removes the row's click listener and makes it unclickable, besides
        // showing the address in place of the arrow.
        if (!TextUtils.isEmpty(user.email)) {
            accountRow.setVisibility(View.VISIBLE);
            v.findViewById(IdRes.settings_phone_bind_arrow).setVisibility(View.GONE);
            tvProfileSignature.setText(user.email);
            emailBindView.setOnClickListener(null);
            emailBindView.setClickable(false);
        } else {
            v.findViewById(IdRes.settings_phone_bind_arrow).setVisibility(View.VISIBLE);
            tvProfileSignature.setText(context.getString(StringIds.status_not_set));
        }
        // Refreshes the password status, since a bind changes password.
        showPasswordStatus();
    }

    /**
     * showPasswordStatus only sets the password status text from password.
     */
    private void showPasswordStatus() {
        if (LoginManager.isLoggedIn()) {
            Context context = getActivityContext();
            TextView tvProfileSignature = (TextView) getContentView().findViewById(IdRes.settings_password_status);
            // Uses the same password > 0 test as the password row's click handler, so the text
            // says set exactly when that row opens the editor.
            if (hasBindingStatus()) {
                tvProfileSignature.setText(context.getString(StringIds.status_set));
            } else {
                tvProfileSignature.setText(context.getString(StringIds.status_not_set));
            }
        }
    }

    /**
     * Each name registered in the constructor maps to one redraw helper, and other events are
     * ignored; kt.email.bind goes through updateEmailRow, which also refreshes the password
     * status.
     */
    @Override
    public void onNotification(EventMessage eventMessage) {
        if (eventMessage.matches("kt.email.bind")) {
            updateEmailRow();
        } else if (eventMessage.matches("kt.nickname.changed")) {
            showNickname();
        } else if (eventMessage.matches("kt.password.set")) {
            showPasswordStatus();
        } else if (eventMessage.matches("kt.gender.changed")) {
            showGender();
        } else if (eventMessage.matches("kt.avatar.changed")) {
            showAvatar();
        } else if (eventMessage.matches("kt.phone.bind")) {
            updatePhoneRow();
        }
    }

    @Override
    public int[] getClickableIds() {
        // Only when this feature flag is on does the list include settings_sns_bind_row, the one
        // id whose click opens the editor with type 1. Flag on gives 9 ids; flag off gives 8.
        if (FeatureFlags.isEnabled(65536L)) {
            return new int[]{IdRes.settings_avatar_row, IdRes.settings_password_row, IdRes.settings_phone_row,
                    IdRes.settings_phone_bind_row, IdRes.settings_logout, IdRes.settings_gender_row,
                    IdRes.settings_switch_account, IdRes.settings_block_list_row,
                    IdRes.settings_sns_bind_row};
        } else {
            return new int[]{IdRes.settings_avatar_row, IdRes.settings_password_row, IdRes.settings_phone_row,
                    IdRes.settings_phone_bind_row, IdRes.settings_logout, IdRes.settings_gender_row,
                    IdRes.settings_block_list_row,
                    IdRes.settings_switch_account};
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.settings_page;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        // Redraws the password status whenever the page comes back, so a change made in an editor
        // opened from here shows on return.
        super.onResume(context);
        showPasswordStatus();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Stores under the same keys that bindViews reads, so each switch shows the saved state
        // the next time the page is built.
        if (id == IdRes.settings_notify_checkbox) {
            PreferenceUtil.putBoolean(AppContext.getContext(),
                    "kt_receive_new_status", isChecked);
        } else if (id == IdRes.settings_sound_checkbox) {
            PreferenceUtil.putBoolean(AppContext.getContext(), "kt_sound", isChecked);
        }
    }

    @Override
    protected List<Integer> getNoTouchIds() {
        // Builds the list from getClickableIds and then drops the logout id; with the flag off, 8
        // ids become 7.
        List<Integer> list = new ArrayList<Integer>();
        int[] clickables = getClickableIds();
        for (int id : clickables) {
            list.add(id);
        }
        // Integer.valueOf makes this remove(Object), which deletes the element equal to the id; a
        // bare int would call remove(int) and delete by index instead.
        list.remove(Integer.valueOf(IdRes.settings_logout));
        return list;
    }
}
