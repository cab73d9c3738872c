/*
 * Supplies empty default callbacks for LogEventListener so that a subclass overrides only the
 * events it handles. Debug messages are passed on to doLogInfo only while
 * BackupSetEvent.debugEnabled2 is set. Each LogEvent overload of the log and dialog callbacks
 * rewraps its event as a ValueEvent with the same source and payload and calls the matching
 * ValueEvent overload. The upload, download, delete, move and copy callbacks that are declared
 * final cannot be overridden, so those events are always ignored by subclasses.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;

public abstract class LogEventAdapter
  extends AbstractLogListener
  implements LogEventListener
{
  /**
   * Trace messages are dropped unless a subclass overrides this method.
   */
  public void onTraceMessage(ValueEvent he)
  {
  }

  public void onDebugMessage(ValueEvent he)
  {
    // Debug text goes out through the info path, so a subclass that overrides doLogInfo receives
    // info and debug messages mixed together. It only does so while the flag is on.
    if (BackupSetEvent.debugEnabled2)
      doLogInfo(he);
  }

  /**
   * Override this ValueEvent form rather than the LogEvent overload below. It is the method that
   * receives both forwarded log events and debug messages.
   */
  public void doLogInfo(ValueEvent he)
  {
  }

  public void doLogWarn(ValueEvent he)
  {
  }

  public void doLogError(ValueEvent he)
  {
  }

  public void sendInfoReport(ValueEvent he)
  {
  }

  public void sendErrorReport(ValueEvent he)
  {
  }

  public void sendWarningReport(ValueEvent he)
  {
  }

  public void onFileStart(ValueEvent he)
  {
  }

  public void onFileEnd(ValueEvent he)
  {
  }

  public void onFileError(ValueEvent he)
  {
  }

  public void onFileSkipped(ValueEvent he)
  {
  }

  public void onWarning(ValueEvent he)
  {
  }

  public void onSummary(ValueEvent he)
  {
  }

  public void onSpoolStart(ValueEvent he)
  {
  }

  public void onSpoolEnd(ValueEvent he)
  {
  }

  /**
   * This callback and the other final no-op callbacks below lock out subclass handling of these
   * transfer and file-operation events.
   */
  public final void onUploadStart(ValueEvent he)
  {
  }

  public final void onUploadEnd(ValueEvent he)
  {
  }

  public final void onDownloadStart(ValueEvent he)
  {
  }

  public final void onDownloadEnd(ValueEvent he)
  {
  }

  public void onBackupStart(ValueEvent he)
  {
  }

  public void onBackupEnd(ValueEvent he)
  {
  }

  public void onRestoreStart(ValueEvent he)
  {
  }

  public void onRestoreEnd(ValueEvent he)
  {
  }

  public void onCheckStart(ValueEvent he)
  {
  }

  public void onCheckEnd(ValueEvent he)
  {
  }

  public void onCleanStart(ValueEvent he)
  {
  }

  public final void onDeleteStart(ValueEvent he)
  {
  }

  public final void onDeleteEnd(ValueEvent he)
  {
  }

  public final void onMoveStart(ValueEvent he)
  {
  }

  public void onSchedule(ValueEvent he)
  {
  }

  public final void onMoveEnd(ValueEvent he)
  {
  }

  public final void onCopyStart(ValueEvent he)
  {
  }

  public void onSync(ValueEvent he)
  {
  }

  public void onIdle(ValueEvent he)
  {
  }

  public void onConnect(ValueEvent he)
  {
  }

  public void onDisconnect(ValueEvent he)
  {
  }

  public void onRetry(ValueEvent he)
  {
  }

  public void onTimeout(ValueEvent he)
  {
  }

  public void onAuth(ValueEvent he)
  {
  }

  public void onAck(ValueEvent he)
  {
  }

  public void onQuotaFull(ValueEvent he)
  {
  }

  public void onLicense(ValueEvent he)
  {
  }

  public void onMaintenance(ValueEvent he)
  {
  }

  public void onArchive(ValueEvent he)
  {
  }

  public void onRestoreSession(ValueEvent he)
  {
  }

  public void onBackupSetChanged(ValueEvent he)
  {
  }

  public void onEncrypt(ValueEvent he)
  {
  }

  public void onDecrypt(ValueEvent he)
  {
  }

  public void onCompress(ValueEvent he)
  {
  }

  public void onDecompress(ValueEvent he)
  {
  }

  public void onFinish(ValueEvent he)
  {
  }

  /**
   * The LogEvent overload below forwards dialog messages here, so this is the method to override
   * for dialogs.
   */
  public void doDialogMessage(ValueEvent he)
  {
  }

  public void onNotify(ValueEvent he)
  {
  }

  /**
   * The set event (BackupSetEvent) hands its log and dialog messages to BackupListeners: they
   * reach the callbacks above as ValueEvents of the same source and value.
   */
  public void doLogInfo(LogEvent he)
  {
    doLogInfo(new ValueEvent(he.getSource(), he.getPayload()));
  }

  public void doLogWarn(LogEvent he)
  {
    doLogWarn(new ValueEvent(he.getSource(), he.getPayload()));
  }

  public void doLogError(LogEvent he)
  {
    doLogError(new ValueEvent(he.getSource(), he.getPayload()));
  }

  public void doDialogMessage(LogEvent he)
  {
    doDialogMessage(new ValueEvent(he.getSource(), he.getPayload()));
  }
}
