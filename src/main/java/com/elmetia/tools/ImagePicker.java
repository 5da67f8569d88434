package com.elmetia.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.ThreadPool;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.ImageItem;

import java.util.ArrayList;

/**
 * Gets images from outside the SDK: the camera, the system's image pickers, the latest
 * screenshot. Results come back through Callback on the main thread, as ImageItems with the
 * content uri (imageUri), the file path (description) and, when asked for, the decoded bitmap.
 */
public class ImagePicker {

	public static final byte SOURCE_CAMERA = 0;
	public static final byte SOURCE_ALBUM = 1;
	public static final byte SOURCE_SCREENSHOT = 2;

	private static final int MAX_IMAGE_SIZE = 1024;

	public interface Callback {
		/**
		 * @param source SOURCE_CAMERA, SOURCE_ALBUM or SOURCE_SCREENSHOT
		 * @param images the images, or null when nothing was picked
		 */
		void onImagesPicked(byte source, ArrayList<ImageItem> images);
	}

	/**
	 * Opens the camera; the photo is saved to the media store. A cancelled pick calls nothing.
	 */
	public static void takePhoto(Activity activity, boolean loadBitmap, Callback callback) {
		Uri output = newPhotoUri(activity);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		ResultFragment.start(activity, intent, output, loadBitmap, 1, callback);
	}

	/**
	 * Lets the user pick up to maxCount images from the gallery apps, or take one with the camera
	 * when allowCamera. The controller, anchor and popup settings are those of the page asking.
	 */
	public static void pickImages(BaseViewController controller, Activity activity, View anchor,
			boolean allowCamera, boolean loadBitmap, int maxCount, Callback callback, PopupMenuHelper.PopupParams params) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
		Intent chooser = Intent.createChooser(pick, null);
		Uri output = null;
		if (allowCamera) {
			output = newPhotoUri(activity);
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
		}
		ResultFragment.start(activity, chooser, output, loadBitmap, maxCount, callback);
	}

	/**
	 * Finds the newest screenshot in the media store; the callback gets null when there is none
	 * (it may not be indexed yet).
	 */
	public static void loadLatestScreenshot(final Activity activity, final boolean loadBitmap, final Callback callback) {
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<ImageItem> items = null;
				Cursor cursor = null;
				try {
					cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID},
							MediaStore.Images.Media.DATA + " LIKE ?", new String[]{"%Screenshot%"},
							MediaStore.Images.Media.DATE_ADDED + " DESC");
					if (cursor != null && cursor.moveToFirst()) {
						Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
						items = new ArrayList<ImageItem>();
						items.add(toItem(activity, uri, loadBitmap));
					}
				} catch (Exception e) {
					KTLog.d("ImagePicker", "screenshot query failed", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				deliver(activity, callback, SOURCE_SCREENSHOT, items);
			}
		});
	}

	private static Uri newPhotoUri(Activity activity) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "elmetia_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static ImageItem toItem(Activity activity, Uri uri, boolean loadBitmap) {
		ImageItem item = new ImageItem();
		item.imageUri = uri;
		item.name = uri.toString();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				item.description = cursor.getString(0);
			}
		} catch (Exception e) {
			KTLog.d("ImagePicker", "no path for " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (loadBitmap) {
			item.bitmap = BitmapUtil.optimizeBitmap(activity.getContentResolver(), uri, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
		}
		return item;
	}

	private static void deliver(Activity activity, final Callback callback, final byte source, final ArrayList<ImageItem> items) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onImagesPicked(source, items);
			}
		});
	}

	/**
	 * A view-less fragment that starts the picking activity and receives its result.
	 */
	public static class ResultFragment extends Fragment {

		private Intent intent;
		private Uri output;
		private boolean loadBitmap;
		private int maxCount;
		private Callback callback;

		static void start(Activity activity, Intent intent, Uri output, boolean loadBitmap, int maxCount, Callback callback) {
			ResultFragment fragment = new ResultFragment();
			fragment.intent = intent;
			fragment.output = output;
			fragment.loadBitmap = loadBitmap;
			fragment.maxCount = maxCount;
			fragment.callback = callback;
			// Kept when the activity is recreated (turned) while the picking activity is in front.
			fragment.setRetainInstance(true);
			FragmentManager fm = activity.getFragmentManager();
			fm.beginTransaction().add(fragment, "elmetia_image_picker").commitAllowingStateLoss();
		}

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (intent == null) {
				// recreated after the process died: the callback is gone
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			startActivityForResult(intent, 1);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, final Intent data) {
			final Activity activity = getActivity();
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (resultCode != Activity.RESULT_OK) {
				if (output != null) {
					activity.getContentResolver().delete(output, null, null);
				}
				return;
			}
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data == null ? null : data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount() && uris.size() < maxCount; i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			} else if (data != null && data.getData() != null) {
				uris.add(data.getData());
			}
			final byte source = uris.isEmpty() ? SOURCE_CAMERA : SOURCE_ALBUM;
			if (uris.isEmpty() && output != null) {
				uris.add(output);
			} else if (output != null && !uris.contains(output)) {
				// picked in a gallery app: the camera's entry stays empty
				activity.getContentResolver().delete(output, null, null);
			}
			ThreadPool.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<ImageItem> items = new ArrayList<ImageItem>();
					for (Uri uri : uris) {
						items.add(toItem(activity, uri, loadBitmap));
					}
					deliver(activity, callback, source, items.isEmpty() ? null : items);
				}
			});
		}
	}
}
