/*
 * Shows a grid of images the user has chosen, up to ImageConfig.maxImageCount, with an "add" cell
 * kept as the last grid item while there is room. Images come from three sources: the ImagePicker,
 * the latest screenshot (retried until it appears), or a file path decoded on BitmapUtil's thread
 * pool. Every source ends in appendImages. appendImages updates selectedImages at once, but the
 * grid only changes later, when the Message_updateGrid message reaches handleMessage.
 * selectedImages is the model, and the adapter mirrors it plus the add cell, so the two must stay
 * in step on every add and remove.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cell.PhotoItemCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.ImageItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.tools.ImagePicker;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagePickerController extends BaseViewController implements OnItemActionListener{
	
	//图片上传的最大数量
	private final static int maxImageCount = ImageConfig.maxImageCount;
	/**
	 * Holds the chosen images only; the add cell is never in this list, so its size is the number
	 * counted against the limit.
	 */
	private ArrayList<ImageItem> selectedImages;
	private GridView gridView;
	private ItemAdapter adapter;
	private PhotoItemCell addButtonItem;
	private boolean isShareScreenshot;
	private String imageFilePath;
	private int retryCount;
	/**
	 * Read from the "hasPreviewImageAnimation" param; when true, a found screenshot is shown in a
	 * preview before it is added.
	 */
	private boolean hasImageAnimation = true;
	/**
	 * Static and public, so the last controller to create its view sets it for every reader: 6 in
	 * landscape, 4 otherwise.
	 */
	public static int columnCount;
	
	public ImagePickerController(Context context, HashMap<String, Object> params) {
		super(context);
		if(params != null){
			if(params.containsKey("imagePath")){
				imageFilePath = (String) params.get("imagePath");
			}
			if(params.containsKey("isShareScreenshot")){
				isShareScreenshot = (Boolean) params.get("isShareScreenshot");
			}
			
			if(params.containsKey("hasPreviewImageAnimation")){
				hasImageAnimation = (Boolean) params.get("hasPreviewImageAnimation");
			}
		}
		
		selectedImages = new ArrayList<ImageItem>();
	}
	
	/**
	 * Images without a bitmap are dropped here, so a null decode never reaches the grid.
	 */
	private void addImage(ImageItem image) {		
		if(image.bitmap != null){
			ArrayList<ImageItem> tmpImages = new ArrayList<ImageItem>();
			tmpImages.add(image);			
			appendImages(tmpImages);			
		}
	}
	
	/**
	 * The adapter holds N images plus the add cell, so getCount() is N+1. For example, if the
	 * limit were 9 and 6 images were shown, the count is 7. Adding 2 gives 9, which is under 10,
	 * so they are inserted at index 6, just before the add cell. Adding 3 gives exactly 10, so the
	 * add cell is removed and the images are appended, leaving 9 cells. Callers only pass a
	 * non-empty list.
	 */
	private void updateGrid(ArrayList<ImageItem> newImages){
		int newCount = newImages == null ? 0:newImages.size();
		ArrayList<BaseCell> items = null;
		
		if (newCount > 0) {
			items = new ArrayList<BaseCell>();
			for (int i = 0; i < newCount; i++) {
				ImageItem baseItem = newImages.get(i);
				
				if (baseItem != null) {
					items.add(new PhotoItemCell(this, baseItem));
				}
			}
		}
		
		if (adapter.getCount() + items.size() < maxImageCount + 1) {
			adapter.addItems(items, adapter.getCount() - 1);
			
			adapter.refresh();
			
		} else if (adapter.getCount() + items.size() == maxImageCount + 1) {
			adapter.removeItem((BaseCell)adapter.getItem(adapter.getCount() - 1));
			adapter.addItems(items);
			adapter.refresh();
		}
		
		showContent();
	}
	
	private void appendImages(ArrayList<ImageItem> newImages){
		// The model is updated before the message is handled, so a pick that follows right away
		// computes its remaining count from the new size.
		selectedImages.addAll(newImages);
		Handler handler = getHandler();
		handler.obtainMessage(Message_updateGrid, newImages).sendToTarget();
	}
	
	private final static int Message_showAlbum  = 1;
	private final static int Message_pickImage  = 2;
	private final static int Message_updateGrid = 3;
	private final static int Message_getImage	= 4;
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean res = true;
		switch (msg.what) {
			// Returns without calling super.handleMessage, unlike the other cases.
			case Message_showAlbum:
				addImage((ImageItem) msg.obj);
				return res;
			// msg.obj is the tapped cell, sent from onItemAction; it is used to find the anchor
			// view for the picker popup.
			case Message_pickImage:
				int picNumRemaining = maxImageCount - selectedImages.size();
				if(picNumRemaining > 0){					
					PopupMenuHelper.PopupParams converterParams = new PopupMenuHelper.PopupParams();
					applyPopupBounds(converterParams);
					
					//隐藏键盘
        			KeyboardUtils.hideKeyboard(getContentView());
        			
        			ImagePicker.pickImages(this,
							(Activity) getActivityContext(), PageUtils.findItemView(gridView, msg.obj), 
							true, true, picNumRemaining,
							new ImagePicker.Callback() {
								@Override
								public void onImagesPicked(byte action,
										ArrayList<ImageItem> imageItemList) {
									if(imageItemList != null){
										// The loading indicator started here is cancelled in the
										// Message_updateGrid case once the grid has been updated.
										scheduleLoadingDefault();
										appendImages(imageItemList);
									}
								}
							}, converterParams);
					
				}
				break;
			case Message_updateGrid:
				// Posted even when the list is empty, so listeners hear about every append.
				NotificationCenter.postNotification(new EventMessage("kt.selectedimage"));
				
				ArrayList<ImageItem> newImages = (ArrayList<ImageItem>)msg.obj;		
				if(newImages.size() > 0){
					updateGrid(newImages);
				}
				cancelLoading();
				
				break;
			case Message_getImage:
				ImagePicker.loadLatestScreenshot((Activity) getActivityContext(), true, new ImagePicker.Callback() {
					@Override
					public void onImagesPicked(byte action, ArrayList<ImageItem> imageItemList) {
						// The screenshot may not be available yet. An empty or URI-less result
						// schedules another try 200 ms later, at most 6 more times, and then gives
						// up silently.
						if(isDestroyed()) return;
						ImageItem imageItem = (imageItemList == null || imageItemList.isEmpty()) ? null : imageItemList.get(0);
						if(imageItemList == null || imageItem == null || imageItem.imageUri == null){
							if(retryCount < 6){
								getHandler().sendEmptyMessageDelayed(Message_getImage, 200L);
								retryCount++;
							}
							return;
						}
						
						Handler handler = getHandler();
						// Clears any retry still queued, so one screenshot is added only once.
						handler.removeMessages(Message_getImage);
						if(hasImageAnimation){
							PageUtils.showImagePreview(getActivityContext().getContentResolver(), imageItem.imageUri);
						}
						
						handler.sendMessage(handler.obtainMessage(Message_showAlbum, imageItem));
					}
				});
				
				break;
			default:
				break;
		}
		
		res = super.handleMessage(msg);
		
		return res;
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		gridView = (GridView)contentView.findViewById(IdRes.imageGrid);
		int orientation = getActivityContext().getResources().getConfiguration().orientation;
		
		// The column count is chosen once, at view creation; it is not recomputed later here.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			columnCount = 6;
		}else{
			columnCount = 4;
		}
		
		gridView.setNumColumns(columnCount);
		
		ArrayList<BaseCell> items = new ArrayList<BaseCell>();
		
		
		if(!FeatureFlags.isEnabled(4096L) 
				&& !FeatureFlags.isEnabled(2048L)){
			
		}		
		
		// The add cell's ImageItem has a bitmap but no description. onItemAction relies on that
		// missing description to open the picker instead of the gallery.
		Bitmap img = BitmapFactory.decodeResource(getActivityContext().getResources(), DrawableIds.addImage);
		ImageItem pic = new ImageItem();
		pic.bitmap = img;
		addButtonItem = new PhotoItemCell(this, pic);
		items.add(addButtonItem);
		adapter = new ItemAdapter(getActivityContext(), gridView, items);
		gridView.setAdapter(adapter);
		showContent();
		
		loadInitialImage();
	}
	
	/**
	 * The screenshot source takes priority; the file path is used only when isShareScreenshot is
	 * false and the path is non-empty.
	 */
	private void loadInitialImage(){
		//来自截图
		if(isShareScreenshot){
			Handler handler = getHandler();
			handler.sendEmptyMessageDelayed(Message_getImage, 200L);
			
		//来自第三方
		}else if(imageFilePath != null){
			final String path = imageFilePath;
			if(!TextUtils.isEmpty(path)){
				BitmapUtil.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						// Decoded off the main thread, within 1024 by 1024 bounds. The result goes
						// back through the handler, because the grid must be touched on the
						// handler's thread.
						Bitmap image = BitmapUtil.optimizeBitmap(path, 1024, 1024);

						if(image != null){
							Handler handler = getHandler();
							ImageItem pic = new ImageItem();
							pic.bitmap = image;
							// Setting the description to the path makes a tap on this cell open
							// the gallery preview rather than the picker.
							pic.description = path;
							handler.sendMessage(handler.obtainMessage(Message_showAlbum, pic));
						}
					}
				});
			}
		}
	}

	@Override
	public void onItemAction(BaseCell cell, int action, Object extra) {
		ImageItem object = (ImageItem)extra;
		switch(action) {
		// Removing an image from a full grid leaves no add cell at the end, so it is appended
		// again. This keeps it last whenever fewer than the limit are chosen.
		case 0:{ // 删除图片
             adapter.removeItem(cell);
             selectedImages.remove(object);
             
             //若添加按钮已被移除则补回
             if(adapter.getItem((adapter.getCount() - 1)) != addButtonItem){
             	adapter.addItem(addButtonItem);
             }
             
             adapter.refresh();
             NotificationCenter.postNotification(new EventMessage("kt.selectedimage"));
             
             break;
         }
         case 1: // 预览图片
        	 
        	 // A cell with no description, such as the add cell, sends Message_pickImage. Other
        	 // cells open the gallery at their index in selectedImages, with the remaining room
        	 // passed along.
        	 if(object.description == null){
        		 Message msg = Message.obtain();
        		 msg.obj = cell;
        		 msg.what = Message_pickImage;
        		 Handler handler = getHandler();
				 handler.sendMessage(msg);
        		 
        	 }else{
        		 Intent intent = new Intent();
        		 HashMap<String,Object> params = new HashMap<String,Object>();
        		 intent.putExtra("image_isPreview", true);
				 intent.putExtra("image_from_own_topic", true);
				 intent.putExtra("image_postion", selectedImages.indexOf(object));
				 intent.putExtra("image_select_max_count", maxImageCount - selectedImages.size());
				 params.put("selected_image_urls", selectedImages);
				 params.put("image_urls", selectedImages);
				 PageUtils.showImageGallery(intent, params, this);
        	 }
			 
             break;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.imagePicker;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers affect what this controller
	 * tracks.
	 */
	ArrayList<ImageItem> getSelectedImages(){
		return selectedImages;
	}
}
