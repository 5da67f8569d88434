/*
 * Callback through which a cell passes an action code and payload to its owner.
 */
package com.elmetia.core.page;

import com.elmetia.core.BaseCell;

/**
 * Item监听器,主要处理基于Item的事件
 * 
 */
public interface OnItemActionListener {

    public void onItemAction(BaseCell cell, int actionCode, Object extra);
}
