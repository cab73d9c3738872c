package com.ixdaria.backup;

/**
 * Receives the messages of a {@link Logger}.
 */
public interface LogListener
{
  public void logInfo(String message);

  public void logError(String message);
}
