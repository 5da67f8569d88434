/*
 * Keeps avatar bitmaps in one lazily created in-memory cache that is shared by synchronous lookups
 * and an asynchronous loader. getAvatar answers only from that cache, or from the bundled default
 * drawable, which it caches itself under a key for each shape. loadAvatar tries getAvatar first;
 * on a miss with a non-empty URL it passes the URL to the shared AsyncBitmapLoader and caches the
 * bitmap that comes back. getImageLoader hands the same cache to the loader. Every public method
 * synchronizes on the class, so each static is created only once.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.res.R;

public class AvatarLoader {

    /**
     * Created on the first call to getMemoryCache; its keys are avatar URLs plus the two
     * default-avatar keys.
     */
    private static BitmapMemoryCache memoryCache = null;

    private static AsyncBitmapLoader imageLoader = null;

    /**
     * Never starts a network load. With a URL it returns only a cached bitmap, and a miss gives
     * null unless useDefault asks for the default instead. The recursive call passes a null URL so
     * that it takes the default branch, and passes useDefault false. imageIsCircle only picks the
     * cache key; both keys are filled from the same drawable.
     */
    public static synchronized Bitmap getAvatar(Context context, String avatarUrl, boolean useDefault, boolean imageIsCircle) {
        Bitmap avatar = null;
        if (avatarUrl != null) {
            avatar = getMemoryCache().get(avatarUrl);
            if (avatar == null) {
                if (useDefault) {
                    avatar = getAvatar(context, null, false, imageIsCircle);
                }
            }
        } else {
            // Without a URL the bundled default avatar is used, cached under a shape-specific key
            String default_cacheKey = null;
            if (imageIsCircle) {
                default_cacheKey = "default_avatar_circle";
            } else {
                default_cacheKey = "default_avatar";
            }
            avatar = getMemoryCache().get(default_cacheKey);
            if (avatar == null) {
                // The cast below expects the default_avatar resource to be a BitmapDrawable; any
                // other drawable type throws ClassCastException.
                Drawable d = context.getResources().getDrawable(R.drawable.default_avatar);
                BitmapDrawable bd = (BitmapDrawable) d;
                avatar = bd.getBitmap();
                getMemoryCache().put(default_cacheKey, avatar);
            }

        }
        return avatar;
    }

    public static synchronized BitmapMemoryCache getMemoryCache() {
        if (memoryCache == null) {
            // HONEYCOMB_MR1 and later get the one-argument constructor, and older releases get the
            // two-argument form; how the numbers are read is up to BitmapMemoryCache.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                memoryCache = new BitmapMemoryCache(1024);
            } else {
                memoryCache = new BitmapMemoryCache(10, 20);
            }
        }
        return memoryCache;
    }

    /**
     * Delivers a cached avatar at once; otherwise loads it asynchronously and caches the result.
     */
    public static synchronized void loadAvatar(Context context, final String avatarUrl, final BitmapLoadCallback callback, final boolean imageIsCircle) {
        // useDefault is false so that a cache miss stays null and the async branch can run; a null
        // URL still gets the default bitmap here and is answered at once.
        Bitmap bitmap = AvatarLoader.getAvatar(context, avatarUrl, false, imageIsCircle);
        if (bitmap != null) {
            if (callback != null) {
                callback.onLoaded(avatarUrl, bitmap);
            }
        } else {
            // Reached for an empty, non-null URL that has no cached bitmap: the callback gets null
            // and no load is started.
            if (TextUtils.isEmpty(avatarUrl)) {
                if (callback != null) {
                    callback.onLoaded(avatarUrl, null);
                }
            } else {
                AvatarLoader.getImageLoader().loadBitmap(avatarUrl, new BitmapLoadCallback() {
                    @Override
                    public void onLoadStarted(String url) {
                        if (callback != null) {
                            callback.onLoadStarted(url);
                        }
                    }

                    @Override
                    public void onLoaded(String url, Bitmap bitmap) {
                        // Only non-null results are cached, under the caller's URL; the callback
                        // is told in both cases, with the URL the loader reports.
                        if (bitmap != null) {
                            // The field is already set here, because the getAvatar call at the
                            // start of loadAvatar went through getMemoryCache.
                            memoryCache.put(avatarUrl, bitmap);
                            if (callback != null) {
                                callback.onLoaded(url, bitmap);
                            }
                        } else {
                            if (callback != null) {
                                callback.onLoaded(url, bitmap);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Builds the shared loader on first use and gives it the avatar cache, so bitmaps it stores
     * land in the same cache that getAvatar reads.
     */
    public static synchronized AsyncBitmapLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new AsyncBitmapLoader();
            imageLoader.setMemoryCache(getMemoryCache());
        }
        return imageLoader;
    }
}
