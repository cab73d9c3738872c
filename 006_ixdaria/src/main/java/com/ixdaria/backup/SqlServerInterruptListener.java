/*
 * Turns stop, cancel, interrupt and abort events on the backup set into the helper's interrupt
 * flag, which also reaches the SQL Server manager. runBackup attaches it only during a backup.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

class SqlServerInterruptListener
    extends com.ixdaria.afc.event.BackupSetAdapter
{
  private final SqlServerBackupHelper owner;

  SqlServerInterruptListener(SqlServerBackupHelper owner) {
    this.owner = owner;
  }

  public void doStop(UtilEventObject utiEv) {
    SqlServerBackupHelper.updateInterrupted(owner, true);
  }

  public void doCancel(UtilEventObject utiEv) {
    SqlServerBackupHelper.updateInterrupted(owner, true);
  }

  public void doInterrupt(UtilEventObject utiEv) {
    SqlServerBackupHelper.updateInterrupted(owner, true);
  }

  public void doAbort(UtilEventObject utiEv) {
    SqlServerBackupHelper.updateInterrupted(owner, true);
  }
}
