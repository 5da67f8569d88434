/*
 * getEmojiText replaces every occurrence of each pad emoji with an ImageSpan. The span's bitmap
 * comes from ImageTools, so the emoji looks the same in text as it does on the pad. The list order
 * is the order in which the emoji are matched.
 */
package com.elmetia.tools;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The emoji offered by the emoji pad (Unicode characters), and their display in text.
 */
public class EmojiHelper {

	/**
	 * The entries differ in UTF-16 length, so matching always uses each string's own length. The
	 * list is public and mutable, and any change to it changes what getEmojiText replaces.
	 */
	public static final ArrayList<String> emojiNames = new ArrayList<String>(Arrays.asList(
			"\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude03", "\ud83d\ude04", "\ud83d\ude05",
			"\ud83d\ude06", "\ud83d\ude09", "\ud83d\ude0a", "\ud83d\ude0b", "\ud83d\ude0d", "\ud83d\ude0e",
			"\ud83d\ude0f", "\ud83d\ude12", "\ud83d\ude13", "\ud83d\ude14", "\ud83d\ude18", "\ud83d\ude1a",
			"\ud83d\ude1c", "\ud83d\ude1d", "\ud83d\ude20", "\ud83d\ude21", "\ud83d\ude22", "\ud83d\ude23",
			"\ud83d\ude25", "\ud83d\ude28", "\ud83d\ude2a", "\ud83d\ude2d", "\ud83d\ude30", "\ud83d\ude31",
			"\ud83d\ude32", "\ud83d\ude33", "\ud83d\ude37", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f",
			"\ud83d\ude4f", "\ud83d\udcaa", "\u2764", "\ud83d\udc94", "\ud83c\udf39", "\ud83c\udf89",
			"\u2600", "\u26a1", "\u2b55\ufe0f"));

	/**
	 * The text with each pad emoji in it drawn as the pad draws it.
	 */
	public static CharSequence getEmojiText(Context context, CharSequence text) {
		SpannableString span = new SpannableString(text);
		String s = text.toString();
		for (String emoji : emojiNames) {
			// Each search resumes after the end of the previous match, so one emoji's occurrences
			// never overlap.
			for (int i = s.indexOf(emoji); i >= 0; i = s.indexOf(emoji, i + emoji.length())) {
				// The span covers the whole emoji, however many chars it has. ImageTools caches
				// the bitmap, so repeated emoji share one bitmap.
				span.setSpan(new ImageSpan(context, ImageTools.decodeBitmap(context, emoji)), i, i + emoji.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
}
