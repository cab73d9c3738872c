package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>LotusNotesTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the Lotus Notes backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class LotusNotesTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolLotusNotesData";
  private static final String uploadDataFolder = "UploadLotusNotesData";

  public LotusNotesTask(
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
