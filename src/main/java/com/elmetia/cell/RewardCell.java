/*
 * Shows one reward as a row with a rounded icon, a name and an amount prefixed with "x". The
 * constructor builds a loader on the small cache that rounds each bitmap, createHolder finds the
 * three views, and bindData fills them from the reward. The cell reports no item, and its empty
 * handleEvent ignores all events without calling the base handleEvent.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.AsyncBitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

/**
 * SuppressLint("NewApi") silences lint warnings for the whole class about calls above the minimum
 * API level.
 */
@SuppressLint("NewApi")
public class RewardCell extends BaseCell {

	static class RewardHolder {
		ImageView icon;
		TextView nameView;
		TextView valueView;
	}
	public KTRewardItem reward;
	
	public RewardCell(KTRewardItem reward){
		this.reward = reward;
		BitmapCaches.getInstance();
		AsyncBitmapLoader smallCache = BitmapCaches.getSmallCache();
		imageLoader = new ImageLoader(this,smallCache){
			protected void showBitmap(android.view.View view, android.graphics.Bitmap bitmap) {
				super.showBitmap(view, BitmapUtil.getRoundedCornerBitmap(bitmap,7));
			}
		};	
	}
	@Override
	protected int getLayoutId() {
		return R.layout.kt_reward_list_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	public void handleEvent(int event, int parameter, Object param) {
		
	}

	@Override
	protected void bindData(Object data, boolean intScrolling) {
		RewardHolder holder = (RewardHolder) data;
		// A null or empty icon falls back to the bundled default reward icon. This loader has no
		// placeholder set.
		if(reward.getIcon() != null && !"".equals(reward.getIcon())){ 
			imageLoader.loadImage(StringUtils.resizeImageUrl(reward.getIcon(),ImageConfig.thumbnailSize,ImageConfig.thumbnailSize), holder.icon, !intScrolling);
		}else{		
			holder.icon.setImageResource(R.drawable.kt_reward_default_icon);
		}
		holder.nameView.setText(reward.getName());
		// A value of 5 shows as "x5".
		holder.valueView.setText("x" + reward.getValue());		
	}

	@Override
	public Identifiable getItem() {
		// Returns null even while a reward is held.
		return null;
	}

	protected RewardHolder createHolder(View view) {
		RewardHolder holder = new RewardHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_message_item_avatar);
		holder.nameView = (TextView) view.findViewById(R.id.kt_msg_name);
		holder.valueView = (TextView)view.findViewById(R.id.kt_reward_value);	
		return holder;
	}

	@Override
	protected void bindListeners(Object data) {
		
	}

	public void release() {
		reward = null;
		super.release();
	}

}
