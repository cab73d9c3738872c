package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * Hands each message to every listener added, in the order they were added.
 */
public class Logger
{
  private ArrayList listeners = new ArrayList();

  public final synchronized void addLogListener(LogListener listener) {
    listeners.add(listener);
  }

  public final synchronized void logInfo(String message) {
    for (int i = 0; i < listeners.size(); i++) {
      ((LogListener)listeners.get(i)).logInfo(message);
    }
  }

  public final synchronized void logError(String message) {
    for (int i = 0; i < listeners.size(); i++) {
      ((LogListener)listeners.get(i)).logError(message);
    }
  }
}
