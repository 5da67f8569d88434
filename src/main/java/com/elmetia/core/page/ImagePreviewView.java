/*
 * Shows a swipeable full-screen preview of a list of images, and can also act as a picker that
 * tracks a capped selection or saves the current page to external storage. The constructor reads
 * the image list, start page, mode flags and any earlier selection from the intent and args.
 * onViewCreated then binds views, fills the counters and wires the buttons, and attaches the pager
 * adapter, in that order. Each page the adapter creates loads its bitmap through loadImage into
 * bitmapCache, keyed by page position; the save button reads from that cache and destroyItem
 * evicts from it. Back, ok and the hardware back key post the selection to NotificationCenter and
 * then pop the page.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.model.ImageItem;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.StringUtils;
import com.elmetia.res.ids.AnimIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 图片预览
 */
public class ImagePreviewView extends BaseViewController
{

	private ViewPager viewPager;

	private ImageView backButton;
	private ImageView okButton;
	private ImageView saveButton;
	private ImageView selectButton;
	private TextView indexText;
	private int imageCount;
	private TextView selectedCountText;

	private FrameLayout topBar;
	private FrameLayout bottomBar;

	/**
	 * Shared by the pager adapter, the page counter and the select button; page positions index
	 * straight into this list.
	 */
	private ArrayList<ImageItem> imageUrls;
	private int startPosition;
	private boolean previewMode;
	private boolean fromOwnTopic;
	/**
	 * Holds decoded bitmaps only for pages that currently exist in the pager; a page whose decode
	 * failed maps to null, so saving that page does nothing.
	 */
	HashMap<Integer, Bitmap> bitmapCache;
	private int defaultMaxCount = ImageConfig.maxImageCount;
	private int selectMaxCount;
	private ArrayList<ImageItem> selectedImages;

	public ImagePreviewView(Context context, Intent intent, HashMap<String, Object> args)
	{
		super(context, intent, args);
		// image_urls must be present in args, because imageUrls.size() is called a few lines
		// below.
		imageUrls = (ArrayList<ImageItem>) args.get("image_urls");
		startPosition = intent.getIntExtra("image_postion", 0);
		// Only negative start positions are clamped, to 0; an index past the end is passed on
		// unchanged.
		if(startPosition < 0)
		{
			startPosition = 0;
		}
		previewMode = intent.getBooleanExtra("image_isPreview", true);
		fromOwnTopic = intent.getBooleanExtra("image_from_own_topic", false);
		imageCount = imageUrls.size();
		selectMaxCount = intent.getIntExtra("image_select_max_count", defaultMaxCount);
		ArrayList<ImageItem> list = (ArrayList<ImageItem>) args.get("selected_image_urls");
		// The earlier selection is copied into a new list, so selecting and deselecting here does
		// not change the caller's list until it is posted back.
		selectedImages = new ArrayList<ImageItem>();
		if(list != null)
		{
			selectedImages.addAll(list);
		}
		bitmapCache = new HashMap<Integer, Bitmap>();
	}

	/**
	 * Builds <external storage>/elmetia/save/<package name>/elmetia_img_<formatted date>.jpg and
	 * writes the JPEG bytes there; returns null when there is no storage root or the write fails.
	 */
	private String saveToGallery(byte[] data)
	{
		File rootDir = Environment.getExternalStorageDirectory();

		String localPath = null;
		// 保存SD卡中
		if(rootDir != null)
		{
			long current = System.currentTimeMillis();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(current);
			String root = rootDir + "/elmetia/save/" + readPackageName() + "/";
			localPath = writeJpegFile(data, root,
					"elmetia_img_" + DateFormatter.format(getActivityContext(), calendar.getTime())
							+ ".jpg");
		}

		return localPath;
	}

	/**
	 * Creates root if it is missing, writes data to root + name, and broadcasts a media-scanner
	 * request so the gallery indexes the file. Returns root, or null if any step throws; both
	 * streams are closed in finally either way.
	 */
	private String writeJpegFile(byte[] data, String root, String name)
	{

		BufferedOutputStream bos = null;
		FileOutputStream stream = null;
		try
		{
			File dir = new File(root);
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			String relPath = root + name;
			File destFile = new File(relPath);
			stream = new FileOutputStream(destFile);
			bos = new BufferedOutputStream(stream);
			bos.write(data);
			AppContext.getContext().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + relPath)));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if(bos != null)
				try
				{
					bos.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

			if(stream != null)
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

		}

		return root;
	}

	/**
	 * Picks a single source in priority order: item.description as a local file path, then
	 * item.code as a URL, then item.imageBytes. With none of these set the page stays blank and
	 * the loading indicator is never shown. Each branch shows the shared loading indicator, does
	 * the loading off the main thread, and applies the result on the main thread only if the page
	 * has not been destroyed.
	 */
	private void loadImage(final YoMoveImage imageView, final ImageItem item, final int position)
	{
		final byte[] data = item.imageBytes;
		final String localPath = item.description;
		final String url = item.code;
		// Clears any previous bitmap before the asynchronous load begins.
		imageView.setImageBitmap(null);
		if(!TextUtils.isEmpty(localPath))
		{
			showLoadingIndicator();
			BitmapUtil.getThreadPool().execute(new Runnable()
			{

				@Override
				public void run()
				{
					// 解码时限制在1024x1024以内
					final Bitmap resize = BitmapUtil.optimizeBitmap(localPath, 1024, 1024);
					// The decoded bitmap is handed back to the main looper through a one-off
					// Handler, because the views and bitmapCache are touched only there.
					new Handler(Looper.getMainLooper(), new Handler.Callback()
					{

						@Override
						public boolean handleMessage(Message msg)
						{
							// onDestroy sets bitmapCache to null, so a result that arrives after
							// teardown must be dropped here rather than applied.
							if(isDestroyed()) // 状态控制
							{
								return false;
							}
							hideLoadingIndicator();
							Bitmap bitmap = (Bitmap) msg.obj;
							bitmapCache.put(position, bitmap);
							if(bitmap == null)
							{
								Drawable drawableError = getActivityContext().getResources().getDrawable(DrawableIds.imageLoadError);
								imageView.setImageDrawable(drawableError);
							}
							else
							{
								KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
								imageView.setImageBitmap(bitmap);
							}
							// Marked ready even on failure, so the error drawable is treated as
							// the page's content.
							imageView.setImageReady(true);
							return false;
						}
					}).obtainMessage(0, resize).sendToTarget();
				}
			});
		}
		else if(!TextUtils.isEmpty(url))
		{
			showLoadingIndicator();

			// Requests a server-resized copy bounded to 768x1024 instead of the full-size image.
			String imageUrl = StringUtils.resizeImageUrl(url, 768, 1024);
			AsyncBitmapLoader abl = new AsyncBitmapLoader();
			abl.loadBitmap(imageUrl, new BitmapLoadCallback()
			{

				@Override
				public void onLoadStarted(String arg0)
				{
				}

				@Override
				public void onLoaded(String url, Bitmap bitmap)
				{
					if(isDestroyed()) // 状态控制
					{
						return;
					}

					// Unlike the local-file and byte branches, a failed download shows no error
					// drawable: it shows a toast and pops the whole preview page.
					if(bitmap != null)
					{
						hideLoadingIndicator();
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						bitmapCache.put(position, bitmap);
						imageView.setImageBitmap(bitmap);
						imageView.setImageReady(true);
					}
					else
					{
						StringUtils.showToast(StringIds.imageLoadFailed);
						getDialogBuilder().popTo(AppContext.getContext(), null, null);
					}
				}
			});
		}
		else if(data != null)
		{
			showLoadingIndicator();
			BitmapUtil.getThreadPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Decodes the raw bytes with no size limit, unlike the 1024x1024 cap on the
					// local-file branch.
					final Bitmap cropped = BitmapFactory.decodeByteArray(data, 0, data.length);
					new Handler(Looper.getMainLooper(), new Handler.Callback()
					{

						@Override
						public boolean handleMessage(Message msg)
						{
							if(isDestroyed()) // 状态控制
							{
								return false;
							}
							hideLoadingIndicator();
							Bitmap bitmap = (Bitmap) msg.obj;
							bitmapCache.put(position, bitmap);
							if(bitmap == null)
							{
								Drawable drawableError = getActivityContext().getResources().getDrawable(DrawableIds.imageLoadError);
								imageView.setImageDrawable(drawableError);
							}
							else
							{
								KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
								imageView.setImageBitmap(bitmap);
							}
							imageView.setImageReady(true);
							return false;
						}
					}).obtainMessage(0, cropped).sendToTarget();

				}

			});
		}
	}

	private void bindViews(View root)
	{

		viewPager = (ViewPager) root.findViewById(IdRes.previewPager);

		backButton = (ImageView) root.findViewById(IdRes.previewBack);
		okButton = (ImageView) root.findViewById(IdRes.previewOk);
		saveButton = (ImageView) root.findViewById(IdRes.previewSave);
		selectButton = (ImageView) root.findViewById(IdRes.previewSelect);
		indexText = (TextView) root.findViewById(IdRes.previewIndex);

		selectedCountText = (TextView) root.findViewById(IdRes.previewSelectedCount);

		topBar = (FrameLayout) root.findViewById(IdRes.previewTopBar);
		bottomBar = (FrameLayout) root.findViewById(IdRes.previewBottomBar);

		// In preview mode the picker controls (ok button, count, bottom bar) are hidden. The save
		// button is made visible only when the images did not come from the user's own topic;
		// otherwise it keeps the visibility the layout gives it.
		if(previewMode)
		{
			okButton.setVisibility(View.GONE);
			selectedCountText.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);

			if(!fromOwnTopic)
				saveButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Must run after bindViews, since it dereferences the bound views. It sets the counter and
	 * select state for the start page directly, because the page-change listener is attached
	 * later, in setupPager.
	 */
	private void setupControls()
	{
		selectedCountText.setText("" + selectedImages.size());
		boolean isSelected = selectedImages.contains(imageUrls.get(startPosition));
		selectButton.setSelected(isSelected);
		// The counter is 1-based: start position 2 of 10 images shows "3/10".
		indexText.setText((startPosition + 1) + "/" + imageCount);

		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				EventMessage msg = new EventMessage("kt_more_image_selected_back");
				msg.data = selectedImages;
				NotificationCenter.postNotification(msg);
				if(!isDestroyed()) // 状态控制
				{
					getDialogBuilder().popTo(getActivityContext(), null, null);
				}
			}
		});
		okButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				EventMessage msg = new EventMessage("kt_more_image_selected_ok");
				msg.data = selectedImages;
				NotificationCenter.postNotification(msg);
				if(!isDestroyed()) // 状态控制
				{
					getDialogBuilder().popTo(getActivityContext(), null, null);
				}
			}
		});
		// Toggles the current page in the selection. If the button shows selected, the item is
		// removed. If it is not shown selected and the item is absent, the item is added unless
		// the cap is reached. For example, with selectMaxCount 9 and 9 items already chosen, a
		// toast shows the limit and the click returns before the count text is refreshed.
		selectButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int index = viewPager.getCurrentItem();
				boolean isSelected2 = selectedImages.contains(imageUrls.get(index));
				if(selectButton.isSelected())
				{
					if(isSelected2)
						selectedImages.remove(imageUrls.get(index));
					selectButton.setSelected(false);
				}
				else if(!isSelected2)
				{
					if(selectMaxCount <= selectedImages.size())
					{
						StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.selectImageLimit), new Object[] { selectMaxCount }));

						selectButton.setSelected(false);
						return;
					}
					selectedImages.add(imageUrls.get(index));
					selectButton.setSelected(true);
				}
				selectedCountText.setText("" + selectedImages.size());
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only a page whose bitmap is already decoded and cached can be saved; otherwise
				// the click does nothing.
				final Bitmap bitmap = bitmapCache.get(viewPager.getCurrentItem());
				if(bitmap != null)
				{
					// JPEG encoding and file writing run on the bitmap thread pool, not the UI
					// thread.
					BitmapUtil.getThreadPool().execute(new Runnable()
					{
						public void run()
						{
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								String path = saveToGallery(BitmapUtil.bitmapToJpeg(bitmap));
								if(path != null)
								{
									StringUtils.showToast(StringUtils.format(AppContext.getContext().getString(StringIds.imageSavedTo), new Object[] { path }));
								}

								else
									StringUtils.showToast(AppContext.getContext().getResources().getString(StringIds.imageSaveFailed));
							}
							else
								StringUtils.showToast(StringIds.storageUnavailable);
						}
					});
				}
			}
		});

	}

	private void showLoadingIndicator()
	{
		View root = getContentView();
		root.findViewById(IdRes.loadingView).setVisibility(View.VISIBLE);
	}

	private void hideLoadingIndicator()
	{
		View root = getContentView();
		root.findViewById(IdRes.loadingView).setVisibility(View.GONE);
	}

	/**
	 * Returns the application's package name for use as the save folder name, or null if the
	 * package lookup throws.
	 */
	private String readPackageName()
	{
		Context context = AppContext.getContext();
		String packName = null;
		try
		{
			packName = context.getPackageName();
			String versionName = context.getPackageManager().
					getPackageInfo(packName, 0).versionName;
			int versionCode = context.getPackageManager().
					getPackageInfo(packName, 0).versionCode;
		}
		catch(Exception e)
		{
			packName = null;
		}
		return packName;
	}

	/**
	 * Creates one page view per image on demand and registers it in viewCache by position, so
	 * destroyItem can remove the same view and also free that page's cached bitmap.
	 */
	class ImagePagerAdapter extends PagerAdapter
	{
		LayoutInflater inflater;
		private ArrayList<ImageItem> imageUrls;
		HashMap<Integer, View> viewCache;

		public ImagePagerAdapter(ArrayList<ImageItem> imageUrls)
		{
			this.imageUrls = imageUrls;
			Activity activity = (Activity) AppContext.getContext();
			inflater = activity.getLayoutInflater();
			inflater = LayoutInflater.from(AppContext.getContext());
			viewCache = new HashMap<Integer, View>();
		}

		@Override
		public int getCount()
		{
			return imageUrls.size();
		}

		/**
		 * Evicting the bitmap here keeps bitmapCache limited to pages the pager still holds.
		 */
		@Override
		public void destroyItem(View container, int position, Object view)
		{
			((ViewPager) container).removeView(viewCache.get(position));
			viewCache.remove(position);
			bitmapCache.remove(position);
		}

		@Override
		public Object instantiateItem(View view, final int position)
		{
			View imageLayout = inflater.inflate(LayoutIds.previewImageItem, null);

			final YoMoveImage imageView = (YoMoveImage) imageLayout.findViewById(IdRes.previewImage);
			// Dragging of the image is turned off for preview pages.
			imageView.moveEnabled = false;

			loadImage(imageView, imageUrls.get(position), position);

			((ViewPager) view).addView(imageLayout);
			viewCache.put(position, imageLayout);

			// Tapping an image toggles the bars: it hides both with an animation, or shows the top
			// bar again and shows the bottom bar only when not in preview mode.
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					boolean needHide = topBar.getVisibility() == View.VISIBLE;
					if(needHide)
					{
						Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), AnimIds.topBarHide);
						topBar.startAnimation(anim);
						topBar.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
					}
					else
					{
						Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), AnimIds.topBarShow);
						topBar.startAnimation(anim);
						topBar.setVisibility(View.VISIBLE);
						if(!previewMode)
							bottomBar.setVisibility(View.VISIBLE);
					}

				}
			});
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

	}

	@Override
	public int[] getClickableIds()
	{
		return null;
	}

	public void setupView(View view)
	{

	}

	@Override
	protected int getLayoutId()
	{
		return LayoutIds.imagePreview;
	}

	/**
	 * Drops references to the bitmaps and lists. Load callbacks that arrive later depend on their
	 * isDestroyed checks to avoid touching the nulled bitmapCache.
	 */
	@Override
	public void onDestroy(Context context)
	{
		bitmapCache.clear();
		bitmapCache = null;
		imageUrls = null;
		imageCount = 0;
		startPosition = 0;
		selectedImages = null;
		super.onDestroy(context);
	}

	@Override
	protected void onViewCreated(Context context, View innerView)
	{
		super.onViewCreated(context, innerView);
		bindViews(innerView);
		setupControls();
		setupPager();
	}

	@Override
	public void onBackPressed(Context context)
	{
		EventMessage msg = new EventMessage("kt_more_image_selected_back");
		msg.data = selectedImages;
		NotificationCenter.postNotification(msg);
		if(!isDestroyed()) // 状态控制
		{
			getDialogBuilder().popTo(getActivityContext(), null, null);
			super.onBackPressed(context);
		}
	}

	private void setupPager()
	{
		viewPager.setAdapter(new ImagePagerAdapter(imageUrls));
		// The start page is selected before the listener below is attached, so onPageSelected is
		// not called for it; setupControls has already set its state.
		viewPager.setCurrentItem(startPosition);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				indexText.setText((viewPager.getCurrentItem() + 1) + "/" + imageCount);

				// Re-syncs the select button with the selection each time the user swipes to a
				// different page.
				boolean isSelected = selectedImages.contains(imageUrls.get(position));
				selectButton.setSelected(isSelected);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}

		});
	}
}
