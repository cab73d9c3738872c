package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>LotusDominoTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the Lotus Domino backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see SchedulerTask
 * @see ProfileLoader
 * @see EventLog
 */
public class LotusDominoTask 
  extends DbBackupSetScheduler {

  /**
   * trim() drops the leading space, so the stored values are "SpoolLotusDominoData" and
   * "UploadLotusDominoData".
   */
  private static final String spoolDataFolder
    = " SpoolLotusDominoData".trim();
  private static final String uploadDataFolder
    = " UploadLotusDominoData".trim();

  /**
	 * Creates a new <code>LotusDominoTask</code> instance.
	 *
	 * @param project project information of associated with this task.
	 * @param backupSet backup set associated with this task.
	 * @param eventLog event log of the scheduler task instance.For
	 * more information. refer to <code>EventLog</code>.
	 * @param profileLoader profile loader of the associated
	 * scheduler. For more information. refer to
	 * <code>ProfileLoader</code>.
	 */  
  public LotusDominoTask(
    BackupContext project, 
    BackupSet backupSet,
    EventLog eventLog, 
    ProfileLoader profileLoader) {
    // Only forwards to DbBackupSetScheduler. The Domino-specific part is the folder names that the
    // two getters return.
    super(project, backupSet, eventLog, profileLoader);
  }

  public final String getSpoolTarget() {
    return spoolDataFolder;
  }

  public final String getUploadTarget() {
    return uploadDataFolder;
  }
}
