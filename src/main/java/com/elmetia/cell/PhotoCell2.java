/*
 * Renders a topic as a photo tile with the creator's avatar and an emoji-capable caption, and
 * builds that view in its own getView. getView wraps the inflated item layout in a LinearLayout,
 * sizes the photo container from the panel rectangle and screen orientation, and caches the holder
 * in the view tag. New and reused views then both go through bindData and bindListeners. Photos
 * load through a loader on the thumb cache, avatars load through one on the small cache, and
 * release frees both loaders.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTEmojiText;

public class PhotoCell2 extends BaseCell {	
	static class PhotoHolder {
		public View container;
		public ImageView avatar;
		public ImageView photo;
		public KTEmojiText caption;
	}
	
	private int columnWidth;
	private ViewGroup parent;
	private Topic item;

	private ImageLoader avatarLoader;
	private ImageLoader backgroundLoader;

	public PhotoCell2(Topic item,OnItemActionListener listener,ViewGroup parent) {
		setListener(listener);
		this.item = item;
		this.parent = parent;
		// The parent width must already be measured. For example, a width of 316 gives (316 - 16)
		// / 3 = 100 pixels per column, while a width of 0 gives -5.
		columnWidth = (parent.getWidth() - 16) / 3;
		BitmapCaches.getInstance();
		AsyncBitmapLoader smallCache = BitmapCaches.getSmallCache();
		avatarLoader = new ImageLoader(this, smallCache);
		avatarLoader.setPlaceholder(R.drawable.kt_defaultavatar_bg);
		BitmapCaches.getInstance();
		AsyncBitmapLoader thumbCache =  BitmapCaches.getThumbCache();	
		backgroundLoader = new ImageLoader(this, thumbCache);
	}

	@Override
	protected int getLayoutId() {
		// getLayoutId returns 0 and createViewHolder returns null, because the overriding getView
		// inflates the layout and builds the holder itself.
		return 0;
	}
	
	@Override
	public View getView(View view,boolean isScrolling) {
		PhotoHolder holder;
		// A non-null view must be one this method returned earlier, because its tag is cast to
		// PhotoHolder.
		if (view == null) {
			Context context = AppContext.getContext(); 
			int w = 100;
			ViewGroup.LayoutParams lpw = new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.MATCH_PARENT);
			view = new LinearLayout(AppContext.getContext());
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View photoView = layoutInflater.inflate(R.layout.elmetia_view_photographer_item, null,false);
			((ViewGroup)view).addView(photoView);
			holder = new PhotoHolder();
			holder.photo = (ImageView)view.findViewById(R.id.kt_photographer_photo);
			holder.container = view.findViewById(R.id.elmetia_photographer_container);
			ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
			Resources res = context.getResources();
			// The height is the panel height minus padding, and portrait also subtracts the
			// show-more strip. The width then follows the configured ratio, with height and width
			// integers swapped between portrait and landscape.
			lp.height = PanelLayout.panelRect.height() - res.getDimensionPixelSize(R.dimen.lanvotec_layout_content_padding_tb);
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){ // 竖屏
				lp.height -= res.getDimensionPixelSize(R.dimen.elmetia_photographer_show_more_height);
				// For a panel height of 600, padding of 40 and a show-more height of 60, lp.height
				// is 500. If scale_height is 4 and scale_width is 3, the portrait width is 500 * 4
				// / 3 = 666, with integer division dropping the remainder.
				lp.width =( lp.height * res.getInteger(R.integer.kt_photographer_scale_height))/res.getInteger(R.integer.kt_photographer_scale_width);
			}else{// 横屏			
				lp.width =( lp.height * res.getInteger(R.integer.kt_photographer_scale_width))/res.getInteger(R.integer.kt_photographer_scale_height);
			}
			holder.container.setLayoutParams(lp);
			holder.avatar = (ImageView)view.findViewById(R.id.elmetia_text_cell_avatar);
			holder.caption = (KTEmojiText)view.findViewById(R.id.elmetia_photographer_caption);
			view.setTag(holder);		
		} else {
			holder = (PhotoHolder)view.getTag();  
		}

		bindData(holder, isScrolling);
		bindListeners(holder);
		return view;
	}

	protected Object createViewHolder(View view) {
		return null;
	}

	protected void bindData(Object data, boolean isScrolling) {
		final PhotoHolder holder = (PhotoHolder) data;
		// item.creator must be non-null here, because its headUrl is read without a check.
		if (item != null) {
			// A null or empty photo URL skips the load, so the photo view keeps what it showed
			// before.
			if (item.url != null && !"".equals(item.url)) {
				backgroundLoader.loadImage(StringUtils.resizeImageUrl(item.url, ImageConfig.LARGE_SIZE, ImageConfig.LARGE_SIZE), holder.photo, !isScrolling);
			}

			if (!TextUtils.isEmpty(item.creator.headUrl)) {		
				avatarLoader.loadImage(StringUtils.resizeImageUrl(item.creator.headUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holder.avatar, !isScrolling);				
			} else {
				// Without a head URL, the default avatar is set directly and replaces whatever
				// avatar the view held.
				holder.avatar.setImageResource(R.drawable.kt_defaultavatar_bg);
			}

			holder.caption.setEmojiText(item.content); 
		}
	}

	public Identifiable getItem() {
		return item;
	}

	protected void bindListeners(Object data) {
		final PhotoHolder holder = (PhotoHolder) data;
		holder.avatar.setOnClickListener(new ThrottledClickListener() {				
			@Override
			public void onThrottledClick(View v) {
				// setSwipeEnabled is a static call on HorizontalListView and is not tied to this
				// row. It runs before action 1001 is sent with the creator.
				HorizontalListView.setSwipeEnabled(false);
				notifyAction(1001, item.creator);
			}
		});
	}
	
	public void release(){
		item = null;
		// Each loader is released and then nulled, so a second release call passes over both null
		// checks.
		if(avatarLoader != null){
			avatarLoader.release();
			avatarLoader = null;
		}
		if(backgroundLoader != null){
			backgroundLoader.release();
			backgroundLoader = null;
		}
		parent = null;
		super.release();
	}

}
