/*
 * Lets the user pick photos from the device's external image store, either several for selection
 * or a single one to crop. loadImages queries MediaStore on a pool thread, builds allImages and
 * per-folder albums through groupByAlbum, and posts message 0 (show grid) or 1 (nothing found) to
 * handleMessage. Tapping a cell opens the gallery or AvatarCropPage, or toggles it in the static
 * selectedImages list, whose size gates the header's done item. finishSelection passes the chosen
 * items to the caller's DataCallback, decoding bitmaps on a pool thread and returning through
 * message 3 unless only_uri is set.
 */
package com.elmetia.avatar.crop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.callback.DataCallback;
import com.elmetia.cell.PhotoCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.core.page.PopupMenuHelper.PopupParams;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.form.ValidatorGroup;
import com.elmetia.form.ViewEnabler;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItem;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoPickerPage extends BaseViewController implements OnItemActionListener {

    /**
     * Shared by every instance: each constructor replaces it with an empty list and onDestroy
     * clears and nulls it, so a second picker built while one is open resets the first one's
     * selection.
     */
    public static ArrayList<ImageItem> selectedImages;
    /**
     * Selection cap, static like selectedImages; an imageMaxCount extra overwrites it, and that
     * value stays for later pickers that pass none.
     */
    public static int maxCount = 9;
    private GridView gridView;
    private ArrayList<ImageItem> allImages;
    private ArrayList<ImageItem> currentImages;
    /**
     * Menu item id of the shown album: 0 means all photos, k means album key k-1.
     */
    private int selectedAlbum;
    private HashMap<Integer, ArrayList<ImageItem>> imagesByAlbum;
    private ArrayList<String> albumNames = new ArrayList<String>();
    private ItemAdapter adapter;
    private boolean imagesLoaded;
    private ArrayList<ImageItem> tempImages = new ArrayList<ImageItem>();
    private boolean showSelectView = true;
    /**
     * Receives the result list: one item carrying the cropped bitmap, or the selected items from
     * finishSelection.
     */
    private DataCallback photoListener;
    private HashMap<String, String> pathToId;
    private boolean needCrop;
    private boolean disableBack;
    private ViewEnabler bottomBar;
    private ValidatorGroup selectEnabler;
    private boolean onlyUri;
    /**
     * The constructor's context; the crop page is opened from it rather than from the activity
     * context.
     */
    private Context openerContext;

    public PhotoPickerPage(Context act, Intent intent,
                           HashMap<String, Object> extras) {
        super(act, intent, extras);
        getOptionsCopy().hideTitleBar = true;
        photoListener = (DataCallback) extras.get("photoRequestListener");
        if (extras.containsKey("isShowSelectView")) {
            showSelectView = (Boolean) extras.get("isShowSelectView");
        }
        if (extras.containsKey("imageMaxCount")) {
            maxCount = (Integer) extras.get("imageMaxCount");
        }
        if (intent != null) {
            needCrop = intent.getBooleanExtra("need_crop", false);
            // In crop mode a tap opens the crop page for that one image, so selection marks are
            // turned off whatever isShowSelectView said.
            if (needCrop) {
                showSelectView = false;
            }
            disableBack = intent.getBooleanExtra("disable_back", false);
            onlyUri = intent.getBooleanExtra("only_uri", false);
        }
        this.openerContext = act;
        setNavigator(PanelManager.getWidget());
        selectedImages = new ArrayList<ImageItem>();

    }

    private void showImages(ArrayList<ImageItem> images) {
        // A null or empty list gives a null cell list, so the grid gets an adapter with no cells.
        int size = images == null ? 0 : images.size();
        ArrayList<BaseCell> cells = null;
        if (size > 0) {
            cells = new ArrayList<BaseCell>();
            for (int i = 0; i < size; i++) {
                ImageItem image = images.get(i);
                PhotoCell cell = new PhotoCell(this, image, showSelectView);
                cells.add(cell);
            }
        }
        gridView.setTag("KTAlbum");
        adapter = new ItemAdapter(getActivityContext(), gridView, cells);
        // A fresh adapter has no marks, so each selected image present in this list is re-marked
        // with event 3, the event sent when an item joins the selection; images from other albums
        // have no cell here and are skipped.
        int selectedCount = selectedImages.size();
        for (int i = 0; i < selectedCount; i++) {
            BaseCell c = adapter.findCell(selectedImages.get(i).name);
            if (c != null) {
                c.handleEvent(3, 0, null);
            }
        }
        gridView.setAdapter(adapter);
    }

    private void initGrid(View b) {
        gridView = (GridView) b.findViewById(IdRes.photoGrid);
        int orientation = AppContext.getContext().getResources()
                .getConfiguration().orientation;
        // Three columns in portrait and four in landscape, read from the application context's
        // configuration when the grid is set up.
        int numCol = 3;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numCol = 4;
        }
        gridView.setNumColumns(numCol);
    }

    // Groups the loaded images by parent folder; only paths whose folder starts at index 0 are grouped.
    private void groupByAlbum(ArrayList<String> ids) {
        ArrayList<String> folders = new ArrayList<String>();

        // Album keys are folder indices 0..n-1 in order of first appearance, and every album holds
        // at least one image. showAlbumMenu and selectAlbum rely on both.
        imagesByAlbum = new HashMap<Integer, ArrayList<ImageItem>>();

        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // For /storage/emulated/0/DCIM/a.jpg, folderPath is /storage/emulated/0/DCIM and
            // showGroupName is DCIM; an absolute path has its first slash at 0, so folderName
            // equals folderPath and the entry is kept, while sd/DCIM/a.jpg gives folderName /DCIM
            // and is skipped.
            String folderPath = id.substring(0, id.lastIndexOf("/"));
            String showGroupName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            String folderName = id.substring(folderPath.indexOf("/"), id.lastIndexOf("/"));
            if (!folderPath.equals(folderName)) {
                continue;
            } else {
                // Albums are keyed by full folder path but shown by last segment, so two folders
                // both ending in DCIM become two albums with the same name. Example: a.jpg and
                // c.jpg in DCIM with b.jpg in Pictures give keys 0 and 1 holding [a, c] and [b].
                if (!folders.contains(folderName)) {
                    albumNames.add(showGroupName);
                    folders.add(folderName);
                }
            }
            int index = folders.indexOf(folderName);
            if (imagesByAlbum.containsKey(index)) {

                // Entry i of the paths describes allImages.get(i), since loadImages builds
                // both lists from the same ids order.
                imagesByAlbum.get(index).add(allImages.get(i));
            } else {

                ArrayList<ImageItem> items = new ArrayList<ImageItem>();
                items.add(allImages.get(i));
                imagesByAlbum.put(index, items);
            }
        }
    }

    private void loadImages(final Context act) {
        // Runs off the main thread; results reach the UI only through handler messages processed
        // in handleMessage.
        BitmapUtil.getThreadPool().execute(new Runnable() {
            public void run() {
                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(android.os.Environment.MEDIA_MOUNTED);
                if (!sdCardExist) {
                    // Message 1 stops the loading indicator and shows the no-images toast.
                    PhotoPickerPage.this.getHandler().sendEmptyMessage(1);
                } else {

                    String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                    Cursor cursor = act.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null,
                            null, null);

                    ArrayList<String> ids = new ArrayList<String>();
                    ArrayList<String> thumbIds = new ArrayList<String>();
                    ArrayList<Uri> thumb = new ArrayList<Uri>();
                    if (cursor != null) {
                        Uri murl = Uri.parse("content://media/external/images/media");
                        int image_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                        pathToId = new HashMap<String, String>();
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(image_id);
                            String path = cursor.getString(column_index);
                            // Each row is prepended, so ids, paths and uris end up in reverse
                            // cursor order.
                            ids.add(0, id);
                            thumbIds.add(0, path);
                            pathToId.put(path, id);
                            Uri uri = Uri.withAppendedPath(murl, id);
                            thumb.add(0, uri);
                        }
                        cursor.close();
                    }
                    // A null cursor or zero rows also ends as message 1.
                    if (ids.size() == 0 || thumbIds.size() == 0) {
                        PhotoPickerPage.this.getHandler().sendEmptyMessage(1);
                        return;
                    }
                    // Item i takes index i of all three lists: name is the MediaStore id,
                    // description the file path and imageUri the content uri.
                    allImages = new ArrayList<ImageItem>();
                    int length = ids.size();
                    for (int i = 0; i < length; i++) {
                        ImageItem item = new ImageItem();
                        item.name = ids.get(i);
                        item.description = thumbIds.get(i);
                        item.imageUri = thumb.get(i);
                        allImages.add(item);
                    }
                    groupByAlbum(thumbIds);
                    // Set before message 0 is posted; until then taps on the header's album button
                    // are ignored.
                    imagesLoaded = true;
                    PhotoPickerPage.this.getHandler().sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    protected View createHeaderView(Context act) {
        DialogOptions option = new DialogOptions();
        // disable_back hides the back button, and the same flag makes onPause skip the base pause
        // handling.
        option.showBackButton = !disableBack;
        option.title = act.getResources().getString(
                StringIds.allPhotos);
        option.positiveListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (imagesLoaded) {
                    showAlbumMenu();
                }
            }
        };
        // In crop mode no done item is added, since the result arrives through kt_image_cropped
        // instead.
        if (!needCrop) {
            option.addItemWithId(DrawableIds.doneIcon, new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    finishSelection();
                }
            }, 1000000, false);
        }
        return DialogViews.buildView(act, this, option);
    }

    void selectAlbum(int checkedId, String title) {
        if (!isDestroyed()) {
            // Id 0 is the all-photos entry and id k maps to album key k-1, matching the i+1 ids
            // assigned in showAlbumMenu; currentImages follows the shown list so preview positions
            // index into it.
            if (checkedId == 0) {
                currentImages = allImages;
                showImages(allImages);
            } else {
                ArrayList<ImageItem> itemList = imagesByAlbum.get(checkedId - 1);
                if (itemList.size() > 0) {
                    currentImages = itemList;
                    showImages(itemList);
                }
            }
        }
    }

    @Override
    protected void onViewCreated(Context act, View v) {
        super.onViewCreated(act, v);
        initGrid(v);
        // The loading indicator started here is cancelled by message 0 or 1 from loadImages.
        scheduleLoadingDefault();
        loadImages(act);
        if (!needCrop) {
            // 1000000 is the id given to the header's done item
            bottomBar = new ViewEnabler(v.findViewById(1000000));
            // Done is enabled when selection marks are off or at least one image is selected; each
            // selection change calls notifyListeners to re-check this.
            selectEnabler = new ValidatorGroup() {

                @Override
                public boolean isValid() {
                    return !showSelectView || selectedImages.size() > 0;
                }
            };
            bottomBar.addGroup(selectEnabler);
            bottomBar.refresh();
        }
    }

    @Override
    public void onNotification(EventMessage msg) {
        super.onNotification(msg);
        if (msg.matches("kt_image_cropped")) {
            // The cropped bitmap is wrapped in a single ImageItem with only bitmap set, and the
            // page then leaves.
            Bitmap bitmap = (Bitmap) msg.data;
            if (photoListener != null) {
                ArrayList<ImageItem> images = new ArrayList<ImageItem>();
                ImageItem item = new ImageItem();
                item.bitmap = bitmap;
                images.add(item);
                photoListener.onDataLoaded(images);
            }
            enterPage(getActivityContext());
        } else if (msg.matches("kt_more_image_selected_ok")) {
            // The gallery's confirmed selection replaces the current one before finishing.
            ArrayList<ImageItem> selected = (ArrayList<ImageItem>) msg.data;
            selectedImages.clear();
            selectedImages.addAll(selected);
            finishSelection();
        } else if (msg.matches("kt_more_image_selected_back")) {
            ArrayList<ImageItem> selected = (ArrayList<ImageItem>) msg.data;

            // Old marks are cleared with event 2 before the list is emptied, because afterwards
            // there is no record of which cells were marked; then the gallery's selection is
            // marked with event 3 and adopted.
            for (ImageItem i : selectedImages) {
                BaseCell c = adapter.findCell(i.name);
                if (c != null) {
                    c.handleEvent(2, 0, null);
                }
            }
            selectedImages.clear();

            for (ImageItem i : selected) {
                BaseCell c = adapter.findCell(i.name);
                if (c != null) {
                    c.handleEvent(3, 0, null);
                }
            }
            selectedImages.addAll(selected);
            adapter.refresh();
            selectEnabler.notifyListeners();
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object data) {
        ImageItem item = (ImageItem) data;
        switch (action) {
            // Action 0 opens the image, in the gallery for selection mode or in the crop page for
            // crop mode; observers are added just before opening so the result notifications reach
            // this page.
            case 0: {
                if (!needCrop) {
                    NotificationCenter.addObserver(this, "kt_more_image_selected_ok");
                    NotificationCenter.addObserver(this, "kt_more_image_selected_back");
                    Intent intent = new Intent();
                    HashMap<String, Object> data2 = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", false);
                    // Position and list both refer to currentImages, the album shown now, and the
                    // map holds selectedImages itself rather than a copy.
                    intent.putExtra("image_postion", currentImages.indexOf(item));
                    intent.putExtra("image_select_max_count", maxCount);

                    data2.put("image_urls", currentImages);
                    data2.put("selected_image_urls", selectedImages);
                    PageUtils.showImageGallery(intent, data2, this);
                } else {
                    NotificationCenter.addObserver(this, "kt_image_cropped");
                    Intent intent = new Intent();
                    intent.putExtra("image_path", item.description);
                    BaseViewController controller = new AvatarCropPage(getActivityContext(), intent, null);
                    // The crop page receives only image_path, the file path kept in description.
                    openControllerFrom(openerContext, controller);
                }
                break;
            }
            case 1: {
                // Action 1 toggles selection. With maxCount 9 and 9 selected, tapping an
                // unselected image only shows the limit toast, while tapping a selected one still
                // removes it.
                if (selectedImages.size() == maxCount && !selectedImages.contains(data)) {
                    StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(
                            StringIds.maxImageCountFormat), new Object[]{maxCount}));
                    break;
                }
                if (selectedImages.contains(item)) {
                    selectedImages.remove(item);
                    BaseCell cell2 = adapter.findCell(item.name);
                    if (cell2 != null) {
                        cell2.handleEvent(2, 0, null);
                    }
                } else {
                    selectedImages.add(item);
                    BaseCell cell2 = adapter.findCell(item.name);
                    if (cell2 != null) {
                        cell2.handleEvent(3, 0, null);
                    }
                }
                // refresh redraws the marks and notifyListeners re-checks the done item.
                adapter.refresh();
                selectEnabler.notifyListeners();
                break;
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return LayoutIds.photoPickerLayout;
    }

    @Override
    public void onDestroy(Context act) {
        super.onDestroy(act);
        // The static list is cleared and nulled after super runs; any other holder of the same
        // list object sees it emptied too.
        if (selectedImages != null) {
            selectedImages.clear();
            selectedImages = null;
        }
        if (allImages != null) {
            allImages.clear();
            allImages = null;
        }
    }

    @Override
    public void onPause(Context act) {
        if (!disableBack) {
            super.onPause(act);
        }
    }

    @Override
    public void onResume(Context act) {
        super.onResume(act);
    }

    protected void finishSelection() {
        final int size = selectedImages.size();
        // With only_uri, a copy of the selection goes straight to photoListener without decoding,
        // and the page leaves.
        if (onlyUri) {
            ArrayList<ImageItem> images = new ArrayList<ImageItem>(size);
            images.addAll(selectedImages);
            photoListener.onDataLoaded(images);
            enterPage(getActivityContext());
            return;
        }
        // Works on a copy because onDestroy clears and nulls selectedImages while decoding may
        // still run; the ImageItem objects are shared, so their bitmap fields are filled in place.
        final ArrayList<ImageItem> selected = new ArrayList<ImageItem>(selectedImages);
        BitmapUtil.getThreadPool().execute(new Runnable() {
            public void run() {
                int count = selected.size();
                for (int i = 0; i < count; i++) {
                    ImageItem item = selected.get(i);
                    // Each image is decoded from its file path within maxImageSize in both
                    // dimensions.
                    item.bitmap = BitmapUtil.optimizeBitmap(item.description, ImageConfig.maxImageSize, ImageConfig.maxImageSize);
                }
                // Message 3 carries the decoded list back to the handler for delivery.
                Message msg = getHandler().obtainMessage(3, selected);
                msg.sendToTarget();
            }
        });
    }

    @Override
    protected View createContentView(Context act) {
        return super.createContentView(act);
    }

    protected void showAlbumMenu() {
        Context context = getActivityContext();
        ActivityMenu menu = new ActivityMenu(context);
        MenuItemImpl allImagesItem = new MenuItemImpl(context);
        allImagesItem.setItemId(0);
        // The first entry lists all photos with their count and uses the first image's path as the
        // icon tag.
        allImagesItem.setTitle(context.getResources().getString(StringIds.allPhotos) + " (" + allImages.size() + ")");
        if (allImages.size() > 0) {
            allImagesItem.setTag(allImages.get(0).description);
        }
        menu.add(allImagesItem);
        int size = imagesByAlbum.size();

        // Album i becomes item i+1, and reading element 0 for its icon relies on every album
        // holding at least one image.
        for (int i = 0; i < size; i++) {
            MenuItemImpl item = new MenuItemImpl(context);
            item.setItemId(i + 1);
            item.setTitle(albumNames.get(i) + " (" + imagesByAlbum.get(i).size() + ")");
            item.setTag(imagesByAlbum.get(i).get(0).description);
            menu.add(item);
        }
        final PopupParams params = new PopupParams();
        MenuConfig config = new MenuConfig();
        config.iconSize = this.getActivityContext().getResources().getDimensionPixelSize(DimenIds.menuIconSize);
        config.iconBinder = new MenuConfig.IconBinder() {

            @Override
            public void bindIcon(ImageView iconView, MenuItem menuItem) {
                MenuItemImpl item = (MenuItemImpl) menuItem;
                ImageLoader loader = new ImageLoader(iconView,
                        BitmapCaches.getSmallCache());
                loader.loadImage((String) item.getTag(),
                        ImageConfig.thumbnailSize, ImageConfig.thumbnailSize, iconView, true);
            }
        };
        params.style = config;
        params.menu = menu;
        params.anchor = this.getInnerView();
        // The shown album appears as the checked item.
        params.checkedItem = selectedAlbum;
        params.dismissCallback = new MenuPopup.Listener() {
            @Override
            public void onItemSelected(MenuPopup menu, MenuItem item) {
                // Choosing the album already shown does nothing.
                if (selectedAlbum != item.getItemId()) {
                    selectedAlbum = item.getItemId();
                    params.checkedItem = selectedAlbum;
                    TextView titleView = (TextView) getInnerView().findViewById(IdRes.header_title);
                    String title = (String) item.getTitle();
                    // The title drops its count suffix, so DCIM (12) becomes DCIM.
                    title = (String) title.subSequence(0, title.indexOf(" ("));
                    titleView.setText(title);
                    selectAlbum(selectedAlbum, (String) item.getTitle());
                }
            }

            @Override
            public void onMenuDismissed(MenuPopup menu) {

            }
        };
        showPopupMenu(params);
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // 0 shows the grid with all images, 1 stops loading and shows a toast, and 3 delivers
            // decoded images to photoListener and leaves the page.
            case 0:
                cancelLoading();
                showContent();
                if (allImages.size() > 0) {
                    currentImages = allImages;
                    showImages(allImages);
                }
                break;
            case 1:
                cancelLoading();
                StringUtils.showToast(
                        StringIds.noImagesFound);
                break;
            case 3:
                if (photoListener != null) {
                    photoListener.onDataLoaded((ArrayList<ImageItem>) msg.obj);
                }
                enterPage(getActivityContext());
                break;
        }
        return false;
    }
}
