package com.ixdaria.obc;

import java.util.Collection;

/**
* event dispatcher -- to fire event to all registered listener
*/

public class EventDispatcher extends BaseEvent {
public EventDispatcher() {
}

/**
 * Fires an event wrapping the given object to all registered listeners.
 */
public final void dispatch(Object object) {
  BackupSetEvent event = new BackupSetEvent(this, object);

  for (Listener l : (Collection<Listener>) getListeners()) {
      l.handleEvent(event);
  }
}
}
