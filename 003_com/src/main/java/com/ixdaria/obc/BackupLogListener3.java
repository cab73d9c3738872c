/*
 * Receives job log events and passes each one to the owning CdpSetHandler's logger and event
 * dispatcher, reached through static accessors on that handler. When DebugLog.debugEnabled is set,
 * text sent to the logger is prefixed with the job id in square brackets. Warning and error events
 * can also change the job's status code, and several handlers cancel the handler's primary and
 * secondary tasks and mark it stopped. Pause, resume and skip events build a log request from the
 * server login, the backup set ID and the job id, then send it through the event dispatcher.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.DebugLog;
import java.io.File;

class BackupLogListener3 extends AbstractLogListener
{
  private final CdpSetHandler owner;
  
  BackupLogListener3(CdpSetHandler paramCdpSetHandler)
  {
    this.owner = paramCdpSetHandler;
  }
  
  /**
   * Example: with debugging on and job id J1, an event whose text is "done" is logged as "[J1]
   * done"; with debugging off it is logged as just "done".
   */
  public final void onJobStop(PayloadEvent paramPayloadEvent)
  {
    CdpSetHandler.getLogger(this.owner).logMessage(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + paramPayloadEvent.toString() : paramPayloadEvent.toString());
  }
  
  public final void doLogInfo(PayloadEvent paramPayloadEvent)
  {
    CdpSetHandler.getLogger(this.owner).logInfo(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + paramPayloadEvent.toString() : paramPayloadEvent.toString());
  }
  
  public final void doLogWarn(PayloadEvent paramPayloadEvent)
  {
    CdpSetHandler.getLogger(this.owner).logWarn(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + paramPayloadEvent.toString() : paramPayloadEvent.toString());
    
    // Listeners get the bare event text, without the job-id prefix the logger gets.
    CdpSetHandler.getEvent(this.owner).fireLogServerWarnEvent(paramPayloadEvent.toString());
    // Only a status still at BS_STOP_SUCCESS is changed, so any other code already set is kept;
    // the null check skips jobs that have no status object.
    if ((CdpSetHandler.getJobStatus(this.owner) != null) && (CdpSetHandler.getJobStatus(this.owner).getStatusCode().equals("BS_STOP_SUCCESS"))) {
      CdpSetHandler.getJobStatus(this.owner).setStatusCode("BS_STOP_SUCCESS_WITH_WARNING");
    }
  }
  
  public final void doLogError(PayloadEvent paramPayloadEvent)
  {
    Object localObject = paramPayloadEvent.getPayload();
    // An Exception payload contributes only its getMessage() text, which can be null; any other
    // payload uses the event's toString().
    String str = localObject instanceof Exception ? ((Exception)localObject).getMessage() : paramPayloadEvent.toString();
    CdpSetHandler.getLogger(this.owner).logError(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + str : str);
    if (CdpSetHandler.getJobStatus(this.owner) != null) {
      // Unlike a warning, an error overwrites whatever status code is already set.
      CdpSetHandler.getJobStatus(this.owner).setStatusCode("BS_STOP_SUCCESS_WITH_ERROR");
    }
    // Listeners receive the message without the job-id prefix.
    CdpSetHandler.getEvent(this.owner).fireLogServerErrorEvent(str);
  }
  
  public final void onRollback(PayloadEvent paramPayloadEvent)
  {
    // Chooses the message the same way as doLogError, but it goes to logMessage and the status is
    // left alone.
    Object localObject = paramPayloadEvent.getPayload();
    String str = localObject instanceof Exception ? ((Exception)localObject).getMessage() : paramPayloadEvent.toString();
    CdpSetHandler.getLogger(this.owner).logMessage(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + str : str);
  }
  
  public final void onSkipped(PayloadEvent paramPayloadEvent)
  {
    Object localObject = paramPayloadEvent.getPayload();
    String str = localObject instanceof Exception ? ((Exception)localObject).getMessage() : paramPayloadEvent.toString();
    CdpSetHandler.getLogger(this.owner).logMessage(DebugLog.debugEnabled ? "[" + CdpSetHandler.getJobId(this.owner) + "] " + str : str);
  }
  
  public final void onJobPause(PayloadEvent paramPayloadEvent)
  {
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    
    // The event text goes into the request along with the login, backup set ID and job id; the
    // request is sent through the handler's event dispatcher.
    new JobPauseLog(localServerInfo.getUserName(), localServerInfo.getPassword(), this.owner.backupSet.getID(), CdpSetHandler.getJobId(this.owner), paramPayloadEvent.toString(), this.owner.context).sendPauseEvent(CdpSetHandler.getEvent(this.owner));
  }
  
  public final void onJobResume(PayloadEvent paramPayloadEvent)
  {
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    
    new JobResumeLog(localServerInfo.getUserName(), localServerInfo.getPassword(), this.owner.backupSet.getID(), CdpSetHandler.getJobId(this.owner), paramPayloadEvent.toString(), this.owner.context).sendResumeEvent(CdpSetHandler.getEvent(this.owner));
  }
  
  public final void onFileEnd(PayloadEvent paramPayloadEvent)
  {
    // Both tasks are cancelled before the status is set to BS_STOP_BY_USER and the handler is
    // flagged as stopped.
    CdpSetHandler.getPrimaryTask(this.owner).cancel();
    CdpSetHandler.getSecondaryTask(this.owner).cancel();
    if (CdpSetHandler.getJobStatus(this.owner) != null) {
      CdpSetHandler.getJobStatus(this.owner).setStatusCode("BS_STOP_BY_USER");
    }
    CdpSetHandler.setStopped(this.owner, true);
  }
  
  public final void onFileSkip(PayloadEvent paramPayloadEvent)
  {
    // Only the status and the quota flag change here; the tasks are not cancelled.
    if (CdpSetHandler.getJobStatus(this.owner) != null) {
      CdpSetHandler.getJobStatus(this.owner).setStatusCode("BS_STOP_BY_QUOTA_EXCEEDED");
    }
    CdpSetHandler.setQuotaExceeded(this.owner, true);
  }
  
  public final void onFileStart(PayloadEvent paramPayloadEvent)
  {
    // Stops the same way as onFileEnd but leaves the status code unchanged.
    CdpSetHandler.getPrimaryTask(this.owner).cancel();
    CdpSetHandler.getSecondaryTask(this.owner).cancel();
    
    CdpSetHandler.setStopped(this.owner, true);
  }
  
  public final void onFileError(PayloadEvent paramPayloadEvent)
  {
    CdpSetHandler.getPrimaryTask(this.owner).cancel();
    CdpSetHandler.getSecondaryTask(this.owner).cancel();
    if (CdpSetHandler.getJobStatus(this.owner) != null) {
      CdpSetHandler.getJobStatus(this.owner).setStatusCode("BS_STOP_BY_SCHEDULER");
    }
    CdpSetHandler.setStopped(this.owner, true);
  }
  
  public final void onJobSkip(PayloadEvent paramPayloadEvent)
  {
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    
    new JobSkipLog(localServerInfo.getUserName(), localServerInfo.getPassword(), this.owner.backupSet.getID(), CdpSetHandler.getJobId(this.owner), paramPayloadEvent.toString(), this.owner.context).sendSkipEvent(CdpSetHandler.getEvent(this.owner));
  }
  
  public final void onRestore(PayloadEvent paramPayloadEvent)
  {
    String str = paramPayloadEvent.toString();
    
    // The text goes only to the hidden-info event and never reaches the logger.
    CdpSetHandler.getEvent(this.owner).fireLogHideInfoEvent(str);
  }
  
  public final void onUploadStart(PayloadEvent paramPayloadEvent)
  {
    // Nested lookup: the SC_SNAPSHOT_START text is passed as the argument to the
    // BS_GENERAL_MSG_WITH_SYMBOL message.
    String str1 = CdpSetHandler.getMessages(this.owner).getMessage("BS_GENERAL_MSG_WITH_SYMBOL", CdpSetHandler.getMessages(this.owner).getMessage("SC_SNAPSHOT_START"));
    
    CdpSetHandler.getEvent(this.owner).fireLogInfoEvent(str1);
  }
  
  public final void onUploadEnd(PayloadEvent paramPayloadEvent)
  {
    String str = CdpSetHandler.getMessages(this.owner).getMessage("SC_SNAPSHOT_CREATED");
    
    CdpSetHandler.getEvent(this.owner).fireLogInfoEvent(str);
  }
  
  public final void onDownloadStart(PayloadEvent paramPayloadEvent)
  {
    String str1 = paramPayloadEvent.toString();
    // The event text is treated as an ID and mapped to a volume by the snapshot manager, and a
    // separator is appended; for example, a volume of "C:" becomes "C:\" on Windows.
    String str2 = CdpSetHandler.getSnapshotManager(this.owner).getIDToVolume(str1) + File.separator;
    
    String str3 = CdpSetHandler.getMessages(this.owner).getMessage("SC_SNAPSHOT_DELETE", str2);
    
    CdpSetHandler.getEvent(this.owner).fireLogInfoEvent(str3);
  }
  
  public final void onDownloadEnd(PayloadEvent paramPayloadEvent)
  {
    String str = CdpSetHandler.getMessages(this.owner).getMessage("SC_VOL_INVALID", paramPayloadEvent.toString());
    
    CdpSetHandler.getEvent(this.owner).fireLogWarnEvent(str);
  }
  
  public final void onQueued(PayloadEvent paramPayloadEvent)
  {
    // Produces the same SC_VOL_INVALID warning as onDownloadEnd.
    String str = CdpSetHandler.getMessages(this.owner).getMessage("SC_VOL_INVALID", paramPayloadEvent.toString());
    
    CdpSetHandler.getEvent(this.owner).fireLogWarnEvent(str);
  }
  
  public final void onCancelled(PayloadEvent paramPayloadEvent)
  {
    String str1 = paramPayloadEvent.toString();
    String str2 = CdpSetHandler.getMessages(this.owner).getMessage("SC_RETRY_MSG", str1);
    
    CdpSetHandler.getEvent(this.owner).fireLogInfoEvent(str2);
  }
  
  /**
   * Dialog messages are ignored.
   */
  public final void doDialogMessage(PayloadEvent paramPayloadEvent) {}
  
  public final void onNotify(PayloadEvent paramPayloadEvent)
  {
    CdpSetHandler.setNotified(this.owner, true);
  }
  
  public final void onJobStart(PayloadEvent paramPayloadEvent)
  {
    // Only in debug mode is the event object itself forwarded as an info event.
    if (DebugLog.debugEnabled) {
      CdpSetHandler.getEvent(this.owner).fireLogInfoEvent(paramPayloadEvent);
    }
  }
}
