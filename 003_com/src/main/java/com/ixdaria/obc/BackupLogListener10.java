/*
 * Routes logging and job events from a ShadowProtectBackup run to the owner's logger, its event
 * dispatcher, its status record or its local display logger. The logging and job handlers first
 * check that the owner is still running and drop the event if it is not. Warnings and errors go
 * both to the logger and to the dispatcher as a backup-log entry plus a server event, and
 * doLogError and onJobPause also update the status result code. Four handlers release the owner's
 * lock, set a stop message and mark the owner stopped. The rest pass event text or file details to
 * the local logger when one exists.
 */
package com.ixdaria.obc;

class BackupLogListener10
  extends AbstractLogListener
{
  /**
   * The backup run that every handler reads or changes; it is set once in the constructor and
   * shared by all handlers.
   */
  private final ShadowProtectBackup owner;

  BackupLogListener10(ShadowProtectBackup paramShadowProtectBackup)
  {
    this.owner = paramShadowProtectBackup;
  }

  public final void doLogInfo(PayloadEvent paramPayloadEvent)
  {
    // Once the owner is no longer running, the event is dropped without logging or dispatch.
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

    ShadowProtectBackup.getLogger(this.owner).logInfo(paramPayloadEvent.toString());
  }

  public final void doLogWarn(PayloadEvent paramPayloadEvent)
  {
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

    ShadowProtectBackup.getLogger(this.owner).logWarn(paramPayloadEvent.toString());

    // The warning text goes in the key, with an empty value and index -1; doLogError builds the
    // same shape with its own text.
    KeyValueEntry localKeyValueEntry = new KeyValueEntry();
    localKeyValueEntry.key = paramPayloadEvent.toString();
    localKeyValueEntry.value = "";
    localKeyValueEntry.index = -1;
    ((ShadowProtectBackup)this.owner).eventDispatcher.fireLogBackupEvent(localKeyValueEntry);
    ((ShadowProtectBackup)this.owner).eventDispatcher.fireLogServerWarnEvent(paramPayloadEvent.toString());
  }

  public final void doLogError(PayloadEvent paramPayloadEvent)
  {
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

    Object localObject = paramPayloadEvent.getPayload();
    // If the payload is an Exception, only its message is used, so an IOException with message
    // "disk full" gives "disk full". Any other payload falls back to the event's toString.
    String str = localObject instanceof Exception ? ((Exception)localObject).getMessage() : paramPayloadEvent.toString();

    ShadowProtectBackup.getLogger(this.owner).logError(str);

    KeyValueEntry localKeyValueEntry = new KeyValueEntry();
    localKeyValueEntry.key = str;
    localKeyValueEntry.value = "";
    localKeyValueEntry.index = -1;
    ((ShadowProtectBackup)this.owner).eventDispatcher.fireLogBackupEvent(localKeyValueEntry);
    ((ShadowProtectBackup)this.owner).eventDispatcher.fireLogServerErrorEvent(str);

    // The error result is set unconditionally, and onJobPause never overwrites it with the warning
    // result.
    ShadowProtectBackup.getStatus(this.owner).resultCode = "BS_STOP_SUCCESS_WITH_ERROR";
  }

  public final void onFileError(PayloadEvent paramPayloadEvent)
  {
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

    // The server host and port, the backup set id and the session id form the event posted to the
    // dispatcher. onJobPause and onJobResume use the same arguments with LogWarnEntry and
    // LogErrorRemoteTask instead.
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    String str1 = localServerInfo.getHost();
    String str2 = localServerInfo.getPort();

    String str3 = paramPayloadEvent.toString();

    WarningEvent localWarningEvent = new WarningEvent(
      str1,
      str2,
      ShadowProtectBackup.getBackupSet(this.owner).getId(),
      ShadowProtectBackup.getSessionId(this.owner),
      str3,
      this.owner.context);

    localWarningEvent.post(((ShadowProtectBackup)this.owner).eventDispatcher);
  }

  public final void onJobPause(PayloadEvent paramPayloadEvent)
  {
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    String str1 = localServerInfo.getHost();
    String str2 = localServerInfo.getPort();

    String str3 = paramPayloadEvent.toString();

    LogWarnEntry localLogWarnEntry = new LogWarnEntry(
      str1,
      str2,
      ShadowProtectBackup.getBackupSet(this.owner).getId(),
      ShadowProtectBackup.getSessionId(this.owner),
      str3,
      this.owner.context);

    localLogWarnEntry.post(((ShadowProtectBackup)this.owner).eventDispatcher);

    // Error outranks warning: "BS_STOP_SUCCESS_WITH_ERROR" stays, and any other code becomes the
    // warning code. resultCode must be non-null here, because equals is called on it.
    if (!ShadowProtectBackup.getStatus(this.owner).resultCode.equals("BS_STOP_SUCCESS_WITH_ERROR"))
      ShadowProtectBackup.getStatus(this.owner).resultCode = "BS_STOP_SUCCESS_WITH_WARNING";
  }

	public final void onJobResume(PayloadEvent paramPayloadEvent)
	{
    if (!ShadowProtectBackup.isRunning(this.owner)) return;

		ServerInfo localServerInfo = this.owner.context.getServerInfo();
		String str1 = localServerInfo.getHost();
		String str2 = localServerInfo.getPort();

		String str3 = paramPayloadEvent.toString();

		LogErrorRemoteTask localLogErrorRemoteTask = new LogErrorRemoteTask(
		  str1,
		  str2,
		  ShadowProtectBackup.getBackupSet(this.owner).getId(),
		  ShadowProtectBackup.getSessionId(this.owner),
		  str3,
		  this.owner.context);

		localLogErrorRemoteTask.post(((ShadowProtectBackup)this.owner).eventDispatcher);
	}

  public final void onFileStart(PayloadEvent paramPayloadEvent)
  {
    // The stop handlers skip the isRunning check. Their order is to release the lock, set the stop
    // message only if a status exists, and then set the stopped flag even when the status is null.
    ShadowProtectBackup.getLock(this.owner).release();

    if (ShadowProtectBackup.getStatus(this.owner) != null)
      ShadowProtectBackup.getStatus(this.owner).setStopMessage(this.owner.messages.getMessage("BS_STOP_BY_SYSTEM_ERROR", paramPayloadEvent.toString()));

    ShadowProtectBackup.setStopped(this.owner, true);
  }

  public final void onFileEnd(PayloadEvent paramPayloadEvent)
  {
    ShadowProtectBackup.getLock(this.owner).release();

    if (ShadowProtectBackup.getStatus(this.owner) != null)
      ShadowProtectBackup.getStatus(this.owner).setStopMessage("BS_STOP_BY_USER");

    ShadowProtectBackup.setStopped(this.owner, true);
  }

  public final void onFileSkip(PayloadEvent paramPayloadEvent)
  {
    ShadowProtectBackup.getLock(this.owner).release();

    if (ShadowProtectBackup.getStatus(this.owner) != null)
      ShadowProtectBackup.getStatus(this.owner).setStopMessage("BS_STOP_BY_QUOTA_EXCEEDED");

    ShadowProtectBackup.setStopped(this.owner, true);
  }

  public final void onStopByScheduler(PayloadEvent paramPayloadEvent)
  {
    ShadowProtectBackup.getLock(this.owner).release();

    if (ShadowProtectBackup.getStatus(this.owner) != null)
      ShadowProtectBackup.getStatus(this.owner).setStopMessage("BS_STOP_BY_SCHEDULER");

    ShadowProtectBackup.setStopped(this.owner, true);
  }

  public final void onTimeout(PayloadEvent paramPayloadEvent)
  {
    // The local logger is optional, and without it the display handlers do nothing; none of them
    // check isRunning.
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      ShadowProtectBackup.getLocalLogger(this.owner).showTimeout(str);
    }
  }

  public final void onProgress(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      ShadowProtectBackup.getLocalLogger(this.owner).showProgress(str);
    }
  }

  public final void onLimit(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      ShadowProtectBackup.getLocalLogger(this.owner).showLimit(str);
    }
  }

  public final void onQuota(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      ShadowProtectBackup.getLocalLogger(this.owner).showQuota(str);
    }
  }

  public final void onSnapshot(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      ShadowProtectBackup.getLocalLogger(this.owner).showSnapshot(str);
    }
  }

  public final void onMerge(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      // The payload must be a FileEvent; any other type fails the cast with ClassCastException.
      FileEvent localFileEntry = (FileEvent)paramPayloadEvent.getPayload();
      // The node, path and size from the FileEvent are passed straight to the matching show
      // method.
      BackupFile localJobRecord = localFileEntry.getNode();
      String str = localFileEntry.getPath();
      long l = localFileEntry.getSize();
      ShadowProtectBackup.getLocalLogger(this.owner).showMerge(localJobRecord, str, l);
    }
  }

  /**
   * This uses the same FileEvent unpacking and cast rule as onMerge; only the local logger method
   * differs, as in onRename, onMove and onCopy.
   */
  public final void onSplit(PayloadEvent paramPayloadEvent) {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      FileEvent localFileEntry = (FileEvent)paramPayloadEvent.getPayload();
      BackupFile localJobRecord = localFileEntry.getNode();
      String str = localFileEntry.getPath();
      long l = localFileEntry.getSize();
      ShadowProtectBackup.getLocalLogger(this.owner).showSplit(localJobRecord, str, l);
    }
  }

  public final void onRename(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      FileEvent localFileEntry = (FileEvent)paramPayloadEvent.getPayload();
      BackupFile localJobRecord = localFileEntry.getNode();
      String str = localFileEntry.getPath();
      long l = localFileEntry.getSize();
      ShadowProtectBackup.getLocalLogger(this.owner).showRename(localJobRecord, str, l);
    }
  }

  public final void onMove(PayloadEvent paramPayloadEvent) {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      FileEvent localFileEntry = (FileEvent)paramPayloadEvent.getPayload();
      BackupFile localJobRecord = localFileEntry.getNode();
      String str = localFileEntry.getPath();
      long l = localFileEntry.getSize();
      ShadowProtectBackup.getLocalLogger(this.owner).showMove(localJobRecord, str, l);
    }
  }

  public final void onCopy(PayloadEvent paramPayloadEvent)
  {
    if (ShadowProtectBackup.getLocalLogger(this.owner) != null)
    {
      FileEvent localFileEntry = (FileEvent)paramPayloadEvent.getPayload();
      BackupFile localJobRecord = localFileEntry.getNode();
      String str = localFileEntry.getPath();
      long l = localFileEntry.getSize();
      ShadowProtectBackup.getLocalLogger(this.owner).showCopy(localJobRecord, str, l);
    }
  }
}
