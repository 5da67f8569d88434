/*
 * A list cell that shows one string in a text view, colored from a fixed color resource, and
 * reports a throttled tap on the whole row to its listener along with that string. The base cell
 * drives the steps: createViewHolder builds a holder from the inflated layout, bindListeners
 * attaches the shared click listener, and bindData fills in the text. release clears the string,
 * so any later bind leaves the view untouched.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.resources.values.ColorRes;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;

public class TextItemView  extends BaseCell{
	protected String text;
	
	public TextItemView(OnItemActionListener listener, String text){
		setListener(listener);
		this.text = text;
	}
	
    static class ViewHolder {
        TextView textView;
        View rootView;
    }
    
    private View.OnClickListener clickListener;
    
    /**
     * Created on first use and then reused, so every bind attaches the same listener instance
     * instead of a new one.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Reads the text field when the tap happens, so it reports the current string,
                    // or null once release has run.
                    TextItemView.this.notifyAction(2, TextItemView.this.text);
                }
            };
        }
        return clickListener;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.textItem;
    }

    @Override
    protected Object createViewHolder(View v) {
        return createHolder(v);
    }

	@Override
	public void handleEvent(int source, int command, Object data) {
		
	}

	@Override
	protected void bindData(Object item, boolean isDirty) {
		// The object passed in is the holder built by createViewHolder, not a data item.
		TextItemView.ViewHolder holder = (TextItemView.ViewHolder) item;
		// A null text means the cell was released or built without text, and the view is then left
		// as it was.
		if (this.text == null || holder == null) {
			return;
		}
		Context context = AppContext.getContext();
		
		holder.textView.setText(text+"");
		int textColor = context.getResources().getColor(ColorRes.textColor);
		holder.textView.setTextColor(textColor);
	}

	@Override
	public Identifiable getItem() {
		return null;
	}

	protected ViewHolder createHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) v.findViewById(IdRes.textView);
		holder.rootView = v;
		return holder;
	}

	@Override
	protected void bindListeners(Object viewHolder) {
        TextItemView.ViewHolder holder = (TextItemView.ViewHolder) viewHolder;
        if (holder != null) {
            holder.rootView.setOnClickListener(getClickListener());
        }
	}

	@Override
	public void release() {
		text = null;
		super.release();
	}

}
