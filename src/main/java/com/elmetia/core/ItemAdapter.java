/*
 * Pages build cells, hand them over and then call refresh. The add and remove methods change the
 * list without notifying, so the list view redraws only on refresh, setItems, onScrollStopped or
 * refreshItem.
 */
package com.elmetia.core;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import com.elmetia.model.Identifiable;

/**
 * List adapter over BaseCells. It keeps the list it is given (pages append to it and call
 * refresh) and attaches every cell it is handed to itself.
 */
public class ItemAdapter extends BaseAdapter {

    /**
     * Package-visible so that BaseCell.getPosition can search it directly.
     */
    ArrayList<BaseCell> items;
    private AdapterView<?> view;
    private boolean scrolling;

    public ItemAdapter(Context context, AdapterView<?> view, ArrayList<BaseCell> items) {
        this.view = view;
        // The given list itself is kept, not copied, so cells the caller adds to it later appear
        // after refresh; null becomes an empty list.
        this.items = items != null ? items : new ArrayList<BaseCell>();
        attach(this.items);
    }

    /**
     * The ItemAdapter behind a list (header/footer wrapper removed), or null.
     */
    public static ItemAdapter from(AdapterView<?> view) {
        // For a ListView with headers or footers, getAdapter returns a HeaderViewListAdapter that
        // wraps this adapter, and it is unwrapped here. Any other adapter gives null.
        Adapter adapter = view == null ? null : view.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
    }

    private void attach(ArrayList<BaseCell> cells) {
        for (BaseCell cell : cells) {
            cell.attachAdapter(this);
        }
    }

    /**
     * Sets this adapter on the list it was made for.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void load() {
        ((AdapterView) view).setAdapter(this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, scrolling);
    }

    public void setItems(ArrayList<BaseCell> cells) {
        // Replaces the list and notifies at once; the old cells are not released here and stay
        // with the caller.
        items = cells != null ? cells : new ArrayList<BaseCell>();
        attach(items);
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<BaseCell> cells) {
        addItems(cells, items.size());
    }

    public void addItems(ArrayList<BaseCell> cells, int index) {
        if (cells != null) {
            attach(cells);
            // Cells are attached before they are inserted, so each one already reports this
            // adapter. An index outside 0..size makes ArrayList throw IndexOutOfBoundsException.
            items.addAll(index, cells);
        }
    }

    public void addItem(BaseCell cell) {
        cell.attachAdapter(this);
        items.add(cell);
    }

    public void removeItem(BaseCell cell) {
        // The cell keeps its container, but getPosition then returns -1 because the cell is no
        // longer in items.
        items.remove(cell);
    }

    public void removeItem(Identifiable item) {
        // A key that is found nowhere gives -1, which removeAt ignores.
        removeAt(findIndex(item.getKey()));
    }

    public void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * Index of the first cell whose item has this key, or -1.
     */
    public int findIndex(String key) {
        for (int i = 0; i < items.size(); i++) {
            Identifiable item = items.get(i).getItem();
            // Cells without an item never match, and neither does a null key; with duplicate keys
            // the first cell wins.
            if (item != null && key != null && key.equals(item.getKey())) {
                return i;
            }
        }
        return -1;
    }

    public BaseCell findCell(String key) {
        int index = findIndex(key);
        return index < 0 ? null : items.get(index);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Rebinds the row showing this item, or the whole list when it is not found.
     */
    public void refreshItem(Identifiable item) {
        // When the cell is missing or there is no list view, this falls back to
        // notifyDataSetChanged, which rebinds every visible row.
        BaseCell cell = item == null ? null : findCell(item.getKey());
        if (cell != null && view != null) {
            cell.refresh(view);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * While the list scrolls cells bind from the image cache only.
     */
    public void setScrolling(boolean scrolling) {
        // Only changes the flag that later getView calls read. Rows already bound keep their
        // cache-only images until onScrollStopped rebinds them all.
        this.scrolling = scrolling;
    }

    public void onScrollStopped() {
        scrolling = false;
        notifyDataSetChanged();
    }

    public void release() {
        // Each cell drops its loader and links. Then the list, which is the same one the caller
        // passed in, is emptied too.
        for (BaseCell cell : items) {
            cell.release();
        }
        items.clear();
    }
}
