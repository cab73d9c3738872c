/*
 * Routes log events from a backup job to the owning BackupRunner, reaching all runner state
 * through BackupRunner's static accessors. Info, warnings and errors go to the runner's log.
 * Warnings and errors are also fired as BackupLogEvents with code -1 and set the runner's status
 * string. Stop events mark the runner stopped and set a stop status; every status write is skipped
 * when the runner has no status holder. Start, end, status, progress and detail events, and file
 * added, updated, deleted, moved and skipped events, go to the runner's progress listener and are
 * dropped when there is none.
 */
package com.ixdaria.obc;

class BackupJobLogAdapter extends LogAdapter
{
    private final BackupRunner owner;

    BackupJobLogAdapter(BackupRunner owner)
    {
        this.owner = owner;
    }

    public final void doLogInfo(LogEvent e)
    {
        BackupRunner.getLog(owner).info(e.toString());
    }

    public final void doLogWarn(LogEvent e)
    {
        BackupRunner.getLog(owner).warn(e.toString());

        BackupLogEvent ble = new BackupLogEvent();
        // The detail is always empty and the code is -1 for both warnings and errors, so a
        // receiver can tell them apart only by the message.
        ble.message = e.toString();
        ble.detail = "";
        ble.code = -1;
        BackupRunner.getEventSource(owner).fireLogBackupEvent(ble);

        // Each warning or error overwrites the status, so the last one wins: a warning then an
        // error leaves BS_STOP_SUCCESS_WITH_WARNING replaced by BS_STOP_SUCCESS_WITH_ERROR, and an
        // error then a warning ends at BS_STOP_SUCCESS_WITH_WARNING.
        if (BackupRunner.getStatus(owner) != null)
            BackupRunner.getStatus(owner).setStatus("BS_STOP_SUCCESS_WITH_WARNING");
    }

    public final void doLogError(LogEvent e)
    {
        String sMsg = "";
        // For an Exception payload, the exception's own message is logged and fired instead of the
        // event's string form; Throwable.getMessage can return null, and that null then becomes
        // the message.
        Object oMsg = e.getData();
        if (oMsg instanceof Exception)
            sMsg = ((Exception) oMsg).getMessage();
        else
            sMsg = e.toString();

        BackupRunner.getLog(owner).error(sMsg);

        BackupLogEvent ble = new BackupLogEvent();
        ble.message = sMsg;
        ble.detail = "";
        ble.code = -1;
        BackupRunner.getEventSource(owner).fireLogBackupEvent(ble);

        if (BackupRunner.getStatus(owner) != null)
            BackupRunner.getStatus(owner).setStatus("BS_STOP_SUCCESS_WITH_ERROR");
    }

    public final void doStopBySystemError(LogEvent e)
    {
        // The stop flag is set before the status. Unlike the log methods, no BackupLogEvent is
        // fired here.
        BackupRunner.setStopped(owner, true); // stop = true
        if (BackupRunner.getStatus(owner) != null)
            BackupRunner.getStatus(owner).setStatus("BS_STOP_BY_SYSTEM_ERROR");
    }

    public final void doStopByUser(LogEvent e)
    {
        BackupRunner.setStopped(owner, true); // stop = true
        if (BackupRunner.getStatus(owner) != null)
            BackupRunner.getStatus(owner).setStatus("BS_STOP_BY_USER");
    }

    public final void doLogStart(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            String message = e.toString();
            BackupRunner.getProgressListener(owner).onStart(message);
        }
    }

    public final void doLogEnd(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            String message = e.toString();
            BackupRunner.getProgressListener(owner).onEnd(message);
        }
    }

    public final void doLogStatus(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            String message = e.toString();
            BackupRunner.getProgressListener(owner).onStatus(message);
        }
    }

    public final void doLogProgress(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            String message = e.toString();
            BackupRunner.getProgressListener(owner).onProgress(message);
        }
    }

    public final void doLogDetail(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            String message = e.toString();
            BackupRunner.getProgressListener(owner).onDetail(message);
        }
    }

    public final void doLogFileAdded(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            // The payload must be a FileEvent: any other type throws ClassCastException, and a
            // null payload fails at getFile. The same holds for the four file methods below. The
            // check applies only when a progress listener is set.
            FileEvent event = (FileEvent) e.getData();
            FileEntry f = event.getFile();
            String message = event.getMessage();
            long time = event.getTime();

            BackupRunner.getProgressListener(owner).onFileAdded(f, message, time);
        }
    }

    public final void doLogFileUpdated(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            FileEvent event = (FileEvent) e.getData();
            FileEntry f = event.getFile();
            String message = event.getMessage();
            long time = event.getTime();

            BackupRunner.getProgressListener(owner).onFileUpdated(f, message, time);
        }
    }

    public final void doLogFileDeleted(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            FileEvent event = (FileEvent) e.getData();
            FileEntry f = event.getFile();
            String message = event.getMessage();
            long time = event.getTime();

            BackupRunner.getProgressListener(owner).onFileDeleted(f, message, time);
        }
    }

    public final void doLogFileMoved(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            FileEvent event = (FileEvent) e.getData();
            FileEntry f = event.getFile();
            String message = event.getMessage();
            long time = event.getTime();

            BackupRunner.getProgressListener(owner).onFileMoved(f, message, time);
        }
    }

    public final void doLogFileSkipped(LogEvent e)
    {
        if (BackupRunner.getProgressListener(owner) != null)
        {
            FileEvent event = (FileEvent) e.getData();
            FileEntry f = event.getFile();
            String message = event.getMessage();
            long time = event.getTime();

            BackupRunner.getProgressListener(owner).onFileSkipped(f, message, time);
        }
    }
}
