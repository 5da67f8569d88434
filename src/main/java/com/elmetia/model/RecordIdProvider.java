/*
 * An abstract base that keeps the object passed to its constructor for getValue; subclasses supply
 * getKey.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

public abstract class RecordIdProvider implements Identifiable {
  private Object value;

  public RecordIdProvider(Object key) {
    this.value = key;
  }

  public Object getValue() {
    return value;
  }
}
