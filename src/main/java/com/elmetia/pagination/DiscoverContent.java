/*
 * Marks discover payloads as ItemModel types without adding any members.
 */
package com.elmetia.pagination;

import com.elmetia.model.ItemModel;

public interface DiscoverContent extends ItemModel{

}
