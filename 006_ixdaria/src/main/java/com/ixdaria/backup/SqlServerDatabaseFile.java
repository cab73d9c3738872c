/*
 * Remote change-file handler for SQL Server backup sets that checks deletions only for full
 * DATABASE backups. The constructor stores catalogPath as the backup type and builds a
 * SqlServerBackupHelper on the same event. Construction can therefore fail with the helper's
 * not-installed or library-load exceptions.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SqlServerDatabaseFile
    extends BackupSetChangeFile
{
  private SqlServerBackupHelper sqlHelper;

  private String backupType;

  public SqlServerDatabaseFile(AppContext context, BackupSet currentValue, RemoteBdb remoteBdb,
                               BackupSetEvent be, String catalogPath,
                               SqlServerReflectiveLoader requestGenerator)
      throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
      IOException, ParserConfigurationException, SAXException
  {
    super(context, currentValue, remoteBdb, be, false, requestGenerator);
    this.backupType = catalogPath;
    sqlHelper = new SqlServerBackupHelper(be);
  }

  /**
   * Any other type, including DIFFERENTIAL, LOG or null, leaves deletions unchecked.
   */
  protected boolean isCheckingDeletes()
  {
    return "DATABASE".equals(backupType);
  }
}
