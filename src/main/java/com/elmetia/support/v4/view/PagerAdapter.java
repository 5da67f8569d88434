/*
 * Sets the contract ViewPager works with: it creates pages, destroys them, and maps a child view
 * back to the page object that owns it.
 */
package com.elmetia.support.v4.view;

import android.view.View;

/**
 * Supplies the pages of a {@link ViewPager}.
 */
public abstract class PagerAdapter {
	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	public abstract int getCount();

	/**
	 * Adds the page's view to the container and returns the object that stands for the page.
	 */
	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	/**
	 * ViewPager calls this during layout to find which position each child view belongs to.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * New position of a page after a data change; by default pages do not move.
	 */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}
}
