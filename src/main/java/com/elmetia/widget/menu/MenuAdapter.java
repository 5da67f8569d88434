/*
 * Builds one row view for each item of the configured menu, for the popup's list or grid, taking
 * layouts, view ids and drawables from MenuConfig and its Style. Each row gets its own click and
 * touch listeners in place of the list's item click listener. A click writes the row's position
 * into the shared config's selectedIndex and hands the item to the popup, which closes and
 * notifies its listener. That same index also decides each row's background, selected state and
 * check icon.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.ui.widget.res.ViewIds;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private MenuConfig config;
	/**
	 * Receives item clicks; when it is null, a click only updates selectedIndex.
	 */
	private MenuPopup popup;
	
	public MenuAdapter(Context context, MenuConfig config, MenuPopup popup) {
		this.context = context;
		this.config = config;
		this.popup = popup;
	}
	
	@Override
	public int getCount() {
		return config.menu.size();
	}

	@Override
	public Object getItem(int position) {
		return config.menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids run from 0 to getCount()-1.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final boolean isLast = position == getCount()-1 && config.style.lastItemLayoutRes != 0;
		int layoutRes = config.style.itemLayoutRes;
		if (isLast) {
			layoutRes = config.style.lastItemLayoutRes;
		}
		final MenuItem item = config.menu.getItem(position);
		final View view;
		// With a row background set, every call inflates a fresh view instead of reusing
		// convertView, so the background given to the selected row cannot reach another position
		// through recycling.
		if (config.style.itemBackground != null) {
			view = LayoutInflater.from(context).inflate(layoutRes, null);
		} else {
			view = convertView == null ? LayoutInflater.from(context).inflate(layoutRes, null) : convertView;
		}
		if (config.style.itemBackground != null) {
			if (position == config.selectedIndex) {
				view.setBackgroundDrawable(config.style.itemBackground);
			}
		}
		view.setSelected(position == config.selectedIndex);
		final CharSequence title = item.getTitle();
		final Drawable icon = item.getIcon();
		final View clickView = view.findViewById(ViewIds.itemClickArea) == null ? view : view.findViewById(ViewIds.itemClickArea);
		if (parent != null) {
			// The parent must be an AbsListView or this cast throws; clearing its item click
			// listener leaves the row's own listener as the only click path.
			AbsListView v = (AbsListView)parent;
			v.setOnItemClickListener(null);
		}
		clickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				config.selectedIndex = position;
				if (popup != null) {
					// With isLast true the popup reports a dismissal, not a selection of this
					// item.
					popup.dismissWith(item, isLast);
				}
				// The popup reference is dropped after the first click, so a second click does nothing.
				popup = null;
			}
			
		});
		clickView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Drawable dr = view.getBackground();
		        if (dr != null) {
			        // Set its color mask
			        ColorFilter cf;
			        switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
				        cf = new ColorMatrixColorFilter(new ColorMatrix());
			            dr.setColorFilter(cf);
			            view.invalidate();
			            break;
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_OUTSIDE:
			        case MotionEvent.ACTION_UP:
			            // Remove the color mask on release
			            dr.setColorFilter(null);
			            view.invalidate();
			            break;
			        default:
			        	;
			        }
		        } 
				// Returning false leaves the event unconsumed, so the click listener still gets
				// the tap.
				return false;
			}
		});
		if (title != null) {
			// Id 0 falls back to ViewIds.itemTitle; only if that is also 0 is the row itself used,
			// and then only when it is a TextView.
			int textViewId = config.style.itemTextId == 0 ? ViewIds.itemTitle : config.style.itemTextId;
			if (textViewId != 0) {
				TextView tv = (TextView)view.findViewById(textViewId);
				tv.setSelected(position == config.selectedIndex);
				tv.setText(title);
			} else {
				if (view instanceof TextView) {
					TextView tv = (TextView)view;
					tv.setSelected(position == config.selectedIndex);
					tv.setText(title);
				}
			}
		}
		
		boolean hasIcon = config.iconBinder != null || icon != null;
		if (hasIcon) {
			int iconViewId = config.style.itemIconId == 0 ? ViewIds.itemIcon : config.style.itemIconId;
			ImageView iconView = null;
			if (iconViewId != 0) {
				iconView = (ImageView)view.findViewById(iconViewId);
			} else {
				if (view instanceof ImageView) {
					iconView = (ImageView)view;
				}
			}
			// A positive iconSize forces a square, e.g. 32 gives 32 by 32 pixels; 0 keeps the
			// layout's own size.
			if (config.iconSize > 0) {
				ViewGroup.LayoutParams lp = iconView.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(config.iconSize, config.iconSize);
				} else {
					lp.width = config.iconSize;
					lp.height = config.iconSize;
				}
				iconView.setLayoutParams(lp);
			}
			iconView.setVisibility(View.VISIBLE);
			// Disabled items draw their icon at half opacity, 128 of 255.
			iconView.setAlpha(item.isEnabled() ? 255 : 128);
			if (config.iconBinder != null) {
				config.iconBinder.bindIcon(iconView, item);
			} else {
				if (icon != null) {
					iconView.setImageDrawable(icon);
				}
			}
		}
		
		// Once an index is selected and a check drawable exists, every row shows its check view,
		// but only the selected row gets the drawable, so the others keep an empty slot.
		if (config.selectedIndex != -1 && config.selectedIcon != null) {
			ImageView check = (ImageView)view.findViewById(config.style.checkId);
			check.setVisibility(View.VISIBLE);
			if (config.selectedIndex == position) {
				check.setImageDrawable(config.selectedIcon);
			} else {
				check.setImageDrawable(null);
			}
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return config.menu.getItem(position).isEnabled();
	}
}
