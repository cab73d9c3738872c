/*
 * Local change-file handler for SQL Server backup sets that differs from its superclass only in
 * when deletions are checked. The constructor stores its bSetPath argument as the backup type. It
 * passes suppressError to the superclass ahead of isFullPath.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SqlServerCopyableFile
    extends BackupSetChangeFileLocal
{
  private String backupType;

  public SqlServerCopyableFile(AppContext context, BackupSet backupSet, LocalBackupBdb backupBdb,
                               BackupSetEvent backupEvent, String bSetPath, boolean isFullPath,
                               boolean suppressError, FileBackupJob backupJob)
      throws IOException, ParserConfigurationException, SAXException
  {
    super(context, backupSet, backupBdb, backupEvent, suppressError, isFullPath, backupJob);
    this.backupType = bSetPath;
  }

  /**
   * Deletion checking is on only for the DATABASE and COPY types; DIFFERENTIAL, LOG or a null type
   * turns it off.
   */
  protected boolean isCheckingDeletes()
  {
    return ("DATABASE".equals(backupType) || "COPY".equals(backupType));
  }
}
