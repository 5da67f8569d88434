/*
 * setEmojiText passes text through EmojiHelper.getEmojiText with this view's context and shows the
 * result; null clears the text.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elmetia.tools.EmojiHelper;

/**
 * A TextView that shows emoji names in a text as emoji images.
 */
public class KTEmojiText extends TextView {

	public KTEmojiText(Context context) {
		super(context);
	}

	public KTEmojiText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmojiText(String text) {
		setText(text == null ? null : EmojiHelper.getEmojiText(getContext(), text));
	}
}
