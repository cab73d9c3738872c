/*
 * Turns the job's internal events into log entries, UI events, status changes and progress
 * callbacks for one BackupJob4. Each handler reaches the job's shared state through BackupJob4's
 * static accessors: the logger, the event source, the message bundle, the status holder and the
 * progress listener. Warning and error handlers log the text, send it on as a backup log event
 * and, when a status holder exists, record a stop status. The file handlers mark the job stopped.
 * The snapshot, volume and retry handlers turn the event value into a localized message sent on
 * three channels. The remaining handlers forward to the progress listener only when one is set.
 */
package com.ixdaria.backup;

import java.io.File;

class BackupLogListener5 extends LogEventAdapter {
  /**
   * The job whose state every handler reads and updates. It is fixed when the listener is built.
   */
  private final BackupJob4 job;

  BackupLogListener5(BackupJob4 job) {
    this.job = job;
  }

  public final void doLogInfo(ValueEvent e) {
    BackupJob4.getLogger(job).logInfo(e.toString());
  }

  /**
   * Logs the event text as a warning and mirrors it as a backup log event. It then records a
   * finished-with-warning status, but that status write is skipped when the job has no status
   * holder.
   */
  public final void doLogWarn(ValueEvent e) {
    BackupJob4.getLogger(job).logWarn(e.toString());

    LogEvent evt = new LogEvent();
    evt.message = e.toString();
    evt.detail = "";
    // Level -1 is the value that every LogEvent built in this listener carries.
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);

    if (BackupJob4.getStatusHolder(job) != null) {
      BackupJob4.getStatusHolder(job).setStatus("BS_STOP_SUCCESS_WITH_WARNING");
    }
  }

  /**
   * When the event value is an Exception, its message replaces the event's string form.
   * getMessage() may return null, and that null then becomes both the logged text and the event
   * message.
   */
  public final void doLogError(ValueEvent e) {
    Object obj = e.getValue();

    String errMsg;
    if (obj instanceof Exception) {
      Exception exception = (Exception)obj;
      errMsg = exception.getMessage();
    }
    else {
      errMsg = e.toString();
    }
    BackupJob4.getLogger(job).logError(errMsg);

    LogEvent evt = new LogEvent();
    evt.message = errMsg;
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);

    if (BackupJob4.getStatusHolder(job) != null) {
      BackupJob4.getStatusHolder(job).setStatus("BS_STOP_SUCCESS_WITH_ERROR");
    }
  }

  /**
   * The stopped flag is set unconditionally. Only the status write depends on a status holder
   * being present.
   */
  public final void onFileStart(ValueEvent e) {
    BackupJob4.setStopped(job, true);

    if (BackupJob4.getStatusHolder(job) != null) {
      BackupJob4.getStatusHolder(job).setStatus("BS_STOP_BY_SYSTEM_ERROR");
    }
  }

  /**
   * Same as onFileStart, but it records the stopped-by-user status instead.
   */
  public final void onFileEnd(ValueEvent e) {
    BackupJob4.setStopped(job, true);

    if (BackupJob4.getStatusHolder(job) != null) {
      BackupJob4.getStatusHolder(job).setStatus("BS_STOP_BY_USER");
    }
  }

  /**
   * Looks up the same message key three times, once per channel: general info, local info, and a
   * backup log event.
   */
  public final void onBackupStart(ValueEvent e) {
    BackupJob4.getEvent(job).fireLogInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_START"));
    BackupJob4.getEvent(job).fireLogLocalInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_START"));
    LogEvent evt = new LogEvent();
    evt.message = BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_START");
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);
  }

  public final void onBackupEnd(ValueEvent e) {
    BackupJob4.getEvent(job).fireLogInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_CREATED"));
    BackupJob4.getEvent(job).fireLogLocalInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_CREATED"));
    LogEvent evt = new LogEvent();
    evt.message = BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_CREATED");
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);
  }

  /**
   * The event's string is treated as a volume ID, mapped to a volume by the job's WindowsUtil, and
   * suffixed with the path separator. For example, a mapping to C: gives "C:\" on Windows. That
   * text fills the message argument.
   */
  public final void onRestoreStart(ValueEvent e) {
    String vol = e.toString();

    String driveLetter = BackupJob4.getWindowsUtil(job).getIDToVolume(vol) + File.separator;
    BackupJob4.getEvent(job).fireLogInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_DELETE", driveLetter));
    BackupJob4.getEvent(job).fireLogLocalInfoEvent(BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_DELETE", driveLetter));
    LogEvent evt = new LogEvent();
    evt.message = BackupJob4.getMessages(job).getMessage("SC_SNAPSHOT_DELETE", driveLetter);
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);
  }

  public final void onRestoreEnd(ValueEvent e) {
    // Here the raw event string is the message argument, not a mapped volume name.
    BackupJob4.getEvent(job).fireLogInfoEvent(BackupJob4.getMessages(job).getMessage("SC_VOL_INVALID", e.toString()));
    BackupJob4.getEvent(job).fireLogLocalInfoEvent(BackupJob4.getMessages(job).getMessage("SC_VOL_INVALID", e.toString()));
    LogEvent evt = new LogEvent();
    evt.message = BackupJob4.getMessages(job).getMessage("SC_VOL_INVALID", e.toString());
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);
  }

  public final void onCleanStart(ValueEvent e) {
    String msg = e.toString();
    BackupJob4.getEvent(job).fireLogInfoEvent(BackupJob4.getMessages(job).getMessage("SC_RETRY_MSG", msg));
    BackupJob4.getEvent(job).fireLogLocalInfoEvent(BackupJob4.getMessages(job).getMessage("SC_RETRY_MSG", msg));
    LogEvent evt = new LogEvent();
    evt.message = BackupJob4.getMessages(job).getMessage("SC_RETRY_MSG", msg);
    evt.detail = "";
    evt.level = -1;
    BackupJob4.getEvent(job).fireLogBackupEvent(evt);
  }

  /**
   * This handler and the forwarding handlers after it do nothing when the job has no progress
   * listener; in that case the event value is not read.
   */
  public final void onQuotaFull(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      String msg = e.toString();
      BackupJob4.getProgressListener(job).fireQuotaFull(msg);
    }
  }

  public final void onLicense(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      String msg = e.toString();
      BackupJob4.getProgressListener(job).fireLicense(msg);
    }
  }

  public final void onMaintenance(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      String msg = e.toString();
      BackupJob4.getProgressListener(job).fireMaintenance(msg);
    }
  }

  public final void onArchive(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      String msg = e.toString();
      BackupJob4.getProgressListener(job).fireArchive(msg);
    }
  }

  public final void onRestoreSession(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      String info = e.toString();
      BackupJob4.getProgressListener(job).fireRestoreSession(info);
    }
  }

  public final void onBackupSetChanged(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      // The event value must be a LabeledRef, or the cast throws ClassCastException. Its owner,
      // name and length are passed to the listener as separate arguments, and the encrypt,
      // decrypt, compress and decompress handlers below unpack it the same way.
      LabeledRef ref = (LabeledRef)e.getValue();
      FileEntry3 snapshot = ref.getOwner();
      String fileName = ref.getName();
      long fileSize = ref.getLength();
      BackupJob4.getProgressListener(job).fireBackupSetChanged(snapshot, fileName, fileSize);
    }
  }

  public final void onEncrypt(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      LabeledRef ref = (LabeledRef)e.getValue();
      FileEntry3 snapshot = ref.getOwner();
      String fileName = ref.getName();
      long fileSize = ref.getLength();
      BackupJob4.getProgressListener(job).fireEncrypt(snapshot, fileName, fileSize);
    }
  }

  public final void onDecrypt(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      LabeledRef ref = (LabeledRef)e.getValue();
      FileEntry3 snapshot = ref.getOwner();
      String fileName = ref.getName();
      long fileSize = ref.getLength();
      BackupJob4.getProgressListener(job).fireDecrypt(snapshot, fileName, fileSize);
    }
  }

  public final void onCompress(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      LabeledRef ref = (LabeledRef)e.getValue();
      FileEntry3 snapshot = ref.getOwner();
      String fileName = ref.getName();
      long fileSize = ref.getLength();
      BackupJob4.getProgressListener(job).fireCompress(snapshot, fileName, fileSize);
    }
  }

  public final void onDecompress(ValueEvent e) {
    if (BackupJob4.getProgressListener(job) != null) {
      LabeledRef ref = (LabeledRef)e.getValue();
      FileEntry3 snapshot = ref.getOwner();
      String fileName = ref.getName();
      long fileSize = ref.getLength();
      BackupJob4.getProgressListener(job).fireDecompress(snapshot, fileName, fileSize);
    }
  }

  /**
   * Only LogEvent values produce a dialog message, built from the event's message and level with
   * the default item type and 0L. Any other value is ignored.
   */
  public final void onIdle(ValueEvent e) {
    Object obj = e.getValue();
    if (obj instanceof LogEvent) {
      BackupJob4.getEvent(job).fireDialogMessageEvent(new ItemInfo(ItemInfo.defaultType, ((LogEvent)obj).message, ((LogEvent)obj).getLevel(), 0L));
    }

  }
}
