/*
 * Runnable that downloads the remote file list for a SystemStateBackupCmd and retries until it
 * succeeds, is cancelled or reaches a deadline. It announces the start through the command's
 * broadcaster. Each attempt builds a fresh GetFileListRemoteTask, sends it through a
 * BlockRequestSender, unzips the reply and loads it into the command's remote tree, then marks the
 * remote side ready. A failed attempt logs a retry message, sleeps and doubles the delay, and
 * running out of time fires an interrupted-by-system event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteDownloadTask implements Runnable {
  RemoteDownloadTask(SystemStateBackupCmd command) {
    this.task = command;
  }
  
  public final void run() {
    long totalWaited = 0L;
    long retryDelay = 5000L;
    // The deadline is 60 seconds ahead (60000 ms) in debug mode and six hours ahead (21600000 ms)
    // otherwise.
    long deadline = BackupTask.debugEnabled ? (System.currentTimeMillis() + 60000L) : (System.currentTimeMillis() + 21600000L);
    String startMessage = ((SystemStateBackupCmd)this.task).messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
    ((SystemStateBackupCmd)this.task).broadcaster.fireLogInfoEvent(startMessage);
    BackupLogEvent backupLogEvent = new BackupLogEvent();
    backupLogEvent.key = startMessage;
    backupLogEvent.value = "";
    backupLogEvent.index = -1;
    ((SystemStateBackupCmd)this.task).broadcaster.fireLogBackupEvent(backupLogEvent);
    ((SystemStateBackupCmd)this.task).broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, backupLogEvent.key, 0, 0L));
    if (SystemStateBackupCmd.isCancelled(this.task))
      return; 
    // The deadline is checked only here, so a sleep that starts just before it can run past it by
    // up to one retry delay.
    while (System.currentTimeMillis() <= deadline) {
      if (SystemStateBackupCmd.isCancelled(this.task))
        return; 
      try {
        UserProfile userProfile = this.task.context.getBackupSet();
        String serverAddress = userProfile.getServerAddress();
        String userName = userProfile.getUserName();
        // The request is rebuilt on every attempt from the current backup set, backup date and
        // statistics summary.
        GetFileListRemoteTask getFileListRemoteTask = new GetFileListRemoteTask(serverAddress, userName, SystemStateBackupCmd.getBackupSet(this.task).getPath(), SystemStateBackupCmd.getBackupDate(this.task), SystemStateBackupCmd.getStatistics(this.task).getSummary(), this.task.context);
        BlockRequestSender blockRequestSender = new BlockRequestSender(getFileListRemoteTask, ((SystemStateBackupCmd)this.task).broadcaster);
        InputStream inputStream = blockRequestSender.getBlockStream();
        inputStream = new TolerantGZIPInputStream(inputStream);
        try {
          SystemStateBackupCmd.getRemoteTree(this.task).loadFromStream(inputStream);
          // Reached only after loadFromStream returns without throwing.
          SystemStateBackupCmd.setRemoteReady(this.task, true);
          String completeMessage = ((SystemStateBackupCmd)this.task).messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", ((SystemStateBackupCmd)this.task).messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), ((SystemStateBackupCmd)this.task).messages.getMessage("BS_COMPLETE"));
          ((SystemStateBackupCmd)this.task).broadcaster.fireLogInfoEvent(completeMessage);
          backupLogEvent.key = completeMessage;
          backupLogEvent.value = "";
          backupLogEvent.index = -1;
          ((SystemStateBackupCmd)this.task).broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, backupLogEvent.key, 0, 0L));
          ((SystemStateBackupCmd)this.task).broadcaster.fireLogBackupEvent(backupLogEvent);
        } finally {
          if (inputStream != null)
            inputStream.close(); 
        } 
        // Success ends the task after the finally block closes the stream. An exception from close
        // skips this return and sends control to the retry handlers instead.
        return;
      } catch (SAXException saxException) {
        // A parse failure waits and backs off. Any other exception also waits and backs off
        // before the loop tries again.
        if (!SystemStateBackupCmd.isCancelled(this.task)) {
          backupLogEvent.key = ((SystemStateBackupCmd)this.task).messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryDelay / 1000L));
          backupLogEvent.value = "";
          backupLogEvent.index = -1;
          ((SystemStateBackupCmd)this.task).broadcaster.fireLogBackupEvent(backupLogEvent);
          SystemStateBackupCmd.getSleeper(this.task).sleep(retryDelay);
          totalWaited += retryDelay;
          // double the retry delay up to a five minute cap
          if (retryDelay != 300000L) {
            // Starting at 5000 ms, the delays run 5, 10, 20, 40, 80 and 160 seconds; the next
            // value, 320, is clamped to 300, and the delay stays at 300 from then on.
            retryDelay *= 2L;
            if (retryDelay > 300000L)
              retryDelay = 300000L; 
          } 
        } 
      } catch (Exception exception) {
        if (!SystemStateBackupCmd.isCancelled(this.task)) {
          backupLogEvent.key = ((SystemStateBackupCmd)this.task).messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryDelay / 1000L));
          backupLogEvent.value = "";
          backupLogEvent.index = -1;
          ((SystemStateBackupCmd)this.task).broadcaster.fireLogBackupEvent(backupLogEvent);
          SystemStateBackupCmd.getSleeper(this.task).sleep(retryDelay);
          totalWaited += retryDelay;
          // Same doubling and five-minute cap as the SAXException branch, written with Math.min.
          retryDelay = Math.min(retryDelay * 2L, 300000L);
        } 
      }
    } 
    // Reached only when the deadline passes; a cancel inside the loop returns earlier, and a
    // cancel seen here suppresses the event.
    if (!SystemStateBackupCmd.isCancelled(this.task))
      ((SystemStateBackupCmd)this.task).broadcaster.fireInterruptedBySystemEvent(((SystemStateBackupCmd)this.task).messages.getMessage("GET_REMOTE_LIST_ERROR")); 
  }
  
  private final SystemStateBackupCmd task;
}
