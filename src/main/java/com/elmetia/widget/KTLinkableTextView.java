/*
 * Links are registered with addLink first. setLinkableText then wraps every occurrence of each
 * link in a ClickableSpan that reports the link string to the listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextView in which the added link texts are clickable and reported to the listener.
 */
public class KTLinkableTextView extends TextView {

	public interface OnLinkClickListener {
		void onLinkClick(View view, String link);
	}

	private final ArrayList<String> links = new ArrayList<String>();
	private OnLinkClickListener listener;

	public KTLinkableTextView(Context context) {
		super(context);
	}

	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLink(String link) {
		links.add(link);
	}

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		this.listener = listener;
	}

	public void setLinkableText(String text) {
		SpannableString spannable = new SpannableString(text);
		for (final String link : links) {
			int index = text.indexOf(link);
			// The length check stops an empty link from matching at the same index forever.
			while (index >= 0 && link.length() > 0) {
				spannable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The listener is read when the click happens, so a listener set after the
						// text still gets clicks.
						if (listener != null) {
							listener.onLinkClick(widget, link);
						}
					}
				}, index, index + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = text.indexOf(link, index + link.length());
			}
		}
		setText(spannable);
		// Without LinkMovementMethod, taps never reach the ClickableSpans.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
