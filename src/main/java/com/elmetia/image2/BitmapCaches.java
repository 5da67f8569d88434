/*
 * Lazily builds three shared AsyncBitmapLoader instances for small, thumbnail and large images,
 * and releases all three together. Each getter creates its loader on first call, gives it a
 * BitmapMemoryCache sized from the heap memory still obtainable at that moment, and fixes the
 * decode size at 180, 480 or 1280 pixels square. The loaders live in static fields and outlive the
 * singleton instance. After clearCaches, the next getter call rebuilds its loader with a fresh
 * memory estimate.
 */
package com.elmetia.image2;

import android.content.Context;
import android.os.Build;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.core.AppContext;
import com.elmetia.res.ids.DimenIds;

public class BitmapCaches {

	private static AsyncBitmapLoader smallCache;
	private static BitmapCaches       instance;
	private static AsyncBitmapLoader thumbCache;
	private static AsyncBitmapLoader largeCache;

	private BitmapCaches() {
		super();
	}

	/**
	 * Makes sure the shared instance exists before cells take loaders from it.
	 */
	public static void init() {
		getInstance();
	}

	public static BitmapCaches getInstance() {
		if (instance == null) {
			instance = new BitmapCaches();
		}
		return instance;
	}
	

	public static AsyncBitmapLoader getSmallCache() {
		if (smallCache == null) {
			smallCache = new AsyncBitmapLoader();
			Runtime rt = Runtime.getRuntime();
			// Heap still obtainable is max heap minus allocated heap plus the free part of it. For
			// example, 64 MB max, 20 MB total and 4 MB free give 48 MB, which the next line turns
			// into 49152 KB.
			long maxAvailableMemory = rt.maxMemory() - rt.totalMemory()
					+ rt.freeMemory();
			maxAvailableMemory = maxAvailableMemory / 1024;
			BitmapMemoryCache cache = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// On API 12 and above the cache gets a quarter of that figure in KB, 12288 in the
				// example.
				maxAvailableMemory = maxAvailableMemory / 4;
				cache = new BitmapMemoryCache((int) maxAvailableMemory);
			} else {
				// Older versions size by count instead: 48 MB gives 48*2 = 96, kept within
				// 10..150, and passed as both constructor arguments.
				long memoryInMB = maxAvailableMemory / 1024;
				int maxSize = Math.min(150, Math.max(10, (int) memoryInMB * 2));
				cache = new BitmapMemoryCache(maxSize, maxSize);
			}
			smallCache.setMemoryCache(cache);
			smallCache.setImageSize(180, 180);
		}
		return smallCache;
	}

	public static AsyncBitmapLoader getThumbCache() {
		if (thumbCache == null) {
			thumbCache = new AsyncBitmapLoader();

			BitmapMemoryCache cache = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				Runtime rt = Runtime.getRuntime();
				long maxAvailableMemory = rt.maxMemory() - rt.totalMemory()
						+ rt.freeMemory();
				maxAvailableMemory = maxAvailableMemory / 1024;
				// The thumbnail budget is the same estimate capped at 3072 KB, so the example's
				// 49152 becomes 3072.
				maxAvailableMemory=Math.min((int) maxAvailableMemory, 3072);
				cache = new BitmapMemoryCache((int) maxAvailableMemory);
			} else {
				cache = new BitmapMemoryCache(3, 6);
			}
			thumbCache.setMemoryCache(cache);
			Context context = AppContext.getContext();
			int imageSize = context.getResources().getDimensionPixelSize(
					DimenIds.thumbImageSize);

			thumbCache.setImageSize(480, 480);
		}
		return thumbCache;
	}
	
	public static AsyncBitmapLoader getLargeCache() {
		if (largeCache == null) {
			largeCache = new AsyncBitmapLoader();

			BitmapMemoryCache cache = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				Runtime rt = Runtime.getRuntime();
				long maxAvailableMemory = rt.maxMemory() - rt.totalMemory()
						+ rt.freeMemory();
				maxAvailableMemory = maxAvailableMemory / 1024;
				// The large-image budget is capped at 8192 KB, while older versions get the fixed
				// (1, 2) cache.
				maxAvailableMemory=Math.min((int) maxAvailableMemory, 8192);
				cache = new BitmapMemoryCache((int) maxAvailableMemory);
			} else {
				cache = new BitmapMemoryCache(1, 2);
			}
			largeCache.setMemoryCache(cache);
			Context context = AppContext.getContext();
			int imageSize = context.getResources().getDimensionPixelSize(
					DimenIds.largeImageSize);
			
			largeCache.setImageSize(1280, 1280);
		}
		return largeCache;
	}
	
	public  static void releaseCaches() {
		BitmapCaches.getInstance().clearCaches();
	}


	public void clearLargeCache() {
		if(largeCache!=null){
			largeCache.release();
			largeCache=null;
		}
	}
	public void clearCaches() {
		clearLargeCache();
		if(thumbCache!=null){
			thumbCache.release();
			thumbCache=null;
		}
		if(smallCache!=null){
			smallCache.release();
			smallCache=null;
		}
		// Clearing the instance makes the next getInstance build a new one; the static loader
		// fields were already set to null above.
		instance=null;
	}
}
