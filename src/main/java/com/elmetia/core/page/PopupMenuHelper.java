/*
 * Shows a single app-wide popup menu next to an anchor view, sizes it, and keeps it inside a
 * bounding rectangle. show fills a MenuConfig with the fixed item layout ids, takes the menu from
 * the params or inflates menuResId, picks a width, and measures the content to get its height. It
 * then moves the offsets according to gravity and clamps the result into bounds before calling
 * showAsDropDown. The static currentPopup means a new call closes whatever popup was showing
 * before. It also means dismiss and the popup's own dismiss listener both reset that one shared
 * field.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.BaseCell;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuPopup;

public class PopupMenuHelper
{

	/**
	 * The one popup currently owned by this helper, or null; only show assigns it and only dismiss
	 * clears it.
	 */
	private static MenuPopup currentPopup;

	public static void dismiss()
	{
		if(currentPopup != null)
		{
			// The listener is removed first because it calls dismiss() itself; without this,
			// closing here would re-enter dismiss and fire the caller's dismissCallback for a
			// programmatic close.
			currentPopup.setOnDismissListener(null);
			if(currentPopup.isShowing())
				currentPopup.dismiss();
			currentPopup = null;
		}
	}

	/**
	 * 按锚点、偏移和gravity弹出菜单，并限制在bounds之内
	 */
	public static void show(Activity activity, PopupParams params)
	{

		Resources res = activity.getResources();

		// Default width, used unless useBoundsWidth is set or the longest item needs more.
		float maxLen = res.getDimensionPixelSize(DimenIds.popupMenuWidth);

		MenuConfig Style = params.style;

		if(Style == null)
		{
			Style = new MenuConfig();// 不要设定想要的属性--因为这里你白设
		}

		Style.layoutRes = params.themeMode == 1 ? LayoutIds.popupMenuThemed
				: LayoutIds.popupMenu;
		Style.listId = IdRes.popupMenuList;
		Style.style.itemLayoutRes = LayoutIds.popupMenuItem;
		Style.style.itemIconId = IdRes.popupMenuItemIcon;
		Style.style.itemTextId = IdRes.popupMenuItemTitle;
		Style.style.checkId = IdRes.popupMenuItemCheck;
		Style.style.itemHeight = activity.getResources().getDimensionPixelSize(
				DimenIds.popupMenuItemHeight);
		Style.selectedIndex = -1;
		Style.titleId = IdRes.popupMenuTitle;
		Style.focusable = params.autoDismiss;

		Menu menu = params.menu;
		if(menu == null)
		{
			menu = new ActivityMenu(activity);
			activity.getMenuInflater().inflate(params.menuResId, menu);
		}
		Style.menu = menu;
		if(params.checkedItem != -1)
		{
			Style.selectedIndex = params.checkedItem;
			Style.selectedIcon = activity.getResources().getDrawable(
					DrawableIds.popupMenuSelectedIcon);
		}
		if(params.bounds == null)
		{
			params.bounds = new Rect();
			// With no bounds given, a copy of PanelLayout.contentRect is used, and it is written
			// back into params, so reused params keep these bounds.
			params.bounds.set(PanelLayout.contentRect);
		}

		// Without useBoundsWidth the width is estimated from the widest title measured at 16dp
		// text, plus the icon size if the item has an icon or a binder. Add 54dp padding, and 32dp
		// more when a checked item shows its mark. The result moves up to the medium and then the
		// large dimension if the default is too narrow. At density 1, for example, a 100px title
		// with a 28dp icon needs 182px, so any default under 182 is replaced by the medium width.
		// The large width is used even if it is still too narrow.
		if(params.useBoundsWidth)
			maxLen = params.bounds.width();
		else
		{
			// 计算menu中最大的那一个尺寸
			int count = menu.size();
			float maxTextLen = 0;
			Paint tl = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.LINEAR_TEXT_FLAG);
			tl.setStyle(Paint.Style.FILL);
			tl.setTextSize(SysUtils.dip2px(activity, 16));
			int iconSize = SysUtils.dip2px(activity, 28);
			if(params.style != null)
			{
				iconSize = Math.max(iconSize, params.style.iconSize);
			}
			Rect bounds = new Rect();
			for(int i = 0; i < count; i++)
			{
				MenuItem item = menu.getItem(i);
				String text = (String) item.getTitle();
				tl.getTextBounds(text, 0, text.length(), bounds);
				float widthThis = bounds.width();
				if(item.getIcon() != null
						|| (params.style != null && params.style.iconBinder != null))
				{
					widthThis += iconSize;
				}
				if(maxTextLen < widthThis)
					maxTextLen = widthThis;
			}
			maxTextLen += SysUtils.dip2px(activity, 54);
			if(params.checkedItem != -1)
			{
				maxTextLen += SysUtils.dip2px(activity, 32);
			}
			if(maxLen < maxTextLen)
			{
				maxLen = res.getDimensionPixelSize(DimenIds.popupMenuMediumWidth);
			}
			if(maxLen < maxTextLen)
			{
				maxLen = res.getDimensionPixelSize(DimenIds.popupMenuLargeWidth);
			}
		}
		KTLog.d("", "final maxLen=" + (int) maxLen);
		Style.bounds = params.bounds;
		// Any earlier popup is closed before the new one takes over currentPopup.
		dismiss();

		currentPopup = MenuPopup.create(activity,
				Style, (int) maxLen,
				ViewGroup.LayoutParams.WRAP_CONTENT, params.dismissCallback);
		final MenuPopup popup = currentPopup;
		currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss()
			{
				dismiss();
				if (params.dismissCallback != null)
					params.dismissCallback.onMenuDismissed(popup);
			}
		});

		View layout = currentPopup.getContentView();
		// The content is measured with no size limit to get its natural height, which the gravity
		// and bounds adjustments below need.
		layout.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));

		// The offsets are changed in place on params, so passing the same params object to show
		// again starts from the already adjusted values.
		params.offsetX += layout.getPaddingLeft();
		params.offsetY -= layout.getPaddingBottom();
		// RIGHT gravity puts the popup's right edge at the offset point; CENTER_HORIZONTAL centres
		// the popup on it.
		if((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
			params.offsetX -= maxLen;
		if((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
			params.offsetX -= maxLen / 2f;

		int height = layout.getMeasuredHeight();
		// BOTTOM gravity places the popup above the offset point; CENTER_VERTICAL centres it
		// vertically there.
		if((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			params.offsetY -= height;
		}
		if((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			params.offsetY -= height / 2;
		}
		// 检查边界
		if(params.bounds != null)
		{
			// The popup's screen rectangle is computed from the anchor's visible bottom-left plus
			// the offsets and compared with bounds. Bottom is checked before top and right before
			// left, so a popup bigger than bounds ends up aligned to the top or left edge. For
			// example, an anchor bottom of 1000, offsetY 0, height 400 and bounds.bottom 1200 give
			// a bottom of 1400, so offsetY becomes -200.
			Rect position = new Rect();
			params.anchor.getGlobalVisibleRect(position);
			float left = position.left + params.offsetX;
			float right = position.left + params.offsetX + maxLen;
			float top = position.bottom + params.offsetY;
			float bottom = position.bottom + params.offsetY + height;
			if(bottom > params.bounds.bottom)
				// 不能显示在下面
				params.offsetY -= (bottom - params.bounds.bottom);

			if(top < params.bounds.top)
				// 不能显示在上面
				params.offsetY += (params.bounds.top - top);

			if(right > params.bounds.right)
				// 不能显示在右面
				params.offsetX -= (right - params.bounds.right);

			if(left < params.bounds.left)
				// 不能显示在左面
				params.offsetX += (params.bounds.left - left);
		}

		// Clipping is disabled so the popup can be placed at the clamped position even past the
		// window edge.
		currentPopup.setClippingEnabled(false);
		currentPopup.showAsDropDown(params.anchor, params.offsetX,
				params.offsetY);
	}

	/**
	 * 在列表项的位置弹出菜单
	 */
	public static void showForListItem(Context activity, ListView parent,
			BaseCell item, PopupParams params)
	{
		// Anchors to the list itself rather than the row, and treats zero offsets as unset. The
		// default offsetX is the row's width, which with the forced RIGHT gravity puts the popup's
		// right edge at the row's right edge. The default offsetY lifts the popup from the list's
		// bottom toward the row, by half the row's visible height.
		View view = PageUtils.findItemView(parent, item);
		params.anchor = parent;// 以listview为锚点
		if(params.offsetX == 0)
		{
			params.offsetX = view.getWidth();
		}
		Rect position = new Rect();
		view.getGlobalVisibleRect(position);
		if(params.offsetY == 0)
		{
			params.offsetY = view.getBottom() - parent.getBottom()
					- position.height() / 2;
		}
		params.gravity = Gravity.RIGHT;
		show((Activity) activity, params);
	}

	public static class PopupParams
	{
		public View anchor;
		public int offsetX;
		public int offsetY;
		public int gravity;
		public MenuConfig style;
		public Rect bounds;
		/**
		 * Index of the item to mark with the selected icon, or -1 for none.
		 */
		public int checkedItem = -1;
		/**
		 * 为1时使用另一套菜单布局
		 */
		public int themeMode = 0;
		public boolean useBoundsWidth;
		public Menu menu;
		public int menuResId;
		/**
		 * Passed to the menu config as focusable.
		 */
		public boolean autoDismiss = true;
		/**
		 * Called after the popup is dismissed by any path other than PopupMenuHelper.dismiss(),
		 * and is also handed to MenuPopup.create.
		 */
		public MenuPopup.Listener dismissCallback;
	}

}
