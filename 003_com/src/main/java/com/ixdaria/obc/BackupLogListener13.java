/*
 * Routes log events raised during a backup job to that job's logger, its event source and, when
 * one is set, its report generator or extra logger. Info goes only to the job logger. Warnings and
 * errors are also wrapped in a BackupLogEvent with an empty detail and code -1, fired through
 * backupJob.eventSource, and recorded as the report status. Two handlers request the job to stop
 * and set a stop status. The rest forward to the extra logger and do nothing when it is null.
 */
package com.ixdaria.obc;

class BackupLogListener13 extends AbstractLogListener
{
  /**
   * The job whose logger, event source, report generator and stop flag every handler acts on; it
   * is final, so one listener serves exactly one job.
   */
  private final BackupSetJob3 backupJob;

  BackupLogListener13(BackupSetJob3 job)
  {
    this.backupJob = job;
  }

  public final void doLogInfo(LogEvent evt)
  {
    BackupSetJob3.getJobLogger(this.backupJob).logInfo(evt.toString());
  }

  public final void doLogWarn(LogEvent evt)
  {
    BackupSetJob3.getJobLogger(this.backupJob).logWarn(evt.toString());

    BackupLogEvent logEvent = new BackupLogEvent();
    logEvent.message = evt.toString();
    logEvent.detail = "";
    logEvent.code = -1;

    this.backupJob.eventSource.fireLogBackupEvent(logEvent);
    // The report generator is optional; without one the warning is still logged and fired, and
    // only the status is not recorded.
    if (BackupSetJob3.getReportGenerator(this.backupJob) != null)
      BackupSetJob3.getReportGenerator(this.backupJob).setStatus("BS_STOP_SUCCESS_WITH_WARNING");
  }

  public final void doLogError(LogEvent evt)
  {
    // For an Exception payload the text is its getMessage(), so an exception without a message
    // passes null to the logger and the event; any other payload falls back to evt.toString().
    Object obj = evt.getPayload();
    String msg;
    if ((obj instanceof Exception)) {
      msg = ((Exception)obj).getMessage();
    } else {
      msg = evt.toString();
    }

    BackupSetJob3.getJobLogger(this.backupJob).logError(msg);

    BackupLogEvent logEvent = new BackupLogEvent();
    logEvent.message = msg;
    logEvent.detail = "";
    logEvent.code = -1;

    this.backupJob.eventSource.fireLogBackupEvent(logEvent);
    if (BackupSetJob3.getReportGenerator(this.backupJob) != null)
      BackupSetJob3.getReportGenerator(this.backupJob).setStatus("BS_STOP_SUCCESS_WITH_ERROR");
  }

  public final void onFileStart(LogEvent evt)
  {
    // The stop flag is set first, so the stop request stands even when there is no report
    // generator to record the reason.
    BackupSetJob3.setStopRequested(this.backupJob, true);
    if (BackupSetJob3.getReportGenerator(this.backupJob) != null)
      BackupSetJob3.getReportGenerator(this.backupJob).setStatus("BS_STOP_BY_SYSTEM_ERROR");
  }

  public final void onFileEnd(LogEvent evt)
  {
    // Same stop request as onFileStart; only the recorded status differs, marking a stop by the
    // user.
    BackupSetJob3.setStopRequested(this.backupJob, true);
    if (BackupSetJob3.getReportGenerator(this.backupJob) != null)
      BackupSetJob3.getReportGenerator(this.backupJob).setStatus("BS_STOP_BY_USER");
  }

  public final void onTimeout(LogEvent evt) {
    // Nothing is recorded when the job has no extra logger; the event's toString() text is passed
    // on as the file name.
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      String fileName = evt.toString();
      BackupSetJob3.getExtraLogger(this.backupJob).logTimeout(fileName);
    }
  }

  public final void onProgress(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      String fileName = evt.toString();
      BackupSetJob3.getExtraLogger(this.backupJob).logProgress(fileName);
    }
  }

  public final void onLimit(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      String fileName = evt.toString();
      BackupSetJob3.getExtraLogger(this.backupJob).logLimit(fileName);
    }
  }

  public final void onQuota(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      String fileName = evt.toString();
      BackupSetJob3.getExtraLogger(this.backupJob).logQuota(fileName);
    }
  }

  public final void onSnapshot(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      String fileName = evt.toString();
      BackupSetJob3.getExtraLogger(this.backupJob).logSnapshot(fileName);
    }
  }

  public final void onMerge(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      // The payload must be a FileEvent, or this cast throws ClassCastException; the event's size
      // is forwarded as the entry count.
      FileEvent fevt = (FileEvent)evt.getPayload();
      BackupFile node = fevt.getNode();
      String path = fevt.getPath();
      long entryCount = fevt.getSize();
      BackupSetJob3.getExtraLogger(this.backupJob).logMerge(node, path, entryCount);
    }
  }

  /**
   * onSplit, onRename, onMove and onCopy repeat onMerge's steps and differ only in the
   * extra-logger method they call.
   */
  public final void onSplit(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      FileEvent fevt = (FileEvent)evt.getPayload();
      BackupFile node = fevt.getNode();
      String path = fevt.getPath();
      long entryCount = fevt.getSize();
      BackupSetJob3.getExtraLogger(this.backupJob).logSplit(node, path, entryCount);
    }
  }

  public final void onRename(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      FileEvent fevt = (FileEvent)evt.getPayload();
      BackupFile node = fevt.getNode();
      String path = fevt.getPath();
      long entryCount = fevt.getSize();
      BackupSetJob3.getExtraLogger(this.backupJob).logRename(node, path, entryCount);
    }
  }

  public final void onMove(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      FileEvent fevt = (FileEvent)evt.getPayload();
      BackupFile node = fevt.getNode();
      String path = fevt.getPath();
      long entryCount = fevt.getSize();
      BackupSetJob3.getExtraLogger(this.backupJob).logMove(node, path, entryCount);
    }
  }

  public final void onCopy(LogEvent evt) {
    if (BackupSetJob3.getExtraLogger(this.backupJob) != null) {
      FileEvent fevt = (FileEvent)evt.getPayload();
      BackupFile node = fevt.getNode();
      String path = fevt.getPath();
      long entryCount = fevt.getSize();
      BackupSetJob3.getExtraLogger(this.backupJob).logCopy(node, path, entryCount);
    }
  }

}
