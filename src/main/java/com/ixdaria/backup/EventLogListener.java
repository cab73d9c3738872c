package com.ixdaria.backup;

/**
 * Receives the messages the backup-set tasks write to an {@link EventLog}.
 */
public interface EventLogListener
{
  public void logInfo(String message);

  public void logError(String message);
}
