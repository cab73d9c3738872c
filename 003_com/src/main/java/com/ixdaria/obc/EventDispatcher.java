package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher
  implements EventSource
{
  private LinkedList listeners = new LinkedList();

  public final void fireEvent(Object paramObject)
  {
    PayloadEvent2 localPayloadEvent2 = new PayloadEvent2(this, paramObject);
    Object[] arrayOfObject = this.listeners.toArray();
    for (int i = 0; i < arrayOfObject.length; i++)
      ((LogEventListener2)arrayOfObject[i]).onLogEvent(localPayloadEvent2);
  }

  public final void addListener(EventListener paramEventListener)
  {
    this.listeners.add(paramEventListener);
  }
}
