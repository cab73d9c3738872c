package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>OracleTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the Oracle backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class OracleTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolOracleDBData";
  private static final String uploadDataFolder = "UploadOracleDBData";

  public OracleTask(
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
