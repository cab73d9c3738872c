package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Receives every stage of a restore as a ValueEvent. This covers start and stop, log lines,
 * overall progress and totals, and per-file start, end, skip, fail, verify and done. Search,
 * decryption, pause, resume and completion are reported the same way.
 */
public abstract interface RestoreListener extends EventListener
{
  public abstract void doStartRestore(ValueEvent paramValueEvent);

  public abstract void doStopRestore(ValueEvent paramValueEvent);

  public abstract void doLogInfo(ValueEvent paramValueEvent);

  public abstract void doLogWarn(ValueEvent paramValueEvent);

  public abstract void doLogError(ValueEvent paramValueEvent);

  public abstract void onRestoreAborted(ValueEvent paramValueEvent);

  public abstract void onRestoreProgress(ValueEvent paramValueEvent);

  public abstract void doSetCurrentFileSize(ValueEvent paramValueEvent);

  public abstract void onRestoreWarning(ValueEvent paramValueEvent);

  public abstract void onRestoreFileStart(ValueEvent paramValueEvent);

  public abstract void onRestoreFileEnd(ValueEvent paramValueEvent);

  public abstract void onRestoreFileSkip(ValueEvent paramValueEvent);

  public abstract void onRestoreFileFail(ValueEvent paramValueEvent);

  public abstract void onRestoreVerify(ValueEvent paramValueEvent);

  public abstract void onRestoreFileDone(ValueEvent paramValueEvent);

  public abstract void doSetTotalSize(ValueEvent paramValueEvent);

  public abstract void onRestoreSearch(ValueEvent paramValueEvent);

  public abstract void doShowSearchFile(ValueEvent paramValueEvent);

  public abstract void doCompleteSearchFile(ValueEvent paramValueEvent);

  public abstract void doStartDecrypt(ValueEvent paramValueEvent);

  public abstract void doStopDecrypt(ValueEvent paramValueEvent);

  public abstract void onRestorePaused(ValueEvent paramValueEvent);

  public abstract void onRestoreResumed(ValueEvent paramValueEvent);

  public abstract void onRestoreComplete(ValueEvent paramValueEvent);
}
