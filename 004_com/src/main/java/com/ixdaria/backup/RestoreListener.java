/*
 * Listener contract for a restore run, with every callback taking a ValueEvent. The callbacks
 * cover the run's start, stop, pause, resume, abort and completion, and per-file start, end, skip,
 * failure, verify and done. They also cover progress, total and current file sizes, info, warning
 * and error logging, and the search and decrypt steps. An implementation must supply every method,
 * since none has a default.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public abstract interface RestoreListener extends EventListener
{
  public abstract void doStartRestore(ValueEvent event);

  public abstract void doStopRestore(ValueEvent event);

  public abstract void doLogInfo(ValueEvent event);

  public abstract void doLogWarn(ValueEvent event);

  public abstract void doLogError(ValueEvent event);

  public abstract void onRestoreAborted(ValueEvent event);

  public abstract void onRestoreProgress(ValueEvent event);

  public abstract void doSetCurrentFileSize(ValueEvent event);

  public abstract void onRestoreWarning(ValueEvent event);

  public abstract void onRestoreFileStart(ValueEvent event);

  public abstract void onRestoreFileEnd(ValueEvent event);

  public abstract void onRestoreFileSkip(ValueEvent event);

  public abstract void onRestoreFileFail(ValueEvent event);

  public abstract void onRestoreVerify(ValueEvent event);

  public abstract void onRestoreFileDone(ValueEvent event);

  public abstract void doSetTotalSize(ValueEvent event);

  public abstract void onRestoreSearch(ValueEvent event);

  public abstract void doShowSearchFile(ValueEvent event);

  public abstract void doCompleteSearchFile(ValueEvent event);

  public abstract void doStartDecrypt(ValueEvent event);

  public abstract void doStopDecrypt(ValueEvent event);

  public abstract void onRestorePaused(ValueEvent event);

  public abstract void onRestoreResumed(ValueEvent event);

  public abstract void onRestoreComplete(ValueEvent event);
}
