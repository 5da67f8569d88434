/*
 * The shared contract for models that expose a string key through getKey.
 */
package com.elmetia.model;

public interface Identifiable {
  public String getKey();
}
