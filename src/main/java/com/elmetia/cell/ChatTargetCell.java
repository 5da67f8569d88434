/*
 * Shows a chat target's display name next to a button and reports taps to the listener given in
 * the constructor. bindListeners wires two throttled click handlers: the button sends action 1 and
 * a tap anywhere on the row sends action 2, each carrying the target. getItem returns null, so the
 * cell exposes no Identifiable item.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.res.R;

public class ChatTargetCell extends BaseCell{
	
   
    protected KTChatTarget target;
    
    public ChatTargetCell(OnItemActionListener listener, KTChatTarget target) {
	setListener(listener);
	this.target = target;
    }
	
    @Override
    protected int getLayoutId() {
	return R.layout.ktv_chat_target_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
	return createHolder( root);
    }
    
    @Override
    protected void bindData(Object holder , boolean fromCache) {
	final Holder holderR = (Holder) holder;
	
        // Nothing is written once the target has been released, so the title keeps whatever text
        // it had.
        if (target != null && holderR != null) {
           holderR.title.setText(target.displayName());
        }
    }

    @Override
    public Identifiable getItem() {
        return null;
    }

    protected Holder createHolder( View root) {
	Holder holder = new Holder();
	holder.title = (TextView) root.findViewById(R.id.ktv_chat_target_user_name_id);
	holder.button = (TextView) root.findViewById(R.id.ktv_chat_target_chat_btn_id);
	holder.root = root;
	return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
	final Holder holderR = (Holder) holder;
	holderR.button.setOnClickListener(new ThrottledClickListener(){
	    @Override
	    public void onThrottledClick(View v) {
		// The handler reads the target field at click time, so after release it passes null.
		notifyAction(1, target);
	    }
	});
	holderR.root.setOnClickListener(new ThrottledClickListener(){
            @Override
            public void onThrottledClick(View v) {
        	notifyAction(2, target);
            }
        });
    }

    @Override
    public void release() {
	target = null;
	super.release();
    }

    static class Holder {
	 TextView title;
	 TextView button;
	 View root;
    }
}
