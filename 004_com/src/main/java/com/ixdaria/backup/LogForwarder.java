/*
 * Relays log events to a BackupTask's event listener as "[prefix] event" messages. Debug events
 * are dropped, errors go out as log-error events, and info goes out as both log-info and
 * server-info events. Each send is skipped when BackupTask.getEvent returns null.
 */
package com.ixdaria.backup;

import java.text.MessageFormat;

class LogForwarder extends LogListenerBase
{
  private final BackupTask host;
  private final String prefix;

  LogForwarder(BackupTask host, String prefix)
  {
    this.host = host;
    this.prefix = prefix;
  }

  public final void logDebug(ValueEvent e)
  {
    // ignore
  }

  public final void logError(ValueEvent e)
  {
    String message = MessageFormat.format("[{0}] {1}", new Object[] {prefix, e});

    if (BackupTask.getEvent(host) != null)
      BackupTask.getEvent(host).fireLogErrorEvent(message);
  }

  public final void logInfo(ValueEvent e)
  {
    String message = MessageFormat.format("[{0}] {1}", new Object[] {prefix, e});

    if (BackupTask.getEvent(host) != null)
      BackupTask.getEvent(host).fireLogInfoEvent(message);
    if (BackupTask.getEvent(host) != null)
      BackupTask.getEvent(host).fireLogServerInfoEvent(message);
  }
}
