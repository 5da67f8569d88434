package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used bitmap cache, bounded either by memory or by a number of bitmaps.
 */
public class BitmapMemoryCache {

	private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private final boolean bySize;
	private final int limit;
	private final int trimTo;
	private int size;

	/**
	 * @param maxKB memory the cached bitmaps may take, in KB
	 */
	public BitmapMemoryCache(int maxKB) {
		bySize = true;
		limit = maxKB;
		trimTo = maxKB;
	}

	/**
	 * Counts bitmaps: once more than maxCount are held, the oldest go until minCount are left.
	 */
	public BitmapMemoryCache(int minCount, int maxCount) {
		bySize = false;
		limit = maxCount;
		trimTo = Math.min(minCount, maxCount);
	}

	private int sizeOf(Bitmap bitmap) {
		return bySize ? Math.max(1, bitmap.getByteCount() / 1024) : 1;
	}

	public synchronized Bitmap get(String key) {
		return key == null ? null : map.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		Bitmap old = map.put(key, bitmap);
		if (old != null) {
			size -= sizeOf(old);
		}
		size += sizeOf(bitmap);
		if (size > limit) {
			Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
			while (size > trimTo && it.hasNext()) {
				Map.Entry<String, Bitmap> e = it.next();
				if (e.getValue() != bitmap) {
					size -= sizeOf(e.getValue());
					it.remove();
				}
			}
		}
	}

	public synchronized void clear() {
		map.clear();
		size = 0;
	}
}
