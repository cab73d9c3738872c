package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.BackupSet;

/**
 * <b>ExchangeTask</b> extends the <code>DbBackupSetScheduler</code> abstract class to
 * run the Microsoft Exchange Server backup sets of the profile.
 *
 * @see DbBackupSetScheduler
 * @see LotusDominoTask
 */
public class ExchangeTask
  extends DbBackupSetScheduler {

  private static final String spoolDataFolder = "SpoolMSExchangeData";
  private static final String uploadDataFolder = "UploadMSExchangeData";

  public ExchangeTask(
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
