/*
 * Shows a game item's thumbnail with an overlay image on top, and events decide whether the
 * overlay is visible. handleEvent stores a flag from event 1, and bindData applies that flag each
 * time the row is bound, after starting the thumbnail load.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.GameItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class OverlayImageCell extends BaseCell {

	private GameItem item;
	
	class OverlayHolder {
		ImageView background;
		ImageView overlay;
	}
	public OverlayImageCell(GameItem item) {
		this.item = item;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.elmetia_overlay_image_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	/**
	 * Starts false, so the overlay stays hidden until event 1 arrives with a positive parameter. A
	 * parameter of 0 or below hides it again.
	 */
	private boolean visible;
	@Override
	public void handleEvent(int event, int parameter, Object param) {
		super.handleEvent(event, parameter, param);
		switch(event) {
		case 1:
			visible = parameter > 0;
			break;
		}
	}

	@Override
	protected void bindData(Object data, boolean intScrolling) {
		OverlayHolder holder = (OverlayHolder) data;
		ImageLoader loader = new ImageLoader(holder.background,BitmapCaches.getSmallCache());
		loader.loadImage(StringUtils.resizeImageUrl(item.iconUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holder.background);
		// INVISIBLE, unlike GONE, keeps the overlay's layout space, so the row does not change
		// size when the overlay toggles.
		holder.overlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected OverlayHolder createHolder(View view) {
		OverlayHolder holder = new OverlayHolder();
		holder.background = (ImageView)view.findViewById(R.id.elmetia_overlay_image_view);
		holder.overlay = (ImageView)view.findViewById(R.id.elmetia_overlay_view);
		return holder;
	}

	@Override
	protected void bindListeners(Object data) {
	}

}
