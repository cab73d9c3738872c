/*
 * Turns a backup job's payload events into log output, reports and state changes on the owning
 * LotusBackupJob, the only state it holds. Info, warning and error text goes to the job's local
 * backup log when one exists, and always to backupSetEvent as a log entry. Warnings and errors
 * also reach the server log, and errors set an error status. Pause, resume and skip events send a
 * report built from server details, backup set id and date. File events set the stopped flag, and
 * timeout, progress, limit, quota and snapshot events go to the database backup when one exists.
 */
package com.ixdaria.obc;

/**
 * Internal Class for listening to Backup Events.
 */
class BackupLogListener4 extends AbstractLogListener
{
  /**
   * Job whose loggers, event source, client and status every handler here reads or changes;
   * doLogInfo and the others dereference it, so it must be non-null.
   */
  private final LotusBackupJob owner;

  BackupLogListener4(LotusBackupJob owner)
  {
    this.owner = owner;
  }

  /**
   * Logs information messages.
   */
  public final void doLogInfo(PayloadEvent evt)
  {
    if (LotusBackupJob.getLocalBackup(owner) != null)
    {
      LotusBackupJob.getLocalBackup(owner).logInfo(evt.toString());
    }

    // The entry carries the message as key, an empty value and index -1, the same shape each of
    // the three log methods sends.
    KeyValueEntry e = new KeyValueEntry();
    e.key = evt.toString();
    e.value = "";
    e.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(e);
  }

  /**
   * Logs a warning message.
   */
  public final void doLogWarn(PayloadEvent evt)
  {
    if (LotusBackupJob.getLocalBackup(owner) != null)
    {
      LotusBackupJob.getLocalBackup(owner).logWarn(evt.toString());
    }

    KeyValueEntry e = new KeyValueEntry();
    e.key = evt.toString();
    e.value = "";
    e.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(e);

    // Add to the server log
    
    owner.backupSetEvent.fireLogServerWarnEvent(evt.toString());
  }

  /**
   * Logs an error message.
   */
  public final void doLogError(PayloadEvent evt)
  {
    String msg = "";
    // An Exception payload contributes its getMessage text, which can be null, instead of the
    // event's string form, so the local log, backup event and server log all receive that same
    // text.
    Object payload = evt.getPayload();
    if (payload instanceof Exception)
    {
      msg = ((Exception) payload).getMessage();
    }
    else
    {
      msg = evt.toString();
    }

    if (LotusBackupJob.getLocalBackup(owner) != null)
    {
      LotusBackupJob.getLocalBackup(owner).logError(msg);
    }

    KeyValueEntry e = new KeyValueEntry();
    e.key = msg;
    e.value = "";
    e.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(e);

    // Add to the server log
    
    owner.backupSetEvent.fireLogServerErrorEvent(msg);
    
    owner.updateStatus(LotusBackupJob.getErrorDir(owner), "error");
  }

  public final void onJobPause(PayloadEvent evt)
  {
    ServerInfo serverinfo = owner.client.getServerInfo();
    String serverAddr = serverinfo.getServerAddress();
    String serverName = serverinfo.getServerName();
    String backupSetId = LotusBackupJob.getBackupSet(owner).getId();
    String backupDate = LotusBackupJob.getBackupDate(owner);
    String errmsg = evt.toString();
    // Needs owner.client, its server info and the backup set to be non-null; the event's string
    // form becomes the reported message.
    ErrorReportDialog dialog = new ErrorReportDialog(serverAddr, serverName, backupSetId, backupDate, errmsg, owner.client);
    dialog.report(owner.backupSetEvent);
  }

  public final void onJobResume(PayloadEvent evt)
  {
    ServerInfo serverinfo = owner.client.getServerInfo();
    String serverAddr = serverinfo.getServerAddress();
    String serverName = serverinfo.getServerName();
    String backupSetId = LotusBackupJob.getBackupSet(owner).getId();
    String backupDate = LotusBackupJob.getBackupDate(owner);
    String errmsg = evt.toString();
    WarnLogFile3 dialog = new WarnLogFile3(serverAddr, serverName, backupSetId, backupDate, errmsg, owner.client);
    dialog.report(owner.backupSetEvent);
    // Unlike pause and skip, resume also records a "warning" status on the error directory after
    // the report is sent.
    owner.updateStatus(LotusBackupJob.getErrorDir(owner), "warning");
  }

  public final void onJobSkip(PayloadEvent evt)
  {
    ServerInfo serverinfo = owner.client.getServerInfo();
    String serverAddr = serverinfo.getServerAddress();
    String serverName = serverinfo.getServerName();
    String backupSetId = LotusBackupJob.getBackupSet(owner).getId();
    String backupDate = LotusBackupJob.getBackupDate(owner);
    String errmsg = evt.toString();
    LogErrorRecord dialog = new LogErrorRecord(serverAddr, serverName, backupSetId, backupDate, errmsg, owner.client);
    dialog.report(owner.backupSetEvent);
  }

  public final void onFileStart(PayloadEvent evt)
  {
    // Every file event (start, end, skip or error) sets the same stopped flag to true, and no
    // handler here resets it.
    LotusBackupJob.setStopped(owner, true);
  }

  public final void onFileEnd(PayloadEvent evt)
  {
    LotusBackupJob.setStopped(owner, true);
  }

  public final void onFileSkip(PayloadEvent evt)
  {
    LotusBackupJob.setStopped(owner, true);
  }

  public final void onFileError(PayloadEvent evt)
  {
    LotusBackupJob.setStopped(owner, true);
  }

  public final void onTimeout(PayloadEvent evt)
  {
    // Without a database backup object the event is dropped; the same check guards the four
    // handlers below.
    if (LotusBackupJob.getDbBackup(owner) != null)
    {
      String msg = evt.toString();
      LotusBackupJob.getDbBackup(owner).logTimeout(msg);
    }
  }

  public final void onProgress(PayloadEvent evt)
  {
    if (LotusBackupJob.getDbBackup(owner) != null)
    {
      String msg = evt.toString();
      LotusBackupJob.getDbBackup(owner).logProgress(msg);
    }
  }

  public final void onLimit(PayloadEvent evt)
  {
    if (LotusBackupJob.getDbBackup(owner) != null)
    {
      String msg = evt.toString();
      LotusBackupJob.getDbBackup(owner).logLimit(msg);
    }
  }

  public final void onQuota(PayloadEvent evt)
  {
    if (LotusBackupJob.getDbBackup(owner) != null)
    {
      String msg = evt.toString();
      LotusBackupJob.getDbBackup(owner).logQuota(msg);
    }
  }

  public final void onSnapshot(PayloadEvent evt)
  {
    if (LotusBackupJob.getDbBackup(owner) != null)
    {
      String msg = evt.toString();
      LotusBackupJob.getDbBackup(owner).logSnapshot(msg);
    }
  }
}
