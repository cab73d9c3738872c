/*
 * Forwards messages from the SQL Server manager's backup event to the owning helper's
 * BackupSetEvent. Each callback uses the event's toString as the message and builds a
 * BackupLogInfo with an empty path and code -1. Info messages go to the info, backup and
 * server-info logs, while warnings and errors go only to their own level and the backup log. The
 * helper registers this listener on its SQLServerBackupEvent only while runBackup runs.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;

class SqlServerInfoListener
    extends SQLServerBackupEvent.Adapter
{
  private final SqlServerBackupHelper owner;

  SqlServerInfoListener(SqlServerBackupHelper owner) {
    this.owner = owner;
  }

  @Override
  public void doInfo(ListenerEvent utiEv) {
    SqlServerBackupHelper.getBackupEvent(owner).fireLogInfoEvent(utiEv.toString());
    BackupLogInfo infoEvent = new BackupLogInfo();
    infoEvent.message = (utiEv.toString());
    infoEvent.path = ("");
    infoEvent.code = (-1);
    SqlServerBackupHelper.getBackupEvent(owner).fireLogBackupEvent(infoEvent);
    SqlServerBackupHelper.getBackupEvent(owner).fireLogServerInfoEvent(utiEv.toString());
  }

  @Override
  public void doWarn(ListenerEvent utiEv) {
    SqlServerBackupHelper.getBackupEvent(owner).fireLogWarnEvent(utiEv.toString());
    BackupLogInfo warnEvent = new BackupLogInfo();
    warnEvent.message = (utiEv.toString());
    warnEvent.path = ("");
    warnEvent.code = (-1);
    SqlServerBackupHelper.getBackupEvent(owner).fireLogBackupEvent(warnEvent);
  }

  @Override
  public void doError(ListenerEvent utiEv) {
    SqlServerBackupHelper.getBackupEvent(owner).fireLogErrorEvent(utiEv.toString());
    BackupLogInfo errorEvent = new BackupLogInfo();
    errorEvent.message = (utiEv.toString());
    errorEvent.path = ("");
    errorEvent.code = (-1);
    SqlServerBackupHelper.getBackupEvent(owner).fireLogBackupEvent(errorEvent);
  }

}
