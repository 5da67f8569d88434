/*
 * Shows a single line of text and sends that text to the listener when tapped. getView inflates
 * the line layout once and keeps the holder in the view tag. Every call then binds the text and
 * the cached click listener.
 */
package com.elmetia.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.res.R;

public class TextLineCell extends BaseCell{

	static class TextLineHolder{
		View root;
		TextView textView;
	}
	
	private String text;
	public TextLineCell(OnItemActionListener listener,String text,int marginBottom){
		setListener(listener);
		this.text = text;
	}
	
	@Override
	public View getView(View view, boolean isScrolling) {
		TextLineHolder holder;
		if(view == null){
			view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.elmetia_text_line_cell_item,null);
			holder = createHolder(view);
			view.setTag(holder);
		}
		else{
			holder = (TextLineHolder)view.getTag();
		}
		// Binding and listener setup run for new and reused views alike, so a reused view takes
		// this cell's text and listener.
		bindData(holder,isScrolling);
		bindListeners(holder);
		return view;
	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.elmetia_text_line_cell_item;
	}

	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindData(Object data, boolean intScrolling) {
		TextLineHolder holder = (TextLineHolder)data;
		// A null text skips setText and leaves the view's earlier text.
		if(text != null){
			holder.textView.setText(text);
		}
	}

	@Override
	public Identifiable getItem() {
		// Returns null because the cell holds no model item, only its text.
		return null;
	}
	
	protected TextLineHolder createHolder(View view){
		TextLineHolder holder = new TextLineHolder();
		holder.root = view;
		holder.textView = (TextView)view.findViewById(R.id.elmetia_text_in_line);
		return holder;
	}
	
	private View.OnClickListener clickListener;
	
	/**
	 * Built once and then reused. It reads the text field at click time, so after release it sends
	 * null.
	 */
	private View.OnClickListener getClickListener() {
		if(clickListener == null) {
			clickListener = new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					notifyAction(1, text);
				}
			};
		}
		
		return clickListener;	
	}
	

	@Override
	protected void bindListeners(Object data) {
		TextLineHolder holder = (TextLineHolder)data;
		View.OnClickListener listener = getClickListener();
		holder.root.setOnClickListener(listener);
	}
	
	public void release(){
		text = null;
		super.release();
	}

}
