/*
 * Each page is a fresh view built by its cell, added when the pager asks for the page and removed
 * when the pager drops it. instantiateItem also records the pager, which start's timer needs
 * before it can turn any page.
 */
package com.elmetia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.support.v4.view.PagerAdapter;
import com.elmetia.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Pages made of list cells: each page shows one cell's view. start() moves to the next page
 * every few seconds (banners).
 */
public class CustomPagerAdapter extends PagerAdapter {
	private static final long AUTO_SCROLL_MILLIS = 5000;

	private ArrayList<BaseCell> cells;
	private ViewPager pager;
	private Handler handler;

	public CustomPagerAdapter(Context context, ArrayList<BaseCell> cells) {
		this.cells = cells;
	}

	@Override
	public int getCount() {
		return cells == null ? 0 : cells.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		pager = (ViewPager) container;
		View view = cells.get(position).getView(null, false);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		pager.addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Turns the pages by themselves until the pager leaves the window.
	 */
	public void start() {
		if (handler != null) {
			return;
		}
		// A non-null handler marks a running loop, so a second call to start does not launch a
		// second timer.
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				// The loop ends and clears handler, which lets start run again, when no page has
				// been built yet, the pager is detached from its window, or the pager now shows
				// another adapter.
				if (pager == null || pager.getWindowToken() == null || pager.getAdapter() != CustomPagerAdapter.this) {
					handler = null;
					return;
				}
				// Wraps around: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % getCount());
				handler.postDelayed(this, AUTO_SCROLL_MILLIS);
			}
		}, AUTO_SCROLL_MILLIS);
	}
}
