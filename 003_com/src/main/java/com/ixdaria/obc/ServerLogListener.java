/*
 * Routes log and job events from a backup run to the BackupThread that owns it. Info, warn and
 * error events go to the thread's log writer when it has one. Warn and error events also become
 * backup-log entries and server warning or error events. File-error, job-pause and job-resume
 * events each build a different request object from the server user name, password, backup-set id
 * and timestamp, then pass it the thread's event object. File activity marks the thread as
 * running, and snapshot-related events go to the snapshot manager when one exists.
 */
package com.ixdaria.obc;

class ServerLogListener extends AbstractLogListener {
    private final BackupThread controller;

    ServerLogListener(BackupThread backupthread) {
        controller = backupthread;
    }

    public final void doLogInfo(PayloadEvent logevent) {
        if (BackupThread.getLogWriterOf(controller) != null) {
            BackupThread.getLogWriterOf(controller).info(logevent.toString());
        }
    }

    public final void doLogWarn(PayloadEvent logevent) {
        if (BackupThread.getLogWriterOf(controller) != null) {
            BackupThread.getLogWriterOf(controller).warn(logevent.toString());
        }
        // The backup-log entry and the server warning are fired even when there is no log writer.
        KeyValueEntry keyvalueentry = new KeyValueEntry();
        keyvalueentry.key = logevent.toString();
        keyvalueentry.value = "";
        keyvalueentry.index = -1;
        controller.event.fireLogBackupEvent(keyvalueentry);
        controller.event.fireLogServerWarnEvent(logevent.toString());
    }

    public final void doLogError(PayloadEvent logevent) {
        // An Exception payload is reported by its message, which may be null; any other payload
        // uses the event's string form.
        Object obj = logevent.getPayload();
        String s;
        if (obj instanceof Exception) {
            s = ((Exception) obj).getMessage();
        } else {
            s = logevent.toString();
        }
        if (BackupThread.getLogWriterOf(controller) != null) {
            BackupThread.getLogWriterOf(controller).error(s);
        }
        controller.event.fireLogServerErrorEvent(s);
        KeyValueEntry keyvalueentry = new KeyValueEntry();
        keyvalueentry.key = s;
        keyvalueentry.value = "";
        keyvalueentry.index = -1;
        controller.event.fireLogBackupEvent(keyvalueentry);
        // After reporting, waitForFile is called on the backup directory with "error"; onJobPause
        // does the same with "warning".
        controller.waitForFile(BackupThread.getBackupDirOf(controller), "error");
    }

    public final void onFileError(PayloadEvent logevent) {
        // Credentials are read from the context's ServerInfo on each event rather than cached in
        // this listener.
        ServerInfo serverinfo = controller.context.getServerInfo();
        String userName = serverinfo.getUserName();
        String password = serverinfo.getPassword();
        String message = logevent.toString();
        BackupLogFilePath iogrecorderforbackup = new BackupLogFilePath(userName, password, BackupThread.getBackupSetOf(controller).getId(), BackupThread.getTimestampOf(controller), message, controller.context);
        iogrecorderforbackup.readReply(controller.event);
    }

    public final void onJobPause(PayloadEvent logevent) {
        ServerInfo serverinfo = controller.context.getServerInfo();
        String userName = serverinfo.getUserName();
        String password = serverinfo.getPassword();
        String message = logevent.toString();
        // Same steps as onFileError, but with LogWarnFile and readServerReply, followed by
        // waitForFile.
        LogWarnFile bloginventorygenerator = new LogWarnFile(userName, password, BackupThread.getBackupSetOf(controller).getId(), BackupThread.getTimestampOf(controller), message, controller.context);
        bloginventorygenerator.readServerReply(controller.event);
        controller.waitForFile(BackupThread.getBackupDirOf(controller), "warning");
    }

    public final void onJobResume(PayloadEvent logevent) {
        ServerInfo serverinfo = controller.context.getServerInfo();
        String userName = serverinfo.getUserName();
        String password = serverinfo.getPassword();
        String message = logevent.toString();
        ErrorLogFile borphanfilegenerator = new ErrorLogFile(userName, password, BackupThread.getBackupSetOf(controller).getId(), BackupThread.getTimestampOf(controller), message, controller.context);
        borphanfilegenerator.readServerReply(controller.event);
    }

    public final void onFileStart(PayloadEvent logevent) {
        // Start, end, skip and progress all set running to true; nothing in this listener sets it
        // to false.
        BackupThread.setRunningOf(controller, true);
    }

    public final void onFileEnd(PayloadEvent logevent) {
        BackupThread.setRunningOf(controller, true);
    }

    public final void onFileSkip(PayloadEvent logevent) {
        BackupThread.setRunningOf(controller, true);
    }

    public final void onFileProgress(PayloadEvent logevent) {
        BackupThread.setRunningOf(controller, true);
    }

    public final void onTimeout(PayloadEvent logevent) {
        // Snapshot events are dropped when the thread has no snapshot manager; the same check
        // guards each of the five snapshot callbacks.
        if (BackupThread.getSnapshotMgrOf(controller) != null) {
            String s = logevent.toString();
            BackupThread.getSnapshotMgrOf(controller).notifyTimeout(s);
        }
    }

    public final void onProgress(PayloadEvent logevent) {
        if (BackupThread.getSnapshotMgrOf(controller) != null) {
            String s = logevent.toString();
            BackupThread.getSnapshotMgrOf(controller).notifyProgress(s);
        }
    }

    public final void onLimit(PayloadEvent logevent) {
        if (BackupThread.getSnapshotMgrOf(controller) != null) {
            String s = logevent.toString();
            BackupThread.getSnapshotMgrOf(controller).notifyLimit(s);
        }
    }

    public final void onQuota(PayloadEvent logevent) {
        if (BackupThread.getSnapshotMgrOf(controller) != null) {
            String s = logevent.toString();
            BackupThread.getSnapshotMgrOf(controller).notifyQuota(s);
        }
    }

    public final void onSnapshot(PayloadEvent logevent) {
        if (BackupThread.getSnapshotMgrOf(controller) != null) {
            String s = logevent.toString();
            BackupThread.getSnapshotMgrOf(controller).notifySnapshot(s);
        }
    }
}
