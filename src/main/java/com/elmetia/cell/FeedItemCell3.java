/*
 * Renders one friend-activity entry (a FriendAction) in a list cell. getLayoutId names the
 * feed_cell layout, createViewHolder caches its child views through findViews, bindData fills
 * them, and bindListeners wires taps that report back through notifyAction. bindData picks
 * visibility and text from feed.type ("topic", "reply", "like_topic", "like_reply") and from
 * whether feed.topic and feed.reply carry text or images. It works in several passes, and later
 * passes overwrite what earlier ones set. release drops the loaders, the listener and the feed, so
 * a later bindData returns without touching the views.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendAction;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.NoClickStateImageView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class FeedItemCell3 extends BaseCell {

	/**
	 * The same listener is also passed to setListener in the constructor, and release clears it.
	 */
	OnItemActionListener listener;
	/**
	 * The entry being shown. bindData and every click listener read it when they run, so once
	 * release nulls it, bindData does nothing.
	 */
	private FriendAction feed;

	/**
	 * Root click listener. getClickListener creates it lazily and reuses it; release clears it.
	 */
	private View.OnClickListener contentClickListener;

	/**
	 * Loads the actor's avatar and falls back to the avatar placeholder.
	 */
	private ImageLoader feedAvatarLoader;

	/**
	 * Loader with the generic image placeholder; release frees it together with the avatar loader.
	 */
	private ImageLoader imageLoader;


	/**
	 * Holds the views found by findViews so bindData can reach them without repeated lookups.
	 * images holds the nine views that findViews builds.
	 */
	class FeedViewHolder {
		View root;
		ImageView avatar;
		TextView nickname;

		TextView time;

		KTEmojiText content;
		ImageView replyImage;
		ViewGroup imageContainer;
		ImageView[] images;

		ImageView topicImage;

		RelativeLayout quoteLayout;
		KTEmojiText quote;

		TextView actionText;

		RelativeLayout contentLayout;
		KTNoScrollGridView multiImageGrid;
		KTNoScrollGridView topicImageGrid;
	}

	/**
	 * Both loaders use the small bitmap cache and differ only in their placeholder. Each receives
	 * this cell, and release frees both.
	 */
	public FeedItemCell3(OnItemActionListener listener, FriendAction feed) {
		setListener(listener);
		this.listener = listener;

		this.feed = feed;
		feedAvatarLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		feedAvatarLoader.setPlaceholder(R.drawable.icon_avatar_placeholder);
		imageLoader  = new ImageLoader(this, BitmapCaches.getSmallCache());
		imageLoader.setPlaceholder(R.drawable.image_placeholder);
	}

	/**
	 * Builds the root listener once. It reads feed at click time rather than at creation, so it
	 * reports whichever topic the cell holds at that moment, with action code 1.
	 */
	private View.OnClickListener getClickListener() {
		if (contentClickListener == null) {
			contentClickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(final View v) {
					notifyAction(1, feed.topic);
				}
			};
		}

		return contentClickListener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.feed_cell;
	}

	@Override
	protected Object createViewHolder(View v) {

		return findViews(v);
	}

	@Override
	public Identifiable getItem() {
		return feed;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void bindData(Object holder, boolean doAnimation) {
		// Returns without changes if the cell was released (feed is null) or no holder exists.
		// feed.type must be non-null for the equals checks below.
		FeedViewHolder vh = (FeedViewHolder) holder;
		if (null == feed || null == vh)
			return;
		Context context = AppContext.getContext();
		// Binding runs in passes: topic text, reply images, topic images, a per-type pass, and
		// then fixes for like_reply and for quote and content that apply to every entry. A later
		// pass overrides visibility set by an earlier one.
		vh.contentLayout.setVisibility(View.VISIBLE);
		// The time text is set here only when the topic has a nonzero createTime. The displayed
		// value is the action's createTime, not the topic's.
		if (null != feed.topic) {
			if (feed.topic.createTime != 0) {
				// feed.createTime is in seconds and is scaled to milliseconds. For example, "1500000000"
				// becomes 1500000000000. Long.valueOf throws on a non-numeric string.
				vh.time.setText("" + Tools.formatTime(context, Long.valueOf(feed.createTime) * 1000));
			}
			// With topic text, the quote shows that text only for "topic" entries. The quote
			// layout and the reply image views start hidden, and later passes reconsider them.
			if (!TextUtils.isEmpty(feed.topic.content)) {
				if (feed.type.equals("topic")) {
					vh.quote.setEmojiText(feed.topic.content.trim());
				}
				vh.time.setVisibility(View.VISIBLE);
				vh.content.setVisibility(View.GONE);
				vh.replyImage.setVisibility(View.GONE);
				vh.multiImageGrid.setVisibility(View.GONE);
				vh.quoteLayout.setVisibility(View.GONE);
				vh.quote.setVisibility(View.VISIBLE);
				vh.actionText.setVisibility(View.VISIBLE);
			} else {
				vh.time.setVisibility(View.VISIBLE);
				vh.content.setVisibility(View.GONE);
				vh.replyImage.setVisibility(View.GONE);
				vh.multiImageGrid.setVisibility(View.GONE);
				vh.quote.setVisibility(View.VISIBLE);
				vh.actionText.setVisibility(View.VISIBLE);
				vh.quoteLayout.setVisibility(View.GONE);
				// With no topic text, an image-only topic hides the quote. A topic with neither
				// text nor images shows the no_content string instead.
				if (null != feed.topic.images && feed.topic.images.size() > 0) {
					vh.quote.setVisibility(View.GONE);
				} else {
					vh.quote.setVisibility(View.VISIBLE);
					vh.quote.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));

				}

			}

			// Reply pass. Reply images go to the reply image views for "like_reply" and to the
			// topic image views for other types. The quote is hidden here and may be shown again
			// by the final pass.
			if (null != feed.reply) {
				vh.quote.setVisibility(View.GONE);
				if (null != feed.reply.images && feed.reply.images.size() > 0) {
					if (!TextUtils.isEmpty(feed.reply.images.get(0))) {
						Resources r = AppContext.getContext().getResources();
						// Width left for images: the content rect minus two outer margins, the
						// left padding and the comment image width. For example, 1080 - 2*24 - 32
						// - 120 = 880 pixels.
						int cellWidth = PanelLayout.contentRect.width() - r.getDimensionPixelSize(R.dimen.comm_margin) * 2 - r.getDimensionPixelSize(R.dimen.friend_cell_padding_left)
								- r.getDimensionPixelSize(R.dimen.comment_cell_img_width);
						List<String> imagesUrl = new ArrayList<String>();
						for (int i = 0; i < feed.reply.images.size(); i++) {
							imagesUrl.add(feed.reply.images.get(i));
						}
						// The capped count only chooses between the single view and the grid: one
						// image uses the single ImageView, and two or more use the grid.
						// showImages still receives the full URL list.
						int imageCount = Math.min(feed.reply.images.size(), ImageConfig.maxImageCount);
						if ("like_reply".equals(feed.type)) {
							vh.topicImage.setVisibility(View.GONE);
							vh.topicImageGrid.setVisibility(View.GONE);
							if (imageCount == 1) {
								vh.multiImageGrid.setVisibility(View.GONE);
								vh.replyImage.setVisibility(View.VISIBLE);
								PageUtils.showImages(imagesUrl, vh.replyImage, doAnimation, cellWidth);
							} else {
								vh.replyImage.setVisibility(View.GONE);
								vh.multiImageGrid.setVisibility(View.VISIBLE);
								PageUtils.showImages(imagesUrl, vh.multiImageGrid, doAnimation, cellWidth);
							}
						} else {
							if (imageCount == 1) {
								vh.topicImageGrid.setVisibility(View.GONE);
								vh.topicImage.setVisibility(View.VISIBLE);
								PageUtils.showImages(imagesUrl, vh.topicImage, doAnimation, cellWidth);
							} else {
								vh.topicImage.setVisibility(View.GONE);
								vh.topicImageGrid.setVisibility(View.VISIBLE);
								PageUtils.showImages(imagesUrl, vh.topicImageGrid, doAnimation, cellWidth);
							}
						}
						// Tapping the topic image reports the reply's first image URL with action
						// code 2.
						vh.topicImage.setOnClickListener(new ThrottledClickListener() {

							@Override
							public void onThrottledClick(View v) {
								notifyAction(2, feed.reply.images.get(0));
							}
						});
						// The nickname gets the image-row maximum width here and the text-row
						// width in the branches without images.
						vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.img_cell_text_max_width));
					} else {
						vh.topicImage.setVisibility(View.GONE);
						vh.topicImageGrid.setVisibility(View.GONE);
						vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.text_cell_text_max_width));
					}
				} else {
					vh.topicImage.setVisibility(View.GONE);
					vh.topicImageGrid.setVisibility(View.GONE);
					vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.text_cell_text_max_width));
				}

			}

			// Topic image pass. It runs after the reply pass, so it can replace that pass's
			// choices. Its width also subtracts the friend cell image width and the right padding.
			if (null != feed.topic.images && feed.topic.images.size() > 0) {
				if (!TextUtils.isEmpty(feed.topic.images.get(0))) {
					Resources r = AppContext.getContext().getResources();
					int cellWidth = PanelLayout.contentRect.width() - r.getDimensionPixelSize(R.dimen.comm_margin) * 2 - r.getDimensionPixelSize(R.dimen.friend_cell_padding_left)
							- r.getDimensionPixelSize(R.dimen.friend_cell_image_width) - r.getDimensionPixelSize(R.dimen.friend_cell_padding_right);
					List<String> imagesUrl = new ArrayList<String>();
					for (int i = 0; i < feed.topic.images.size(); i++) {
						imagesUrl.add(feed.topic.images.get(i));
					}
					int imageCount = Math.min(feed.topic.images.size(), ImageConfig.maxImageCount);
					// "topic" entries use the topic image views. "like_reply" leaves the views as
					// the reply pass set them. Every other type shows topic images in the reply
					// image views.
					if (feed.type.equals("topic")) {
						if (imageCount == 1) {
							vh.topicImageGrid.setVisibility(View.GONE);
							vh.topicImage.setVisibility(View.VISIBLE);
							PageUtils.showImages(imagesUrl, vh.topicImage, doAnimation, cellWidth);
						} else {
							vh.topicImage.setVisibility(View.GONE);
							vh.topicImageGrid.setVisibility(View.VISIBLE);
							PageUtils.showImages(imagesUrl, vh.topicImageGrid, doAnimation, cellWidth);
						}
					} else if(feed.type.equals("like_reply"))
					{
						
					} else {
						if (imageCount == 1) {
							vh.multiImageGrid.setVisibility(View.GONE);
							vh.replyImage.setVisibility(View.VISIBLE);
							PageUtils.showImages(imagesUrl, vh.replyImage, doAnimation, cellWidth);
						} else {
							vh.replyImage.setVisibility(View.GONE);
							vh.multiImageGrid.setVisibility(View.VISIBLE);
							PageUtils.showImages(imagesUrl, vh.multiImageGrid, doAnimation, cellWidth);
						}
					}
					vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.img_cell_text_max_width));
				} else {
					vh.replyImage.setVisibility(View.GONE);
					vh.topicImage.setVisibility(View.GONE);
					vh.multiImageGrid.setVisibility(View.GONE);
					vh.topicImageGrid.setVisibility(View.GONE);
					vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.text_cell_text_max_width));
				}
			} else {
				vh.topicImage.setVisibility(View.GONE);
				vh.replyImage.setVisibility(View.GONE);
				vh.multiImageGrid.setVisibility(View.GONE);
				vh.topicImageGrid.setVisibility(View.GONE);
				vh.nickname.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.text_cell_text_max_width));
			}

			// Per-type pass: sets the action label and the quote and content arrangement for each
			// type listed. A type not listed here, such as "like_reply", keeps what the earlier
			// passes set.
			if (feed.type.equals("topic")) {
				vh.quoteLayout.setVisibility(View.GONE);
				vh.replyImage.setVisibility(View.GONE);
				vh.multiImageGrid.setVisibility(View.GONE);
				vh.content.setVisibility(View.GONE);
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_topic));
			} else if (feed.type.equals("reply")) {
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.quote.setVisibility(View.VISIBLE);
				vh.content.setVisibility(View.VISIBLE);
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_comment));
				// A "reply" entry with a null reply skips the image visibility pass.
				if (null != feed.reply && null != feed.reply.images && feed.reply.images.size() > 0) {
					int imageCount = Math.min(feed.reply.images.size(), ImageConfig.maxImageCount);
					if (imageCount == 1) {
						vh.topicImageGrid.setVisibility(View.GONE);
						vh.topicImage.setVisibility(View.VISIBLE);
					} else {
						vh.topicImage.setVisibility(View.GONE);
						vh.topicImageGrid.setVisibility(View.VISIBLE);
					}
				}
				// Repeats the reply image choice. A reply with images hides content. A reply
				// without images hides the quote and puts no_content into content, which the final
				// pass may replace with the topic text.
				if (null != feed.reply) {
					if (null != feed.reply.images && feed.reply.images.size() > 0) {
						vh.content.setVisibility(View.GONE);
						int imageCount = Math.min(feed.reply.images.size(), ImageConfig.maxImageCount);
						if (imageCount == 1) {
							vh.topicImageGrid.setVisibility(View.GONE);
							vh.topicImage.setVisibility(View.VISIBLE);
						} else {
							vh.topicImage.setVisibility(View.GONE);
							vh.topicImageGrid.setVisibility(View.VISIBLE);
						}

					} else {
						vh.quote.setVisibility(View.GONE);
						vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
					}
				} 
			} else if(feed.type.equals("like_topic")){
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.topicImage.setVisibility(View.GONE);
				vh.topicImageGrid.setVisibility(View.GONE);
				vh.quote.setVisibility(View.GONE);
				vh.content.setVisibility(View.VISIBLE);
				if(null != feed.topic)
				{
					// Content shows the trimmed topic text. An image-only topic gets an empty
					// string, and a topic with neither text nor images gets no_content.
					if(!TextUtils.isEmpty(feed.topic.content))
					{
						vh.content.setEmojiText(feed.topic.content.trim());
					}else{
						if(null != feed.topic.images && feed.topic.images.size() >0)
						{
							vh.content.setEmojiText("");
						}else{
							
							vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
						}
					}
					vh.time.setVisibility(View.VISIBLE);
					vh.actionText.setVisibility(View.VISIBLE);
				}
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_topic_like));
			}
		} else {
			// Without a topic the time is always set, and every image view and the quote layout
			// are hidden. The type branches then either fill the text views with no_content or
			// hide them.
			vh.time.setText("" + Tools.formatTime(context, Long.valueOf(feed.createTime) * 1000));
			vh.replyImage.setVisibility(View.GONE);
			vh.multiImageGrid.setVisibility(View.GONE);
			vh.topicImage.setVisibility(View.GONE);
			vh.topicImageGrid.setVisibility(View.GONE);
			vh.quoteLayout.setVisibility(View.GONE);
			if (feed.type.equals("topic")) {
				vh.quote.setVisibility(View.VISIBLE);
				if (null != feed.topic) {
					if (null != feed.topic.images && feed.topic.images.size() > 0) {
						vh.quote.setVisibility(View.GONE);
					} else {
						vh.quote.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
					}

				}else{
					vh.quote.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
				}

				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_topic));
			} else if (feed.type.equals("reply")) {
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.quote.setVisibility(View.GONE);
				vh.content.setVisibility(View.VISIBLE);
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_comment));

				if (null != feed.topic) {
					if (null != feed.reply.images && feed.reply.images.size() > 0) {
						vh.content.setVisibility(View.GONE);
					} else {
						vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
					}
				} else {
					vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
				}

			}else if(feed.type.equals("like_topic")){
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.quote.setVisibility(View.GONE);
				vh.content.setVisibility(View.VISIBLE);
				if(null != feed.topic)
				{
					if(null != feed.topic.images && feed.topic.images.size() >0)
					{
						vh.content.setVisibility(View.GONE);
					}else{
						vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
					}
					vh.time.setVisibility(View.VISIBLE);
					vh.actionText.setVisibility(View.VISIBLE);
				}else{
					vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
				}
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_topic_like));
			}else if(feed.type.equals("like_reply"))
			{
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.topicImage.setVisibility(View.GONE);
				vh.quote.setVisibility(View.GONE);
				vh.content.setVisibility(View.VISIBLE);
				if(null != feed.reply)
				{
					if(null != feed.reply.images && feed.reply.images.size() >0)
					{
						vh.content.setVisibility(View.GONE);
					}else{
						vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
					}
				}else{
					vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
				}
				vh.time.setVisibility(View.VISIBLE);
				vh.actionText.setVisibility(View.VISIBLE);
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_reply_like));
				
			}
		}
		
		// feed.actor must be non-null, otherwise this throws.
		vh.nickname.setText(feed.actor.nickname);

		// An empty head URL sets the placeholder directly. Otherwise the URL is resized to a
		// thumbnailSize square and loaded, and the loader receives the inverse of doAnimation.
		if (!TextUtils.isEmpty(feed.actor.headUrl)) {
			feedAvatarLoader.loadImage(StringUtils.resizeImageUrl(feed.actor.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), vh.avatar, false == doAnimation);
		} else {
			vh.avatar.setImageResource(R.drawable.icon_avatar_placeholder);
		}

		// Runs for every "like_reply" entry, with or without a topic. It hides the topic images
		// and the quote and puts the trimmed reply text in content, or no_content when the reply
		// has no text.
		if(feed.type.equals("like_reply"))
		{
				vh.quoteLayout.setVisibility(View.VISIBLE);
				vh.topicImage.setVisibility(View.GONE);
				vh.topicImageGrid.setVisibility(View.GONE);
				vh.quote.setVisibility(View.GONE);
				vh.content.setVisibility(View.VISIBLE);
				if(null != feed.reply)
				{
					if(!TextUtils.isEmpty(feed.reply.content))
					{
							vh.content.setEmojiText(feed.reply.content.trim());
					}else{
						vh.content.setEmojiText(AppContext.getContext().getResources().getString(R.string.no_content));
						vh.time.setVisibility(View.VISIBLE);
						vh.actionText.setVisibility(View.VISIBLE);
					}
				}
				vh.actionText.setText(AppContext.getContext().getResources().getString(R.string.action_reply_like));
		}
		
		// A topic without text hides the quote, but the reply check below can show it again.
		if (null != feed.topic && TextUtils.isEmpty(feed.topic.content)) {
			vh.quote.setVisibility(View.GONE);
		}

		// Final pass for entries with a reply: the quote shows the reply text and content shows
		// the topic text. For a "like_reply" with reply "ok" and topic "post", content first gets
		// "ok" in the like_reply block; then the quote shows "ok" and content is overwritten with
		// "post".
		if (null != feed.reply) {
			if (TextUtils.isEmpty(feed.reply.content)) {
				vh.quote.setVisibility(View.GONE);
			} else {
				vh.quote.setVisibility(View.VISIBLE);
				vh.quote.setEmojiText(feed.reply.content.trim());
			}

			if (null == feed.topic || TextUtils.isEmpty(feed.topic.content)) {
				vh.content.setVisibility(View.GONE);
			} else {
				vh.content.setVisibility(View.VISIBLE);
				vh.content.setEmojiText(feed.topic.content.trim());
			}
		}
	}

	/**
	 * Looks up each child by id and builds nine square image views of feed_img_width, with
	 * feed_img_margin on every side. They are appended to imageContainer and kept in images in
	 * order. Calling this again on the same root appends another nine.
	 */
	protected FeedViewHolder findViews(View root) {
		FeedViewHolder vh = new FeedViewHolder();
		vh.root = root;
		Context context = AppContext.getContext();
		vh.avatar = (ImageView) root.findViewById(R.id.cell_friends_avatar);
		vh.nickname = (TextView) root.findViewById(R.id.feed_nickname);
		vh.time = (TextView) root.findViewById(R.id.feed_time);
		vh.content = (KTEmojiText) root.findViewById(R.id.feed_content);

		vh.imageContainer = (ViewGroup) root.findViewById(R.id.feed_image_container);
		vh.replyImage = (ImageView) root.findViewById(R.id.feed_reply_image);

		vh.topicImage = (ImageView) root.findViewById(R.id.feed_topic_image);

		vh.quoteLayout = (RelativeLayout) root.findViewById(R.id.feed_quote_layout);
		vh.quote = (KTEmojiText) root.findViewById(R.id.feed_quote);
		vh.actionText = (TextView) root.findViewById(R.id.feed_action_text);

		vh.contentLayout = (RelativeLayout) root.findViewById(R.id.feed_content_layout);
		vh.multiImageGrid = (KTNoScrollGridView) root.findViewById(R.id.feed_reply_image_grid);
		vh.topicImageGrid = (KTNoScrollGridView) root.findViewById(R.id.feed_topic_image_grid);

		int imageSize = context.getResources().getDimensionPixelSize(R.dimen.feed_img_width);
		vh.images = new ImageView[9];
		for (int i = 0; i < 9; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
			NoClickStateImageView imageView = new NoClickStateImageView(context);
			imageView.setBackgroundResource(R.drawable.image_placeholder);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int imageMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_img_margin);
			lp.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			imageView.setLayoutParams(lp);
			vh.imageContainer.addView(imageView);
			vh.images[i] = imageView;
		}
		return vh;
	}

	/**
	 * The avatar reports the actor with action code 0. The root uses the shared, lazily built
	 * listener, which reports code 1 with the topic. A null holder is ignored.
	 */
	@Override
	protected void bindListeners(Object holder) {
		FeedViewHolder vh = (FeedViewHolder) holder;
		if (null != vh) {
			vh.avatar.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					CheckableItem user = FeedItemCell3.this.feed.actor;
					notifyAction(0, user);
				}
			});
			vh.root.setOnClickListener(getClickListener());
		}
	}

	/**
	 * Clears the root listener so getClickListener would build a new one. It releases each loader,
	 * whose null check skips it on a repeat call, then drops the references before the base
	 * release.
	 */
	@Override
	public void release() {
		contentClickListener = null;
		if (this.feedAvatarLoader != null) {
			this.feedAvatarLoader.release();
			this.feedAvatarLoader = null;
		}

		if (this.imageLoader != null) {
			this.imageLoader.release();
			this.imageLoader = null;
		}

		listener = null;
		feed = null;
		super.release();
	}
}
