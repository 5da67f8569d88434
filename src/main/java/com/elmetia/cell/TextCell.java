/*
 * Renders a topic as a text row with the creator's avatar and nickname, up to 200 characters of
 * content, and a tag line filled with the reply count. bindData fills the views only when the
 * topic has a creator. A click on the avatar sends action 2001 with the creator, and a click on
 * the row sends 2002 with the topic.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.KTEmojiText;

public class TextCell extends BaseCell {
	static class TextHolder {
		public ImageView avatar;
		public TextView nameView;
		public KTEmojiText contentView;
		public TextView tagView;
		public View root;
	}
	/**
	 * getClickListener creates this on first use and then reuses it for every bind, so rebinding
	 * does not allocate a new listener.
	 */
	private View.OnClickListener clickListener;
	private Topic item;
	private String defaultText;
	
	private View.OnClickListener getClickListener() {
		if(clickListener == null) {
			clickListener = new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					notifyAction(2001, item.creator);
				}
			};
		}
		return clickListener;
	}
	
	/**
	 * With this constructor item, imageLoader and defaultText stay null, and bindData would fail on
	 * item.creator.
	 */
	public TextCell() {
		
	}
	
	public TextCell(Topic item, OnItemActionListener listener) {
		this.item = item;
		setListener(listener);
		Context context = AppContext.getContext();
		BitmapCaches.getInstance();
		AsyncBitmapLoader bitmapLoader = BitmapCaches.getSmallCache(); 
		imageLoader = new ImageLoader(this,bitmapLoader);
		imageLoader.setPlaceholder(R.drawable.kt_defaultavatar_bg);
		defaultText = context.getString(R.string.kt_hotpost_have_share);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.elmetia_view_text_cell;
	}

	@Override
	protected Object createViewHolder(View view) {
		TextHolder holder = new TextHolder();
		holder.root = view;
		holder.avatar = (ImageView) view.findViewById(R.id.elmetia_text_cell_avatar);
		holder.nameView = (TextView) view.findViewById(R.id.kt_message_item_title);
		holder.contentView = (KTEmojiText)view.findViewById(R.id.kt_message_item_content);
		holder.tagView     = (TextView)view.findViewById(R.id.elmetia_text_cell_tags);
		return holder;
	}

	@Override
	protected void bindData(Object data, boolean isScrolling) {
		TextHolder holder = (TextHolder)data;
		// With no creator, nothing is bound and the views keep what they showed before.
		if (item.creator != null) {
			
			if(!TextUtils.isEmpty(item.creator.headUrl)){
				imageLoader.loadImage(StringUtils.resizeImageUrl(item.creator.headUrl,ImageConfig.thumbnailSize,ImageConfig.thumbnailSize),holder.avatar,!isScrolling);
			} else {
				holder.avatar.setImageResource(R.drawable.kt_defaultavatar_bg);
			}
			holder.nameView.setText(item.creator.nickname);						
			
			// Content is trimmed and then cut to its first 200 chars. For example, 250 chars after
			// trimming shows chars 0 to 199.
			String content =  item.content.trim();
			if(content.length() > 200){
				content = content.substring(0, 200);
			}					
			holder.contentView.setEmojiText(content);
			// An empty raw content replaces the text with the bracketed app-link label.
			// Whitespace-only content is not empty to isEmpty, so it shows blank after trimming.
			if(TextUtils.isEmpty(item.content)){
				holder.contentView.setEmojiText("[" + AppContext.getContext().getString(R.string.kt_applink) + "]");
			}
			if(defaultText != null){
				// defaultText is a format string filled with item.replyCount as its single
				// argument.
				holder.tagView.setText(StringUtils.format(defaultText, new Object[]{item.replyCount}));
			}
			// The avatar listener is set here and not in bindListeners, so it is attached only
			// when a creator exists.
			holder.avatar.setOnClickListener(getClickListener());
		}	
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	@Override
	protected void bindListeners(Object data) {
		TextHolder holder = (TextHolder)data;
		holder.root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				notifyAction(2002, item);
			}
		});
	}
	
	public void release() {
		item = null;
		defaultText = null;
		super.release();
	}

}
