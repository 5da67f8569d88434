package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Events of one bitmap load, delivered on the main thread (a memory-cache hit is delivered at
 * once on the calling thread). Every load ends with onLoaded; on failure onLoadFailed comes first
 * and onLoaded gets a null bitmap.
 */
public abstract class BitmapLoadCallback {

	public void onLoadStarted(String url) {
	}

	public void onLoaded(String url, Bitmap bitmap) {
	}

	public void onLoadFailed(String url) {
	}
}
