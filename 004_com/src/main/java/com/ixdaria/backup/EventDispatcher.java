/*
 * Keeps an ordered list of listeners and notifies them of item changes. Each fire method wraps the
 * given object in a ValueEvent sourced from this dispatcher and passes it to every registered
 * listener in the order they were added.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

/**
 * This class had all the methods to handle the "listener" to the specified object.
 */
public class EventDispatcher implements EventSource {

  /** Storage for listeners */
  private LinkedList listeners = new LinkedList();

  // Constructors

  public EventDispatcher() {
    // Intentionally empty.
  }

  // Utility methods

  public final void fireAdded(Object obj) {
    final ValueEvent event = new ValueEvent(this, obj);
    // Iterating over an array copy means a listener that adds or clears listeners during a
    // notification does not disturb the current loop.
    Object[] list = listeners.toArray();
    for (int i = 0; i < list.length; i++) {
      ((ChangeListener) list[i]).itemAdded(event);
    }
  }

  public final void fireRemoved(Object obj) {
    final ValueEvent event = new ValueEvent(this, obj);
    Object[] list = listeners.toArray();
    for (int i = 0; i < list.length; i++) {
      ((ChangeListener) list[i]).itemRemoved(event);
    }
  }

  public final void fireUpdated(Object obj) {
    final ValueEvent event = new ValueEvent(this, obj);
    Object[] list = listeners.toArray();
    for (int i = 0; i < list.length; i++) {
      ((ChangeListener) list[i]).itemUpdated(event);
    }
  }

  public final void addListener(EventListener listener) {
    // Any EventListener is accepted here, but the fire methods cast each one to ChangeListener, so
    // a listener of another type causes a ClassCastException when an event is fired.
    listeners.add(listener);
  }

  public final void removeAllListeners() {
    listeners.clear();
  }
}
