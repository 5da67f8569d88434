package com.elmetia.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.BaseCell;
import com.elmetia.core.CellModel;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.topic.ui.CheckBoxSelector;

/**
 * A selectable row for a FeatureSwitch.Item; only one row is checked at a time through the shared
 * CheckBoxSelector.selected.
 */
public class CheckableItemCell extends BaseCell {

	static class CheckableItemHolder {
		TextView	label;
		CheckBox	checkBox;
		View		root;
	}

	public FeatureSwitch.Item	item;

	public CheckableItemCell(FeatureSwitch.Item item, OnItemActionListener source) {
		setListener(source);
		this.item = item;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.checkableItem;
	}

	@Override
	protected Object createViewHolder(View cellView) {
		return createHolder(cellView);
	}

	@Override
	protected void bindData(Object holderObj, boolean pause) {
		CheckableItemHolder holder = (CheckableItemHolder) holderObj;

		holder.label.setText(item.label);
		holder.checkBox.setChecked(item.checked);
		// An unchecked box is also disabled, so it looks inactive until its row is tapped.
		holder.checkBox.setEnabled(item.checked);
	}

	@Override
	public CellModel getItem() {
		return item;
	}

	protected CheckableItemHolder createHolder(View cellView) {
		CheckableItemHolder holder = new CheckableItemHolder();
		// find and hold the view
		holder.checkBox = (CheckBox) cellView.findViewById(IdRes.checkBox);
		holder.label = (TextView) cellView.findViewById(IdRes.name);
		holder.root = cellView;
		return holder;
	}

	@Override
	protected void bindListeners(Object holderObj) {
		final CheckableItemHolder holder = (CheckableItemHolder) holderObj;
		holder.root.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// The box checked before is unchecked first, which keeps one selection across
				// every row that shares the selector.
				if (CheckBoxSelector.selected != null) {
					CheckBoxSelector.selected.setChecked(false);
				}
				holder.checkBox.setChecked(true);
				holder.checkBox.setEnabled(true);
				CheckBoxSelector.selected = holder.checkBox;
				// The selection is reported with action code 2000.
				CheckableItemCell.this.notifyAction(2000, item);
			}
		});
	}

	@Override
	public void release() {
		item = null;
		super.release();
	}
}
