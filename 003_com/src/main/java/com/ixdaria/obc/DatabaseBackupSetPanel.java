/*
 * Backup parameters that turn on delete tracking only when the backup type is exactly DATABASE.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSetPanel extends BackupParams
{
  private String backupType;

  public DatabaseBackupSetPanel(BackupSet backupSet, BackupSetEvent evtSrc, String backupType)
    throws BackupException
  {
    super(backupSet, evtSrc);
    this.backupType = backupType;
  }

  protected final boolean shouldTrackDeletes()
  {
    // The literal is the receiver, so a null backupType returns false instead of throwing.
    return "DATABASE".equals(this.backupType);
  }
}
