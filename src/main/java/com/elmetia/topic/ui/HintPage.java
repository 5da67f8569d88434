/*
 * Shows a titled dialog page with one button, the back-browser button, which calls startTransition
 * with no target. The constructor ignores its params map, and the lifecycle overrides only pass on
 * to the base class.
 */
package com.elmetia.topic.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.controller.BaseViewController;
import com.elmetia.core.page.DialogViews;
import com.elmetia.res.R;

import java.util.HashMap;

public class HintPage extends BaseViewController {

	/**
	 * RewardListPage builds this page with null for both intent and params.
	 */
	public HintPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
	}

	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.title = context.getString(R.string.kantu_topic_hint_title);
		return DialogViews.buildView(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		showContent();
	}

	@Override
	public void onButtonClick(View view) {
		if (view.getId() == R.id.kantu_back_browser) {
			startTransition(getContext(), null, null);
		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] {
			R.id.kantu_back_browser
		};
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kantu_topic_hint_page;
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
}
