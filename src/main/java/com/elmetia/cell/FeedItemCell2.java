/*
 * Renders one feed row for a topic thread, which pairs a topic with an optional latest reply:
 * names, avatar, time, texts and images. The constructor creates loaders on the small bitmap
 * cache, one per reply image up to nine, and sizes the click-listener array to match.
 * buildViewHolder looks up views and adds nine image cells; bindData fills them in successive
 * blocks, each of which may overwrite visibility and text set earlier, so block order decides the
 * final layout. bindListeners wires grid cell clicks (action 2 with the image URL) and the row
 * click (action 1 with the topic); release drops the item and grid loaders.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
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
import com.elmetia.model.TopicThread;
import com.elmetia.model.ImageItem;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.NoClickStateImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedItemCell2 extends BaseCell {
	/**
	 * One loader per reply image cell. It is null when there is no reply or no reply image list,
	 * and empty when that list is empty; its length is the count of cells that bindData fills and
	 * bindListeners wires.
	 */
	private ImageLoader[] gridImageLoaders;
	private ImageLoader bodyImageLoader;
	/**
	 * The thread being shown; bindData reads it on each call and the listeners read it at click
	 * time, so it stays set until release clears it.
	 */
	private TopicThread item;
	private ImageLoader avatarImageLoader;
	private long itemId;
	private boolean compact;
	/**
	 * Cache of grid click listeners with the same length as gridImageLoaders, filled lazily so
	 * each index keeps one listener across binds.
	 */
	private View.OnClickListener[] gridClickListeners;
	private View.OnClickListener headerClickListener;
	
	/**
	 * feedItem must be non-null, since item.lastReply is read directly below.
	 */
	public FeedItemCell2(TopicThread feedItem, OnItemActionListener l, long itemId, boolean compact) {
		this.itemId = itemId;
		this.compact = compact;
		item = feedItem;
		setListener(l);
		BitmapCaches.getInstance();
		AsyncBitmapLoader imagtCache = BitmapCaches.getSmallCache();
		imageLoader = new ImageLoader(this, imagtCache);
		imageLoader.setPlaceholder(DrawableIds.default_avatar);
		imagtCache = BitmapCaches.getSmallCache();
		bodyImageLoader = new ImageLoader(this, imagtCache);
		bodyImageLoader.setPlaceholder(DrawableIds.image_placeholder);
		// Example: a reply with 12 images yields arrays of 9, a reply with 0 images yields empty
		// arrays, and no reply leaves both arrays null.
		if (item.lastReply != null && item.lastReply.images != null) {
			// The holder only has 9 grid cells, so at most 9 URLs get a loader and listener.
			// This keeps bindData and bindListeners within gridImages.
			int gridCount = Math.min(item.lastReply.images.size(), 9);
			gridImageLoaders = new ImageLoader[gridCount];
			gridClickListeners = new View.OnClickListener[gridCount];
			for (int i = 0; i < gridCount; i++) {
				BitmapCaches.getInstance();
				imagtCache = BitmapCaches.getSmallCache();
				gridImageLoaders[i] = new ImageLoader(this, imagtCache);
			}
		}
		
		imagtCache = BitmapCaches.getSmallCache();
		// Both the topic creator and the reply creator load into holder.avatar through this one
		// loader; in bindData the reply creator's call comes second.
		avatarImageLoader = new ImageLoader(this, imagtCache);
		avatarImageLoader.setPlaceholder(DrawableIds.default_avatar);
	}
	
	/**
	 * Returns the cached listener for a grid index, creating it on first use. The listener reads
	 * item.lastReply.images at click time, so it needs a live item whose reply list still has that
	 * index; action 2 carries that image's URL string.
	 */
	private View.OnClickListener getGridClickListener(final FeedItemHolder holder, final int index){
		if (gridClickListeners[index] == null){
			gridClickListeners[index] =  new ThrottledClickListener(){
				@Override
				public void onThrottledClick(View v) {
					notifyAction(2, item.lastReply.images.get(index));
				}
			};
		}
		return gridClickListeners[index];
	}
	
	/**
	 * Created once and reused for the row; it reports action 1 with the current topic, which is
	 * null for a reply-only item.
	 */
	private View.OnClickListener getHeaderClickListener(){
		if (headerClickListener == null){
			headerClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyAction(1, item.topic);
				}
			};
		}
		return headerClickListener;
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.feed_item;
	}

	@Override
	protected Object createViewHolder(View root) {
		return buildViewHolder(root);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void bindData(Object holder_, boolean fling) {

		// holder_ must be the FeedItemHolder built by createViewHolder. fling is passed inverted
		// to the image loaders and as is to PageUtils.showImages.
		FeedItemHolder holder = (FeedItemHolder) holder_;
		if (item != null) {
			Context context = AppContext.getContext();
			// Header block: with a topic, the status line shows the topic label, and time, name
			// and avatar come from the topic creator unless a reply supplies them. topic.creator
			// is read without a check, so a topic must carry a creator.
			if(item.topic != null){
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(AppContext.getContext().getResources().getString(StringIds.topic_label));
				
				if(item.topic.createTime != 0){
					// The topic time is multiplied by 1000 before formatting, while the reply time
					// below is passed unscaled; when both are nonzero the reply time is written
					// last and is the one shown.
					holder.time.setText(""+Tools.formatTime(context, Long.valueOf(item.topic.createTime) * 1000));
				}
				if (item.lastReply != null) {
					if(item.lastReply.createTime != 0){
						holder.time.setText(""+Tools.formatTime(context, Long.valueOf(item.lastReply.createTime)));
					}
				}
				holder.name.setText(item.topic.creator.nickname);
				if (!TextUtils.isEmpty(item.topic.creator.headUrl)){
					avatarImageLoader.loadImage(StringUtils.resizeImageUrl(item.topic.creator.headUrl, ImageConfig.thumbnailSize,ImageConfig.thumbnailSize), holder.avatar, !fling);
				} else {
					holder.avatar.setImageResource(DrawableIds.default_avatar);
				}
				// The reply creator overrides the name and avatar set just above, so a row with a
				// reply shows who replied.
				if (item.lastReply != null && item.lastReply.creator != null) {
					holder.name.setText(item.lastReply.creator.nickname);
					if (!TextUtils.isEmpty(item.lastReply.creator.headUrl)){
						avatarImageLoader.loadImage(StringUtils.resizeImageUrl(item.lastReply.creator.headUrl, ImageConfig.thumbnailSize,ImageConfig.thumbnailSize), holder.avatar, !fling);
					}else{
						holder.avatar.setImageResource(DrawableIds.default_avatar);
					}
				}
			}else{
				// Reply-only item: content shows the empty-content string and the topic-side image
				// views are hidden.
				holder.time.setText(item.lastReply == null ? "" : ""+Tools.formatTime(context, item.lastReply.createTime));
				holder.content.setEmojiText(AppContext.getContext().getResources().getString(StringIds.empty_content));
				holder.singleImage.setVisibility(View.GONE);
				holder.firstGrid.setVisibility(View.GONE);
				
			}
			
			// Topic image block. Without a reply, the topic's images go into the reply-side views
			// (singleImageAlt, secondGrid) at full width; with a reply they go into the topic-side
			// views (singleImage, firstGrid) at a narrower width.
			if (item.topic != null && item.topic.images != null && item.topic.images.size() > 0) {
				String attachmentText = item.topic.images.get(0);
				int number = item.topic.images == null ? 0 : item.topic.images.size();
				int type = 0;
				if (number > 0) {
					// type is the image count capped at maxImageCount, and only type 1 picks a
					// single image view. E.g. 1 image gives the single view; 4 images with
					// maxImageCount of at least 2 give the grid.
					type = Math.min(number, ImageConfig.maxImageCount);
					Resources res = AppContext.getContext().getResources();
					// Width left for images: content rect width less padding on both sides, offset
					// and margin. E.g. 720 − 2×16 − 40 − 8 = 640 px.
					final int maxWidth = PanelLayout.contentRect.width()
							- res.getDimensionPixelSize(DimenIds.content_padding) * 2
							- res.getDimensionPixelSize(DimenIds.content_offset)
							- res.getDimensionPixelSize(DimenIds.content_margin);
					
					// Every topic URL is copied for showImages, not only the capped count.
					List<String> gridImages = new ArrayList<String>();
					for(int i = 0; i < item.topic.images.size(); i++){
						gridImages.add(item.topic.images.get(i));
					}
					boolean showType = true;
					if(type == 1){
						showType = true;
					}else{
						showType = false;
					}
					if (showType) {
						if (item.topic != null && item.lastReply == null) {
							holder.secondGrid.setVisibility(View.GONE);
							holder.singleImageAlt.setVisibility(View.VISIBLE);
							PageUtils.showImages(gridImages,holder.singleImageAlt, fling, maxWidth);
						} else {
							holder.firstGrid.setVisibility(View.GONE);
							holder.singleImage.setVisibility(View.VISIBLE);
							// The topic-side views lose two more paddings: 640 − 2×16 = 608 px in
							// the example above.
							final int maxWidth2 = maxWidth - res.getDimensionPixelSize(DimenIds.content_padding) * 2;
							PageUtils.showImages(gridImages,holder.singleImage, fling, maxWidth2);
						}
					} else {
						if (item.topic != null && item.lastReply == null) {
							holder.singleImageAlt.setVisibility(View.GONE);
							holder.secondGrid.setVisibility(View.VISIBLE);
							PageUtils.showImages(gridImages,holder.secondGrid, fling, maxWidth);
						} else {
							holder.singleImage.setVisibility(View.GONE);
							holder.firstGrid.setVisibility(View.VISIBLE);
							final int maxWidth2 = maxWidth - res.getDimensionPixelSize(DimenIds.content_padding) * 2;
							PageUtils.showImages(gridImages,holder.firstGrid, fling, maxWidth2);
						}
					}
					// The name gets a narrower max width whenever images are shown, and
					// name_max_width otherwise.
					holder.name
					.setMaxWidth(AppContext.getContext().getResources()
							.getDimensionPixelSize(DimenIds.name_max_width_with_images));
				} else {
					holder.singleImage.setVisibility(View.GONE);
					holder.singleImageAlt.setVisibility(View.GONE);
					holder.firstGrid.setVisibility(View.GONE);
					holder.secondGrid.setVisibility(View.GONE);
					holder.name
							.setMaxWidth(AppContext.getContext().getResources()
									.getDimensionPixelSize(DimenIds.name_max_width));
				}
				
			} else {
				holder.singleImageAlt.setVisibility(View.GONE);
				holder.singleImage.setVisibility(View.GONE);
				holder.firstGrid.setVisibility(View.GONE);
				holder.secondGrid.setVisibility(View.GONE);
				holder.name
						.setMaxWidth(AppContext.getContext().getResources()
								.getDimensionPixelSize(DimenIds.name_max_width));
			}
			
			// Reply block: a reply without a creator hides content and the reply image views;
			// otherwise the reply text goes into quoteText. content is trimmed without a null
			// check, so a reply with a creator must have content.
			if (item.lastReply != null) {
				if (item.lastReply.creator == null) {
					holder.content.setVisibility(View.GONE);
					holder.singleImageAlt.setVisibility(View.GONE);
					holder.secondGrid.setVisibility(View.GONE);
				} else {
					holder.quoteText.setVisibility(View.VISIBLE);
					holder.quoteText.setEmojiText(item.lastReply.content.trim());
				}
				// Reply images are shown only when the list is non-empty and its first URL is
				// non-empty; the first URL gates the whole list.
				int gridCount = item.lastReply.images == null ? 0 : item.lastReply.images.size();
				if (gridCount <= 0) {
					holder.singleImageAlt.setVisibility(View.GONE);
					holder.secondGrid.setVisibility(View.GONE);
					holder.name
							.setMaxWidth(AppContext.getContext().getResources()
									.getDimensionPixelSize(DimenIds.name_max_width));
				} else {
					int type = 0;
					gridCount = Math.min(item.lastReply.images.size(), ImageConfig.maxImageCount);
					String attachmentText = item.lastReply.images.get(0);
					if (attachmentText != null
							&& !"".equals(attachmentText)) {
						Resources res = AppContext.getContext().getResources();
						// Same width as the topic block's maxWidth; reply images do not lose the
						// extra padding.
						final int maxWidth = PanelLayout.contentRect.width()
								- res.getDimensionPixelSize(DimenIds.content_padding) * 2
								- res.getDimensionPixelSize(DimenIds.content_offset)
								- res.getDimensionPixelSize(DimenIds.content_margin);
						List<String> urls = new ArrayList<String>();
						for(int i = 0; i < item.lastReply.images.size(); i++){
							urls.add(item.lastReply.images.get(i));
						}
						
						List<ImageItem> urls_1 =  new ArrayList<ImageItem>();
						for (int i =0; i < item.lastReply.images.size(); i++){
							ImageItem imageItem = new ImageItem();
							imageItem.code = item.lastReply.images.get(i);
							urls_1.add(imageItem);
						}
						// Here the count is capped by maxImageCount, not by the nine cells of the
						// constructor; only a capped count of 1 picks singleImageAlt.
						type = gridCount;
						boolean showType = true;
						if(type==1){
							showType = true;
						}else{
							showType = false;
						}
						
						if (showType) {
							holder.secondGrid.setVisibility(View.GONE);
							holder.singleImageAlt.setVisibility(View.VISIBLE);
							PageUtils.showImages(urls,holder.singleImageAlt, fling, maxWidth);
						} else {
							holder.singleImageAlt.setVisibility(View.GONE);
							holder.secondGrid.setVisibility(View.VISIBLE);
							PageUtils.showImages(urls,holder.secondGrid, fling, maxWidth);
						}
						holder.name
						.setMaxWidth(AppContext.getContext().getResources()
								.getDimensionPixelSize(DimenIds.name_max_width_with_images));
					} else {
						holder.singleImageAlt
								.setVisibility(View.GONE);
						holder.secondGrid.setVisibility(View.GONE);
						holder.name
								.setMaxWidth(AppContext.getContext().getResources()
										.getDimensionPixelSize(DimenIds.name_max_width));
					}
				}
				
			}
			
			if(item.topic != null && item.topic.replyCount >0 ){
				
			}
			

			// Nine-cell block: the first n cells, n being the loader count fixed in the
			// constructor, are shown and load thumbnails of the reply's images, and cells from n
			// to 8 are hidden. n came from the reply list at construction, so that list must still
			// hold at least n entries here.
			int number = gridImageLoaders == null ? 0
					: gridImageLoaders.length;
			for (int i = 0; i < number; i++) {
				holder.gridImages[i].setVisibility(View.VISIBLE);
				ImageLoader ImageLoader1 = gridImageLoaders[i];
				ImageLoader1.loadImage(StringUtils.resizeImageUrl(item.lastReply.images.get(i), ImageConfig.thumbnailSize,ImageConfig.thumbnailSize),
						holder.gridImages[i], !fling);
			}
			// Hide the left image's cell
			for (int i = number; i < 9; i++) {
				holder.gridImages[i].setVisibility(View.GONE);
			}
			
			// Topic text block: topic content goes into quoteText; a topic with only images hides
			// quoteText and re-shows its single or grid view; a topic with neither shows the
			// empty-content string. Hiding header and content and setting the topic label gives
			// the topic-only layout, which the next two blocks undo when a reply exists.
			if(item.topic != null){
				// topic content
				if(!TextUtils.isEmpty(item.topic.content)){
					holder.quoteText.setVisibility(View.VISIBLE);
					holder.quoteText.setEmojiText(item.topic.content.trim());
				}else if(item.topic.images != null && item.topic.images.size() > 0 && TextUtils.isEmpty(item.topic.content)){
					holder.quoteText.setVisibility(View.GONE);
					if(Math.min(item.topic.images.size(), ImageConfig.maxImageCount) == 1){
						holder.singleImage.setVisibility(View.VISIBLE);
					}else{
						holder.firstGrid.setVisibility(View.VISIBLE);
					}
				}else{
					holder.quoteText.setEmojiText(AppContext.getContext().getResources().getString(StringIds.empty_content));
				}

				holder.headerLayout.setVisibility(View.GONE);
				holder.content.setVisibility(View.GONE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(AppContext.getContext().getResources().getString(StringIds.topic_label));
				
			}
			
			
			// Topic plus reply: restores header, content and quote, puts the reply text in
			// quoteText and the topic text in content, re-picks both image views by capped count,
			// and switches the status to the reply label.
			if(item.topic != null && item.lastReply != null){
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.VISIBLE);
				holder.quoteText.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.quoteText.setEmojiText(item.lastReply.content.trim());
				if(!TextUtils.isEmpty(item.topic.content)){
					holder.content.setEmojiText(item.topic.content.trim());
				}
				if( item.topic.images != null && item.topic.images.size() > 0){
					if(Math.min(item.topic.images.size(), ImageConfig.maxImageCount) == 1){
						holder.singleImage.setVisibility(View.VISIBLE);
					}else{
						holder.firstGrid.setVisibility(View.VISIBLE);
					}
				}else{
					holder.singleImage.setVisibility(View.GONE);
					holder.firstGrid.setVisibility(View.GONE);
				}
				holder.statusText.setText(AppContext.getContext().getResources().getString(StringIds.reply_label));
				
				if (item.lastReply.images == null || item.lastReply.images.size() <= 0) {
					holder.secondGrid.setVisibility(View.GONE);
					holder.singleImageAlt.setVisibility(View.GONE);
				}else{
					String attachmentText = item.lastReply.images.get(0);
					if (attachmentText != null && !"".equals(attachmentText)) {
						boolean showType = true;
						if(Math.min(item.lastReply.images.size(), ImageConfig.maxImageCount) == 1){
							showType = true;
						}else{
							showType = false;
						}
						if (showType) {
							holder.secondGrid.setVisibility(View.GONE);
							holder.singleImageAlt.setVisibility(View.VISIBLE);
						} else {
							holder.singleImageAlt.setVisibility(View.GONE);
							holder.secondGrid.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			// Any reply, with or without a topic, has the last word on visibility. singleImageAlt
			// is turned on first and then settled: a null creator hides the reply images and
			// quote, otherwise single or grid follows the capped count, e.g. 1 image shows
			// singleImageAlt and 3 with maxImageCount of at least 2 show secondGrid.
			if (item.lastReply != null) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.quoteText.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.VISIBLE);
				if (item.topic != null) {
					holder.content.setEmojiText(item.topic.content == null ? "" : item.topic.content.trim());
				}
				holder.singleImageAlt.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(AppContext.getContext().getResources().getString(StringIds.reply_label));
				if (item.lastReply.creator == null) {
					holder.singleImageAlt.setVisibility(View.GONE);
					holder.secondGrid.setVisibility(View.GONE);
					holder.quoteText.setVisibility(View.GONE);
				} else {
					// Unlike the block above, the first URL is not checked here, so any non-empty
					// list shows a reply image view.
					if (item.lastReply.images == null || item.lastReply.images.size() <= 0) {
						holder.secondGrid.setVisibility(View.GONE);
						holder.singleImageAlt.setVisibility(View.GONE);
					}else{
						boolean showType = true;
						if(Math.min(item.lastReply.images.size(), ImageConfig.maxImageCount) == 1){
							showType = true;
						}else{
							showType = false;
						}
						if (showType) {
							holder.secondGrid.setVisibility(View.GONE);
							holder.singleImageAlt.setVisibility(View.VISIBLE);
						} else {
							holder.singleImageAlt.setVisibility(View.GONE);
							holder.secondGrid.setVisibility(View.VISIBLE);
						}
					}
					holder.headerLayout.setVisibility(View.VISIBLE);
					holder.quoteText.setVisibility(View.VISIBLE);
					holder.content.setVisibility(View.VISIBLE);
					holder.statusText.setText(AppContext.getContext().getResources().getString(StringIds.reply_label));
				}
			}
		}
	}
	

	@Override
	public Identifiable getItem() {
		return item;
	}

	/**
	 * Holds the row's views, looked up once per root. singleImage and firstGrid show topic images
	 * beside a reply; singleImageAlt and secondGrid show reply images, or the topic's images when
	 * there is no reply.
	 */
	static class FeedItemHolder {
		View root;
		ImageView avatar;
		TextView name;
		TextView time;
		KTEmojiText content;
		ViewGroup imageContainer;
		ImageView singleImage;
		ImageView singleImageAlt;
		ImageView[] gridImages; // image cells for the reply's pictures
		RelativeLayout footerLayout;
		LinearLayout actionLayout;
		KTEmojiText quoteText; // 引用
		
		RelativeLayout headerLayout;
		KTNoScrollGridView firstGrid; // Nine picture
		KTNoScrollGridView secondGrid; // Nine picture
		TextView statusText;
	}

	/**
	 * Each call adds nine more views to imageContainer, so it must run once per root view.
	 */
	protected FeedItemHolder buildViewHolder(View root) {
		FeedItemHolder holder = new FeedItemHolder();
		holder.root = root;
		Context context = AppContext.getContext();
		holder.avatar = (ImageView) root.findViewById(IdRes.avatar);
		holder.name = (TextView) root.findViewById(IdRes.name);
		holder.time = (TextView) root.findViewById(IdRes.time);
		holder.content = (KTEmojiText) root.findViewById(IdRes.content);
		holder.imageContainer = (ViewGroup) root
				.findViewById(IdRes.image_container);
		holder.singleImage = (ImageView) root.findViewById(IdRes.single_image);
		holder.singleImageAlt = (ImageView) root.findViewById(IdRes.reply_single_image);
		holder.firstGrid = (KTNoScrollGridView) root.findViewById(IdRes.image_grid);
		holder.secondGrid = (KTNoScrollGridView) root.findViewById(IdRes.reply_image_grid);
		holder.actionLayout = (LinearLayout) root.findViewById(IdRes.action_layout);
		holder.headerLayout = (RelativeLayout) root.findViewById(IdRes.header_layout);
		holder.footerLayout = (RelativeLayout) root.findViewById(IdRes.footer_layout);
		holder.quoteText = (KTEmojiText) root.findViewById(IdRes.quote_text);
		holder.statusText = (TextView) root.findViewById(IdRes.status_text);
		int dimen = context.getResources().getDimensionPixelSize(DimenIds.grid_spacing);
		
		// Nine image views are added to imageContainer on every holder build. bindData and
		// bindListeners assume this fixed count.
		holder.gridImages = new ImageView[9];
		for (int i = 0; i < 9; i++) {
			LinearLayout.LayoutParams imgLayoutParams= new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Each cell fills its layout slot and stretches its bitmap with FIT_XY; the
			// placeholder background shows until the loader sets an image.
			NoClickStateImageView iv  = new NoClickStateImageView(context);
			iv.setBackgroundResource(DrawableIds.image_placeholder);
			dimen = context.getResources().getDimensionPixelSize(DimenIds.grid_image_size);
			iv.setLayoutParams(imgLayoutParams);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.imageContainer.addView(iv);
			holder.gridImages[i] = iv;
		}

		return holder;
	}

	/**
	 * Only cells that have a loader get a click listener here; the row root always gets the header
	 * listener.
	 */
	@Override
	protected void bindListeners(Object holder_) {
		FeedItemHolder holder = (FeedItemHolder) holder_;
		int number = gridImageLoaders == null ? 0 : gridImageLoaders.length;
		for (int i = 0; i < number; i++) {
			holder.gridImages[i].setOnClickListener(getGridClickListener(holder, i));
		}
		holder.root.setOnClickListener(getHeaderClickListener());
	}
	
	/**
	 * Clears the item, releases each grid loader, then nulls the array so later loops over it in
	 * bindData and bindListeners run zero times.
	 */
	@Override
	public void release() {
		item = null;
		if(gridImageLoaders != null){
			ImageLoader[] tmpImageLoaders = gridImageLoaders;
			for(ImageLoader loader : tmpImageLoaders){
				loader.release();
			}
			gridImageLoaders = null;
		}
		super.release();
	}
	
}
