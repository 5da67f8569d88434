/*
 * Runs the photo picker over three seeded gallery images, with a limit of two, using FriendWorld's
 * activity and helpers. All three cells are selected, and the third is refused with a toast naming
 * the limit. A preview is then opened and its OK tapped. The DataCallback passed in extras
 * receives the chosen images, and the picker is no longer the current page.
 */
package com.elmetia.avatar.crop;

import static com.elmetia.friend.FriendWorld.click;
import static com.elmetia.friend.FriendWorld.waitUntil;
import static com.elmetia.likes.AccountSettingsTest.cell;
import static com.elmetia.likes.AccountSettingsTest.gallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AdapterView;

import com.elmetia.callback.DataCallback;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.friend.FriendWorld;
import com.elmetia.model.ImageItem;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/** The photo picker over the media store: several images, the preview, the limit. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerPageTest {
    private FriendWorld w;

    @After
    public void tearDown() {
        w.stop();
    }

    @Test
    public void picksSeveralUpToTheLimitPreviewsAndReturnsThem() throws Exception {
        w = new FriendWorld();
        com.elmetia.likes.ProfilePagesTest.forgetLastClick();
        // Seeds three images into the media store; the grid is awaited until it holds all three.
        gallery(3);
        w.openTab(1003);
        final ArrayList<ArrayList<ImageItem>> picked = new ArrayList<ArrayList<ImageItem>>();
        HashMap<String, Object> extras = new HashMap<String, Object>();
        // The limit travels in extras; the third selection below goes past it.
        extras.put("imageMaxCount", 2);
        extras.put("photoRequestListener", new DataCallback() {
            @Override
            public void onDataLoaded(ArrayList<ImageItem> result) {
                picked.add(result);
            }
        });
        ((BaseViewController) w.page()).openController(new PhotoPickerPage(w.activity, null, extras));
        // Idling lets the picker opened above become w.page().
        FriendWorld.idle();
        final PhotoPickerPage picker = (PhotoPickerPage) w.page();
        final AdapterView<?> grid = (AdapterView<?>) picker.getContentView().findViewById(R.id.photoGrid);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The control with id 1000000 starts disabled while nothing is selected and is enabled
        // after the selections below.
        assertFalse(picker.getInnerView().findViewById(1000000).isEnabled());

        // Names and paths of one item belong to one image (ids and uris in the same order).
        for (int i = 0; i < 3; i++) {
            // Each item's name must equal its uri's last segment, so names and uris were paired in
            // the same order.
            ImageItem item = (ImageItem) cell(grid, i).getItem();
            assertEquals(item.name, item.imageUri.getLastPathSegment());
        }
        for (int i = 0; i < 3; i++) {
            BaseCell c = cell(grid, i);
            // Action 1 is the selecting action; the third call exceeds the limit of two and leaves
            // two selected.
            picker.onItemAction(c, 1, c.getItem());
        }
        assertEquals(2, PhotoPickerPage.selectedImages.size());
        FriendWorld.idle();
        // The refusal toast mentions the limit, here 2.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
        assertTrue(picker.getInnerView().findViewById(1000000).isEnabled());

        // The preview of one image, then its OK hands the selection back.
        BaseCell third = cell(grid, 2);
        // Action 0 opens the cell's preview instead of selecting it.
        picker.onItemAction(third, 0, third.getItem());
        FriendWorld.idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        click(preview.findViewById(R.id.previewOk));
        waitUntil(() -> picked.size() == 1 && w.page() != picker);
        // The list handed over outlives the picker.
        assertEquals(2, picked.get(0).size());
        // The returned items carry loaded bitmaps, not only uris.
        assertNotNull(picked.get(0).get(0).bitmap);
    }
}
