/*
 * Shows one image full-screen over a dark backdrop, plays a short shrink-and-return animation,
 * then leaves the page. The constructor reads the image location from the Intent extra
 * "image_path", which is either a String path or a Uri. onViewCreated decodes it on the bitmap
 * thread pool and posts the result to the main looper, where the bitmap is set and the animation
 * starts. When the animation ends the page goes back unless it is already destroyed. onDestroy
 * drops the references and clears the large bitmap cache.
 */
package com.elmetia.core.page;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.controller.BaseViewController;
import com.elmetia.res.R;

import java.util.HashMap;

public class ScreenshotPreview extends BaseViewController {

    private ContentResolver resolver;

    /**
     * Typed as Object because the extra may be a String path or a Uri; any other type decodes to
     * null.
     */
    private Object imagePath;

    public ScreenshotPreview(Context context, ContentResolver resolver, Intent intent, HashMap<String, Object> extra) {
        super(context, intent, extra);
        this.resolver = resolver;
        // The intent must be non-null; without extras imagePath stays null and no image is loaded.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            imagePath = extras.get("image_path");
        }
    }

    @Override
    protected void onViewCreated(final Context context, View containerView) {
        super.onViewCreated(context, containerView);

        // Alpha 245 of 255 leaves the backdrop almost opaque.
        containerView.setBackgroundColor(Color.argb(245, 0, 0, 0));
        final ImageView imageView = (ImageView)containerView.findViewById(R.id.preview_image);
        if (imagePath != null) {
            // Decoding runs off the main thread with 1024 by 1024 passed as the target size; the
            // view is only touched in the main-looper callback.
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    if (imagePath instanceof String) {
                        bitmap = BitmapUtil.optimizeBitmap((String) imagePath, 1024, 1024);
                    } else if (imagePath instanceof Uri) {
                        bitmap = BitmapUtil.optimizeBitmap(resolver, (Uri) imagePath, 1024, 1024);
                    } else {
                        bitmap = null;
                    }

                    // obtainMessage carries the bitmap to the main thread; a null bitmap clears
                    // the view, but the animation still runs and closes the page.
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            if (bitmap != null) {
                                KTLog.d("ExampleScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                            }
                            imageView.setImageBitmap(bitmap);

                            // 为imageview添加动画
                            Animation anim = new ScaleAnimation(1.0f, 0.96f, 1.0f, 0.97f, Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            // Runs 500 ms shrinking to 96% wide and 97% tall around the centre,
                            // then repeats once in reverse back to full size, about one second in
                            // all.
                            anim.setDuration(500);
                            anim.setFillAfter(true);
                            anim.setRepeatCount(1);
                            anim.setRepeatMode(Animation.REVERSE);
                            anim.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Skipped when the page was destroyed while the animation ran.
                                    if (!ScreenshotPreview.this.isDestroyed()) {
                                        ScreenshotPreview.this.getDialogBuilder().goBack(context);
                                    }
                                }
                            });
                            imageView.setAnimation(anim);
                            anim.startNow();

                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
        // Content shows at once without waiting for the decode; with no imagePath the page stays
        // open with no image.
        showContent();
    }

    @Override
    public void onButtonClick(View buttonView) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.screenshot_preview;
    }

    @Override
    public int[] getClickableIds() {
        return null;
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the resolver and image location held by this page before the base teardown.
        this.resolver = null;
        this.imagePath = null;
        BitmapCaches.getInstance().clearLargeCache();
        super.onDestroy(context);
    }
}
