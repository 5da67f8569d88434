/*
 * Shows a social login plugin as a tappable icon. bindData looks up a medium localized icon by the
 * plugin's name. A click posts a login request through NotificationCenter instead of going to the
 * cell listener, so whatever observes that notification handles the login.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.PluginEntry;
import com.elmetia.res.R;

public class SnsLoginCell extends BaseCell {
	
	/**
	 * Public and static, so code outside this package can refer to it.
	 */
	public static class SnsLoginHolder {
		ImageView icon;
	}
	private PluginEntry item;
	
	public SnsLoginCell(PluginEntry item) {
		this.item = item;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.elmetia_sns_login_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindData(Object data, boolean intScrolling) {
		Context context = AppContext.getContext();
		// The plugin name, read through a Context, is the key for the icon lookup. Both item and
		// item.plugin must be non-null here.
		Drawable image = KTSNS.localizedIcon(context, item.plugin.getName(context), "medium", null);
		((SnsLoginHolder)data).icon.setImageDrawable(image);
	}

	@Override
	public Identifiable getItem() {
		return item;
	}

	protected SnsLoginHolder createHolder(View view) {
		SnsLoginHolder holder = new SnsLoginHolder();
		holder.icon = (ImageView)view.findViewById(R.id.elmetia_sns_login_icon);
		return holder;
	}

	@Override
	protected void bindListeners(Object data) {
		SnsLoginHolder holder = (SnsLoginHolder)data;
		holder.icon.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// A click does not call notifyAction. It posts a "kt.snslogin.request"
				// notification with the plugin name as data.
				EventMessage eventMessage = new EventMessage("kt.snslogin.request");
				// The name is read again at click time, from the item the cell holds at that
				// moment.
				eventMessage.data = item.plugin.getName(AppContext.getContext());
				NotificationCenter.postNotification(eventMessage);
			}
		});
	}

}
