/*
 * Holds the settings that the popup and its adapter read: the layout and view ids, the menu, the
 * selection and sizes; any id left at 0 falls back to a ViewIds default. Style is an inner,
 * non-static class, so the constructor creates one for each instance.
 */
package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public class MenuConfig {
	
	public static interface IconBinder {
		void bindIcon(ImageView iconView, MenuItem item);
	}
	
	public class Style {
		public int itemHeight;
		public int itemLayoutRes;
		public int lastItemLayoutRes;
		public int itemTextId;
		public int itemIconId;
		public int checkId;
		public Drawable itemBackground;
	}

	public Rect bounds;
	public int layoutRes;
	public int listId;
	public int cancelButtonId;
	public int titleId;
	public Menu menu;
	public int columns = 1;
	public Style style;
	public String title;
	public String cancelLabel;
	public Drawable selectedIcon;
	/**
	 * -1 means nothing is selected.
	 */
	public int selectedIndex = -1;
	public int iconSize;
	public IconBinder iconBinder;
	public boolean outsideTouchable = true;
	public boolean focusable = true;
	
	public MenuConfig() {
		style = new Style();
	}
}
