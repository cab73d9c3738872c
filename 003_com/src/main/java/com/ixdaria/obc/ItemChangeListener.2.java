package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Receives create, update and delete notifications, each delivered as a PayloadEvent2.
 */
public abstract interface ItemChangeListener extends EventListener
{
  public abstract void onCreated(PayloadEvent2 event);

  public abstract void onUpdated(PayloadEvent2 event);

  public abstract void onDeleted(PayloadEvent2 event);
}
