/*
 * Declares the callback contract for backup and restore activity: every method takes a single
 * LogEvent and returns nothing, so any detail about what happened reaches an implementer only
 * through that event object. The callbacks cover job lifecycle, per-file and per-directory steps,
 * log output at three severities, transfer and processing stages, connection and session changes,
 * and dialog or notification messages. Extending EventListener marks implementers as ordinary
 * event listeners. An implementing class must supply every method.
 */
package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Adding a method here forces every implementing class to add it as well, so a new callback
 * changes all listeners at once.
 */
public interface BackupListener extends EventListener {
    public abstract void onJobStart(LogEvent event);
    public abstract void onJobStop(LogEvent event);
    /**
     * The three log callbacks share one signature; the severity is told only by which of them is
     * called.
     */
    public abstract void doLogInfo(LogEvent event);
    public abstract void doLogWarn(LogEvent event);
    public abstract void doLogError(LogEvent event);
    public abstract void onJobPause(LogEvent event);
    public abstract void onJobResume(LogEvent event);
    public abstract void onJobSkip(LogEvent event);
    public abstract void onFileStart(LogEvent event);
    public abstract void onFileEnd(LogEvent event);
    public abstract void onFileSkip(LogEvent event);
    public abstract void onFileError(LogEvent event);
    public abstract void onDirStart(LogEvent event);
    public abstract void onDirEnd(LogEvent event);
    public abstract void onRetry(LogEvent event);
    public abstract void onRestore(LogEvent event);
    public abstract void onBackupStart(LogEvent event);
    public abstract void onBackupEnd(LogEvent event);
    public abstract void onVerifyStart(LogEvent event);
    public abstract void onVerifyEnd(LogEvent event);
    public abstract void onUploadStart(LogEvent event);
    public abstract void onUploadEnd(LogEvent event);
    public abstract void onDownloadStart(LogEvent event);
    public abstract void onDownloadEnd(LogEvent event);
    public abstract void onSkipped(LogEvent event);
    public abstract void onQueued(LogEvent event);
    public abstract void onCancelled(LogEvent event);
    public abstract void onCompress(LogEvent event);
    public abstract void onEncrypt(LogEvent event);
    public abstract void onDecrypt(LogEvent event);
    public abstract void onPrepare(LogEvent event);
    public abstract void onChecksum(LogEvent event);
    public abstract void onCommit(LogEvent event);
    public abstract void onRollback(LogEvent event);
    public abstract void onRecover(LogEvent event);
    public abstract void onConnect(LogEvent event);
    public abstract void onDisconnect(LogEvent event);
    public abstract void onLogin(LogEvent event);
    public abstract void onLogout(LogEvent event);
    public abstract void onSchedule(LogEvent event);
    public abstract void onStatus(LogEvent event);
    public abstract void onTimeout(LogEvent event);
    public abstract void onProgress(LogEvent event);
    public abstract void onLimit(LogEvent event);
    public abstract void onQuota(LogEvent event);
    public abstract void onSnapshot(LogEvent event);
    public abstract void onMerge(LogEvent event);
    public abstract void onSplit(LogEvent event);
    public abstract void onRename(LogEvent event);
    public abstract void onMove(LogEvent event);
    public abstract void onCopy(LogEvent event);
    public abstract void onDelete(LogEvent event);
    /**
     * Like the doLog methods, this uses a "do" prefix instead of "on", but its signature is the
     * same as the other callbacks.
     */
    public abstract void doDialogMessage(LogEvent event);
    public abstract void onNotify(LogEvent event);
}
