package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Result of BitmapUtil.batchDownload: every image, in the order of the urls, or the urls that
 * could not be loaded.
 */
public interface BatchDownloadListener {

	void onDownloadComplete(String[] urls, Bitmap[] images);

	void onDownloadFailed(String[] urls);
}
