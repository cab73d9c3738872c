/*
 * Routes the log events of an Oracle backup job to that job's logger, its backupSetEvent, its
 * dispatcher and its monitor. Info, warning, error, pause, resume and skip events are dropped
 * unless the job is running. Warnings and errors also fire backup log events and server events.
 * They share the dispatcher's completionStatus, where error outranks warning. Pause, resume and
 * skip each send a notifier built from the destination and the backup set. The onFile handlers
 * stop the job, and the rest hand the event to the monitor when one exists.
 */
package com.ixdaria.obc;

/**
 * Log handler that forwards the log events of a backup job to its logger, monitor and server.
 */
class BackupLogListener16 extends AbstractLogListener
{
  /**
   * All state read or changed by the handlers belongs to this job and is reached through static
   * accessors of OracleBackupJob.
   */
  private final OracleBackupJob owner;

  /**
   * Constructor method of the class.
   * 
   * @param owner backup job receiving the log events.
   */
  BackupLogListener16(OracleBackupJob owner)
  {
    this.owner = owner;
  }

  public final void doLogInfo(LogEvent log)
  {
    // Returning here means nothing is logged or forwarded while the job is not running.
    if (!OracleBackupJob.isRunning(owner))
      return;

    OracleBackupJob.getLogger(owner).logInfo(log.toString());
  }

  public final void doLogWarn(LogEvent log)
  {
    if (!OracleBackupJob.isRunning(owner))
      return;

    OracleBackupJob.getLogger(owner).logWarn(log.toString());

    // The warning text travels as the key of a BackupLogEvent with an empty value and index -1.
    BackupLogEvent wLog = new BackupLogEvent();
    wLog.key = log.toString();
    wLog.value = "";
    wLog.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(wLog);

    // A status already set to BS_STOP_SUCCESS_WITH_ERROR by doLogError is kept; any other status
    // is raised to BS_STOP_SUCCESS_WITH_WARNING.
    if (!OracleBackupJob.getDispatcher(owner).completionStatus.equals(
        "BS_STOP_SUCCESS_WITH_ERROR"))
    {
      OracleBackupJob.getDispatcher(owner).completionStatus = "BS_STOP_SUCCESS_WITH_WARNING";
    }
    owner.backupSetEvent.fireLogServerWarnEvent(log.toString());
  }

  public final void doLogError(LogEvent log)
  {
    if (!OracleBackupJob.isRunning(owner))
      return;

    String errStr = null;
    Object errObj = log.getPayload();
    // When the payload is an Exception, its message replaces the event text. For example, a
    // payload exception with message "disk full" makes "disk full" the logged, fired and server
    // text.
    if (errObj instanceof Exception)
    {
      Exception e = (Exception) errObj;
      errStr = e.getMessage();
    }
    else
    {
      errStr = log.toString();
    }

    OracleBackupJob.getLogger(owner).logError(errStr);

    BackupLogEvent eLog = new BackupLogEvent();
    eLog.key = errStr;
    eLog.value = "";
    eLog.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(eLog);

    owner.backupSetEvent.fireLogServerErrorEvent(errStr);
    // This is set unconditionally and last, so it overwrites any earlier warning status.
    OracleBackupJob.getDispatcher(owner).completionStatus = "BS_STOP_SUCCESS_WITH_ERROR";
  }

  public final void onJobPause(LogEvent log)
  {
    if (!OracleBackupJob.isRunning(owner))
      return;

    BackupDestination dest = owner.context.getBackupDestination();
    String destName = dest.getDestinationName();
    String destPath = dest.getDestinationPath();
    String pausedStr = log.toString();

    // The pause text goes out through an error notifier, while resume uses a warning notifier and
    // skip uses an info notifier; all three take the same destination name, path, set id and job.
    new ErrorNotifier(
        destName,
        destPath,
        OracleBackupJob.getBackupSet(owner).getId(),
        OracleBackupJob.getBackupJob(owner),
        pausedStr,
        owner.context).sendError(owner.backupSetEvent);
  }

  public final void onJobResume(LogEvent log)
  {
    if (!OracleBackupJob.isRunning(owner))
      return;

    BackupDestination dest = owner.context.getBackupDestination();
    String destName = dest.getDestinationName();
    String destPath = dest.getDestinationPath();
    String resumeStr = log.toString();

    new WarningNotifier(
        destName,
        destPath,
        OracleBackupJob.getBackupSet(owner).getId(),
        OracleBackupJob.getBackupJob(owner),
        resumeStr,
        owner.context).sendWarning(owner.backupSetEvent);

    // A resume counts as a warning for the final status, following the same rule as doLogWarn.
    if (!OracleBackupJob.getDispatcher(owner).completionStatus.equals(
        "BS_STOP_SUCCESS_WITH_ERROR"))
    {
      OracleBackupJob.getDispatcher(owner).completionStatus = "BS_STOP_SUCCESS_WITH_WARNING";
    }
  }

  public final void onJobSkip(LogEvent log)
  {
    if (!OracleBackupJob.isRunning(owner))
      return;

    BackupDestination dest = owner.context.getBackupDestination();
    String destName = dest.getDestinationName();
    String destPath = dest.getDestinationPath();
    String info = log.toString();

    new InfoNotifier(
        destName,
        destPath,
        OracleBackupJob.getBackupSet(owner).getId(),
        OracleBackupJob.getBackupJob(owner),
        info,
        owner.context).sendInfo(owner.backupSetEvent);
  }

  public final void onFileStart(LogEvent log)
  {
    // Each of the four onFile handlers runs the same steps without checking isRunning: it wakes
    // the sleeper, records a stop status if a dispatcher exists, and marks the job cancelled.
    OracleBackupJob.getSleeper(owner).wakeUp();
    if (OracleBackupJob.getDispatcher(owner) != null)
    {
      // Only this handler formats the event text into its stop status; the other three set a fixed
      // key.
      OracleBackupJob.getDispatcher(owner).setStopStatus(owner.messages.getMessage(
          "BS_STOP_BY_SYSTEM_ERROR", log.toString()));
    }
    OracleBackupJob.setCancelled(owner, true);
  }

  public final void onFileEnd(LogEvent log)
  {
    OracleBackupJob.getSleeper(owner).wakeUp();
    if (OracleBackupJob.getDispatcher(owner) != null)
    {
      OracleBackupJob.getDispatcher(owner).setStopStatus("BS_STOP_BY_USER");
    }
    OracleBackupJob.setCancelled(owner, true);
  }

  public final void onFileSkip(LogEvent log)
  {
    OracleBackupJob.getSleeper(owner).wakeUp();
    if (OracleBackupJob.getDispatcher(owner) != null)
    {
      OracleBackupJob.getDispatcher(owner).setStopStatus("BS_STOP_BY_QUOTA_EXCEEDED");
    }
    OracleBackupJob.setCancelled(owner, true);
  }

  public final void onFileError(LogEvent log)
  {
    OracleBackupJob.getSleeper(owner).wakeUp();
    if (OracleBackupJob.getDispatcher(owner) != null)
    {
      OracleBackupJob.getDispatcher(owner).setStopStatus("BS_STOP_BY_SCHEDULER");
    }
    OracleBackupJob.setCancelled(owner, true);
  }

  public final void onTimeout(LogEvent log)
  {
    // With no monitor the event is ignored; otherwise the event text is passed on as the path
    // argument.
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      String path = log.toString();
      OracleBackupJob.getMonitor(owner).handleTimeout(path);
    }
  }

  public final void onProgress(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      String path = log.toString();
      OracleBackupJob.getMonitor(owner).handleProgress(path);
    }
  }

  public final void onLimit(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      String path = log.toString();
      OracleBackupJob.getMonitor(owner).handleLimit(path);
    }
  }

  public final void onQuota(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      String path = log.toString();
      OracleBackupJob.getMonitor(owner).handleQuota(path);
    }
  }

  public final void onSnapshot(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      String path = log.toString();
      OracleBackupJob.getMonitor(owner).handleSnapshot(path);
    }
  }

  public final void onMerge(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      // The payload must be a FileEvent, otherwise the cast throws. The same holds for split,
      // rename, move and copy, which pass node, path and size to the matching monitor method.
      FileEvent fLog = (FileEvent) log.getPayload();
      BackupFile node = fLog.getNode();
      String path = fLog.getPath();
      long fileSize = fLog.getSize();

      OracleBackupJob.getMonitor(owner).handleMerge(node, path, fileSize);
    }
  }
  
  public final void onSplit(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      FileEvent fLog = (FileEvent) log.getPayload();
      BackupFile node = fLog.getNode();
      String path = fLog.getPath();
      long fileSize = fLog.getSize();

      OracleBackupJob.getMonitor(owner).handleSplit(node, path, fileSize);
    }
  }

  public final void onRename(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      FileEvent fLog = (FileEvent) log.getPayload();
      BackupFile node = fLog.getNode();
      String path = fLog.getPath();
      long fileSize = fLog.getSize();

      OracleBackupJob.getMonitor(owner).handleRename(node, path, fileSize);
    }
  }

  public final void onMove(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      FileEvent fLog = (FileEvent) log.getPayload();
      BackupFile node = fLog.getNode();
      String path = fLog.getPath();
      long fileSize = fLog.getSize();

      OracleBackupJob.getMonitor(owner).handleMove(node, path, fileSize);
    }
  }

  public final void onCopy(LogEvent log)
  {
    if (OracleBackupJob.getMonitor(owner) != null)
    {
      FileEvent fLog = (FileEvent) log.getPayload();
      BackupFile node = fLog.getNode();
      String path = fLog.getPath();
      long fileSize = fLog.getSize();

      OracleBackupJob.getMonitor(owner).handleCopy(node, path, fileSize);
    }
  }
}
