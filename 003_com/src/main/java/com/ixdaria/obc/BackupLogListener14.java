/*
 * Routes log and job events raised for a BackupTask2 owner to that owner's handlers and its
 * backupEvent bus. Info, warn and error messages go to the via handler when one is set, and warn
 * and error messages are also published as KeyValueEntry log records and as server warn or error
 * events. Job pause, resume and skip events each build a request from the current server
 * credentials, the backup set id, the alias and the event text, then send it through backupEvent.
 * Timeout, progress, limit, quota and snapshot events reach the extra handler only when it exists,
 * and the four per-file events produce nothing.
 */
package com.ixdaria.obc;

class BackupLogListener14 extends AbstractLogListener
{
  private final BackupTask2 owner;

  BackupLogListener14(BackupTask2 paramBackupTask2)
  {
    this.owner = paramBackupTask2;
  }

  public final void doLogInfo(PayloadEvent paramPayloadEvent)
  {
    // When the owner has no via handler, the message is dropped.
    if (BackupTask2.getViaHandler(this.owner) != null)
      BackupTask2.getViaHandler(this.owner).logInfo(paramPayloadEvent.toString());
  }

  public final void doLogWarn(PayloadEvent paramPayloadEvent)
  {
    if (BackupTask2.getViaHandler(this.owner) != null)
      BackupTask2.getViaHandler(this.owner).logWarn(paramPayloadEvent.toString());
    // The published entry holds the message as its key, an empty value and index -1. The same text
    // is then fired again as a server warning event.
    KeyValueEntry localKeyValueEntry = new KeyValueEntry();
    localKeyValueEntry.key = paramPayloadEvent.toString();
    localKeyValueEntry.value = "";
    localKeyValueEntry.index = -1;
    this.owner.backupEvent.fireLogBackupEvent(localKeyValueEntry);
    this.owner.backupEvent.fireLogServerWarnEvent(paramPayloadEvent.toString());
  }

  public final void doLogError(PayloadEvent paramPayloadEvent)
  {
    Object localObject = paramPayloadEvent.getPayload();
    // For an Exception payload only getMessage() is used, which is null when the exception has no
    // message. Any other payload is logged as the event's toString().
    String str = (localObject instanceof Exception) ? ((Exception)localObject).getMessage() : paramPayloadEvent.toString();
    if (BackupTask2.getViaHandler(this.owner) != null)
      BackupTask2.getViaHandler(this.owner).logError(str);
    KeyValueEntry localKeyValueEntry = new KeyValueEntry();
    localKeyValueEntry.key = str;
    localKeyValueEntry.value = "";
    localKeyValueEntry.index = -1;
    this.owner.backupEvent.fireLogBackupEvent(localKeyValueEntry);
    this.owner.backupEvent.fireLogServerErrorEvent(str);
    // After publishing, the owner's data file is passed to waitForFile tagged "error". The resume
    // path does the same with "warning".
    this.owner.waitForFile(BackupTask2.getDataFile(this.owner), "error");
  }

  public final void onJobPause(PayloadEvent paramPayloadEvent)
  {
    // The user name and password are read from the context's server info on every call and are not
    // kept in this listener.
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    String str1 = localServerInfo.getUserName();
    String str2 = localServerInfo.getPassword();
    String str3 = paramPayloadEvent.toString();
    // A pause event is sent as an InfoLogFile carrying the backup set id, the alias and the event
    // text.
    InfoLogFile localInfoLogFile = new InfoLogFile(str1, str2, BackupTask2.getBackupSet(this.owner).getId(), BackupTask2.getAlias(this.owner), str3, this.owner.context);
    localInfoLogFile.sendInfoLog(this.owner.backupEvent);
  }

  public final void onJobResume(PayloadEvent paramPayloadEvent)
  {
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    String str1 = localServerInfo.getUserName();
    String str2 = localServerInfo.getPassword();
    String str3 = paramPayloadEvent.toString();
    // A resume event is sent as a WarnLogRequest with the same fields. Unlike pause, it then waits
    // on the data file.
    WarnLogRequest localWarnLogRequest = new WarnLogRequest(str1, str2, BackupTask2.getBackupSet(this.owner).getId(), BackupTask2.getAlias(this.owner), str3, this.owner.context);
    localWarnLogRequest.sendWarnLog(this.owner.backupEvent);
    this.owner.waitForFile(BackupTask2.getDataFile(this.owner), "warning");
  }

  public final void onJobSkip(PayloadEvent paramPayloadEvent)
  {
    ServerInfo localServerInfo = this.owner.context.getServerInfo();
    String str1 = localServerInfo.getUserName();
    String str2 = localServerInfo.getPassword();
    String str3 = paramPayloadEvent.toString();
    // A skip event is sent as an ErrorLogInfoFile, and no wait follows.
    ErrorLogInfoFile localErrorLogInfoFile = new ErrorLogInfoFile(str1, str2, BackupTask2.getBackupSet(this.owner).getId(), BackupTask2.getAlias(this.owner), str3, this.owner.context);
    localErrorLogInfoFile.sendErrorLog(this.owner.backupEvent);
  }

  /**
   * The file start, end, skip and error events produce no output from this listener.
   */
  public final void onFileStart(PayloadEvent paramPayloadEvent)
  {
  }

  public final void onFileEnd(PayloadEvent paramPayloadEvent)
  {
  }

  public final void onFileSkip(PayloadEvent paramPayloadEvent)
  {
  }

  public final void onFileError(PayloadEvent paramPayloadEvent)
  {
  }

  public final void onRestore(PayloadEvent paramPayloadEvent)
  {
    // This call has no null guard, unlike doLogInfo, so a via handler must be set before a restore
    // event arrives.
    BackupTask2.getViaHandler(this.owner).logInfo(paramPayloadEvent.toString());
  }

  public final void onTimeout(PayloadEvent paramPayloadEvent)
  {
    // Each extra-handler method turns the event into text only when the handler exists. Otherwise
    // the event is discarded.
    if (BackupTask2.getExtraHandler(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      BackupTask2.getExtraHandler(this.owner).handleTimeout(str);
    }
  }

  public final void onProgress(PayloadEvent paramPayloadEvent)
  {
    if (BackupTask2.getExtraHandler(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      BackupTask2.getExtraHandler(this.owner).handleProgress(str);
    }
  }

  public final void onLimit(PayloadEvent paramPayloadEvent)
  {
    if (BackupTask2.getExtraHandler(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      BackupTask2.getExtraHandler(this.owner).handleLimit(str);
    }
  }

  public final void onQuota(PayloadEvent paramPayloadEvent)
  {
    if (BackupTask2.getExtraHandler(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      BackupTask2.getExtraHandler(this.owner).handleQuota(str);
    }
  }

  public final void onSnapshot(PayloadEvent paramPayloadEvent)
  {
    if (BackupTask2.getExtraHandler(this.owner) != null)
    {
      String str = paramPayloadEvent.toString();
      BackupTask2.getExtraHandler(this.owner).handleSnapshot(str);
    }
  }
}
