/*
 * Local change-file backup for SQL Server sets that enables deletion only for the "DATABASE" type.
 * The constructor forwards the flags in swapped order along with the local task, then creates a
 * SQLServerBackupManager on the same event, whose declared SQL Server exceptions propagate to the
 * caller.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

public class MSSQLDatabaseFlaggedFileBackup
  extends BackupSetChangeFileLocal
{
  private String backupType;
  private SQLServerBackupManager sqlHelper;

  public MSSQLDatabaseFlaggedFileBackup(BackupContext context, BackupSet argBSet, LocalBdbRebuildTask fileTree, BackupSetEvent argEvent, String backupType, boolean argFirstOption, boolean argSecondOption, BackupToLocalTask localTask)
    throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
  {
    // argSecondOption is passed before argFirstOption, following the superclass's parameter order,
    // not this constructor's.
    super(context, argBSet, fileTree, argEvent, argSecondOption, argFirstOption, localTask);

    this.backupType = backupType;
    this.sqlHelper = new SQLServerBackupManager(argEvent);
  }

  protected boolean isDeletionEnabled()
  {
    // Only the exact, case-sensitive string "DATABASE" enables deletion.
    return "DATABASE".equals(backupType);
  }
}
