package com.ixdaria.channel;

import java.util.Collection;
import java.util.EventListener;

/**
 * A source of events that listeners can be added to.
 */
public interface EventSource
{
  public Collection getListeners();

  public void addListener(EventListener listener);
}
