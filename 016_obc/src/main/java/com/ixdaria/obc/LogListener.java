/*
 * Declares the callbacks a component implements to receive log and progress notifications. Each
 * takes a single LogEvent and returns nothing. They cover task, backup, restore and session
 * lifecycle, log levels, per-file outcomes, connection and transfer events, state changes and
 * dialog messages. Because it extends EventListener, implementations can be kept in Swing's
 * EventListenerList, and a class implementing it must supply every method.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface LogListener
    extends
    EventListener {

  /**
   * Task start and end form a pair around the other notifications of a task.
   */
  public void onTaskStart(final LogEvent ev);

  public void onTaskEnd(final LogEvent ev);

  public void doLogInfo(final LogEvent ev);

  public void doLogWarn(final LogEvent ev);

  public void doLogError(final LogEvent ev);

  public void onBackupStart(final LogEvent ev);

  public void onBackupEnd(final LogEvent ev);

  public void onRestoreStart(final LogEvent ev);

  /**
   * onSkipped, onFailed, onAborted and onError have the same names as the four methods
   * ErrorFlagListener overrides to mark its file set dirty.
   */
  public void onSkipped(final LogEvent ev);

  public void onFailed(final LogEvent ev);

  public void onAborted(final LogEvent ev);

  public void onError(final LogEvent ev);

  public void onFileScan(final LogEvent ev);

  public void onFileUpdate(final LogEvent ev);

  public void onFileRemove(final LogEvent ev);

  public void onDirectory(final LogEvent ev);

  public void onMessage(final LogEvent ev);

  public void onInfo(final LogEvent ev);

  public void onDetail(final LogEvent ev);

  public void onDebug(final LogEvent ev);

  public void onCompleted(final LogEvent ev);

  public void onPaused(final LogEvent ev);

  public void onResumed(final LogEvent ev);

  public void onCancelled(final LogEvent ev);

  public void onSessionStart(final LogEvent ev);

  public void onSessionEnd(final LogEvent ev);

  public void onSessionError(final LogEvent ev);

  public void onProgressUpdate(final LogEvent ev);

  public void onConnect(final LogEvent ev);

  public void onDisconnect(final LogEvent ev);

  public void onRetry(final LogEvent ev);

  public void onStatusChange(final LogEvent ev);

  public void onUpload(final LogEvent ev);

  public void onDownload(final LogEvent ev);

  public void onTaskUpdate(final LogEvent ev);

  public void onChange(final LogEvent ev);

  public void onStateChange(final LogEvent ev);

  public void onSelect(final LogEvent ev);

  public void onLoad(final LogEvent ev);

  public void onUnload(final LogEvent ev);

  public void onVerify(final LogEvent ev);

  public void onFileStart(final LogEvent ev);

  public void onLock(final LogEvent ev);

  public void onUnlock(final LogEvent ev);

  public void onValidate(final LogEvent ev);

  public void onReset(final LogEvent ev);

  public void onStop(final LogEvent ev);

  public void onSuspend(final LogEvent ev);

  public void onWait(final LogEvent ev);

  public void onNotify(final LogEvent ev);

  public void onUpdated(final LogEvent ev);

  public void onClose(final LogEvent ev);

  public void doDialogMessage(final LogEvent ev);

  public void onEvent(final LogEvent ev);
}
