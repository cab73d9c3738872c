package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * The log the backup-set tasks of one scheduler write to; each message goes to every
 * listener added.
 */
public class EventLog
{
  private ArrayList listeners = new ArrayList();

  public final synchronized void addEventListener(EventLogListener listener) {
    listeners.add(listener);
  }

  public final synchronized void logInfo(String message) {
    for (int i = 0; i < listeners.size(); i++) {
      ((EventLogListener)listeners.get(i)).logInfo(message);
    }
  }

  public final synchronized void logError(String message) {
    for (int i = 0; i < listeners.size(); i++) {
      ((EventLogListener)listeners.get(i)).logError(message);
    }
  }
}
