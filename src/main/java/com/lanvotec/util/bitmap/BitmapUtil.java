/*
 * Decodes images from files, content Uris or bytes at reduced size, encodes bitmaps as JPEG, cuts
 * bitmaps into circles or rounded rectangles, and batches loads through an AsyncBitmapLoader. Both
 * decode paths read the image bounds first, pick a power-of-two sample size from them, then decode
 * again with that size. The shaping methods share one technique: paint an opaque shape, then draw
 * the source with SRC_IN so only pixels inside the shape survive. The pool is created lazily on
 * first use and then shared.
 */
package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bitmap decoding, encoding and shaping, and the thread pool that image work runs on.
 */
public class BitmapUtil {

	private static ThreadPoolExecutor threadPool;

	public static synchronized Executor getThreadPool() {
		if (threadPool == null) {
			// Three core and three maximum threads over an unbounded queue, so at most three jobs
			// run at once and any further ones wait in the queue.
			threadPool = new ThreadPoolExecutor(3, 3, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			// Lets idle core threads end after 15 seconds; new threads start again when more work
			// is queued.
			threadPool.allowCoreThreadTimeOut(true);
		}
		return threadPool;
	}

	/**
	 * A file-name-safe key for a url.
	 */
	public static String generateKey(String url) {
		// A null url is hashed as the empty string, so it gets the same key as "".
		return HashUtil.hash(url == null ? "" : url);
	}

	/**
	 * The largest power-of-two reduction that keeps the image at least maxW x maxH (0 = no
	 * limit).
	 */
	private static int sampleSize(BitmapFactory.Options bounds, int maxW, int maxH) {
		int sample = 1;
		if (maxW > 0 && maxH > 0) {
			// Doubles while halving once more still keeps both sides at or above the limit. For a
			// 1000x800 image and a 200x200 limit, the loop gives 2, then 4 (250x200), and stops
			// because 1000/8 is 125.
			while (bounds.outWidth / (sample * 2) >= maxW && bounds.outHeight / (sample * 2) >= maxH) {
				sample *= 2;
			}
		}
		return sample;
	}

	/**
	 * Decodes an image file at a size close to maxW x maxH; null when it cannot be read.
	 */
	public static Bitmap optimizeBitmap(String path, int maxW, int maxH) {
		if (path == null) {
			return null;
		}
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			// The whole file is read into memory so that both decode passes in decodeBytes can use
			// the same bytes.
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			file.close();
			return decodeBytes(data, maxW, maxH);
		} catch (Exception e) {
			KTLog.d("BitmapUtil", "decode failed: " + path, e);
			return null;
		}
	}

	public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxW, int maxH) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// The bounds pass consumed the stream, so the Uri is opened a second time for the
			// pixel decode.
			opts.inSampleSize = sampleSize(opts, maxW, maxH);
			opts.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (Exception e) {
			KTLog.d("BitmapUtil", "decode failed: " + uri, e);
			return null;
		}
	}

	static Bitmap decodeBytes(byte[] data, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated. For bytes that are not an image, outWidth is -1, the sample loop never runs,
		// and the second decode returns null.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		return bitmapToJpeg(bitmap, 90);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG carries no alpha channel, so transparent pixels do not keep their transparency.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/**
	 * A width x height overlay of the given color with a transparent circle of diameter height
	 * (less the inset on each side) in its middle, to show through what lies under the mask.
	 */
	public static Bitmap circleMaskBitmap(Context context, int width, int height, int inset, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR erases to full transparency, cutting the circle out of the colored fill.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(width / 2f, height / 2f, height / 2f - inset, paint);
		return bitmap;
	}

	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		return createCircleBitmapWithBorder(bitmap, 0, Color.TRANSPARENT);
	}

	/**
	 * The largest centred circle of the bitmap, ringed by a border of the given width and color.
	 */
	public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
		if (bitmap == null) {
			return null;
		}
		// The output is a square the size of the shorter side. For a 300x200 source it is 200x200,
		// and the source is drawn at x = -50 so that its middle stays centred.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		// The default Paint is opaque, which gives the circle SRC_IN needs. Its radius leaves room
		// for the border ring.
		canvas.drawCircle(r, r, r - borderWidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			// A stroke is centred on its path, so a radius of r - borderWidth/2 makes the ring
			// span exactly from r - borderWidth to r.
			canvas.drawCircle(r, r, r - borderWidth / 2f, border);
		}
		return out;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The same SRC_IN technique as the circle, with a rounded rectangle over the full bitmap
		// size.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/**
	 * Loads every url through the loader and reports once all have ended: every image in url
	 * order, or the urls that failed.
	 */
	public static void batchDownload(final String[] urls, AsyncBitmapLoader loader, final BatchDownloadListener listener) {
		final Bitmap[] images = new Bitmap[urls.length];
		// An array holds the count so the anonymous callbacks can decrement it. The report comes
		// only when it reaches zero.
		final int[] left = {urls.length};
		// With no urls, onDownloadComplete comes at once with an empty array, because no callback
		// would ever bring the count to zero.
		if (urls.length == 0) {
			listener.onDownloadComplete(urls, images);
			return;
		}
		for (int i = 0; i < urls.length; i++) {
			final int index = i;
			// Each url gets its own callback with its own index, so duplicate urls fill separate
			// slots.
			loader.loadBitmap(urls[i], new BitmapLoadCallback() {
				@Override
				public void onLoaded(String url, Bitmap bitmap) {
					// A failed load reaches onLoaded with a null bitmap, so its slot stays null.
					images[index] = bitmap;
					if (--left[0] == 0) {
						java.util.ArrayList<String> failed = new java.util.ArrayList<String>();
						for (int j = 0; j < urls.length; j++) {
							// Failed urls are found by their null slots; a url listed twice that
							// fails appears twice in the list.
							if (images[j] == null) {
								failed.add(urls[j]);
							}
						}
						if (failed.isEmpty()) {
							listener.onDownloadComplete(urls, images);
						} else {
							listener.onDownloadFailed(failed.toArray(new String[failed.size()]));
						}
					}
				}
			});
		}
	}
}
