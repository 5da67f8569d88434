/*
 * Renders one notice as a list row with avatar, title, body, time and an action button chosen by
 * the notice type. getItemType maps item.type to a kind number, and both bindData and
 * bindListeners switch on it, so the visible button and the listener attached to it belong to the
 * same case. Button clicks, avatar clicks and long presses reach the listener through
 * notifyAction, each with its own code. Collapse state lives in the cell fields expanded and
 * maxLines, which the expand button sets, so a later bind restores it. Event 1 marks the notice
 * handled and refreshes the container.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.NoticeItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PressFeedbackListener;

public class MessageCell extends BaseCell{
	
	protected NoticeItem item;
	/**
	 * Set to true only by the expand button and never cleared in this class, so a row stays open
	 * for the life of the cell.
	 */
	private boolean expanded;
	private int maxLines;
	
	public MessageCell(OnItemActionListener listener, NoticeItem item) {
		setListener(listener);
		this.item = item;
		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		imageLoader.setPlaceholder(R.drawable.kt_defaultavatar_icon);
	}
	
	static class MessageHolder {
		ImageView avatar;
		TextView titleView;
		TextView contentView;
		TextView replyButton;
		TextView acceptButton;
		TextView timeView;
		TextView detailButton;
		TextView expandButton;
		TextView openButton;
		View itemView;
	}

	protected int getLayoutId() {
		return R.layout.lanvotec_view_message_item;
	}

	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	// Converts full-width characters (including the ideographic space) to their half-width forms.
	public String toHalfWidth(String src) {
		// src must be non-null because toCharArray is called on it. For example, fullwidth '！'
		// (65281) becomes 65281 - 65248 = 33, which is '!', and the ideographic space 12288
		// becomes 32.
		char[] c = src.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	@Override
	public void handleEvent(int event, int parameter, Object param) {
		// Only event 1 is handled. Every other event is ignored, and the base handleEvent is not
		// called.
		switch(event) {
		case 1:
			markHandled();
			break;
		}
	}

	/**
	 * With status "2", bindData disables the reply button and labels it as sent. Any status other
	 * than "0" also switches the title and body to the read colour. The container refresh follows
	 * so the change can be shown.
	 */
	private void markHandled() {
		item.status = "2";
		getContainer().refresh();
	}

	protected void bindData(Object data, boolean isScrolling) {
		MessageHolder holder = (MessageHolder) data;
		if (item == null || holder == null) {
			return;
		}	
		final Context context = AppContext.getContext();
		if (TextUtils.isEmpty((item.iconUrl))) {
			holder.avatar.setVisibility(View.GONE);
		} else {
			imageLoader.loadImage(StringUtils.resizeImageUrl(item.iconUrl, 120, 120), holder.avatar, !isScrolling);
			holder.avatar.setVisibility(View.VISIBLE);
		}
		// Concatenating with "" turns a null title into the text "null".
		holder.titleView.setText(item.title + "");
		holder.contentView.setText(toHalfWidth(item.content) + "");
		int normalColor = context.getResources().getColor(R.color.kt_setting_text_color);
		int readColor = context.getResources().getColor(R.color.kt_me_myposts_close_text_color);
		// Status "0" keeps the normal text colour. Any other status, such as "1" or "2", uses the
		// read colour.
		holder.titleView.setTextColor(item.status.equals("0") ? normalColor : readColor);
		holder.contentView.setTextColor(item.status.equals("0") ? normalColor : readColor);
		// item.createTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
		// large values do not overflow int.
		holder.timeView.setText(Tools.formatTime(context, item.createTime * 1000L) + "");
		
		// Collapsed rows show at most 10 lines, and expanded rows keep the count saved in
		// maxLines. The expand button is hidden in both cases until the pre-draw check runs.
		if(!expanded){
			holder.contentView.setMaxLines(10);
			holder.expandButton.setVisibility(View.GONE);
		}else{
			holder.contentView.setMaxLines(maxLines);
			holder.expandButton.setVisibility(View.GONE);
		}
		
		// Each case sets the visibility of all four action buttons. Kinds 1 to 5 show exactly one
		// of them and kind 0 hides all four, so nothing is left over from an earlier bind of the
		// same holder.
		switch (getItemType()) {
			case 1:
				holder.replyButton.setEnabled(!item.status.equals("2"));

				if (item.status.equals("2")) {
					holder.replyButton.setText(R.string.kt_messages_sent);
				} else {
					holder.replyButton.setText(R.string.kt_messages_reply);
				}

				holder.replyButton.setVisibility(View.VISIBLE);
				holder.acceptButton.setVisibility(View.GONE);
				holder.detailButton.setVisibility(View.GONE);
				holder.openButton.setVisibility(View.GONE);
				break;
			case 2:
			case 3:
				holder.acceptButton.setEnabled(true);
				holder.acceptButton.setVisibility(View.VISIBLE);
				holder.replyButton.setVisibility(View.GONE);
				holder.detailButton.setVisibility(View.GONE);
				holder.openButton.setVisibility(View.GONE);
				break;
			case 4:
				holder.detailButton.setEnabled(true);
				holder.detailButton.setVisibility(View.VISIBLE);
				holder.acceptButton.setVisibility(View.GONE);
				holder.replyButton.setVisibility(View.GONE);
				holder.openButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.acceptButton.setVisibility(View.GONE);
				holder.replyButton.setVisibility(View.GONE);
				holder.detailButton.setVisibility(View.GONE);
				holder.openButton.setVisibility(View.VISIBLE);
				break;
			default:
				holder.acceptButton.setVisibility(View.GONE);
				holder.replyButton.setVisibility(View.GONE);
				holder.detailButton.setVisibility(View.GONE);
				holder.openButton.setVisibility(View.GONE);
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	@Override
	protected void bindListeners(Object data) {
		final MessageHolder holder = (MessageHolder) data;
		if (holder != null) {
			// Action codes passed to notifyAction are reply 4, accept 3, detail 5 and open 7. The
			// avatar always sends 0, and a long press on the row sends 6. Kind 0 attaches no
			// button listener.
			switch (getItemType()) {
				case 1:
					holder.replyButton.setOnClickListener(new ThrottledClickListener() {
								
								@Override
								public void onThrottledClick(View v) {
									notifyAction(4,item);		
								}
							});		
					holder.replyButton.setOnTouchListener(new PressFeedbackListener());
					break;
				case 2:
				case 3:

					holder.acceptButton.setOnClickListener(new ThrottledClickListener() {
								
								@Override
								public void onThrottledClick(View v) {
									notifyAction(3,item);					
								}
							});

					holder.acceptButton.setOnTouchListener(new PressFeedbackListener());
					break;
				case 4:
					holder.detailButton.setOnClickListener(new ThrottledClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							notifyAction(5, item);
						}
					});
					holder.detailButton.setOnTouchListener(new PressFeedbackListener());
					break;
				case 5:
					holder.openButton.setOnClickListener(new ThrottledClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							notifyAction(7, item);
						}
					});
					break;
				default:
					
					break;
			}
			holder.avatar.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					notifyAction(0, item);
				}
			});
			
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					notifyAction(6,item);
					// Returning false tells Android that the long press was not consumed.
					return false;
				}
			});
			
			// Each call to bindListeners adds a new pre-draw listener. The listener removes itself
			// on its first callback, so each registration runs once, after layout has produced a
			// line count.
			holder.contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {		
					Log.v("", "OnPreDrawListener.onPreDraw");
					holder.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
					int width = holder.contentView.getWidth(); 
					int line = holder.contentView.getLineCount();
					float textWidth = holder.contentView.getPaint().measureText(holder.contentView.getText().toString());
					// The expand button appears only for a collapsed row whose content reports 10
					// or more lines. For example, a line count of 10 shows the button and a count
					// of 9 hides it.
					if(expanded || line < 10){
						holder.expandButton.setVisibility(View.GONE);					
					}else{
						holder.expandButton.setVisibility(View.VISIBLE);
					holder.expandButton.setOnClickListener(new ThrottledClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							// The visibility check ignores clicks that arrive after the button has
							// already been hidden.
							if(holder.expandButton.getVisibility() == View.VISIBLE){
								holder.contentView.setMaxLines(Integer.MAX_VALUE);
								holder.expandButton.setVisibility(View.GONE);
								// The expanded state is stored on the cell so that rebinding after
								// a scroll keeps the row fully open.
								expanded = true;
								maxLines = Integer.MAX_VALUE;
							}
						
						}
					});
					}
					// Returning true lets the current draw go ahead.
					return true;
				}
			});
		}
	}
	
	// 0: no action, 1: reward, 2: notification with link, 3: invite, 4: deeplink, 5: topic
	private int getItemType() {
		// The equals calls are made on the string literals, so a null or unknown type gives kind
		// 0. A notification is kind 2 only when it has a download URL, and kind 0 otherwise.
		int kind = 0;
		if ("reward".equals(item.type)) {				
			kind = 1;
		} else if ("notification".equals(item.type)) {
			kind = (!TextUtils.isEmpty(item.downloadUrl)) ? 2 : 0;
		} else if ("invite".equals(item.type)) {
			kind = 3;
		} else if ("deeplink".equals(item.type)) {
			kind = 4;
		} else if("gotopic".equals(item.type)){
			kind = 5;
		}
		return kind;
	}
	
	protected MessageHolder createHolder(View view) {
		MessageHolder holder = new MessageHolder();
		AppContext.getContext();
		holder.avatar = (ImageView) view.findViewById(R.id.kt_message_item_avatar);
		holder.titleView = (TextView) view.findViewById(R.id.kt_message_item_title);
		holder.contentView = (TextView) view.findViewById(R.id.kt_message_item_content);
		holder.timeView = (TextView) view.findViewById(R.id.kt_message_item_time);
		holder.replyButton = (TextView) view.findViewById(R.id.kt_message_item_reply);
		holder.acceptButton = (TextView) view.findViewById(R.id.kt_message_item_accept);
		holder.detailButton = (TextView) view.findViewById(R.id.kt_message_item_extra);
		holder.openButton = (TextView) view.findViewById(R.id.kt_message_item_open);
		holder.expandButton = (TextView) view.findViewById(R.id.kt_message_item_expand);
		// The row root is kept so that bindListeners can attach the long-press listener to the
		// whole item.
		holder.itemView = view;
		return holder;
	}
	
	public void release(){
		// The notice is dropped before super.release. After that, bindData returns at its null
		// check.
		item = null;
		super.release();
	}

}
