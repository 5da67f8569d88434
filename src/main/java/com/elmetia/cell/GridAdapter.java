/*
 * A cell that hosts a GridView. bindData gives the grid from grid_cell the column count and
 * ItemAdapter passed to the constructor. The cell stands for no single item, so getItem returns
 * null.
 */
package com.elmetia.cell;

import android.view.View;
import android.widget.GridView;

import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ItemAdapter;
import com.elmetia.res.R;

public class GridAdapter extends BaseCell {

    static class GridHolder {
        View root;
        GridView grid;
    }

    private ItemAdapter adapter;
    private int columns;

    public GridAdapter(ItemAdapter adapter, int columns) {
        this.adapter = adapter;
        this.columns = columns;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.grid_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
        return findViews(root);
    }

    @Override
    protected void bindData(Object data, boolean idleState) {
        GridHolder holder = (GridHolder) data;
        // Both values are set on every bind, so a reused holder takes this cell's column count and
        // adapter.
        holder.grid.setNumColumns(columns);
        holder.grid.setAdapter(adapter);
    }

    @Override
    public Identifiable getItem() {
        return null;
    }

    protected GridHolder findViews(View root) {
        GridHolder holder = new GridHolder();
        holder.root = root;
        holder.grid = (GridView) root.findViewById(R.id.grid);
        return holder;
    }

    @Override
    protected void bindListeners(Object data) {
    }

    @Override
    public void release() {
        super.release();
    }

}
