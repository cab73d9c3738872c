/*
 * Remote change-file backup for SQL Server sets that enables deletion only for the "DATABASE"
 * backup type. Building one also builds a SQLServerBackupManager on the same event, so the SQL
 * Server exceptions that manager's constructor declares can stop construction.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

public class MSSQLDatabaseFileBackup
  extends BackupSetChangeFile
{
  private String backupType;
  private SQLServerBackupManager sqlHelper;

  public MSSQLDatabaseFileBackup(BackupContext context, BackupSet argBSet, RemoteBdb argRemoteBdb, BackupSetEvent argEvent, String backupType, SQLServerRpcFileClasses argFileClasses)
    throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary
  {
    super(context, argBSet, argRemoteBdb, argEvent, false, argFileClasses);
    this.backupType = backupType;
    // Runs after the superclass constructor, so a SQL Server failure here surfaces only after the
    // superclass has been set up.
    this.sqlHelper = new SQLServerBackupManager(argEvent);
  }

  /**
   * "DIFFERENTIAL", "LOG", "COPY" or null give false.
   */
  protected boolean isDeletionEnabled()
  {
    return "DATABASE".equals(backupType);
  }
}
