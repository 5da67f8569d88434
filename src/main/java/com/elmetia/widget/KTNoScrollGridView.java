package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that reports its full content height and can forward touches that land on empty space.
 */
public class KTNoScrollGridView extends GridView {
    public interface TouchInterceptor {
        /**
         * Called when empty space of the GridView was touched.
         * @param action the masked action of the touch event, see {@link MotionEvent#getActionMasked()}
         * @return true if the touch was handled
         */
        boolean onUnhandledTouch(int action);
    }
    private TouchInterceptor interceptor;
    public KTNoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Registers a listener for touches on empty space of the GridView.
     */
    public void setTouchInterceptor(TouchInterceptor interceptor) {
    	this.interceptor = interceptor;
    }

    /**
     * Makes the contents fully expand
     */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height makes the grid size itself to every row instead of
        // scrolling. The value is shifted right by two because the top two bits of a MeasureSpec
        // hold the mode.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
    	if (interceptor == null) {
    		return super.onTouchEvent(ev);
    	} else {
    		boolean handled;
    		if (!isEnabled()) {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return (isClickable() || isLongClickable());
            }
			// A touch is forwarded only when it lands on no item; super still gets the event first
			// so the grid keeps its own touch state.
			if (this.pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
        		super.onTouchEvent(ev);
        		handled = interceptor.onUnhandledTouch(ev.getActionMasked());
        	} else {
        		handled = super.onTouchEvent(ev); 
        	}
			return handled;
    	}
	}
    
  
    
    
}
