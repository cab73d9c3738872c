/*
 * Adapter for Exchange backup events that turns each message into log events on the host's event
 * support: info goes to the general, local and server logs, while warnings and errors go to the
 * general and local logs only.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;

class ExchangeLogForwarder
extends MSExchangeBackupEvent.Adapter
{
  private final BackupJobHost jobHost;

  ExchangeLogForwarder(BackupJobHost paramBackupJobHost)
  {
    this.jobHost = paramBackupJobHost; }

  public final void doInfo(ValueEvent paramValueEvent) {
    // Each channel gets the event's toString() text, computed again for every call.
    BackupJobHost.getEventSupport(this.jobHost).fireLogInfoEvent(paramValueEvent.toString());
    BackupJobHost.getEventSupport(this.jobHost).fireLogLocalInfoEvent(paramValueEvent.toString());
    BackupJobHost.getEventSupport(this.jobHost).fireLogServerInfoEvent(paramValueEvent.toString());
  }

  public final void doWarn(ValueEvent paramValueEvent) {
    BackupJobHost.getEventSupport(this.jobHost).fireLogWarnEvent(paramValueEvent.toString());
    BackupJobHost.getEventSupport(this.jobHost).fireLogLocalWarnEvent(paramValueEvent.toString());
  }

  public final void doError(ValueEvent paramValueEvent) {
    BackupJobHost.getEventSupport(this.jobHost).fireLogErrorEvent(paramValueEvent.toString());
    BackupJobHost.getEventSupport(this.jobHost).fireLogLocalErrorEvent(paramValueEvent.toString());
  }
}
