/*
 * Routes the log and file events of one backup set job. Info, warnings and errors go to the job's
 * file log, and warnings and errors are also fired as backup log lines. Several handlers record a
 * stop reason on the job's reporter when one is set. The remaining handlers forward the event
 * text, or the FileEvent node, path and size, to the job's database backup object when one is set.
 * The stopReasonKept flag is shared by all handlers and lets an error or stop reason hold against
 * later warnings.
 */
package com.ixdaria.obc;

class BackupLogListener2
  extends AbstractLogListener {
  private final BackupSetJob owner;
  /**
   * Volatile so that a value set by a handler on one thread is seen by handlers running on
   * another.
   */
  private volatile boolean stopReasonKept = false;

  BackupLogListener2(BackupSetJob owner) {
    this.owner = owner;
  }

  /**
   * Info goes to the file log only; it fires no backup log line and leaves the stop reason alone.
   */
  public final void doLogInfo(PayloadEvent evt) {
    BackupSetJob.getFileReader(owner).info(evt.toString());
  }

  /**
   * A warning goes to the file log and appears as a backup log line with an empty value. It also
   * marks the run as finished with warnings unless an error or a stop was already reported.
   */
  public final void doLogWarn(PayloadEvent evt) {
    BackupSetJob.getFileReader(owner).warn(evt.toString());

    KeyValueEntry kve = new KeyValueEntry();
    kve.key = evt.toString();
    kve.value = "";
    kve.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(kve);

    if (BackupSetJob.getReporter(owner) != null && !stopReasonKept) {
      BackupSetJob.getReporter(owner).setStopReason("BS_STOP_SUCCESS_WITH_WARNING");
    }
  }

  public final void doLogError(PayloadEvent evt) {

    // An exception payload is logged by its message alone, and any other payload by the event's
    // string form; if getMessage returns null, null is logged and used as the key.
    Object obj = evt.getPayload();
    String result = "";

    if (obj instanceof Exception) {
      result = ( (Exception) obj).getMessage();
    }
    else {
      result = evt.toString();
    }

    BackupSetJob.getFileReader(owner).error(result);

    KeyValueEntry kve = new KeyValueEntry();
    kve.key = result;
    kve.value = "";
    kve.index = -1;
    owner.backupSetEvent.fireLogBackupEvent(kve);

    // Error outranks warning: the flag keeps later warnings from lowering the reason, but a later
    // error, onFileStart or onFileEnd still overwrites it.
    if (BackupSetJob.getReporter(owner) != null) {
      BackupSetJob.getReporter(owner).setStopReason("BS_STOP_SUCCESS_WITH_ERROR");
      stopReasonKept = true;
    }
  }

  public final void onFileStart(PayloadEvent evt) {
    // Marks the job cancelled and stores the system-error stop reason, whatever reason was stored
    // before.
    BackupSetJob.setCancelled(owner, true);
    if (BackupSetJob.getReporter(owner) != null) {
      BackupSetJob.getReporter(owner).setStopReason("BS_STOP_BY_SYSTEM_ERROR");
      stopReasonKept = true;
    }
  }

  public final void onFileEnd(PayloadEvent evt) {
    // Same steps as onFileStart, but the stored reason is the user-stop one.
    BackupSetJob.setCancelled(owner, true);
    if (BackupSetJob.getReporter(owner) != null) {
      BackupSetJob.getReporter(owner).setStopReason("BS_STOP_BY_USER");
      stopReasonKept = true;
    }
  }

  public final void onTimeout(PayloadEvent evt) {
    // Each forwarding handler does nothing when the job has no database backup object.
    if (BackupSetJob.getDbBackup(owner) != null) {
      String result = evt.toString();
      BackupSetJob.getDbBackup(owner).notifyTimeout(result);
    }
  }

  public final void onProgress(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      String result = evt.toString();
      BackupSetJob.getDbBackup(owner).notifyProgress(result);
    }
  }

  public final void onLimit(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      String result = evt.toString();
      BackupSetJob.getDbBackup(owner).notifyLimit(result);
    }
  }

  public final void onQuota(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      String result = evt.toString();
      BackupSetJob.getDbBackup(owner).notifyQuota(result);
    }
  }

  public final void onSnapshot(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      String result = evt.toString();
      BackupSetJob.getDbBackup(owner).notifySnapshot(result);
    }
  }

  /**
   * Merge, split, rename, move and copy events must carry a FileEvent payload; any other type
   * fails the cast.
   */
  public final void onMerge(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      FileEvent fe = (FileEvent) evt.getPayload();
      EntryNode node = fe.getNode();
      String path = fe.getPath();
      long size = fe.getSize();
      BackupSetJob.getDbBackup(owner).notifyMerge(node, path, size);
    }
  }

  public final void onSplit(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      FileEvent fe = (FileEvent) evt.getPayload();
      EntryNode node = fe.getNode();
      String path = fe.getPath();
      long size = fe.getSize();
      BackupSetJob.getDbBackup(owner).notifySplit(node, path, size);
    }
  }

  public final void onRename(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      FileEvent fe = (FileEvent) evt.getPayload();
      EntryNode node = fe.getNode();
      String path = fe.getPath();
      long size = fe.getSize();
      BackupSetJob.getDbBackup(owner).notifyRename(node, path, size);
    }
  }

  public final void onMove(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      FileEvent fe = (FileEvent) evt.getPayload();
      EntryNode node = fe.getNode();
      String path = fe.getPath();
      long size = fe.getSize();
      BackupSetJob.getDbBackup(owner).notifyMove(node, path, size);
    }
  }

  public final void onCopy(PayloadEvent evt) {
    if (BackupSetJob.getDbBackup(owner) != null) {
      FileEvent fe = (FileEvent) evt.getPayload();
      EntryNode node = fe.getNode();
      String path = fe.getPath();
      long size = fe.getSize();
      BackupSetJob.getDbBackup(owner).notifyCopy(node, path, size);
    }
  }
}
