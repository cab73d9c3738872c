package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>MySqlTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the MySQL backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class MySqlTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolMySQLData";
  private static final String uploadDataFolder = "UploadMySQLData";

  public MySqlTask(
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
