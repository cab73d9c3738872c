/*
 * Gives every BackupListener callback a default, so a subclass overrides only the events it
 * handles. Every handler is empty except onJobStart, which passes its event to doLogInfo only
 * while the static flag BackupSetEvent.debugEnabled2 is set. A subclass that overrides doLogInfo
 * therefore also receives job-start events in that mode. The handlers declared final (backup and
 * verify start and end, compress, encrypt, decrypt, checksum, commit) stay no-ops in every
 * subclass.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Backup listener with empty handlers; subclasses override the events they need.
 */
public abstract class AbstractLogListener implements BackupListener{
    /**
     * Passes the event to doLogInfo when the debug flag is set.
     * @param event the log event
     */
    public void onJobStart(LogEvent event) {
        // The flag is read on each call, so changing it at run time affects the next job-start
        // event.
        if (BackupSetEvent.debugEnabled2) {
            doLogInfo(event);
        }
    }

    public void onJobStop(LogEvent event) {}

    public void doLogInfo(LogEvent event) {}

    public void doLogWarn(LogEvent event) {}

    public void doLogError(LogEvent event) {}

    public void onJobPause(LogEvent event) {}
    public void onJobResume(LogEvent event) {}
    public void onJobSkip(LogEvent event) {}

    public void onFileStart(LogEvent event) {}
    public void onFileEnd(LogEvent event) {}
    public void onFileSkip(LogEvent event) {}
    public void onFileError(LogEvent event) {}

    public void onRetry(LogEvent event) {}

    public void onDirStart(LogEvent event) {}
    public void onDirEnd(LogEvent event) {}

    public void onRestore(LogEvent event) {}

    /**
     * Final and empty: no subclass can react to these four events, so any handling for them has to
     * live outside this listener.
     */
    public final void onBackupStart(LogEvent event) {}
    public final void onBackupEnd(LogEvent event) {}
    public final void onVerifyStart(LogEvent event) {}
    public final void onVerifyEnd(LogEvent event) {}

    public void onUploadStart(LogEvent event) {}
    public void onUploadEnd(LogEvent event) {}
    public void onDownloadStart(LogEvent event) {}
    public void onDownloadEnd(LogEvent event) {}
    public void onSkipped(LogEvent event) {}
    public void onQueued(LogEvent event) {}
    public void onCancelled(LogEvent event) {}

    /**
     * Also final and empty, while onPrepare and onRollback among them stay overridable.
     */
    public final void onCompress(LogEvent event) {}
    public final void onEncrypt(LogEvent event) {}
    public final void onDecrypt(LogEvent event) {}
    public void onPrepare(LogEvent event) {}
    public final void onChecksum(LogEvent event) {}
    public final void onCommit(LogEvent event) {}
    public void onRollback(LogEvent event) {}

    public void onRecover(LogEvent event) {}

    public void onConnect(LogEvent event) {}
    public void onDisconnect(LogEvent event) {}
    public void onLogin(LogEvent event) {}
    public void onLogout(LogEvent event) {}

    public void onSchedule(LogEvent event) {}
    public void onStatus(LogEvent event) {}
    public void onTimeout(LogEvent event) {}
    public void onProgress(LogEvent event) {}
    public void onLimit(LogEvent event) {}
    public void onQuota(LogEvent event) {}
    public void onSnapshot(LogEvent event) {}

    public void onMerge(LogEvent event) {}
    public void onSplit(LogEvent event) {}
    public void onRename(LogEvent event) {}
    public void onMove(LogEvent event) {}
    public void onCopy(LogEvent event) {}
    public void onDelete(LogEvent event) {}

    public void doDialogMessage(LogEvent event) {}
    public void onNotify(LogEvent event) {}
}
