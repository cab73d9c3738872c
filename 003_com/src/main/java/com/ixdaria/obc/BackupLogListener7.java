/*
 * Routes log and job events for one BackupSetTask into that task's log writer, event source,
 * status and progress tracker. The log and job handlers do nothing once the task has stopped
 * running. Warnings and errors are written to the local log and also fired to the event source,
 * both as a KeyValueEntry and as a server event. The four file handlers stop the task by
 * interrupting its sleeper, recording a stop reason and marking it cancelled, and they do not
 * check whether it is running. The progress handlers forward to the tracker only when one exists.
 */
package com.ixdaria.obc;

class BackupLogListener7 extends AbstractLogListener
{
    /**
     * Everything this listener writes to is reached through this task, either through its fields
     * or through BackupSetTask's static accessors; the task is fixed at construction.
     */
    private final BackupSetTask task;

    BackupLogListener7(BackupSetTask jobParam)
    {
        task = jobParam;
    }

    public final void doLogInfo(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        // Info goes to the local log only; unlike warnings and errors, it is not sent to the event
        // source.
        BackupSetTask.getLogWriter(task).logInfo(e.toString());
    }

    public final void doLogWarn(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        BackupSetTask.getLogWriter(task).logWarning(e.toString());

        // report to the server
        KeyValueEntry warnKV = new KeyValueEntry();
        // The event text becomes the key, with an empty value and index -1, the same shape that
        // the error path builds.
        warnKV.key = e.toString();
        warnKV.value = "";
        warnKV.index = -1;
        task.eventSource.fireLogBackupEvent(warnKV);
        task.eventSource.fireLogServerWarnEvent(e.toString());
    }

    public final void doLogError(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        // The message of an Exception payload is preferred over the event's own text, so the local
        // log, the backup event and the server error event all carry the same string.
        Object obj = e.getPayload();
        String str = obj instanceof Exception
            ? ((Exception) obj).getMessage()
            : e.toString();

        BackupSetTask.getLogWriter(task).logError(str);

        // report to the server
        KeyValueEntry errorKV = new KeyValueEntry();
        errorKV.key = str;
        errorKV.value = "";
        errorKV.index = -1;
        task.eventSource.fireLogBackupEvent(errorKV);
        task.eventSource.fireLogServerErrorEvent(str);

        // Any logged error marks the run as finished with errors, and onJobResume checks for this
        // exact value so that a later warning cannot replace it.
        BackupSetTask.getStatus(task).state =
                "BS_STOP_SUCCESS_WITH_ERROR";
    }

    public final void onJobPause(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        String serverName, accountName;
        // The braces after this statement form a plain block; the server name and id are read once
        // and passed to the record below.
        ServerInfo server = task.context.getServerInfo(); {
            serverName = server.getServerName();
            accountName = server.getServerId();
        }

        String payload = e.toString();

        // Builds a LogInfoRecord from the server name and id, the backup set name, the task
        // timestamp and the event text, then dispatches it through the task's event source.
        LogInfoRecord logInfoRecord =
                new LogInfoRecord(serverName,
                                  accountName,
                                  BackupSetTask.getBackupSet(task).getName(),
                                  BackupSetTask.
                                  getTimestamp(task),
                                  payload, task.context);
        logInfoRecord.dispatch(task.eventSource);
    }

    public final void onJobResume(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        String serverName, accountName;
        ServerInfo server = task.context.getServerInfo(); {
            serverName = server.getServerName();
            accountName = server.getServerId();
        }

        String payload = e.toString();

        // Built from the same fields as in onJobPause, but as a LogWarnEntry.
        LogWarnEntry logWarn =
                new LogWarnEntry(serverName,
                                 accountName,
                                 BackupSetTask.getBackupSet(task).getName(),
                                 BackupSetTask.
                                 getTimestamp(task),
                                 payload, task.context);
        logWarn.dispatch(task.eventSource);

        // An existing error state is kept; any other state becomes the warning state. For example,
        // BS_STOP_SUCCESS_WITH_ERROR stays as it is, while any other value is overwritten with
        // BS_STOP_SUCCESS_WITH_WARNING.
        if (!BackupSetTask.getStatus(task).state.equals("BS_STOP_SUCCESS_WITH_ERROR"))
        {
            BackupSetTask.getStatus(task).state = "BS_STOP_SUCCESS_WITH_WARNING";
        }
    }

    public final void onJobSkip(LogEvent e)
    {
        // ignore events once the job is no longer running
        if (!BackupSetTask.isRunning(task))
        {
            return;
        }

        String serverName, accountName;
        ServerInfo server = task.context.getServerInfo(); {
            serverName = server.getServerName();
            accountName = server.getServerId();
        }

        String payload = e.toString();

        // Built from the same fields again, dispatched as a LogErrorRemoteTask, and the status is
        // not changed.
        LogErrorRemoteTask logErrorRemoteTask =
                new LogErrorRemoteTask(serverName,
                                       accountName,
                                       BackupSetTask.getBackupSet(task).getName(),
                                       BackupSetTask.
                                       getTimestamp(task),
                                       payload, task.context);
        logErrorRemoteTask.dispatch(task.eventSource);
    }

    public final void onFileStart(LogEvent e)
    {
        // This handler and the next three have no isRunning guard, so they act even after the task
        // has stopped.
        BackupSetTask.getSleeper(task).interrupt();

        // The status can be null here, so the stop reason is set only when it exists; the
        // cancellation below happens either way.
        if (BackupSetTask.getStatus(task) != null)
        {
            // Only this handler looks its reason up in the message bundle, with the event text as
            // an argument; the other three store the bare key string.
            BackupSetTask.getStatus(task).setStopReason(task.messages.getMessage(
                "BS_STOP_BY_SYSTEM_ERROR",
                e.toString()));
        }

        BackupSetTask.setCancelled(task, true);
    }

    public final void onFileEnd(LogEvent e)
    {
        BackupSetTask.getSleeper(task).interrupt();

        if (BackupSetTask.getStatus(task) != null)
        {
            // Stores the key string itself as the reason, not a looked-up message.
            BackupSetTask.getStatus(task).setStopReason("BS_STOP_BY_USER");
        }

        BackupSetTask.setCancelled(task, true);
    }

    public final void onFileSkip(LogEvent e)
    {
        BackupSetTask.getSleeper(task).interrupt();

        if (BackupSetTask.getStatus(task) != null)
        {
            BackupSetTask.getStatus(task).setStopReason(
                "BS_STOP_BY_QUOTA_EXCEEDED");
        }

        BackupSetTask.setCancelled(task, true);
    }

    public final void onFileError(LogEvent e)
    {
        BackupSetTask.getSleeper(task).interrupt();

        if (BackupSetTask.getStatus(task) != null)
        {
            BackupSetTask.getStatus(task).setStopReason("BS_STOP_BY_SCHEDULER");
        }

        BackupSetTask.setCancelled(task, true);
    }

    // --------- progress monitor methods ---------

    public final void onTimeout(LogEvent e)
    {
        // The tracker is optional; when it is null the event is dropped.
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            String description = e.toString();
            BackupSetTask.getProgressTracker(task).reportTimeout(description);
        }
    }

    // ----- progress listener methods --------

    public final void onProgress(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            String description = e.toString();
            BackupSetTask.getProgressTracker(task).reportProgress(description);
        }
    }

    public final void onLimit(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            String description = e.toString();
            BackupSetTask.getProgressTracker(task).reportLimit(description);
        }
    }

    public final void onQuota(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            String description = e.toString();
            BackupSetTask.getProgressTracker(task).reportQuota(description);
        }
    }

    public final void onSnapshot(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            String description = e.toString();
            BackupSetTask.getProgressTracker(task).reportSnapshot(description);
        }
    }

    public final void onMerge(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            // The payload must be a FileEvent or the cast throws ClassCastException; its node,
            // path and size are passed on unchanged.
            FileEvent file = (FileEvent) e.getPayload();
            final BackupFile owner = file.getNode();
            final String path = file.getPath();
            final long size = file.getSize();

            BackupSetTask.getProgressTracker(task).reportMerge(owner, path, size);
        }
    }

    public final void onSplit(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            // Same FileEvent unpacking as onMerge, reported through reportSplit.
            FileEvent file = (FileEvent) e.getPayload();
            final BackupFile owner = file.getNode();
            final String path = file.getPath();
            final long size = file.getSize();

            BackupSetTask.getProgressTracker(task).reportSplit(owner, path, size);
        }
    }

    public final void onRename(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            // Same FileEvent unpacking as onMerge, reported through reportRename.
            FileEvent file = (FileEvent) e.getPayload();
            final BackupFile owner = file.getNode();
            final String path = file.getPath();
            final long size = file.getSize();

            BackupSetTask.getProgressTracker(task).reportRename(owner, path, size);
        }
    }

    public final void onMove(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            // Same FileEvent unpacking as onMerge, reported through reportMove.
            FileEvent file = (FileEvent) e.getPayload();
            final BackupFile owner = file.getNode();
            final String path = file.getPath();
            final long size = file.getSize();

            BackupSetTask.getProgressTracker(task).reportMove(owner, path, size);
        }
    }

    public final void onCopy(LogEvent e)
    {
        if (BackupSetTask.getProgressTracker(task) != null)
        {
            // Same FileEvent unpacking as onMerge, reported through reportCopy.
            FileEvent file = (FileEvent) e.getPayload();
            final BackupFile owner = file.getNode();
            final String path = file.getPath();
            final long size = file.getSize();

            BackupSetTask.getProgressTracker(task).reportCopy(owner, path, size);
        }
    }
}
