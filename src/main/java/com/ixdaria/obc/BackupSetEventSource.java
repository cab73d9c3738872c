package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Fires the log and interruption events of a backup set to its listeners.
 */
public interface BackupSetEventSource {
  void fireLogInfoEvent(Object obj);

  void fireLogErrorEvent(Object obj);

  void addListener(EventListener listener);

  void removeListener(EventListener listener);
}
