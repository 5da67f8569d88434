/*
 * Renders emoji text to bitmaps for ImageSpans; each result is cached for the life of the process.
 */
package com.elmetia.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanvotec.util.SysUtils;

import java.util.HashMap;

/**
 * Draws an emoji character into a bitmap (24dp square), cached per emoji.
 */
public class ImageTools {

	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * synchronized because the HashMap is shared between callers.
	 */
	public static synchronized Bitmap decodeBitmap(Context context, String emoji) {
		Bitmap bitmap = cache.get(emoji);
		if (bitmap == null) {
			// 24dp in pixels, so the bitmap matches the screen density.
			int size = SysUtils.dip2px(context, 24);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(size * 0.8f);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// ascent is negative, so this baseline centres the glyph vertically. For example, size
			// 72, ascent -55 and descent 15 give (72 + 55 - 15) / 2 = 56.
			new Canvas(bitmap).drawText(emoji, size / 2f, (size - fm.ascent - fm.descent) / 2f, paint);
			cache.put(emoji, bitmap);
		}
		return bitmap;
	}
}
