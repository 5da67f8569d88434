/*
 * Shows one TopicReply as a feed row: the creator's avatar, nickname and status, the reply time
 * and text, a like counter, and either a single image or a grid of images. Two image loaders are
 * kept: one on the small cache for avatars and one on the thumbnail cache for images. Taps become
 * listener actions: the menu button sends 6 with the reply, the avatar sends 3 with the creator,
 * and the like widget sends 5 or 2 depending on the liked state. handleEvent stores each incoming
 * event in pendingAction and asks the container to rebind for events 1, 2 and 3. The next bindData
 * reads that value to decide whether the like icon animates, then resets it to 0.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Resources;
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
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.TopicReply;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.topic.ui.TopicActions;
import com.elmetia.widget.IconCounter;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class FeedItemCell extends BaseCell {

	static class FeedItemHolder {
		View						root;
		ImageView					avatar;
		TextView					nameView;
		TextView					dateView;
		KTEmojiText					contentView;
		ImageView					singleImage;
		KTNoScrollGridView			imageGrid;
		ImageView					menuButton;
		IconCounter					avatarWidget;
	}

	private ImageLoader				thumbLoader;

	private ImageLoader				avatarLoader;

	private TopicReply				item;

	private View.OnClickListener	itemClickListener;

	private View.OnClickListener	userClickListener;

	private View.OnClickListener	actionClickListener;

	/**
	 * The last event passed to handleEvent. bindData reads it once and sets it back to 0, so only
	 * the first bind after event 2 or 3 animates the like widget.
	 */
	private int						pendingAction;

	public FeedItemCell(OnItemActionListener listener, TopicReply item) {
		setListener(listener);
		this.item = item;
		AppContext.getContext();

		BitmapCaches.getInstance();
		AsyncBitmapLoader bitmapLoader = BitmapCaches.getSmallCache();

		// Avatars use the small cache with the default avatar as placeholder; the thumbnail loader
		// below uses the thumb cache with the default image.
		avatarLoader = new ImageLoader(this, bitmapLoader);
		avatarLoader.setPlaceholder(DrawableIds.defaultAvatar);

		BitmapCaches.getInstance();
		bitmapLoader = BitmapCaches.getThumbCache();

		thumbLoader = new ImageLoader(this, bitmapLoader);
		thumbLoader.setPlaceholder(DrawableIds.defaultImage);
	}

	/***
	 * Requests a re-bind of this cell.
	 */
	private void refreshBinding() {
		// Without a container there is nothing to rebind, so the call does nothing. Otherwise the
		// container is asked to refresh the entry for this cell's item.
		if (getContainer() != null) {
			getContainer().refreshItem(getItem());
		}
	}

	private View.OnClickListener getItemClickListener() {
		if (itemClickListener == null) {
			itemClickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// Reads the item field at tap time, so the action sends the reply the cell
					// holds when the tap happens.
					FeedItemCell.this.notifyAction(6, FeedItemCell.this.item);
				}
			};
		}
		return itemClickListener;
	}

	private View.OnClickListener getUserClickListener() {
		if (userClickListener == null) {
			userClickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// Unlike the other actions, this one sends the reply's creator rather than the
					// reply itself.
					FeedItemCell.this.notifyAction(3, FeedItemCell.this.item.creator);
				}
			};
		}
		return userClickListener;
	}

	/**
	 * Returns the same single listener as getUserClickListener; both paths store it in
	 * userClickListener.
	 */
	private View.OnClickListener getOrCreateUserClickListener() {
		if (userClickListener == null) {
			userClickListener = getUserClickListener();
		}
		return userClickListener;
	}

	private View.OnClickListener getActionClickListener() {
		if (actionClickListener == null) {
			actionClickListener = createActionClickListener();
		}
		return actionClickListener;
	}

	/**
	 * Builds a new listener on every call. getActionClickListener keeps the first one, so all
	 * binds share it.
	 */
	private ThrottledClickListener createActionClickListener() {
		return new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The action sent depends on the like state at tap time: 5 when liked is
				// positive, 2 otherwise.
				if (FeedItemCell.this.item.liked > 0) {
					FeedItemCell.this.notifyAction(5, FeedItemCell.this.item);
				} else {
					FeedItemCell.this.notifyAction(2, FeedItemCell.this.item);
				}
			}
		};
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.feedItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	public void handleEvent(int event, int statusCode, Object msg) {
		// Every event code is stored, including codes that trigger no rebind. bindData clears the
		// stored value at the next bind.
		pendingAction = event;
		// Events 1, 2 and 3 all request a rebind. Any other code only updates pendingAction.
		switch (event) {
			case 1:
				refreshBinding();
				break;
			case 2:
			case 3:
				refreshBinding();
				break;
		}
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		FeedItemHolder holder = (FeedItemHolder) holderObj;
		// A released cell has a null item, and binding then leaves the views untouched.
		if (item == null) {
			return;
		}

		Context ctx = AppContext.getContext();

		// For example, after handleEvent(2, ...) the next bind sets animate to true. A bind after
		// that, or after event 1, finds 0 or 1 and sets the like state without animation.
		boolean animate = pendingAction == 3 || pendingAction == 2;
		pendingAction = 0;

		holder.avatarWidget.setCount(item.likeCount);
		holder.avatarWidget.setChecked(ctx, item.liked > 0, animate);

		TopicActions.bindStatusView(ctx, holder.root, item.creator);

		holder.nameView.setText(item.creator.nickname);
		holder.dateView.setText("" + Tools.formatTime(ctx, item.createTime));
		// content must be non-null here. It is trimmed both for display and for the emptiness
		// test, so a reply made only of spaces hides the text view.
		holder.contentView.setEmojiText("" + item.content.trim());
		if (item.content.trim().length() == 0) {
			holder.contentView.setVisibility(View.GONE);
		} else {
			holder.contentView.setVisibility(View.VISIBLE);
		}

		CheckableItem loginuser = LoginManager.getLoginUser();
		boolean isMine = loginuser != null && loginuser.userId.equals(item.creator.userId);
		if (isMine) {
		}

		if (!TextUtils.isEmpty(item.creator.headUrl)) {
			avatarLoader.loadImage(StringUtils.resizeImageUrl(item.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar,
					!pause);
		} else {
			holder.avatar.setImageResource(DrawableIds.defaultAvatar);
		}

		// A null image list counts as zero images and hides both image views.
		int replySize = item.images == null ? 0 : item.images.size();
		if (replySize > 0) {
			// length caps the count at ImageConfig.maxImageCount, but it only chooses between the
			// single view and the grid; allImages still receives every image.
			int length = Math.min(item.images.size(), ImageConfig.maxImageCount);
			Resources resources = AppContext.getContext().getResources();
			// Example: with a content width of 1080, horizontal padding of 30 and image spacing of
			// 10, the width is 1080 - 60 - 10 = 1010 pixels.
			int imageWidth = PanelLayout.contentRect.width() - resources.getDimensionPixelSize(DimenIds.horizontalPadding) * 2 - resources.getDimensionPixelSize(DimenIds.imageSpacing);

			List<String> allImages = new ArrayList<String>();
			for (int i = 0; i < item.images.size(); i++) {
				allImages.add(item.images.get(i));
			}
			String firstImage = item.images.get(0);
			// With exactly one image and a non-empty URL, the single view shows it. With one empty
			// URL, only the default image is set, and the visibility of both views stays as a
			// previous bind left it.
			if (length == 1) {
				if (!TextUtils.isEmpty(firstImage)) {
					holder.imageGrid.setVisibility(View.GONE);
					holder.singleImage.setVisibility(View.VISIBLE);
					PageUtils.showImages(allImages, holder.singleImage, false, imageWidth);
				} else {
					holder.singleImage.setImageResource(DrawableIds.defaultImage);
				}
			} else {
				// Two or more images go to the grid, and the single view is hidden.
				holder.singleImage.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.VISIBLE);
				PageUtils.showImages(allImages, holder.imageGrid, false, imageWidth);
			}
		} else {
			holder.singleImage.setVisibility(View.GONE);
			holder.imageGrid.setVisibility(View.GONE);
		}
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected FeedItemHolder createHolder(View cellView) {
		FeedItemHolder holder = new FeedItemHolder();
		Context ctx = AppContext.getContext();

		holder.root = cellView;
		// find and hold the view
		holder.avatar = (ImageView) cellView.findViewById(IdRes.avatar);
		holder.nameView = (TextView) cellView.findViewById(IdRes.name);
		holder.dateView = (TextView) cellView.findViewById(IdRes.time);
		holder.contentView = (KTEmojiText) cellView.findViewById(IdRes.content);
		holder.singleImage = (ImageView) cellView.findViewById(IdRes.singleImage);
		holder.imageGrid = (KTNoScrollGridView) cellView.findViewById(IdRes.imageGrid);
		holder.menuButton = (ImageView) cellView.findViewById(IdRes.menu);

		// The like widget view is wrapped in an IconCounter once per holder, so its icon is set
		// here rather than on every bind.
		holder.avatarWidget = new IconCounter(ctx, cellView.findViewById(IdRes.likeWidget));
		holder.avatarWidget.setIcon(DrawableIds.likeIcon);
		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		FeedItemHolder holder = (FeedItemHolder) holderObj;

		holder.menuButton.setOnClickListener(getItemClickListener());
		holder.avatarWidget.getView().setOnClickListener(getActionClickListener());
		holder.avatar.setOnClickListener(getOrCreateUserClickListener());

		if ((item.images == null ? 0 : item.images.size()) > 0) {
		}
	}

	@Override
	public void release() {
		// Each loader is released and then set to null, so a repeated release skips it.
		item = null;
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}

		if (thumbLoader != null) {
			thumbLoader.release();
			thumbLoader = null;
		}
		super.release();
	}

}
