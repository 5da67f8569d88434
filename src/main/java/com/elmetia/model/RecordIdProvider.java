package com.elmetia.model;

import com.elmetia.core.CellModel;

/**
 * Holds the key object given at construction, and getValue returns that same reference.
 */
public abstract class RecordIdProvider implements CellModel {
  private Object value;

  public RecordIdProvider(Object key) {
    this.value = key;
  }

  public Object getValue() {
    return value;
  }
}
