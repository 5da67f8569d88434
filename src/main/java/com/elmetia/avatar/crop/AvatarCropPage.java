/*
 * Shows a picture behind a darkened circular mask, lets the user move and zoom it, and on confirm
 * crops the square under the mask out of the bitmap. The picture comes from the argv bitmap, else
 * the argv byte array, else the intent path; the last two are decoded on BitmapUtil's thread pool
 * and handed back on the main looper. showBitmap lays out the mask, fits the image with
 * adjustMatrix and sets ready. cropAndPost maps the mask rectangle into bitmap pixels through the
 * image matrix, posts the result as a kt_image_cropped notification and calls enterPage.
 * getMaskRect and the layout in showBitmap compute the same square, so they must change together.
 */
package com.elmetia.avatar.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

public class AvatarCropPage extends BaseViewController {

    private Bitmap image;
    private byte[] imageData;
    private String imagePath;

    private boolean ready;

    public AvatarCropPage(Context activityContext, Intent intent, HashMap<String, Object> argv) {
        super(activityContext, intent, argv);
        getOptionsCopy().hideTitleBar = true;

        if (argv != null) {
            imageData = (byte[]) argv.get("image_data");
            image = (Bitmap) argv.get("image");
        }

        if (intent != null) {
            imagePath = intent.getStringExtra("image_path");
        }

    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions options = new DialogOptions();
        options.showBackButton = true;

        // The confirm item runs cropAndPost, which does nothing until a bitmap is showing.
        options.addItemWithId(DrawableIds.cropConfirm, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                cropAndPost();
            }
        }, 1001, false);

        return DialogViews.buildView(context, this, options);
    }


    private void showBitmap(Bitmap bitmap) {
        YoMoveImage header = (YoMoveImage) getContentView().findViewById(IdRes.cropImage);
        header.setImageBitmap(bitmap);
        header.setLimitArea(true, PanelLayout.contentRect.width(),
                PanelLayout.contentRect.height());
        ImageView fixed = (ImageView) getContentView().findViewById(IdRes.cropMask);
        int screenWidth = PanelLayout.contentRect.width();
        int screenHeight = PanelLayout.contentRect.height();
        // Side of the square mask: the shorter content side less 50dp on each side. With 1080x1920
        // px and 50dp = 150 px, mask = 1080 - 300 = 780.
        int mask = Math.min(screenWidth, screenHeight)
                - SysUtils.dip2px(getActivityContext(), 50) * 2;

        View headerContainer = getContentView().findViewById(IdRes.cropTopSpace);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer
                .getLayoutParams();
        lp.width = screenWidth;
        // Shift binds looser than subtraction, so this is (screenHeight - mask) / 2. That is the
        // spacer above the mask, 570 px in the 1080x1920 example, matching the top that
        // getMaskRect computes.
        lp.height = screenHeight - mask >> 1;
        headerContainer.setLayoutParams(lp);

        Bitmap fillBitmap = BitmapUtil.circleMaskBitmap(getActivityContext(),
                screenWidth, mask, 0, 0x7f000000);
        lp = (LinearLayout.LayoutParams) fixed.getLayoutParams();
        lp.width = screenWidth;
        lp.height = mask;
        fixed.setLayoutParams(lp);
        fixed.setImageBitmap(fillBitmap);

        // Fits the newly shown image so that it covers the mask before the user can confirm.
        adjustMatrix(0);

        // Cleared never; guards cropAndPost against cropping before a bitmap is shown.
        ready = true;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        view.setBackgroundColor(Color.argb(0xF5, 0, 0, 0));
        YoMoveImage header = (YoMoveImage) view.findViewById(IdRes.cropImage);
        header.setImageBitmap(null);
        header.minScale = 0.2f;
        header.maxScale = 16f;

        if (image != null) {
            showBitmap(image);
        } else if (imageData != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
                            imageData.length);
                    // The decoded bitmap travels as msg.obj to a handler on the main looper, since
                    // showBitmap touches views.
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            // The page may be destroyed while decoding. A null decode result is
                            // ignored and the page keeps showing no image.
                            if (!isDestroyed() && bitmap != null) {
                                showBitmap(bitmap);
                            }
                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();
                }
            });
        } else if (imagePath != null) {
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            if (!isDestroyed()) {
                                // Unlike the byte-array branch, a path that fails to decode leads
                                // straight to enterPage instead of leaving an empty page.
                                if (bitmap == null) {
                                    enterPage(getActivityContext());
                                } else {
                                    showBitmap(bitmap);
                                }
                            }
                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
        // Runs without waiting for the background decode, so the content appears before the image
        // does.
        showContent();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.imageCrop;
    }

    @Override
    public void onDestroy(Context context) {
        // References are dropped so the page no longer holds the source data, and the large bitmap
        // cache is cleared before the base teardown.
        imageData = null;
        imagePath = null;
        BitmapCaches.getInstance().clearLargeCache();
        super.onDestroy(context);
    }

    private void cropAndPost() {
        if (!ready) {
            return;
        }
        YoMoveImage image = (YoMoveImage) getContentView().findViewById(IdRes.cropImage);
        // Expects the shown drawable to be a BitmapDrawable. Crop coordinates refer to this
        // bitmap's pixels.
        Bitmap source = ((BitmapDrawable) image.getDrawable()).getBitmap();
        float[] matrixVals = new float[9];
        image.getImageMatrix().getValues(matrixVals);
        Rect rect = getImageRect();
        Rect mask = getMaskRect();
        Rect overlap = new Rect();
        // Crop only when the image fully covers the mask; otherwise snap it back
        if (overlap.setIntersect(rect, mask) && overlap.equals(mask)) {
            // Offset of the mask inside the displayed image in screen pixels, divided by the x and
            // y scale to get bitmap pixels. Example: image left -100, mask left 150 and scale 2
            // give left 250 and x = 125.
            int left = overlap.left - rect.left;
            int top = overlap.top - rect.top;
            int x = Math.round(left / matrixVals[0]);
            int y = Math.round(top / matrixVals[4]);

            // Side of the square crop: the overlap's smaller side in bitmap pixels, capped by both
            // bitmap dimensions. A 780-px overlap at scale 2 gives 390.
            int w = Math.min(Math.min(
                    Math.min(Math.round(overlap.width() / matrixVals[0]),
                            Math.round(overlap.height() / matrixVals[4])),
                    source.getWidth()), source.getHeight());

            // Rounding can push the square past the bitmap edge. Clamping y and x keeps
            // createBitmap within bounds, which it would otherwise reject with an exception.
            if (y > source.getHeight() - w) {
                y = source.getHeight() - w;
            }

            if (x > source.getWidth() - w) {
                x = source.getWidth() - w;
            }


            Bitmap result = Bitmap.createBitmap(source, x, y, w, w);
            EventMessage msg = new EventMessage("kt_image_cropped");
            msg.data = result;
            NotificationCenter.postNotification(msg);
            enterPage(getActivityContext());
        } else {
            // The image no longer covers the mask after the user moved it, so it is scaled and
            // moved back, and the crop waits for another tap.
            adjustMatrix(0);
        }

    }

    /**
     * Stages 0 and 1 scale the image up to cover the mask, stage 2 moves it
     * over the mask; stage 0 continues with stage 2.
     */
    private void adjustMatrix(int stage) {
        // Both rectangles are in content-view pixels. If the mask already lies fully inside the
        // image, nothing changes.
        Rect mask = getMaskRect();
        Rect imageRect = getImageRect();
        final Rect overlap = new Rect();
        overlap.setIntersect(mask, imageRect);

        if (mask.equals(overlap)) {
            return;
        }

        YoMoveImage image = (YoMoveImage) getContentView().findViewById(IdRes.cropImage);
        Matrix matrix = image.getImageMatrix();

        switch (stage) {
            case 2:
                if (imageRect.top > mask.top) {
                    // Each uncovered edge is closed by translating by its gap. For example, image
                    // top 620 against mask top 570 moves the image up by 50. All four checks use
                    // the rectangle read before any move.
                    matrix.postTranslate(0, mask.top - imageRect.top);
                }

                if (imageRect.left > mask.left) {
                    matrix.postTranslate(mask.left - imageRect.left, 0);
                }

                if (imageRect.right < mask.right) {
                    matrix.postTranslate(mask.right - imageRect.right, 0);
                }

                if (imageRect.bottom < mask.bottom) {
                    matrix.postTranslate(0, mask.bottom - imageRect.bottom);
                }
                break;
            case 0:
            case 1:
                int maskWidth = mask.width();
                int imgMinWidth = Math.min(imageRect.width(), imageRect.height());

                if (imgMinWidth < maskWidth) {
                    // Equal to maskWidth / imgMinWidth, so the shorter image side grows to exactly
                    // the mask side: 390 against 780 gives 2. postScale scales about the origin,
                    // which is why stage 0 follows with the move in stage 2.
                    float scale = 1f
                            + (maskWidth - imgMinWidth) / (float) imgMinWidth;
                    matrix.postScale(scale, scale);
                }

                if (stage == 0) {
                    adjustMatrix(2);
                }
                break;
        }

        image.applyMatrix(matrix);
    }

    private Rect getMaskRect() {
        Rect maskRect = new Rect();

        int screenWidth = PanelLayout.contentRect.width();
        int screenHeight = PanelLayout.contentRect.height();

        int mask = Math.min(screenWidth, screenHeight)
                - SysUtils.dip2px(getActivityContext(), 50) * 2;

        // Shift applies after subtraction, so top and left center the square: (1920-780)/2 = 570
        // and (1080-780)/2 = 150 in the example.
        maskRect.top = screenHeight - mask >> 1;

        maskRect.bottom = maskRect.top + mask;


        maskRect.left = screenWidth - mask >> 1;

        maskRect.right = maskRect.left + mask;

        return maskRect;
    }

    private Rect getImageRect() {
        YoMoveImage img = (YoMoveImage) getContentView().findViewById(IdRes.cropImage);
        Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect rect = new Rect();
        float[] values = new float[9];
        img.getImageMatrix().getValues(values);
        // Reads translation from indices 2 and 5 and scale from 0 and 4 of the 3x3 matrix, so the
        // result fits only while the matrix holds no rotation or skew. Translation is truncated
        // and size is rounded.
        rect.top = Float.valueOf(values[5]).intValue();
        rect.left = Float.valueOf(values[2]).intValue();
        rect.bottom = rect.top + Math.round(height * values[4]);
        rect.right = rect.left + Math.round(width * values[0]);
        return rect;
    }
}
