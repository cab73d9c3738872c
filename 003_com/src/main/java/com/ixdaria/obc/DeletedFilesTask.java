/*
 * Uploader variant that logs a deleted-file processing step for the backup set's image backup path
 * and then calls MswinSystemBackup.isDestinationEmpty, but only when deletion is enabled and the
 * set is a database type.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

public class DeletedFilesTask extends Uploader {
  public DeletedFilesTask(BackupContext context, BackupSet backupSet, String source, String target, BackupSetEvent setEvent, boolean flag, boolean secondFlag, String label, boolean thirdFlag) {
    super(context, backupSet, source, target, setEvent, flag, secondFlag, label, thirdFlag, null);
  }
  
  protected final void processDeletedFiles(String path) {
    String backupPath = MswinSystemBackup.buildImageBackupPath(this.backupSet.getBackupPath());
    // Both conditions must hold; otherwise nothing is logged or checked.
    if (this.backupSet.isDeleteEnabled() && isDatabaseType()) {
      String processMessage = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("BS_DELETED_FILE_PROCESS"));
      String infoMessage = res.getMessage("BS_GENERAL_MSG", processMessage, backupPath);
      // The local-copy prefix is applied after infoMessage was built, so only the backup log event
      // below carries it, not the info log line.
      if (this.localCopy)
        processMessage = res.getMessage("BS_GENERAL_MSG", res.getMessage("BS_LOCAL_COPY"), processMessage); 
      this.event.fireLogInfoEvent(infoMessage);
      BackupLogEvent backupLogEvent = new BackupLogEvent();
      backupLogEvent.key = processMessage;
      backupLogEvent.value = backupPath;
      backupLogEvent.index = -1;
      this.event.fireLogBackupEvent(backupLogEvent);
      MswinSystemBackup.isDestinationEmpty(this.backupSet, this.event);
    } 
  }
}
