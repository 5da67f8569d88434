/*
 * Renders one topic in a list: author, time or pinned label, emoji text, pictures, a preview of
 * replies, like, share and comment counters and an optional extra section. bindData reads the
 * Topic, and bindListeners turns taps into numbered actions sent through notifyAction to the
 * listener given in the constructor. handleEvent lets the host mark counters for refresh, delete
 * replies by id or make the content expandable. The pending flags it sets are consumed by the next
 * bindData. release clears the topic, which stops the pre-draw listener, and frees the cell's own
 * image loader.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ExpandState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicReply;
import com.elmetia.topic.ui.TopicActions;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.IconCounter;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Cells for topic list
 */
@SuppressLint("ResourceAsColor")
public class TopicCell extends BaseCell {
	/**
	 * Passed to setupExpandableText in event 4 and read by bindData to choose between a 10-line
	 * cap and none.
	 */
	private ExpandState expandState = new ExpandState();
	/**
	 * Static, so every TopicCell shares one buffer; each use clears it first and turns it into a
	 * String before anything else appends.
	 */
	private static StringBuffer textBuffer = new StringBuffer(64);
	/**
	 * Created lazily by getExpandClickListener and then reused for every holder this cell binds.
	 */
	private View.OnClickListener expandClickListener;
	/**
	 * Loads both the author avatar and reply avatars; release frees it and sets it to null.
	 */
	private ImageLoader imageLoader;
	/**
	 * Set by event 1; the next bindData passes it to the like counter's setChecked and then clears
	 * it, so it affects one bind only.
	 */
	private boolean replyRefreshPending;
	/**
	 * Set by event 2; the next bindData passes it to the share counter's setChecked and then
	 * clears it.
	 */
	private boolean likeRefreshPending;
	private boolean expandable;
	private Topic topic;
	/**
	 * Holds the first image URL when picSize comes out as 1; otherwise it keeps whatever value it
	 * had.
	 */
	String firstImageUrl;
	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();

	/**
	 * Constructor
	 * 
	 * @param actionListener
	 *            actionListener
	 * @param topic
	 *            topic
	 */
	public TopicCell(OnItemActionListener actionListener, Topic topic) {
		setListener(actionListener);
		this.topic = topic;
		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		// Avatars show default_avatar as the placeholder while their images load.
		imageLoader.setPlaceholder(DrawableIds.default_avatar);
	}

	private View.OnClickListener getExpandClickListener() {
		if (expandClickListener == null) {
			expandClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// A tap on the author area sends action 1 with the topic.
					notifyAction(1, topic);
				}
			};
		}
		return expandClickListener;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topic_item;
	}

	@Override
	public View getView(View convertView, boolean forLayoutParams) {
		convertView = super.getView(convertView, forLayoutParams);
		expandable = true;
		return convertView;
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return createHolder(convertView);
	}

	@Override
	public void handleEvent(int code, int firstParam, Object data) {
		switch (code) {
		case 1:
			replyRefreshPending = true;
			break;

		case 2:
			likeRefreshPending = true;
			break;

		case 3:
			// Removes every reply whose id matches, through the iterator so the list can shrink
			// while it is walked. data must be a Long. replyCount is left unchanged, so the
			// counter and the more line still use the old total.
			if (topic.replies != null) {
				Long replyId = (Long) data;
				for (Iterator<TopicReply> iterator = topic.replies.iterator(); iterator.hasNext();) {
					TopicReply reply = iterator.next();
					// replyId is unboxed and compared with the long reply.replyId.
					if (replyId == reply.replyId) {
						iterator.remove();
					}
				}
			}
			break;
		case 4:
			if (topic != null && data != null) {
				// data must be the row view tagged with a TopicCellHolder; quoteText is passed
				// alongside the content view.
				TopicCellHolder holder = (TopicCellHolder) ((View) data).getTag();
				if (holder != null) {
					PageUtils.setupExpandableText(holder.content, topic.content, holder.quoteText, expandState, preDrawListeners);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called from bindData. Reuses the reply container's children by position and inflates new
	 * rows only when replies outnumber children; that inflation needs AppContext's context to be
	 * an Activity.
	 */
	public void bindReplyPreview(TopicCellHolder holder, boolean isScrolling) {
		holder.commentCounter.setCount(topic.replyCount);
		// Reset first; it is shown again below only when replyCount is above three.
		holder.moreReplies.setVisibility(View.GONE);

		if (topic.replies != null && !topic.replies.isEmpty()) {
			holder.replyContainer.setVisibility(View.VISIBLE);
			int i = 0;
			int count = holder.replyContainer.getChildCount();
			View view;

			for (TopicReply reply : topic.replies) {
				if (i < count) {
					view = holder.replyContainer.getChildAt(i);
				} else {
					view = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(LayoutIds.reply_preview_item, holder.replyContainer, false);
					holder.replyContainer.addView(view);
				}

				// A null reply hides its row but still takes a position, so later replies keep
				// their index.
				if (reply != null) {
					view.setVisibility(View.VISIBLE);
					int imageCount = reply.images == null ? 0 : reply.images.size();
					KTEmojiText content = (KTEmojiText) view.findViewById(IdRes.reply_content);

					// A reply whose first image URL is non-empty gets the bracketed image tag
					// before its text, giving "[tag] content"; reply.content must be non-null in
					// both branches.
					if (imageCount > 0 && !TextUtils.isEmpty(reply.images.get(0))) {
						textBuffer.delete(0, textBuffer.length());
						String cap = AppContext.getContext().getString(StringIds.image_tag);
						content.setEmojiText(textBuffer.append('[').append(cap).append(']').append(' ').append(reply.content.trim()).toString());
					} else {
						content.setEmojiText(reply.content.trim());
					}
					ImageView icon = (ImageView) view.findViewById(IdRes.avatar);
					// reply.creator must not be null; it is read here without a check.
					if (!TextUtils.isEmpty(reply.creator.headUrl)) {
						imageLoader.loadImage(StringUtils.resizeImageUrl(reply.creator.headUrl,ImageConfig.avatarSize,ImageConfig.avatarSize), icon, !isScrolling);
					} else {
						icon.setImageResource(DrawableIds.default_avatar);
					}
				} else {
					view.setVisibility(View.GONE);
				}

				i += 1;

			}
			// Rows past the reply count are hidden, not removed, so a later bind with more replies
			// can reuse them; e.g. 5 children and 2 replies hide children 2 to 4.
			i = topic.replies.size();
			count = holder.replyContainer.getChildCount();
			if (count > i) {
				while (i < count) {
					view = holder.replyContainer.getChildAt(i);
					view.setVisibility(View.GONE);
					i += 1;
				}
			}
			// The more line counts replies beyond three: a replyCount of 7 passes hidden = 4 to
			// the format string.
			if (topic.replyCount > 3) {
				String moreFormat = AppContext.getContext().getString(StringIds.more_replies_format);
				int hidden = topic.replyCount - 3;
				moreFormat = StringUtils.format(moreFormat, new Object[] { hidden });
				holder.moreReplies.setText(moreFormat);
				holder.moreReplies.setVisibility(View.VISIBLE);
			} else {
				holder.moreReplies.setVisibility(View.GONE);
			}
		} else {
			holder.replyContainer.setVisibility(View.GONE);
		}
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindData(Object holder, boolean isScrolling) {
		TopicCellHolder cellHolder = (TopicCellHolder) holder;
		if (topic != null && cellHolder != null) {
			Context context = AppContext.getContext();
			if (topic.topped) {
				textBuffer.delete(0, textBuffer.length());
				// A pinned topic shows the bracketed pinned label in place of its creation time.
				cellHolder.time.setText(textBuffer.append('[').append(context.getString(StringIds.pinned_label)).append(']').toString());
			} else {
				// The long literal keeps the multiplication by 1000 in long arithmetic before the
				// value goes to formatTime.
				cellHolder.time.setText(String.valueOf(Tools.formatTime(context, topic.createTime * 1000L)));
			}

			// topic.content must be non-null; text that is empty after trimming is cleared and its
			// view hidden.
			if (TextUtils.isEmpty(topic.content.trim())) {
				cellHolder.content.setText("");
				cellHolder.content.setVisibility(View.GONE);
			} else {
				cellHolder.content.setVisibility(View.VISIBLE);
				cellHolder.content.setEmojiText(topic.content.trim());
			}

			// With no creator, the status, nickname and avatar views are left as the last bind set
			// them.
			if (topic.creator != null) {
				TopicActions.bindStatusView(context, cellHolder.expandContainer, topic.creator);
				cellHolder.nickname.setText(topic.creator.nickname);

				if (!TextUtils.isEmpty(topic.creator.headUrl)) {
					imageLoader.loadImage(StringUtils.resizeImageUrl(topic.creator.headUrl,ImageConfig.avatarSize,ImageConfig.avatarSize), cellHolder.avatar, !isScrolling);
				} else {
					cellHolder.avatar.setImageResource(DrawableIds.default_avatar);
				}
			}
			
			int picSize = 0;
			if (topic.images == null) {
				picSize = 0;
			} else {
				picSize = topic.images.size();
			}

			if (picSize > 0) {
				cellHolder.picturePreview.setVisibility(View.GONE);
				cellHolder.pictureGrid.setVisibility(View.VISIBLE);
			} else {
				cellHolder.picturePreview.setVisibility(View.GONE);
				cellHolder.pictureGrid.setVisibility(View.GONE);
			}

			if (picSize > 0) {
				// The cap at ImageConfig.maxImageCount only chooses the layout, and the full
				// images list still goes to showImages. One picture uses the single preview; e.g.
				// three pictures with a cap of nine give picSize 3 and the grid.
				picSize = Math.min(topic.images.size(), ImageConfig.maxImageCount);
				int maxWidth = 0;
				Resources res = AppContext.getContext().getResources();
				// Width is the content width minus padding, avatar margin and 3dp on each side;
				// e.g. 1080 - 2x(30 + 100 + 9) = 802 px.
				maxWidth = PanelLayout.contentRect.width()- ( res.getDimensionPixelSize(DimenIds.cell_padding) + res.getDimensionPixelSize(DimenIds.avatar_margin)+SysUtils.dip2px(context, 3) )*2;
				List<String> images = new ArrayList<String>();
				for (int i = 0; i < topic.images.size(); i++) {
					images.add(topic.images.get(i));
				}
				if (picSize == 1) {
					firstImageUrl = topic.images.get(0);
					if (!TextUtils.isEmpty(firstImageUrl)) {
						// This showImages call receives the preview ImageView rather than the
						// grid; an empty URL shows default_image instead.
						PageUtils.showImages(images, cellHolder.picturePreview, false, maxWidth);
					} else {
						cellHolder.picturePreview.setImageResource(DrawableIds.default_image);
					}
					cellHolder.picturePreview.setVisibility(View.VISIBLE);
					cellHolder.pictureGrid.setVisibility(View.GONE);
				} else {
					cellHolder.picturePreview.setVisibility(View.GONE);
					cellHolder.pictureGrid.setVisibility(View.VISIBLE);
					PageUtils.showImages(images, cellHolder.pictureGrid, false, maxWidth);
				}
			}

			cellHolder.content.setMaxLines(expandState.expanded ? Integer.MAX_VALUE : 10);

			bindReplyPreview(cellHolder, isScrolling);

			cellHolder.likeCounter.setCount(topic.likeCount);
			cellHolder.likeCounter.setChecked(AppContext.getContext(), topic.liked, replyRefreshPending);
			replyRefreshPending = false;

			cellHolder.shareCounter.setCount(topic.favoriteCount);
			cellHolder.shareCounter.setChecked(AppContext.getContext(), topic.favorited, likeRefreshPending);
			likeRefreshPending = false;

			// Only style 1 shows the extra section, and only when its duration is positive;
			// other types leave the container visibility as it was.
			if (topic.style == 1) {
				if (topic.styleOpts != null && topic.styleOpts.duration > 0) {
					cellHolder.extraContainer.setVisibility(View.VISIBLE);
					cellHolder.extraCountText.setText(String.format(StringUtils.format(context.getString(StringIds.extra_count_format), new Object[] { StringUtils.formatNumber("" + topic.styleValue, 3) })));
				} else {
					cellHolder.extraContainer.setVisibility(View.GONE);

				}
			} else if (topic.style == 0) {
				cellHolder.extraContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean accepts(Object holder) {
		return holder != null && holder instanceof TopicCellHolder;
	}

	@Override
	public Identifiable getItem() {
		return topic;
	}

	/**
	 * This reads topic.favoriteCount and topic.likeCount, so it must run before release() sets topic
	 * to null.
	 */
	protected TopicCellHolder createHolder(View convertView) {
		TopicCellHolder cellHolder = new TopicCellHolder();
		cellHolder.itemView = convertView;
		Context context = AppContext.getContext();
		cellHolder.avatar = (ImageView) convertView.findViewById(IdRes.avatar);
		cellHolder.nickname = (TextView) convertView.findViewById(IdRes.name);
		cellHolder.time = (TextView) convertView.findViewById(IdRes.time);
		cellHolder.moreButton = (ImageView) convertView.findViewById(IdRes.more_button);
		cellHolder.content = (KTEmojiText) convertView.findViewById(IdRes.content);
		cellHolder.quoteText = (TextView) convertView.findViewById(IdRes.quote_text);
		cellHolder.picturePreview = (ImageView) convertView.findViewById(IdRes.picture_preview);
		cellHolder.pictureGrid = (KTNoScrollGridView) convertView.findViewById(IdRes.picture_grid);
		cellHolder.expandContainer = (LinearLayout) convertView.findViewById(IdRes.user_layout);
		// The share counter starts at favoriteCount and the like counter at likeCount; bindData
		// sets both again with their checked state.
		cellHolder.shareCounter = new IconCounter(context, convertView.findViewById(IdRes.share_counter));
		cellHolder.shareCounter.setIcon(DrawableIds.share_icon);
		cellHolder.shareCounter.setCount(topic.favoriteCount);
		cellHolder.likeCounter = new IconCounter(context, convertView.findViewById(IdRes.like_counter));
		cellHolder.likeCounter.setIcon(DrawableIds.like_icon);
		cellHolder.likeCounter.setCount(topic.likeCount);
		cellHolder.commentCounter = new IconCounter(context, convertView.findViewById(IdRes.comment_counter));
		// The comment count is set only in bindReplyPreview.
		cellHolder.commentCounter.setIcon(DrawableIds.comment_icon);

		cellHolder.replyContainer = (LinearLayout) convertView.findViewById(IdRes.reply_container);
		cellHolder.moreReplies = (TextView) convertView.findViewById(IdRes.more_replies);

		cellHolder.extraContainer = (LinearLayout) convertView.findViewById(IdRes.extra_container);
		cellHolder.extraCountText = (TextView) convertView.findViewById(IdRes.extra_count);
		return cellHolder;
	}

	static class TopicCellHolder {
		View itemView;
		ImageView avatar;
		TextView nickname;
		TextView time;
		ImageView moreButton;
		KTEmojiText content;
		TextView quoteText;
		ImageView picturePreview;
		KTNoScrollGridView pictureGrid;
		LinearLayout expandContainer;
		LinearLayout replyContainer;
		TextView moreReplies;
		IconCounter likeCounter;
		IconCounter commentCounter;
		IconCounter shareCounter;
		TextView extraCountText;
		LinearLayout extraContainer;
		ViewTreeObserver.OnPreDrawListener preDrawListener;
	}

	@Override
	protected void bindListeners(Object holder) {
		TopicCellHolder cellHolder = (TopicCellHolder) holder;
		if (cellHolder != null) {
			cellHolder.avatar.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// Action codes from taps: 0 for the avatar with topic.creator, 10 for the more
					// button and 3 for the comment counter.
					notifyAction(0, topic.creator);
				}
			});
			cellHolder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyAction(10, topic);
				}
			});
			cellHolder.moreButton.setOnTouchListener(new PressFeedbackListener());
			cellHolder.shareCounter.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					int action;
					// The favorite state picks the code: 7 when favorited is true, 6 when it is
					// false.
					if (topic.favorited) {
						action = 7;
					} else {
						action = 6;
					}
					notifyAction(action, topic);
				}
			});
			cellHolder.likeCounter.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// The like state picks the code: 5 when liked is true, 4 when it is false.
					if (topic.liked) {
						notifyAction(5, topic);
					} else {
						notifyAction(4, topic);
					}
				}
			});
			cellHolder.commentCounter.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyAction(3, topic);
				}
			});
			cellHolder.expandContainer.setOnClickListener(getExpandClickListener());
			cellHolder.expandContainer.setOnTouchListener(new PressFeedbackListener());
			
			// Sends action 11 before every draw of the content view. The holder's previous listener
			// is removed first, and a released cell's listener removes itself.
			ViewTreeObserver observer = cellHolder.content.getViewTreeObserver();
			if (cellHolder.preDrawListener != null) {
				observer.removeOnPreDrawListener(cellHolder.preDrawListener);
				preDrawListeners.remove(cellHolder.preDrawListener);
			}
			final View content = cellHolder.content;
			ViewTreeObserver.OnPreDrawListener  preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (topic == null) {
						ViewTreeObserver current = content.getViewTreeObserver();
						if (current.isAlive()) {
							current.removeOnPreDrawListener(this);
						}
						return true;
					}
					// Returning true lets the draw go on; action 11 is sent on each pre-draw pass
					// while the listener stays registered.
					notifyAction(11, topic);
					return true;
				}
			};
			observer.addOnPreDrawListener(preDrawListener);
			preDrawListeners.add(preDrawListener);
			cellHolder.preDrawListener = preDrawListener;

		}
	}
	
	@Override
	public void release() {
		// Clearing topic first is what makes the pre-draw listener unregister itself on its next
		// call.
		topic = null;
		if (imageLoader != null) {
			// Frees this class's own avatar loader before the base release runs.
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}
}
