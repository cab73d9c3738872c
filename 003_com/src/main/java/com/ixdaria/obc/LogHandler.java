/*
 * Turns log events raised during a backup job into output for its owning BackupTask3. That output
 * goes to lines in the owner's log writer when one exists, events on the owner's eventManager, and
 * callbacks on the owner's job listener when one exists. Warnings and errors are both written and
 * fired, and errors also set the job status to "error". File events only mark progress as changed.
 */
package com.ixdaria.obc;

class LogHandler extends AbstractLogListener {

   private final BackupTask3 owner;

   LogHandler(BackupTask3 owner) {
      this.owner = owner;
   }
   
   public final void doLogInfo(LogEvent logEvent) {
      if (BackupTask3.getLogWriter(owner) != null)
         BackupTask3.getLogWriter(owner).logInfo(logEvent.toString());
   }


   /**
    * A warning goes to the backup log as a KeyValueEntry keyed by the message text with an empty
    * value, and separately as a server warning event. Both events fire even when no log writer is
    * set.
    */
   public final void doLogWarn(LogEvent logEvent) {
      if (BackupTask3.getLogWriter(owner) != null)
         BackupTask3.getLogWriter(owner).logWarn(logEvent.toString());

      KeyValueEntry entry = new KeyValueEntry();
      entry.key = logEvent.toString();
      entry.value = "";
      entry.index = -1;

      owner.eventManager.fireLogBackupEvent(entry);
      owner.eventManager.fireLogServerWarnEvent(logEvent.toString());
   }


   /**
    * The message is the exception payload's getMessage, which can be null for an exception built
    * without one; otherwise it is the event's text. That single string is logged, fired and
    * reported.
    */
   public final void doLogError(LogEvent logEvent) {
      String errmsg = null;
      Object payload = logEvent.getPayload();
      if (payload instanceof Exception)
         errmsg = ((Exception) payload).getMessage();
      else
         errmsg = logEvent.toString();

      if (BackupTask3.getLogWriter(owner) != null)
         BackupTask3.getLogWriter(owner).logError(errmsg);

      KeyValueEntry entry = new KeyValueEntry();
      entry.key = errmsg;
      entry.value = "";
      entry.index = -1;

      owner.eventManager.fireLogBackupEvent(entry);
      owner.eventManager.fireLogServerErrorEvent(errmsg);
      
      // Only errors mark the job as "error"; warnings leave the status untouched.
      owner.setJobStatus(BackupTask3.getJobName(owner), "error");
   }


   /**
    * A pause is reported to the server as an info file, a resume as a warning file that also sets
    * the status to "warning", and a skip as an error file without a status change. All three carry
    * the host, login name, backup-set id, job id and event text.
    */
   public final void onJobPause(LogEvent logEvent) {
      ServerInfo servInfo = owner.context.getServerInfo();
      LogInfoFile2 errFile = new LogInfoFile2(servInfo.getHost(), servInfo.getLoginName(),
               BackupTask3.getBackupSet(owner).getBackupSetId(), BackupTask3.getJobId(owner), logEvent.toString(),
               owner.context);
      errFile.sendInfo(owner.eventManager);
   }


   public final void onJobResume(LogEvent logEvent) {
      ServerInfo servInfo = owner.context.getServerInfo();
      WarnLogFile2 errFile = new WarnLogFile2(servInfo.getHost(), servInfo.getLoginName(),
         BackupTask3.getBackupSet(owner).getBackupSetId(), BackupTask3.getJobId(owner), logEvent.toString(),
         owner.context);
      errFile.sendWarning(owner.eventManager);
      owner.setJobStatus(BackupTask3.getJobName(owner), "warning");
   }


   public final void onJobSkip(LogEvent logEvent) {
      ServerInfo servInfo = owner.context.getServerInfo();
      LogErrorPath errFile = new LogErrorPath(servInfo.getHost(), servInfo.getLoginName(),
                                    BackupTask3.getBackupSet(owner).getBackupSetId(), BackupTask3.getJobId(owner), logEvent.toString(),
                                    owner.context);
      errFile.sendError(owner.eventManager);
   }


   /**
    * File start, end, skip and error events only raise the owner's progress flag, without logging
    * the file.
    */
   public final void onFileStart(LogEvent logEvent) {
      BackupTask3.setProgressChanged(owner, true);
   }


   public final void onFileEnd(LogEvent logEvent) {
      BackupTask3.setProgressChanged(owner, true);
   }


   public final void onFileSkip(LogEvent logEvent) {
      BackupTask3.setProgressChanged(owner, true);
   }


   public final void onFileError(LogEvent logEvent) {
      BackupTask3.setProgressChanged(owner, true);
   }

   
   /**
    * The timeout, progress, limit, quota and snapshot handlers each pass only the event text to
    * the job listener, and do nothing when no listener is set.
    */
   public final void onTimeout(LogEvent logEvent) {
      if (BackupTask3.getJobListener(owner) != null)
      {
         String logMessage = logEvent.toString();
         BackupTask3.getJobListener(owner).onTimeout(logMessage);
      }
   }

   
   public final void onProgress(LogEvent logEvent) {
      if (BackupTask3.getJobListener(owner) != null)
      {
         String logMessage = logEvent.toString();
         BackupTask3.getJobListener(owner).onProgress(logMessage);
      }
   }

   
   public final void onLimit(LogEvent logEvent) {
      if (BackupTask3.getJobListener(owner) != null)
      {
         String logMessage = logEvent.toString();
         BackupTask3.getJobListener(owner).onLimit(logMessage);
      }
   }

   
   public final void onQuota(LogEvent logEvent) {
      if (BackupTask3.getJobListener(owner) != null)
      {
         String logMessage = logEvent.toString();
         BackupTask3.getJobListener(owner).onQuota(logMessage);
      }
   }

   
   public final void onSnapshot(LogEvent logEvent) {
      if (BackupTask3.getJobListener(owner) != null)
      {
         String logMessage = logEvent.toString();
         BackupTask3.getJobListener(owner).onSnapshot(logMessage);
      }
   }
}
