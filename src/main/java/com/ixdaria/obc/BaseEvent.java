/*
 * Keeps an event source's listeners in one list, in the order they were added.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the listeners an event source fires to.
 */
public abstract class BaseEvent {
  /**
   * Duplicates are kept, and removeListener drops only the first equal entry.
   */
  private final ArrayList listeners = new ArrayList();

  public void addListener(Object listener) {
    listeners.add(listener);
  }

  public void removeListener(Object listener) {
    listeners.remove(listener);
  }

  public Collection getListeners() {
    // Returns the list itself, not a copy, so it shows later adds and removes.
    return listeners;
  }
}
