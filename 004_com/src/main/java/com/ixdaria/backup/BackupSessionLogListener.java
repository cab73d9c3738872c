/*
 * Turns the session's value events into effects on the owning BackupSession, reached only through
 * that class's static accessors with the owner passed in. Info, warning and error texts go to the
 * session log. Warnings and errors are also re-fired as LogEvent objects and set the job's stop
 * code. File start and end events mark the session stopped. The remaining events are handed to the
 * session's notifier when one is set.
 */
package com.ixdaria.backup;

/**
 * Listens to the log events of the back-up session, records them and updates the stop status
 * of the current job.
 */
class BackupSessionLogListener extends LogEventAdapter 
{
 private final BackupSession owner;
  BackupSessionLogListener(BackupSession owner) { this.owner = owner; }

  /**
   * Only records the text in the session log; unlike warnings and errors it fires no event and
   * leaves the stop status alone.
   */
  public final void doLogInfo(final ValueEvent event)
  {
    BackupSession.getLog(owner).logInfo(event.toString());
  }
  
  public final void doLogWarn(final ValueEvent event)
  {
    BackupSession.getLog(owner).logWarn(event.toString());
    
    // The logged text is re-published to event listeners as a LogEvent with an empty detail and
    // type -1.
    LogEvent logEvent = new LogEvent();
    logEvent.message = event.toString();
    logEvent.detail = "";
    logEvent.type = -1;

    BackupSession.getEventSupport(owner).fireLogBackupEvent(logEvent);
    // The job status can be absent, so the warning stop code is set only when one exists.
    if (BackupSession.getJobStatus(owner) != null)
      BackupSession.getJobStatus(owner).setStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
  }
  
  public final void doLogError(final ValueEvent event)
  {
    Object obj = event.getValue(); 
    // An Exception value contributes its message instead of the event text; any other value, or
    // none, falls back to event.toString().
    String error = obj instanceof Exception ? ((Exception)obj).getMessage() : event.toString();
    BackupSession.getLog(owner).logError(error);
    
    LogEvent logEvent = new LogEvent();
    logEvent.message = error;
    logEvent.detail = "";
    logEvent.type = -1;

    BackupSession.getEventSupport(owner).fireLogBackupEvent(logEvent);
    if (BackupSession.getJobStatus(owner) != null)
      BackupSession.getJobStatus(owner).setStopStatus("BS_STOP_SUCCESS_WITH_ERROR");  
  }
  
  /**
   * Marks the session stopped and, if a job status exists, records the system-error stop code.
   */
  public final void onFileStart(final ValueEvent event)
  {
    BackupSession.setStopped(owner, true);
    if (BackupSession.getJobStatus(owner) != null)
      BackupSession.getJobStatus(owner).setStopStatus("BS_STOP_BY_SYSTEM_ERROR");
  }

  /**
   * Marks the session stopped and, if a job status exists, records the user stop code.
   */
  public final void onFileEnd(final ValueEvent event)
  {
    BackupSession.setStopped(owner, true);
    if (BackupSession.getJobStatus(owner) != null)
      BackupSession.getJobStatus(owner).setStopStatus("BS_STOP_BY_USER");
  }
  
  
	/**
	 * Each notifier callback from here to onRestoreSession returns doing nothing when the session
	 * has no notifier, and otherwise forwards the event's text.
	 */
	public final void onQuotaFull(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;
    
    String error = event.toString();
    BackupSession.getNotifier(owner).notifyQuotaFull(error);
  }
  
  public final void onLicense(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    String error = event.toString();
    BackupSession.getNotifier(owner).notifyLicense(error);
  }

  public final void onMaintenance(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    String error = event.toString();
    BackupSession.getNotifier(owner).notifyMaintenance(error);
  }

  public final void onArchive(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    String error = event.toString();
    BackupSession.getNotifier(owner).notifyArchive(error);
  }

  public final void onRestoreSession(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;
    
    String error = event.toString();
    BackupSession.getNotifier(owner).notifyRestoreSession(error);
  }

  /**
   * The event value must be a LabeledRef: its owner, name and length are passed on, the length as
   * the time stamp, and any other type throws ClassCastException.
   */
  public final void onBackupSetChanged(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    LabeledRef newset = (LabeledRef)event.getValue();
    FileEntry3 entry = newset.getOwner();
    String name = newset.getName();
    long timeStamp = newset.getLength();
    BackupSession.getNotifier(owner).notifyBackupSetChanged(entry, name, timeStamp);
  }

  /**
   * The encrypt, decrypt, compress and decompress events unpack the LabeledRef the same way and
   * differ only in the notifier method called.
   */
  public final void onEncrypt(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;
    
    LabeledRef set = (LabeledRef)event.getValue();
    FileEntry3 entry = set.getOwner();
    String name = set.getName();
    long timeStamp = set.getLength();
    BackupSession.getNotifier(owner).notifyEncrypt(entry, name, timeStamp);
  }

  public final void onDecrypt(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    LabeledRef set = (LabeledRef)event.getValue();
    FileEntry3 entry = set.getOwner();
    String name = set.getName();
    long timeStamp = set.getLength();
    BackupSession.getNotifier(owner).notifyDecrypt(entry, name, timeStamp);
  }

  public final void onCompress(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    LabeledRef compressedset = (LabeledRef)event.getValue();
    FileEntry3 entry = compressedset.getOwner();
    String name = compressedset.getName();
    long timeStamp = compressedset.getLength();
    BackupSession.getNotifier(owner).notifyCompress(entry, name, timeStamp);
  }

  public final void onDecompress(final ValueEvent event)
  {
    if (BackupSession.getNotifier(owner) == null)
      return;

    LabeledRef decompressedset = (LabeledRef)event.getValue();
    FileEntry3 entry = decompressedset.getOwner();
    String name = decompressedset.getName();
    long timeStamp = decompressedset.getLength();
    BackupSession.getNotifier(owner).notifyDecompress(entry, name, timeStamp);
  }
}
