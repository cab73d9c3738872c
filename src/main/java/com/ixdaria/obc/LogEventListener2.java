package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Receives the payload events an EventDispatcher fires.
 */
public interface LogEventListener2 extends EventListener
{
  public void onLogEvent(PayloadEvent2 event);
}
