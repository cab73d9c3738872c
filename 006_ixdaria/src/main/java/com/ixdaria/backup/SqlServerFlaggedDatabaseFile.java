/*
 * Local change-file handler for SQL Server backup sets that checks deletions only for full
 * DATABASE backups. The constructor builds a SqlServerBackupHelper on the same event, so it can
 * fail with the helper's not-installed or library-load exceptions. Its BackupSet parameter is
 * named bSetPath. It passes isPartialCatalog to the superclass ahead of isStale, the opposite of
 * their order here.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SqlServerFlaggedDatabaseFile
    extends BackupSetChangeFileLocal
{
  private SqlServerBackupHelper sqlHelper;

  private String backupType;

  public SqlServerFlaggedDatabaseFile(AppContext appContext, BackupSet bSetPath, LocalBackupBdb localBackupBdb,
                                      BackupSetEvent be, String backupType, boolean isStale,
                                      boolean isPartialCatalog,
                                      FileBackupJob mlRequestGenerator)
      throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
      IOException, ParserConfigurationException, SAXException
  {
    super(appContext, bSetPath, localBackupBdb, be, isPartialCatalog, isStale, mlRequestGenerator);
    this.backupType = backupType;
    sqlHelper = new SqlServerBackupHelper(be);
  }

  /**
   * DIFFERENTIAL, LOG or a null type turns the check off.
   */
  protected boolean isCheckingDeletes()
  {
    return "DATABASE".equals(backupType);
  }
}
