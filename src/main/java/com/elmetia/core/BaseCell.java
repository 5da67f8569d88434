/*
 * Subclasses supply the layout and the holder and bind in the two hooks. ItemAdapter calls getView
 * for each row and ties the cell to itself through attachAdapter, and release ends the cell's life
 * by dropping its loader, listener and adapter.
 */
package com.elmetia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Identifiable;

/**
 * One row of an ItemAdapter list. getView inflates getLayoutId once, keeps the holder from
 * createViewHolder in the view's tag, then runs bindData and bindListeners on every call.
 * User actions leave through notifyAction to the listener; events come in through handleEvent.
 */
public abstract class BaseCell {

    /** Released together with the cell when it is set. */
    protected ImageLoader imageLoader;

    private OnItemActionListener listener;
    private ItemAdapter container;
    /**
     * Set only by release; isAvailable returns its negation.
     */
    private boolean released;

    protected abstract int getLayoutId();

    /**
     * The default null holder fails accepts, so a cell that keeps this default inflates a new view
     * on every getView call.
     */
    protected Object createViewHolder(View view) {
        return null;
    }

    /**
     * scrolling: the list is moving, so images are taken from the cache only.
     */
    protected void bindData(Object holder, boolean scrolling) {
    }

    protected void bindListeners(Object holder) {
    }

    /**
     * Whether a recycled view's holder can be bound by this cell.
     */
    protected boolean accepts(Object holder) {
        return holder != null;
    }

    public Identifiable getItem() {
        return null;
    }

    /**
     * A recycled view is reused only when its tag passes accepts; otherwise a new view is inflated
     * with no parent and its holder is stored as the tag. Binding always runs, data first and then
     * listeners.
     */
    public View getView(View convertView, boolean scrolling) {
        Object holder = convertView == null ? null : convertView.getTag();
        if (convertView == null || !accepts(holder)) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(getLayoutId(), null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }
        bindData(holder, scrolling);
        bindListeners(holder);
        return convertView;
    }

    /**
     * Rebinds this cell's row if the list shows it.
     */
    public void refresh(AdapterView<?> list) {
        // Child i of the list shows adapter position first + i, so matching by identity finds the
        // rows this cell fills and rebinds them in place without notifyDataSetChanged. A cell that
        // is off screen is skipped.
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(first + i) == this) {
                getView(list.getChildAt(i), false);
            }
        }
    }

    /**
     * An event sent into the cell (its meaning is the cell's own).
     */
    public void handleEvent(int event, int arg, Object data) {
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    protected void notifyAction(int action, Object data) {
        if (listener != null) {
            listener.onItemAction(this, action, data);
        }
    }

    public void attachAdapter(ItemAdapter adapter) {
        container = adapter;
    }

    public ItemAdapter getContainer() {
        return container;
    }

    /**
     * Index in the attached adapter, -1 when not attached.
     */
    public int getPosition() {
        // Also -1 after the cell is removed from the adapter's list, because removal does not
        // clear container.
        return container == null ? -1 : container.items.indexOf(this);
    }

    public boolean isAvailable() {
        return !released;
    }

    /**
     * Afterwards the cell sends no actions, getContainer returns null and isAvailable returns
     * false. A second call finds no loader to release.
     */
    public void release() {
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        listener = null;
        container = null;
        released = true;
    }
}
