/*
 * Loads a bitmap for one target, either a plain ImageView or a BaseCell, through a shared
 * AsyncBitmapLoader. loadImage tags the view with the requested url and a placeholder flag, and
 * returns early when the same url is already drawn. Otherwise it shows a cached bitmap at once, or
 * a placeholder while a download runs with the single callback held in a BitmapHolder. That
 * callback draws the result into the ImageView or asks the cell's container to refresh its item.
 * After release the fields are cleared and late callbacks do nothing.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;

public class ImageLoader
{
	protected ImageView        imageView;
	protected int             placeholderResId;
	protected BitmapHolder    holder;
	private AsyncBitmapLoader loader;
	private BaseCell           ktImageView;
	private BitmapLoadCallback callback;
	/**
	 * Set by release; the callback checks it first because a download may finish after this loader
	 * is released.
	 */
	private boolean           released;
	private boolean               touchEffectEnabled;
	private View.OnTouchListener touchListener;
	public ImageLoader(ImageView imageView, AsyncBitmapLoader loader)
	{
		this.imageView = imageView;
		this.loader = loader;
		initLoader();
	}

	public ImageLoader(BaseCell ktImageView, AsyncBitmapLoader loader)
	{
		this.ktImageView = ktImageView;
		this.loader = loader;
		initLoader();
	}

	private void initLoader()
	{
		// One holder and one callback are created per ImageLoader and reused for every loadImage
		// call, so all its loads share one pending flag.
		holder = new BitmapHolder();
		holder.setBitmap(new BitmapLoadCallback()
		{

			@Override
			public void onLoadStarted(String imageUrl)
			{
				if(!released){
					if(callback != null)
					{
						callback.onLoadStarted(imageUrl);
					}
					// Marks a load in flight; while this flag is set holder.needsLoad() returns
					// false, so loadImage starts no further download until onLoaded clears it.
					holder.setPending(true);
				}
			}

			@Override
			public void onLoaded(String imageUrl, Bitmap bitmap)
			{
				if(!released){
					if(callback != null)
					{
						callback.onLoaded(imageUrl, bitmap);
					}
					// Cleared after success and failure alike, so a failed download does not block
					// the next one.
					holder.setPending(false);
					if(bitmap != null)
					{
						holder.setLoaded(true);
						// For a cell the bitmap is not drawn here; instead the container's
						// refreshItem is asked to redraw the cell's item.
						if(ktImageView != null)
						{
							if(ktImageView.getContainer() != null)
							{
								ktImageView.getContainer().refreshItem(ktImageView.getItem());
							}
						}
						else if(imageView != null)
						{
								if(imageView.getAnimation() != null)
								{
									imageView.setAnimation(null);
								}
								showBitmap(imageView, bitmap);
								// Clears the loading tag; the url tag stays, so a later loadImage
								// for the same url can return early.
								imageView.setTag(IdRes.tag_image_loading, null);
						}
					}else if(imageView != null)
					{
						// On failure the url tag is removed too, so the next loadImage for that
						// url does not treat it as already shown and tries again.
						imageView.setTag(IdRes.tag_image_url, null);
						imageView.setTag(IdRes.tag_image_loading, null);
					}
				}
			}
		});
	}

	private void applyTouchEffect(View view)
	{
		if(touchEffectEnabled)
		{
			view.setOnTouchListener(getTouchListener());
		}
	}
	
	private View.OnTouchListener getTouchListener(){
		// Created once and cached. It dims the drawable to alpha 128 of 255 on press and restores
		// 255 on release, cancel or outside, returning false so that normal click handling still
		// runs.
		if(touchListener == null){
			touchListener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					ImageView view = asImageView(v);
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN)
					{
						view.getDrawable().setAlpha(128);
						v.invalidate();
					}
					else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
					{
						view.getDrawable().setAlpha(255);
						v.invalidate();
					}
					return false;
				}
			};
		}
		return touchListener;
	}

	protected int getPlaceholder()
	{
		// An id of zero or below falls back to the default image.
		if(placeholderResId <= 0)
		{
			placeholderResId = DrawableIds.default_image;
		}
		return placeholderResId;
	}

	public void setPlaceholder(int id)
	{
		placeholderResId = id;
	}

	protected void showPlaceholder(View view)
	{
		((ImageView) view).setImageDrawable(AppContext.getContext().getResources().getDrawable(getPlaceholder()));
		view.setTag(IdRes.tag_is_placeholder, true);
	}

	protected void showBitmap(View view, Bitmap bitmap)
	{
		ImageView imageView = (ImageView) view;
		if(getPlaceholder() > 0)
		{
			
		}
		imageView.setImageBitmap(bitmap);
		imageView.setTag(IdRes.tag_is_placeholder, null);
	}

	protected void showPlaceholderIfMissing(View view, boolean found)
	{
		if(!found)
		{
			showPlaceholder(view);
		}
	}

	public boolean loadImage(String url, int maxWidth, int maxHeight, View targetView, boolean download)
	{
		if(targetView != null && targetView instanceof ImageView)
		{
			boolean isShowingPlaceholder = false;
			Boolean isPlaceHolder = (Boolean) targetView.getTag(IdRes.tag_is_placeholder);
			if(isPlaceHolder != null && isPlaceHolder.booleanValue())
			{
				isShowingPlaceholder = true;
			}
			// Reloads when the view shows a placeholder or was last tagged with a different url.
			// For example, a recycled row tagged with url A and asked for B re-tags itself with B.
			if(isShowingPlaceholder || !url.equals((String) targetView.getTag(IdRes.tag_image_url)))
			{
				targetView.setTag(IdRes.tag_image_url, url);
				// need to reload bitmap
			}
			else
			{// same url already shown: keep the current bitmap if it is still there
				ImageView imageView = (ImageView) targetView;
				Drawable drawable = imageView.getDrawable();
				if(drawable != null && drawable instanceof BitmapDrawable)
				{
					Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
					if(bitmap != null)
					{
						targetView.invalidate();
						// Returning false here means no new load was needed, not that the image is
						// missing.
						return false;
					}
				}
			}
		}

		boolean found = false;
		// A cache hit is drawn synchronously and makes the method return true; no download is
		// started.
		Bitmap bitmap = loader.getCachedBitmap(url);
		if(bitmap != null)
		{
			found = true;
		}
		showPlaceholderIfMissing(targetView, found);
		applyTouchEffect(targetView);
		if(bitmap != null)
		{
			showBitmap(targetView, bitmap);
		}
		else
		{
			Animation animation = targetView.getAnimation();
			if(animation != null)
			{
				// setPlaceholder changes the field, so this loader keeps using loading_image as
				// its placeholder on later calls as well.
				setPlaceholder(DrawableIds.loading_image);
				animation.startNow();
			}
			if(!found)
			{
				showPlaceholder(targetView);
			}
			// Downloads only when the caller allows it and no load from this loader is pending.
			// maxWidth and maxHeight are 0 when called through the shorter overloads.
			if(download && holder.needsLoad())
			{
				loader.loadBitmap(url, maxWidth, maxHeight, holder.getBitmap());
			}
		}
		return found;
	}

	public boolean loadImage(String url, View targetView)
	{
		return loadImage(url, targetView, true);
	}

	public boolean loadImage(String url, View targetView, boolean download)
	{
		return loadImage(url, 0, 0, targetView, download);
	}

	protected ImageView asImageView(View view)
	{
		return (ImageView) view;
	}

	public void release()
	{
		// Drops the holder's callback reference before dropping the holder. A callback already
		// handed to the loader still runs, but it sees released and returns.
		if(holder != null){
			holder.clearBitmap();
			holder = null;
		}
		loader = null;
		callback = null;
		ktImageView = null;
		touchListener = null;
		imageView = null;
		released = true;
	}
}
