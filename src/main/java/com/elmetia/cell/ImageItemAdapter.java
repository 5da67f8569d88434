/*
 * A cell that shows one image for a TextValue and reports taps through notifyAction with action
 * code 1000. The value picks the content: "delete" shows the delete_image resource, and "dummy"
 * clears the view. Any other value is decoded into a bitmap by ImageTools, using the context
 * stored at construction.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.model.TextValue;
import com.elmetia.res.R;
import com.elmetia.tools.ImageTools;

public class ImageItemAdapter extends BaseCell {

    public TextValue item;
    
    private Context context;

    public ImageItemAdapter(Context context, TextValue item, OnItemActionListener l) {
        setListener(l);
        this.item = item;
        this.context = context;
    }

    static class ImageHolder {
        ImageView image;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.image_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
        return findViews(root);
    }

    @Override
    protected void bindData(Object data, boolean idleState) {
        ImageHolder holder = (ImageHolder) data;

        // The literals are on the left of equals, so a null value falls through to the decode
        // branch instead of throwing here.
        if ("delete".equals(item.value)) {
            holder.image.setImageResource(R.drawable.delete_image);
        } else if ("dummy".equals(item.value)) {
            holder.image.setImageDrawable(null);
        } else {
            // Decoding happens on every bind, whatever idleState is.
            holder.image.setImageBitmap(ImageTools.decodeBitmap(context, item
                    .value));
        }
    }

    @Override
    public Identifiable getItem() {
        return item;
    }

    protected ImageHolder findViews(View root) {
        ImageHolder holder = new ImageHolder();
        holder.image = (ImageView) root.findViewById(R.id.image);
        return holder;
    }

    @Override
    protected void bindListeners(Object data) {
        final ImageHolder holder = (ImageHolder) data;
        // A new listener is built on each bind and replaces any earlier one on the reused view.
        holder.image.setOnClickListener(createClickListener());
    }

    /**
     * 图片点击事件
     */
    private View.OnClickListener createClickListener() {
        // Rapid clicks are allowed and the interval is 0, so each tap reaches notifyAction.
        return new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // item is read when the tap happens, not when the listener was created.
                notifyAction(1000, item);
            }

            @Override
            public boolean allowsRapidClick() {
                return true;
            }

            @Override
            public long getThrottleInterval() {
                return 0L;
            }
        };
    }

    @Override
    public void release() {
        // Drops the item before the base class releases its own state.
        item = null;
        super.release();
    }
}
