/*
 * Keeps the data of one menu item in plain fields, so menus can be built without a framework item.
 * MenuItem setters store their value and return this for chaining, while id, group, order and tag
 * get their own setters outside the interface. The action view, action provider, sub-menu and
 * context-info methods keep nothing and answer null or false.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {
	
	private int groupId;
	private int order;
	private int itemId;
	private Intent intent;
	private Drawable icon;
	private CharSequence title;
	private CharSequence titleCondensed;
	private char numericShortcut, alphabeticShortcut;
	private Object tag;
	private OnMenuItemClickListener clickListener;
	/**
	 * Used only to turn resource ids into a drawable in setIcon(int) and into text in
	 * setTitle(int).
	 */
	private Context context;
	private boolean checkable;
	private boolean checked;
	/**
	 * Items start out visible and enabled.
	 */
	private boolean visible = true;
	private boolean enabled = true;
	private boolean hasSubMenu;
	
	public MenuItemImpl(Context context) {
		this.context = context;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public void setItemId(int id) {
		this.itemId = id;
	}
	
	public void setGroupId(int id) {
		this.groupId = id;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * No action view is kept, so there is nothing to expand or collapse, and both methods report
	 * false.
	 */
	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public char getAlphabeticShortcut() {
		return alphabeticShortcut;
	}

	@Override
	public int getGroupId() {
		return groupId;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	public int getItemId() {
		return itemId;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public char getNumericShortcut() {
		return numericShortcut;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getTitleCondensed() {
		return titleCondensed;
	}

	@Override
	public boolean hasSubMenu() {
		return hasSubMenu;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public boolean isCheckable() {
		return checkable;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * MenuAdapter reads this both to keep the row from being selected through the list and to draw
	 * the icon at half opacity.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns null instead of this item, so a call chain cannot go on after it; setActionView,
	 * setOnActionExpandListener and setShowAsActionFlags do the same.
	 */
	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return null;
	}

	@Override
	public MenuItem setActionView(View view) {
		return null;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		this.alphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	@Override
	public MenuItem setIcon(int resId) {
		// Id 0 leaves the current icon in place rather than clearing it; setIcon(null) clears it.
		if (resId != 0) {
			this.icon = context.getResources().getDrawable(resId);
		}
		return this;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		// A null icon makes MenuAdapter skip the icon view unless an icon binder is configured.
		this.icon = icon;
		return this;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		this.numericShortcut = numericChar;
		return this;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener clickListener) {
		this.clickListener = clickListener;
		return this;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		this.numericShortcut = numericChar;
		this.alphabeticShortcut = alphaChar;
		return this;
	}

	/**
	 * Accepted and ignored; no show-as-action placement is stored.
	 */
	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	@Override
	public MenuItem setTitle(int resId) {
		// The id is resolved to text right away, so an unknown id throws here instead of at
		// display time.
		this.title = context.getString(resId);
		return this;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		this.titleCondensed = title;
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

}
