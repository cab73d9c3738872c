package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>SqlServerTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the Microsoft SQL Server backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class SqlServerTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolMSSQLData";
  private static final String uploadDataFolder = "UploadMSSQLData";

  public SqlServerTask(
    BackupContext project,
    BackupSet backupSet,
    EventLog eventLog,
    ProfileLoader profileLoader) {
    super(project, backupSet, eventLog, profileLoader);
  }

  public final String getSpoolTarget() {
    return spoolDataFolder;
  }

  public final String getUploadTarget() {
    return uploadDataFolder;
  }
}
