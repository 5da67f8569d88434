/*
 * Shows a menu described by a MenuConfig in a PopupWindow. create inflates config.layoutRes, and
 * the constructor then fills the title and cancel views, sizes the list or grid and fills it
 * through a MenuAdapter, and makes the back, menu and search keys dismiss the popup. Row clicks
 * and the cancel button go through dismissWith, which reports a single callback to the Listener.
 * Any other dismissal reaches onMenuDismissed through the dismiss listener installed here.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.widget.PressFeedbackListener;
import com.lanvotec.ui.widget.res.Dimens;
import com.lanvotec.ui.widget.res.ViewIds;

public class MenuPopup extends PopupWindow {
	
	public static interface Listener {
		void onItemSelected(MenuPopup dialog, MenuItem item);
		void onMenuDismissed(MenuPopup menuDialog);
	}
	
	private Listener listener;

	private MenuPopup(Context context, final View content, final MenuConfig config, int width, int height, Listener listener) {
		super(content, width, height, config.focusable);
		
		this.listener = listener;
		
		setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		setOutsideTouchable(config.outsideTouchable);
		
		// The title view is filled only when config.title is set; an id left at 0 in config falls
		// back to ViewIds.menuTitle.
		final int titleTvId = config.titleId == 0 ? ViewIds.menuTitle : config.titleId;
		if (config.title != null && titleTvId != 0) {
			 TextView tv = (TextView)content.findViewById(titleTvId);
			 tv.setText(config.title);
		}
		
		final int cancelId = config.cancelButtonId == 0 ? ViewIds.menuCancel : config.cancelButtonId;
		if (config.cancelLabel != null && cancelId != 0) {
			TextView tv = (TextView)content.findViewById(cancelId);
			tv.setText(config.cancelLabel);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passing isLast true makes dismissWith report a dismissal, so no item is
					// needed.
					dismissWith(null, true);
				}
			});
			tv.setOnTouchListener(new PressFeedbackListener());
		}
		
		setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Covers every dismiss() not made through dismissWith, such as the key handler
				// below or an outside touch.
				if (MenuPopup.this.listener != null) {
					MenuPopup.this.listener.onMenuDismissed(MenuPopup.this);
				}
			}
		});
		
		MenuAdapter adapter = new MenuAdapter(context, config, this);
		final int menuListId = config.listId == 0 ? ViewIds.menuList : config.listId;
		final AbsListView listView = (AbsListView)content.findViewById(menuListId);
		if (config.menu.size() != 0) {
			ViewGroup.LayoutParams lp = listView.getLayoutParams();
			int itemHeight = config.style.itemHeight != 0 ? config.style.itemHeight : context.getResources().getDimensionPixelSize(Dimens.menuItemHeight);
			// A title takes one extra item's height. Example: 5 items at 48 px with a title give 6
			// × 48 = 288; with bounds 250 px tall the cap is 250 − 48 = 202, so the list gets 202
			// and scrolls.
			lp.height = itemHeight * (config.title == null ? config.menu.size() : config.menu.size() + 1);
			if (config.bounds != null) {
				lp.height = Math.min(lp.height, config.bounds.bottom - config.bounds.top - itemHeight);
			}
			listView.setLayoutParams(lp);
		}
		if (listView instanceof ListView) {
			((ListView)listView).setAdapter(adapter);
		} else if (listView instanceof GridView) {
			((GridView)listView).setAdapter(adapter);
		}
		listView.setFocusable(true);
		if (listView instanceof GridView) {
			((GridView)listView).setNumColumns(config.columns);
		}
		listView.setSelection(config.selectedIndex);
		
		content.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						dismiss();
						break;
					default:
						;
					}
				}
				// Returning false leaves the key unconsumed even after dismissing.
				return false;
			}
		});
	}
	
	public static final MenuPopup create(Context context, MenuConfig config, int width, int height, Listener listener) {
		if (config == null) {
			// A null config gives null rather than a popup, so callers must check the result.
			return null;
		}
		View view = LayoutInflater.from(context).inflate(config.layoutRes, null);
		return new MenuPopup(context, view, config, width, height, listener);
	}
	
	// Dismisses without the dismiss callback, then reports either the cancel or the chosen item
	void dismissWith(MenuItem item, boolean isLast) {
		setOnDismissListener(null);
		dismiss();
		if (listener != null) {
			if (isLast) {
				listener.onMenuDismissed(this);
			} else {
				listener.onItemSelected(this, item);
			}
		}
	}
}
