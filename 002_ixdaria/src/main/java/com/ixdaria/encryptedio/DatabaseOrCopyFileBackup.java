/*
 * Remote change-file backup whose isDeletionEnabled returns true only when the stored backup type
 * is "DATABASE" or "COPY". The constructor passes false as the superclass's fifth argument and
 * keeps the type string for that check.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

public class DatabaseOrCopyFileBackup
  extends BackupSetChangeFile
{
  private String backupType;

  public DatabaseOrCopyFileBackup(BackupContext context, BackupSet argBSet, RemoteBdb argRemoteBdb, BackupSetEvent argEvent, String backupType, ExchangeRpcFileClasses argFileClasses)
  {
    super(context, argBSet, argRemoteBdb, argEvent, false, argFileClasses);
    this.backupType = backupType;
  }

  protected boolean isDeletionEnabled()
  {
    // Calling equals on the literals means a null backupType gives false instead of throwing.
    if (("DATABASE".equals(backupType)) || ("COPY".equals(backupType)))
    {
      return true;
    }

    return false;
  }
}
