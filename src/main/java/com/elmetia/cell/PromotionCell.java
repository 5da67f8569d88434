/*
 * Renders one promotion entry in a list. bindData fills the text, the icon and a screenshot grid
 * from a PromotionData. bindListeners wires taps that log an analytics event and open the download
 * URL. The screenshot count is fixed when the cell is built, through one image loader per
 * screenshot, and that count decides whether the image area shows. Event 4 from the host hands in
 * the row view so the description can become expandable, and expandState then caps its lines on
 * each bind. After release clears the promotion, the tap handlers do nothing and the pre-draw
 * listener removes itself.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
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
import com.elmetia.model.PromotionData;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Cells for all entrances in promotion config
 */

public class PromotionCell extends BaseCell {
	/**
	 * Set by the constructor and cleared by release; every method that dereferences it checks it
	 * for null first, so a released cell stops binding, reporting and opening.
	 */
	private PromotionData promotion;
	/**
	 * Row position given by the caller; it is read only as the "row" value of the analytics event
	 * in openPromotion.
	 */
	private int row;
	/**
	 * Released and set to null by release; bindData and bindListeners treat a null array as zero
	 * screenshots.
	 */
	private ImageLoader[] imageLoaders;
	private ExpandState expandState = new ExpandState();
	/**
	 * Pre-draw listeners this cell registered; bindListeners adds and removes entries, and
	 * setupExpandableText receives the same vector in event 4.
	 */
	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();

	/**
	 * Constructor of PromotionCell
	 * 
	 * @param promotion
	 *            given promotion data
	 * @param actionListener
	 *            actionListener
	 */
	public PromotionCell(PromotionData promotion, OnItemActionListener actionListener, int row) {
		this.promotion = promotion;
		this.row = row;
		setListener(actionListener);
		BitmapCaches.getInstance();
		// This class declares no imageLoader, so this assigns the inherited field; bindData uses
		// it for the icon.
		imageLoader = new ImageLoader(this, BitmapCaches.getSmallCache());
		// A null screenshots list gives an empty loader array, which later hides the tags container.
		int count = promotion.screenshots == null ? 0 : promotion.screenshots.size();
		imageLoaders = new ImageLoader[count];
		for (int i = 0; i < count; i++) {
			BitmapCaches.getInstance();
			imageLoaders[i] = new ImageLoader(this, BitmapCaches.getSmallCache());
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.promotion_item;
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return createHolder(convertView);
	}

	@Override
	public void handleEvent(int code, int firstParam, Object data) {
		switch (code) {
		case 4:
			if (promotion != null && data != null) {
				// data must be the row view whose tag is a PromotionCellHolder; the title view is
				// passed alongside the description to setupExpandableText.
				PromotionCellHolder holder = (PromotionCellHolder) ((View) data).getTag();
				if (holder != null) {
					PageUtils.setupExpandableText(holder.description, promotion.description, holder.title, expandState, preDrawListeners);
				}
			}
			break;
		default:
			break;
		}
	};

	@Override
	protected void bindData(Object holder, boolean isScrolling) {
		PromotionCellHolder cellHolder = (PromotionCellHolder) holder;
		if (promotion != null && cellHolder != null) {
			Context context = AppContext.getContext();
			cellHolder.subtitle.setText(promotion.title);
			cellHolder.description.setText(promotion.description);
			// With a null or empty icon URL nothing is loaded, so a recycled icon view keeps the
			// image it last showed.
			if (promotion.iconUrl != null && !"".equals(promotion.iconUrl)) {
				imageLoader.loadImage(StringUtils.resizeImageUrl(promotion.iconUrl, ImageConfig.avatarSize,ImageConfig.avatarSize), cellHolder.icon, !isScrolling);
			}
			// Whether images are shown depends on the loader array length, which was fixed from
			// screenshots.size() when the cell was built.
			int count = imageLoaders == null ? 0 : imageLoaders.length;
			if (count > 0) {
				cellHolder.tagsContainer.setVisibility(View.VISIBLE);
			} else {
				cellHolder.tagsContainer.setVisibility(View.GONE);
			}
			if (count > 0) {
				Resources res = AppContext.getContext().getResources();
				// Image width is the content width minus padding on both sides, the icon margin
				// and 2dp; e.g. 1080 - 2x30 - 100 - 6 = 914 px where 2dp is 6 px.
				int maxWidth = PanelLayout.contentRect.width() - res.getDimensionPixelSize(DimenIds.cell_padding) * 2 - res.getDimensionPixelSize(DimenIds.icon_margin) - SysUtils.dip2px(context, 2);
				List<String> images = new ArrayList<String>();
				for (int i = 0; i < promotion.screenshots.size(); i++) {
					images.add(promotion.screenshots.get(i));
				}
				PageUtils.showImages(images, cellHolder.grid, isScrolling, maxWidth);
			}

			// A collapsed description is capped at 10 lines; once expandState is expanded the cap
			// is lifted.
			cellHolder.description.setMaxLines(expandState.expanded ? Integer.MAX_VALUE : 10);
		}

	}

	@Override
	protected boolean accepts(Object holder) {
		return holder != null && holder instanceof PromotionCellHolder;
	}

	@Override
	public Identifiable getItem() {
		return promotion;
	}

	/**
	 * Create a view holder of this cell
	 * 
	 * @param convertView
	 *            an instance of {@link View}
	 * @return a {@link PromotionCellHolder} instance
	 */
	protected PromotionCellHolder createHolder(View convertView) {
		PromotionCellHolder cellHolder = new PromotionCellHolder();
		cellHolder.itemView = convertView;
		cellHolder.title = (TextView) convertView.findViewById(IdRes.title);
		cellHolder.subtitle = (TextView) convertView.findViewById(IdRes.name);
		cellHolder.description = (TextView) convertView.findViewById(IdRes.content);
		cellHolder.clickArea = convertView.findViewById(IdRes.click_area);
		cellHolder.icon = (ImageView) convertView.findViewById(IdRes.avatar);
		cellHolder.tagsContainer = (LinearLayout) convertView.findViewById(IdRes.tags_container);
		cellHolder.container = (LinearLayout) convertView.findViewById(IdRes.image_container);
		cellHolder.grid = (KTNoScrollGridView) convertView.findViewById(IdRes.image_grid);
		// Allocated with five empty slots; nothing here fills them.
		cellHolder.images = new ImageView[5];
		return cellHolder;
	}

	static class PromotionCellHolder {
		View itemView;
		TextView title;
		TextView subtitle;
		TextView description;
		ImageView icon;
		View clickArea;
		LinearLayout tagsContainer;
		KTNoScrollGridView grid;
		LinearLayout container;
		ImageView[] images;
		ViewTreeObserver.OnPreDrawListener preDrawListener;
	}

	@Override
	protected void bindListeners(Object holder) {
		PromotionCellHolder cellHolder = (PromotionCellHolder) holder;
		if (cellHolder != null) {
			// The click area and the icon both lead to openPromotion, which ignores taps once
			// release has run.
			cellHolder.clickArea.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					openPromotion();
				}
			});
			cellHolder.icon.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					openPromotion();
				}
			});
			cellHolder.clickArea.setOnTouchListener(new PressFeedbackListener());
			// Removes any click listener the image container holds, so taps there trigger nothing
			// from this cell.
			cellHolder.container.setOnClickListener(null);
			int length = imageLoaders == null ? 0 : imageLoaders.length;
			ViewTreeObserver observer = cellHolder.description.getViewTreeObserver();
			// A recycled holder still carries the listener from its previous binding; removing it
			// first keeps repeated binds from stacking listeners on this observer.
			if (cellHolder.preDrawListener != null) {
				observer.removeOnPreDrawListener(cellHolder.preDrawListener);
				preDrawListeners.remove(cellHolder.preDrawListener);
			}
			final View description = cellHolder.description;
			ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (promotion == null) {
						ViewTreeObserver current = description.getViewTreeObserver();
						if (current.isAlive()) {
							current.removeOnPreDrawListener(this);
						}
						return true;
					}
					// Returning true lets the draw go on; action 110 with the promotion is sent on
					// each pre-draw pass while the listener stays registered.
					notifyAction(110, promotion);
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
		// The per-image loaders are released here; super.release releases imageLoader.
		promotion = null;
		if (imageLoaders != null) {
			ImageLoader[] loaders = imageLoaders;
			for (ImageLoader imageLoader : loaders) {
				imageLoader.release();
			}
			imageLoaders = null;
		}
		super.release();
	}

	/**
	 * Open this promotion item in a browser
	 */
	public void openPromotion() {
		if (promotion != null) {
			HashMap<String, String> param = new HashMap<String, String>();
			// The event records the browser download path and the row index as a string, e.g. row
			// 3 is sent as "3".
			param.put("download", "browser");
			param.put("row", "" + row);
			Analytics.trackEvent(AppContext.getContext(), "elmetia_cross_promotion_topic", param);
			StringUtils.openUrl(promotion.downloadUrl);
		}
	}
}
