/*
 * Shows one address-book contact as a row with its display name, its phone number and a status
 * label whose text, background and colour follow contactFlag and selected. Tapping the action view
 * reports action 0 for entries with contactFlag 0, action 1 for other unselected entries, and
 * nothing for selected ones. Event 2 swaps in a new AddressBookResult and asks the container, when
 * there is one, to refresh the cell by its getItem() value.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.AddressBookResult;
import com.elmetia.ui.res.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

/**
 * add address book cell
 */
@SuppressLint("NewApi")
public class GameActionCell extends BaseCell {
	
	/**
	 * Replaced wholesale by event 2 and cleared by release(), so handlers must tolerate a null
	 * item.
	 */
	public AddressBookResult item;
	
	public GameActionCell(OnItemActionListener listener, AddressBookResult item, boolean checked) {
        setListener(listener);
        this.item = item;
    }
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.game_action_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	public void handleEvent(int event, int subEvent, Object extra) {
		switch (event) {
        case 2:
            // A null extra casts without error and leaves item null, which both bindData and the
            // click handler tolerate.
            item = (AddressBookResult) extra;
            // The refresh is requested after the swap, so the container receives the new entry
            // from getItem().
            notifyListener();
            break;
        }
	}

	@Override
	protected void bindData(Object holder, boolean isScrollingOrFling) {
		GameActionHolder h = (GameActionHolder) holder;
        if (item != null && h != null) {
        	h.titleView.setText(item.phoneDisplay);
        	h.subtitleView.setText(item.phoneNumber);
        	
            // Three states: contactFlag 0 shows the add label, a nonzero flag with selected shows
            // done, and a nonzero flag without selected shows pending.
            if (item.contactFlag == 0) {
            	 h.statusView.setText(AppContext.getContext().getString(StringIds.label_add));
                h.statusView.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(DrawableIds.bg_label_add));
                h.statusView.setTextColor(AppContext.getContext().getResources().getColor(ColorIds.label_add_text));
            } else {
            	if(item.selected) {
            		h.statusView.setText(AppContext.getContext().getString(StringIds.label_done));
                    h.statusView.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(DrawableIds.bg_label_done));
                    h.statusView.setTextColor(AppContext.getContext().getResources().getColor(ColorIds.label_text));
            	}else {
            		h.statusView.setText(AppContext.getContext().getString(StringIds.label_pending));
                    h.statusView.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(DrawableIds.bg_label_pending));
                    h.statusView.setTextColor(AppContext.getContext().getResources().getColor(ColorIds.label_text));
            	}
            }
        }
        
	}
	
	@Override
	public Identifiable getItem() {
		return item;
	}
	
	static class GameActionHolder {
        TextView titleView, subtitleView, statusView;
        View rootView, actionView;
    }
	
	protected GameActionHolder createHolder(View v) {
        GameActionHolder h = new GameActionHolder();
        h.titleView = (TextView) v.findViewById(IdRes.title);
        h.subtitleView = (TextView) v.findViewById(IdRes.subtitle);
        h.statusView = (TextView) v.findViewById(IdRes.status);
        h.actionView = v.findViewById(IdRes.action);
        h.rootView = v;
        return h;
    }
	
	@Override
	protected void bindListeners(Object holder) {
		final GameActionHolder h = (GameActionHolder) holder;
        // Only the action view is clickable; the root view is held in the holder but gets no
        // listener.
        h.actionView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The entry is read at click time, so a swap by event 2 or a release() between
                // bind and click is seen here.
                if (item == null) {
                    return;
                }
                if (item.contactFlag == 0) {
                	notifyAction(0, item);
                } else {
                    // Selected entries, which show the done label, send no action.
                    if(item.selected) {
                    	return;
                    }else {
                    	notifyAction(1, item);
                    }
                }
            }
        });
    }
	
	 private void notifyListener() {
	        // No refresh is requested when the cell has no container.
	        if (getContainer() != null) {
	            getContainer().refreshItem(getItem());
	        }
	    }
	 
	 @Override
	    public void release() {
	        // The entry reference is dropped before the base release runs.
	        item = null;
	        super.release();
	    }
	 
	 
	
}
