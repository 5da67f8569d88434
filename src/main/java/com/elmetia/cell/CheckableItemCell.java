/*
 * Shows one FeatureSwitch.ReportType as a row with a label and a check box, and a tap on the row
 * makes it the single checked row. The static ReportPage.selectionBox holds the check box that was
 * checked last, so all rows on the page share that state. Each tap unchecks that box, checks and
 * enables this row's box, stores it, and then sends action 2000 with the item to the listener.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.topic.ui.ReportPage;

/**
 * A selectable row for a FeatureSwitch.ReportType; only one row is checked at a time through the shared
 * ReportPage.selectionBox.
 */
public class CheckableItemCell extends BaseCell {

	static class CheckableItemHolder {
		TextView	label;
		CheckBox	checkBox;
		View		root;
	}

	public FeatureSwitch.ReportType	item;

	public CheckableItemCell(FeatureSwitch.ReportType item, OnItemActionListener source) {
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

		// The box is checked and enabled only when item.selected is true, so an unselected row
		// shows an unchecked, disabled box until it is tapped.
		holder.label.setText(item.name);
		holder.checkBox.setChecked(item.selected);
		holder.checkBox.setEnabled(item.selected);
	}

	@Override
	public Identifiable getItem() {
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
				// selectionBox is null before the first tap on the page, so there is nothing to
				// uncheck then.
				if (ReportPage.selectionBox != null) {
					ReportPage.selectionBox.setChecked(false);
				}
				holder.checkBox.setChecked(true);
				holder.checkBox.setEnabled(true);
				// Storing this box lets the next tap on any other row uncheck it; without this
				// step earlier rows would stay checked.
				ReportPage.selectionBox = holder.checkBox;
				// item is read when the tap happens, so the action carries whatever item the cell
				// holds at that moment.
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
