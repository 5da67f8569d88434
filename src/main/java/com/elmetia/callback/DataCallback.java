/*
 * Callback interface that hands over a list of loaded image items.
 */
package com.elmetia.callback;

import com.elmetia.model.ImageItem;

import java.util.ArrayList;

public interface DataCallback {
	public void onDataLoaded(ArrayList<ImageItem> items);
}
