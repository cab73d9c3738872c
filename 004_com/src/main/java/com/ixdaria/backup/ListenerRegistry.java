/*
 * Keeps registered listeners in order and calls each in turn to report a stop or a change of
 * enabled state. registerListener accepts any EventListener, but both notify methods cast every
 * entry to CdpEventListener, so any other type raises ClassCastException when notified.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class ListenerRegistry
  implements EventSource
{
  private LinkedList listeners = new LinkedList();
  
  public final void notifyFinished()
  {
    for (int i = 0; i < this.listeners.size(); i++) {
      ((CdpEventListener)this.listeners.get(i)).onStop();
    }
  }
  
  public final void notifyStateChanged(boolean enabled)
  {
    for (int i = 0; i < this.listeners.size(); i++) {
      ((CdpEventListener)this.listeners.get(i)).onEnabledChanged(enabled);
    }
  }
  
  public final void registerListener(EventListener listener)
  {
    this.listeners.add(listener);
  }
}
