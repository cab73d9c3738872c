package com.ixdaria.obc;

import java.util.HashMap;

/**
 * Map of objects, made with an initial capacity.
 */
public class ObjectMap extends HashMap {
  public ObjectMap(int initialCapacity) {
    super(initialCapacity);
  }
}
