package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>SystemStateTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the System State backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class SystemStateTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolSystemStateData";
  private static final String uploadDataFolder = "UploadSystemStateData";

  public SystemStateTask(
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
