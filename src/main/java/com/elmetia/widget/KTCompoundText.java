/*
 * Every text set while an image map is present is scanned for each key in the map, and each
 * occurrence gets an ImageSpan showing that key's bitmap. setImages sets the current text again as
 * a plain string, which drops the old spans and applies the new map.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView whose text may hold keys that are shown as images (setImages maps key to bitmap).
 */
public class KTCompoundText extends TextView {
	private HashMap<String, Bitmap> images;

	public KTCompoundText(Context context) {
		super(context);
	}

	public KTCompoundText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImages(HashMap<String, Bitmap> images) {
		this.images = images;
		setText(getText().toString());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (images == null || text == null) {
			super.setText(text, type);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		String s = text.toString();
		for (Map.Entry<String, Bitmap> e : images.entrySet()) {
			// Each search resumes after the previous match, so matches of one key never overlap.
			// For example, key "ab" in "abab" is found at 0 and 2.
			int index = s.indexOf(e.getKey());
			while (index >= 0) {
				ImageSpan span = new ImageSpan(getContext(), e.getValue(), ImageSpan.ALIGN_BOTTOM);
				spannable.setSpan(span, index, index + e.getKey().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = s.indexOf(e.getKey(), index + e.getKey().length());
			}
		}
		super.setText(spannable, BufferType.SPANNABLE);
	}
}
