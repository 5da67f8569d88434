/*
 * Static helpers shared by page controllers for login gating, image display, pickers and small
 * view adjustments. Login checks flow from checkLoginState and tryLogin into handleTokenExpired,
 * which, depending on its type code, shows a toast, refreshes the controller's dialog builder, or
 * builds a login page with createLoginPage and pushes it over the current page with switchPage.
 * Image display starts in showImages, which sends a single URL to loadContentImage and several to
 * fillImageGrid; tapping a single image opens showImageGallery. The preview and gallery dialogs
 * are built inside a Handler bound to the main looper, so that work runs on the UI thread. The
 * class holds no state of its own; shared state lives in PreviewState, in ImageView tags, and in
 * the ExpandState and listener vector that callers pass in.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DialogUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountSwitchFragment;
import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.cell.ImagePreviewAdapter;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.CountryResolver;
import com.elmetia.core.ExpandState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.form.FilterFactory;
import com.elmetia.form.LengthValidator;
import com.elmetia.form.TextFieldValidator;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.login.SsoManager;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.Country;
import com.elmetia.model.ImageItem;
import com.elmetia.model.PrivacyPolicyModel;
import com.elmetia.msgbox.MessageBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.AnimIds;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.PreviewState;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PageUtils {

    /**
     * Handles the case when the token of user is expired.
     */
    public static void handleTokenExpired(BaseViewController controller, int type, LoginSession loginSession) {
        if (null != controller) {
            Context context = AppContext.getContext();
            KTLog.v("YpPageUtils", "processUserTokenExpired " + controller.getClass().getName());
            // Type 1 shows a toast and refreshes the current dialog builder, type 2 shows a toast
            // and opens the login page with the session flagged as expired, and type 3 opens the
            // login page without a toast. Any other value does nothing.
            switch (type) {
                case 1:
                    StringUtils.showToast(StringIds.tokenExpired);
                    controller.getDialogBuilder().refresh(context, null, null);
                    break;
                case 2:
                    StringUtils.showToast(StringIds.tokenExpired);
                    // A session is created here so that the expired flag can be set before
                    // switchPage hands the session to createLoginPage.
                    if (null == loginSession) {
                        loginSession = new LoginSession();
                    }
                    loginSession.tokenExpired = true;
                    PageUtils.switchPage(controller, loginSession);
                    break;
                case 3:
                    PageUtils.switchPage(controller, loginSession);
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean checkLoginState(BaseViewController controller, int type, LoginSession loginSession) {
        // When the user is logged in, this returns true and has no side effects. Otherwise it runs
        // the type-specific handling first and then returns false, so callers can simply stop on
        // false.
        if (!LoginManager.isLoggedIn()) {
            handleTokenExpired(controller, type, loginSession);
            return false;
        }
        return true;
    }

    public static final void showModelPage(BaseViewController controller, Object mm) {
        // Only CheckableItem models open a profile page; anything else, or a missing controller,
        // is ignored without a message.
        if (mm == null || !(mm instanceof CheckableItem)
                || controller == null) {
            return;
        }
        Context context = AppContext.getContext();
        CheckableItem model = (CheckableItem) mm;
        HashMap<String, Object> modes = new HashMap<String, Object>();
        modes.put("model", model);
        UserProfilePage page = new UserProfilePage(context, null, modes);
        controller.openControllerFrom(context, page);
    }

    public static final void showError(Object result2) {
        // Only KTError results produce a toast with their description; a null result or any other
        // type is ignored.
        if (result2 instanceof KTError) {
            KTError error = (KTError) result2;
            StringUtils.showToast(error.description);
        }
    }

    public static View createHintView(Context context, String hint, ViewGroup lvList) {
        View shadowView = null;
        // Inflating needs an Activity's layout inflater, so any other context, or null, makes this
        // return null. The hint layout's root is cast to TextView and must therefore be one.
        if (null != context && context instanceof Activity) {
            shadowView = ((Activity) context).getLayoutInflater().inflate(
                    LayoutIds.hintText, null);
            ((TextView) shadowView).setText(hint);
        }
        return shadowView;
    }

    /**
     * 找到AbstractList中显示的item所对应的View
     */
    public static final View findItemView(AdapterView list, Object item) {
        View itemView = null;
        if (null != list) {
            // Only rows that are currently on screen are checked. A row's child index is its
            // adapter position minus the first visible position; for example, if first is 5 and
            // the item is at position 7, the view is getChildAt(2).
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                Object data = list.getItemAtPosition(i);
                // Items are matched by reference (==), not equals, so the caller must pass the
                // same instance the adapter holds. When no visible row matches, this returns null.
                if (data == item) {
                    itemView = list.getChildAt(i - first);
                    break;
                }
            }
        }

        return itemView;
    }

    public static final BaseCell getNamedItem(AdapterView list, String name) {
        ItemAdapter adapter = ItemAdapter.from(list);
        BaseCell item = adapter.findCell(name);
        // A cell that is found but reports itself unavailable is treated the same as a missing
        // cell and gives null.
        return item == null || (!item.isAvailable()) ? null : item;
    }

    /**
     * Opens the panel; in standalone mode it starts with the message box list.
     */
    public static final void launchStandaloneMode() {
        // In standalone mode the panel opens straight onto the message box list, which receives
        // the "standalone-mode" extra; otherwise it opens on its default page.
        if (AppConfig.standalone) {
            Intent parameter = new Intent();
            parameter.putExtra("standalone-mode", true);
            PanelManager.openWithPage(new MessageBoxListPage(AppContext.getContext(), parameter));
        } else {
            PanelManager.open();
        }
    }

    /**
     * Shows a full-screen preview of the given image path or Uri.
     */
    public static void showImagePreview(final ContentResolver resolver, final Object image) {
        if (null == image) {
            return;
        }
        // The preview flags are set synchronously on the caller's thread, before the dialog is
        // actually posted to the main looper.
        PreviewState.setPreviewing(true);
        PreviewState.setPreviewMode(1);

        // The Handler is bound to the main looper, so handleMessage, and with it all dialog and
        // view creation, runs on the UI thread. The message content is never read.
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final Context context = AppContext.getContext();

                final Intent data = new Intent();
                if (image instanceof String) {
                    String imagePath = (String) image;
                    // An empty path string adds no extra, so the preview receives an Intent
                    // without "image_path". Objects that are neither String nor Uri are also
                    // passed without an extra.
                    if (!TextUtils.isEmpty(imagePath)) {
                        data.putExtra("image_path", imagePath);
                    }
                } else if (image instanceof Uri) {
                    data.putExtra("image_path", (Uri) image);
                }

                final Dialog screenShotDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                ScreenshotPreview previewView = new ScreenshotPreview(context, resolver, data, null);
                LoginDialogBuilder builder = new LoginDialogBuilder(context) {

                    @Override
                    public void onClose(Context context) {
                        DialogUtils.dismiss(screenShotDialog);
                        NotificationCenter.postNotification(new EventMessage("kt_image_preview_finish"));
                    }
                };

                screenShotDialog.setContentView(builder.getView());
                builder.setup(context, previewView, null, null);
                screenShotDialog.show();
                return false;
            }
        }).sendEmptyMessage(0);
    }

    public static void showCountryPicker(Context context, Country country, PopupMenuHelper.PopupParams params) {
        final Country selectedCountry;
        // When no country is given, the default is taken from the device locale's country code.
        if (country == null) {
            selectedCountry = CountryResolver.find(context, context.getResources().getConfiguration().locale
                    .getCountry());
        } else {
            selectedCountry = country;
        }

        final ArrayList<Country> countries = CountryResolver.getCountries(context);
        ActivityMenu menu = new ActivityMenu(context);
        // Menu ids are assigned in list order starting at 0, so an id equals the country's index
        // in the list. That index is what ends up in params.checkedItem.
        int id = 0;
        Iterator<Country> iterator = countries.iterator();
        while (iterator.hasNext()) {
            Country item = iterator.next();
            MenuItemImpl menuItem = new MenuItemImpl(context);
            // The title is built as "title( +subtitle )"; for example, a title of Spain and a
            // subtitle of 34 give "Spain( +34 )".
            menuItem.setTitle(item.title + "(" + " +" + item.subtitle + " )");
            menuItem.setItemId(id);
            menuItem.setTag(item);
            // Countries are matched by label, ignoring case. If several labels match, the last one
            // wins; if none match, checkedItem keeps the value the caller set.
            if (item.label.equalsIgnoreCase(selectedCountry.label)) {
                params.checkedItem = id;
            }
            menu.add(menuItem);
            id++;
        }

        params.menu = menu;
        // The context must be an Activity, because it is cast here for the popup.
        PopupMenuHelper.show((Activity) context, params);
    }

    public static void showImageGallery(final Intent intent, final HashMap<String, Object> datas,
            final BaseViewController controller) {
        // The keys "image_single_url", "image_urls" and "selected_image_urls" must match what
        // callers such as loadContentImage put into the map.
        final ImageItem currentImage = (ImageItem) datas.get("image_single_url");
        final ArrayList<ImageItem> images = (ArrayList<ImageItem>) datas.get("image_urls");
        final ArrayList<ImageItem> selectedImage = (ArrayList<ImageItem>) datas.get("selected_image_urls");
        // With no single image and no list, there is nothing to show, so the method returns before
        // any dialog is posted.
        if (currentImage == null && (images == null || images.size() <= 0)) {
            return;
        }
        // A given list is used as is and is not copied, so the gallery shares the caller's list.
        // When there is no list, a new one is created holding only the single image.
        final ArrayList<ImageItem> newImages = images == null ? new ArrayList<ImageItem>() : images;
        if (null == images) {
            newImages.add(currentImage);
        }

        final HashMap<String, Object> galleryDatas = new HashMap<String, Object>();
        galleryDatas.put("image_urls", newImages);
        galleryDatas.put("selected_image_urls", selectedImage);

        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context context = AppContext.getContext();
                // When the dialog's window detaches, the controller is resumed, so the page
                // underneath refreshes after the gallery closes.
                final Dialog screenShotDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onDetachedFromWindow() {
                        if (controller != null) {
                            controller.onResume(AppContext.getContext());
                        }
                    }
                };
                ImagePreviewView previewView = new ImagePreviewView(context, intent, galleryDatas);
                LoginDialogBuilder builder = new LoginDialogBuilder(context) {

                    @Override
                    public void onClose(final Context context) {
                        super.onClose(context);
                        DialogUtils.dismiss(screenShotDialog);
                    }
                };

                screenShotDialog.setContentView(builder.getView());
                builder.setup(context, previewView, null, null);
                // showContent is called after setup and before the dialog is shown, so the content
                // is already populated when it appears.
                if (previewView != null) {
                    previewView.showContent();
                }
                screenShotDialog.show();
                // The window animation is set on the window after show().
                screenShotDialog.getWindow().setWindowAnimations(AnimIds.imagePreview);
                return false;
            }
        }).sendEmptyMessage(0);
    }

    public static void clearChildFocus(ViewGroup parent) {
        if (null != parent) {
            final int childCount = parent.getChildCount();
            // Only direct children are cleared; focus held deeper in nested groups is handled by
            // each child's own clearFocus.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                child.clearFocus();
            }
        }
    }

    public static void clearFocusOnScroll(AbsListView listView) {
        if (null != listView) {
            // This replaces any scroll listener the list already had, because AbsListView keeps
            // only one.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Focus is cleared only when the user starts a touch-driven scroll. Flings and
                    // programmatic scrolls leave focus where it is.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        PageUtils.clearChildFocus((ViewGroup) view);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

            });
        }
    }

    /**
     * Shows the expand button when the text has 10 or more lines and it was not expanded yet.
     */
    public static void setupExpandableText(final TextView mContentText, final String text, final View mExpandButton,
            final ExpandState mExpandState, final Vector<ViewTreeObserver.OnPreDrawListener> handlers) {
        // Pre-draw listeners recorded earlier for this text view are detached, and the vector is
        // emptied, so that repeated binds do not pile up listeners. This method itself adds none
        // to the vector.
        for (ViewTreeObserver.OnPreDrawListener listener : handlers) {
            mContentText.getViewTreeObserver().removeOnPreDrawListener(listener);
        }
        handlers.clear();
        mContentText.getWidth();
        // The line count reflects the current layout, so it is only meaningful after the text has
        // been laid out.
        int mLineCount = mContentText.getLineCount();
        mContentText.getPaint().measureText(mContentText.getText().toString());
        // The button appears only while the text is still collapsed and spans at least 10 lines.
        // For example, 12 lines with expanded false show it, while 9 lines or an already expanded
        // state hide it.
        if (!mExpandState.expanded && (mLineCount >= 10)) {
            mExpandButton.setVisibility(View.VISIBLE);
            mExpandButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The click listener removes itself on the first tap, so the expansion can
                    // happen only once per bind.
                    view.setOnClickListener(null);
                    if (mExpandButton.getVisibility() == View.VISIBLE) {
                        // Lifting the line limit shows the full text. Storing expanded in the
                        // shared ExpandState keeps the button hidden when the same data is bound
                        // again.
                        mContentText.setMaxLines(Integer.MAX_VALUE);
                        mExpandButton.setVisibility(View.INVISIBLE);
                        mExpandState.expanded = true;
                    }
                }

            });
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
            mExpandButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 这个方法是应该定在X坐标跟LowerPanel一样，Y坐标最好定在屏幕中间
     */
    public final static void setPopupBounds(PopupMenuHelper.PopupParams params) {
        // The horizontal edges come from the panel's content rectangle, and the top sits just
        // below the toolbar.
        params.bounds = new Rect();
        params.bounds.left = PanelLayout.contentRect.left;
        params.bounds.top = PanelLayout.toolbarRect.height();
        params.bounds.right = PanelLayout.contentRect.right;

        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        // The bottom is half the screen height minus the toolbar height. For example, with a
        // 1920-pixel screen and a 120-pixel toolbar it is 960 - 120 = 840.
        params.bounds.bottom = (dm.heightPixels >> 1) - PanelLayout.toolbarRect.height();
    }

    public static final void applyInputRules(TextFieldValidator validator) {
        // The default filter is added before the length validator built with bounds 6 and 18.
        validator.addValidator(FilterFactory.createDefault());
        validator.addValidator(new LengthValidator(6, 18));
    }

    public static final BaseViewController createLoginPage(LoginSession loginSession) {
        if (null == loginSession) {
            // A missing session is replaced with a fresh one, so the login page always receives a
            // session under "login_settings".
            loginSession = new LoginSession();
        }
        BaseViewController loginPage = null;
        ArrayList<AccountEntry> accounts = SsoManager.loadAccounts(AppContext.getContext(), true);
        HashMap<String, Object> datas = new HashMap<String, Object>();
        datas.put("login_settings", loginSession);
        // The account switcher is chosen only when saved SSO accounts exist, no last login
        // username is stored, and recording is disabled. In every other case the social login page
        // is used.
        if (accounts != null && TextUtils.isEmpty(LoginManager.getLastLoginUsername()) && !LoginManager.isRecordingEnabled()) {
            datas.put("userModels", accounts);
            loginPage = new AccountSwitchFragment(AppContext.getContext(), null, datas);
        } else {
            loginPage = new SnsLoginPage(AppContext.getContext(), null, datas);
        }

        if (loginSession != null) {
            // The session keeps a reference to the page it was created for.
            loginSession.account = loginPage;
        }
        return loginPage;
    }

    /**
     * Go to the login page to allow the user to login.
     */
    public static final void goToPage(final BaseViewController controller) {
        // A new session with default values is used, so no expired flag or other settings carry
        // over.
        LoginSession loginSession = new LoginSession();
        switchPage(controller, loginSession);
    }

    public static final void switchPage(final BaseViewController controller, LoginSession loginSession) {
        BaseViewController loginPage = createLoginPage(loginSession);
        // controller must not be null; the login page goes over the current page, which shows
        // again once the login pages have left.
        controller.getDialogBuilder().showPage(AppContext.getContext(), loginPage, null, null);
    }

    /**
     * 判断登录状态，如果不是直接跳转到登录页面
     */
    /**
     * False, with a toast, when the device has no network.
     */
    public static boolean checkNetwork(BaseViewController controller) {
        // The controller argument is not used; only the device's network state is checked.
        if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
            StringUtils.showToast(StringIds.networkUnavailable);
            return false;
        }
        return true;
    }

    public static boolean tryLogin(BaseViewController controller) {
        LoginSession loginSession = new LoginSession();
        return tryLogin(controller, loginSession);
    }

    public static boolean tryLogin(BaseViewController controller, LoginSession loginSession) {
        // Type 3 means that a logged-out user is sent to the login page without a toast.
        return checkLoginState(controller, 3, loginSession);
    }

    public static void noOp() {
    }

    public static int startLogin(Context context, final BaseViewController controller) {
        // The loading indicator is shown before the request starts and is cancelled in the
        // callback only if the controller is still attached.
        controller.scheduleLoadingDefault();
        // The return value is whatever AccountApi.getPrivacyPolicy returns for this request.
        return AccountApi.getPrivacyPolicy(new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                // A response that arrives after the controller has detached is dropped, so no page
                // is opened and no error toast is shown on a page that has gone away.
                if (!controller.isDetached()) {
                    controller.cancelLoading();
                    if (success) {
                        // On success, the result is expected to be a PrivacyPolicyModel, and its
                        // content is shown in a TextItem page.
                        PrivacyPolicyModel item = (PrivacyPolicyModel) result;
                        TextItem model = new TextItem(AppContext.getContext(), item.content, null);
                        controller.openControllerFrom(context, model);
                    } else {
                        // Failures go through showError, so only KTError values produce a toast.
                        PageUtils.showError(error);
                    }
                }
            }
        });
    }

    public static void setViewVisible(BaseViewController controller, int itemId, boolean visible) {
        // A detached controller or missing content view is skipped, so calls made after the page
        // has left are harmless.
        if (null == controller || controller.isDetached()) {
            return;
        }
        View cView = controller.getContentView();
        if (null != cView) {
            View playAgainButton = cView.findViewById(itemId);
            if (null != playAgainButton) {
                // The loading indicator is looked up inside the view with the given id. Hiding
                // uses GONE, so the indicator frees its space.
                View loadingView = playAgainButton.findViewById(IdRes.loadingIndicator);
                loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * load content img
     */
    private static void loadContentImage(final String url, final ImageView mContentImageView, final boolean isPreview,
            final int limitWidth, final ImageItem image, final ArrayList<ImageItem> images) {
        KTLog.v("YpPageUtils", "updateContentImage,limitWidth=" + limitWidth);

        // The tag stored under this key records which URL the view is currently bound to. The
        // checks below compare against it to decide between clearing, keeping and reloading the
        // image.
        final int tagKey = IdRes.imageUrlTag;
        String oldUrl = (String) mContentImageView.getTag(tagKey);
        // When the view is rebound to a different URL, the old bitmap is removed so that a stale
        // image is not shown while the new one loads.
        if (!url.equals(oldUrl)) {
            mContentImageView.setImageBitmap(null);
        }
        // In preview mode the method stops after clearing, so no click handler is attached and no
        // load is started.
        if (isPreview) {
            return;
        }
        // When the same URL is already bound and has a bitmap, the view is only redrawn and no new
        // load starts. The drawable is cast to BitmapDrawable.
        if (url.equals(oldUrl) && mContentImageView.getDrawable() != null
                && ((BitmapDrawable) mContentImageView.getDrawable()).getBitmap() != null) {
            mContentImageView.invalidate();
        } else {
            mContentImageView.setTag(tagKey, url);
            mContentImageView.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent();
                    HashMap<String, Object> datas = new HashMap<String, Object>();
                    // The tap opens the gallery in preview mode with just this image. Passing a
                    // null controller means nothing is resumed when the gallery closes.
                    intent.putExtra("image_isPreview", true);
                    datas.put("image_single_url", image);
                    PageUtils.showImageGallery(intent, datas, null);
                }
            });
            // The thumbnail is requested at the configured thumbnail width and height through the
            // URL returned by resizeImageUrl.
            BitmapCaches.getThumbCache().loadBitmap(
                    StringUtils.resizeImageUrl(url, ImageConfig.thumbnailWidth, ImageConfig.thumbnailHeight),
                    new BitmapLoadCallback() {

                        @Override
                        public void onLoaded(String url2, Bitmap bm) {
                            if (bm != null) {
                                Context context = AppContext.getContext();
                                mContentImageView.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams lp = mContentImageView.getLayoutParams();
                                // The bitmap's pixel size is treated as dp and converted to pixels
                                // before scaling.
                                int width = SysUtils.dip2px(context, bm.getWidth());
                                int height = SysUtils.dip2px(context, bm.getHeight());

                                int actualWidth = 0;
                                int actualHeight = 0;

                                // Height is capped at contentImageMaxHeight and width follows the
                                // aspect ratio. For example, converted sizes of 400x800 with a 600
                                // cap give a height of 600 and a width of 600*400/800 = 300.
                                actualHeight = Math.min(context.getResources().getDimensionPixelSize(
                                        DimenIds.contentImageMaxHeight), height);
                                actualWidth = actualHeight * width / height;
                                // A positive limitWidth then caps the width and rescales the
                                // height. Continuing the example, a limit of 250 gives a width of
                                // 250 and a height of 250*800/400 = 500. A limitWidth of 0 or less
                                // means no width cap, and integer division truncates.
                                if (limitWidth > 0 && actualWidth > limitWidth) {
                                    actualWidth = limitWidth;
                                    actualHeight = actualWidth * height / width;
                                }
                                lp.width = actualWidth;
                                lp.height = actualHeight;

                                mContentImageView.setLayoutParams(lp);
                                mContentImageView.setImageBitmap(bm);
                            } else {
                                // A null bitmap clears the URL tag, so the next bind with the same
                                // URL does not take the same-URL branch and loads again.
                                mContentImageView.setTag(tagKey, null);
                            }
                        }

                        @Override
                        public void onLoadFailed(String url2) {
                        }
                    });
        }
    }

    public static void showImages(List<String> images, View container, boolean isPreview, int limitWidth) {
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        // An ImageItem is built for every URL, and the list is passed to the grid cells along with
        // each one.
        for (int i = 0; i < images.size(); ++i) {
            ImageItem item = new ImageItem();
            item.code = images.get(i);
            imageItems.add(item);
        }
        ImageItem item = new ImageItem();
        // The list must hold at least one URL, because the first entry is read before the size is
        // checked.
        item.code = images.get(0);
        if (images.size() == 1) {
            // With one URL the container must be an ImageView; with more it must be a GridView,
            // and in fact a KTNoScrollGridView, because of the cast in fillImageGrid.
            ImageView imageView = (ImageView) container;
            loadContentImage(images.get(0), imageView, isPreview, limitWidth, item, null);
        } else {
            fillImageGrid(images, (GridView) container, isPreview, limitWidth, null, imageItems);
        }
    }

    private static void fillImageGrid(List<String> images, GridView mediaGridView, boolean isPreview, int limitWidth,
            ImageItem image, ArrayList<ImageItem> imageItems) {

        ItemAdapter existGridAdapter = (ItemAdapter) mediaGridView.getAdapter();

        if (existGridAdapter != null) {
            int n = existGridAdapter.getCount();

            int m;
            // An existing adapter is reused when its cell count equals the number of URLs, or when
            // there are more URLs than cells and the grid is already at maxImageCount. For
            // example, with a limit of 9, nine cells and twelve URLs whose first nine match still
            // count as a match.
            boolean match = ((m = images.size()) == n)
                    || ((m > n) && (n == ImageConfig.maxImageCount));
            if (match) {
                int i = 0;
                for (; i < n; ++i) {
                    ImageItem mmp = (ImageItem) ((ImagePreviewAdapter) existGridAdapter.getItem(i)).getItem();
                    // The first n cells are compared with the URLs by their code. One difference
                    // means the grid is rebuilt from scratch.
                    if (!mmp.code.equals(images.get(i))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // When every cell matches, the existing adapter is refreshed instead of being
                    // replaced, and layout sizing is skipped.
                    existGridAdapter.refresh();
                    return;
                }
            }
        }

        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        Context context = AppContext.getContext();

        // Each cell is a third of limitWidth minus 2dp of spacing, capped at gridImageMaxSize. For
        // example, a limitWidth of 900 at density 2 gives 300 - 4 = 296 pixels before the cap.
        int gridWidth = limitWidth / 3 - SysUtils.dip2px(context, 2.0F);
        int maxSize = context.getResources().getDimensionPixelSize(DimenIds.gridImageMaxSize);
        gridWidth = Math.min(gridWidth, maxSize);
        mediaGridView.setColumnWidth(gridWidth);
        int gridHeight = gridWidth;
        int gridViewWidth = 0;
        int gridViewHeight = 0;

        ViewGroup.LayoutParams gridViewLP = mediaGridView.getLayoutParams();

        // The grid shape depends on the count: 2 gives one row of two cells, 3 gives one row of
        // three, 4 gives a 2x2 grid, 5 or 6 give two rows of three, and any larger count gives
        // three rows of three. Each gap between cells adds 2dp.
        switch (images.size()) {
            case 2:
                gridViewWidth = 2 * gridWidth + 1 * SysUtils.dip2px(context, 2.0F);
                gridViewHeight = gridWidth;
                break;
            case 3:
                gridViewWidth = 3 * gridWidth + 2 * SysUtils.dip2px(context, 2.0F);
                gridViewHeight = gridWidth;
                break;
            case 4:
                gridViewWidth = 2 * gridWidth + 1 * SysUtils.dip2px(context, 2.0F);
                gridViewHeight = 2 * gridHeight + 1 * SysUtils.dip2px(context, 2.0F);
                break;
            case 5:
            case 6:
                gridViewWidth = 3 * gridWidth + 2 * SysUtils.dip2px(context, 2.0F);
                gridViewHeight = 2 * gridHeight + 1 * SysUtils.dip2px(context, 2.0F);
                break;
            case 7:
            case 8:
            case 9:
            default:
                gridViewWidth = 3 * gridWidth + 2 * SysUtils.dip2px(context, 2.0F);
                gridViewHeight = 3 * gridHeight + 2 * SysUtils.dip2px(context, 2.0F);
                break;
        }

        if (gridViewLP == null) {
            gridViewLP = new ViewGroup.LayoutParams(gridViewWidth, gridViewHeight);
        } else {
            gridViewLP.width = gridViewWidth;
            gridViewLP.height = gridViewHeight;
        }
        mediaGridView.setLayoutParams(gridViewLP);
        // Cells are capped at maxImageCount, so URLs beyond that limit get no cell even though the
        // grid height stays at three rows.
        final int imageCount = (images.size() > ImageConfig.maxImageCount ? ImageConfig.maxImageCount : images
                .size());
        for (int gv = 0; gv < imageCount; gv++) {
            ImageItem item = new ImageItem();
            item.code = images.get(gv);
            items.add(new ImagePreviewAdapter(item, gridWidth, image, imageItems));
        }
        // Only a count of exactly 4 uses two columns, which matches the 2x2 size worked out above.
        mediaGridView.setNumColumns((images.size() == 4) ? 2 : 3);

        ((KTNoScrollGridView) mediaGridView).setTouchInterceptor(new KTNoScrollGridView.TouchInterceptor() {
            @Override
            public boolean onUnhandledTouch(int position) {
                return false;
            }
        });
        // A new adapter replaces the old one, so all cells are rebuilt.
        mediaGridView.setAdapter(new ItemAdapter(AppContext.getContext(), mediaGridView, items));
    }
}
