/*
 * Wraps each payload in a PayloadEvent2 whose source is this dispatcher and delivers it to the
 * listeners in the order they were registered.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher
  implements EventSource
{
  private LinkedList listeners = new LinkedList();

  public final void fireEvent(Object payload)
  {
    PayloadEvent2 event = new PayloadEvent2(this, payload);
    // Iterating a copied array means listeners added during delivery do not join the current
    // round.
    Object[] snapshot = this.listeners.toArray();
    for (int i = 0; i < snapshot.length; i++)
      ((LogEventListener2)snapshot[i]).onLogEvent(event);
  }

  public final void addListener(EventListener listener)
  {
    // Any EventListener is accepted, but fireEvent casts each one to LogEventListener2.
    this.listeners.add(listener);
  }
}
