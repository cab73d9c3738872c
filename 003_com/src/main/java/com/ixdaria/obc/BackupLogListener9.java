/*
 * Routes a backup job's log and file events. Log events go to the job's cleaner, are echoed as
 * backup-log entries and set the session's stop reason. Stop events mark the job stopped with a
 * reason. File events are handed to the job's file monitor. Job state is reached through static
 * BackupSetJob2 accessors, except for the backupEvent field, and each session-manager or monitor
 * call is skipped while that object is null.
 */
package com.ixdaria.obc;

class BackupLogListener9 extends AbstractLogListener
{
    /**
     * The job that every handler reads and updates, fixed at construction.
     */
    private final BackupSetJob2 backupSetJob;

    BackupLogListener9(BackupSetJob2 backupSetJob)
    {
        this.backupSetJob = backupSetJob;
    }

    public final void doLogInfo(PayloadEvent payloadEvent)
    {
        BackupSetJob2.getBackupCleaner(backupSetJob).logInfo(payloadEvent.toString());
    }

    /**
     * Each warning or error overwrites the stop reason, so the reason ends up matching whichever
     * of the two arrived last.
     */
    public final void doLogWarn(PayloadEvent payloadEvent)
    {
        BackupSetJob2.getBackupCleaner(backupSetJob).logWarn(payloadEvent.toString());
        KeyValueEntry kv = new KeyValueEntry();
        kv.key = payloadEvent.toString();
        kv.value = "";
        kv.index = -1;
        backupSetJob.backupEvent.fireLogBackupEvent(kv);

        if(BackupSetJob2.getSessionManager(backupSetJob) != null)
        {
            BackupSetJob2.getSessionManager(backupSetJob).setStopReason("BS_STOP_SUCCESS_WITH_WARNING");
        }
    }

    /**
     * An Exception payload contributes only its message, which is null for an exception built
     * without one; any other payload uses the event's string form.
     */
    public final void doLogError(PayloadEvent payloadEvent)
    {
        Object payload = payloadEvent.getPayload();
        String error = payload instanceof Exception? ((Exception)payload).getMessage(): payloadEvent.toString();
        BackupSetJob2.getBackupCleaner(backupSetJob).logError(error);
        KeyValueEntry kv = new KeyValueEntry();
        kv.key = error;
        kv.value = "";
        kv.index = -1;
        backupSetJob.backupEvent.fireLogBackupEvent(kv);

        if(BackupSetJob2.getSessionManager(backupSetJob) != null)
        {
            BackupSetJob2.getSessionManager(backupSetJob).setStopReason("BS_STOP_SUCCESS_WITH_ERROR");
        }
    }

    /**
     * This method and onFileEnd both mark the job stopped; they differ only in the stop reason
     * they record.
     */
    public final void onFileStart(PayloadEvent payloadEvent)
    {
        BackupSetJob2.setStopped(backupSetJob, true);

        if(BackupSetJob2.getSessionManager(backupSetJob) != null)
        {
            BackupSetJob2.getSessionManager(backupSetJob).setStopReason("BS_STOP_BY_SYSTEM_ERROR");
        }
    }

    public final void onFileEnd(PayloadEvent payloadEvent)
    {
        BackupSetJob2.setStopped(backupSetJob, true);

        if(BackupSetJob2.getSessionManager(backupSetJob) != null)
        {
            BackupSetJob2.getSessionManager(backupSetJob).setStopReason("BS_STOP_BY_USER");
        }
    }

    /**
     * The event's string form is passed as the path; onProgress, onLimit, onQuota and onSnapshot
     * follow the same pattern with their own monitor handler.
     */
    public final void onTimeout(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            String path = payloadEvent.toString();

            BackupSetJob2.getFileMonitor(backupSetJob).handleTimeout(path);
        }
    }

    public final void onProgress(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            String path = payloadEvent.toString();

            BackupSetJob2.getFileMonitor(backupSetJob).handleProgress(path);
        }
    }

    public final void onLimit(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            String path = payloadEvent.toString();

            BackupSetJob2.getFileMonitor(backupSetJob).handleLimit(path);
        }
    }

    public final void onQuota(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            String path = payloadEvent.toString();

            BackupSetJob2.getFileMonitor(backupSetJob).handleQuota(path);
        }
    }

    public final void onSnapshot(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            String path = payloadEvent.toString();

            BackupSetJob2.getFileMonitor(backupSetJob).handleSnapshot(path);
        }
    }

    /**
     * Unpacks the old record, path and size from the payload and passes them to the monitor's
     * handler of the same name.
     */
    public final void onMerge(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            // The payload must be a FileEvent or the cast throws. This holds for merge, split,
            // rename, move and copy.
            FileEvent file = (FileEvent) payloadEvent.getPayload();

            BackupFile oldRecord = file.getNode();
            String path = file.getPath();
            long size = file.getSize();

            BackupSetJob2.getFileMonitor(backupSetJob).handleMerge(oldRecord, path, size);
        }
    }

    /**
     * Uses the same unpacking as onMerge and forwards the values to handleSplit.
     */
    public final void onSplit(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            FileEvent file = (FileEvent) payloadEvent.getPayload();

            BackupFile oldRecord = file.getNode();
            String path = file.getPath();
            long size = file.getSize();

            BackupSetJob2.getFileMonitor(backupSetJob).handleSplit(oldRecord, path, size);
        }
    }

    public final void onRename(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            FileEvent file = (FileEvent) payloadEvent.getPayload();

            BackupFile oldRecord = file.getNode();
            String path = file.getPath();
            long size = file.getSize();

            BackupSetJob2.getFileMonitor(backupSetJob).handleRename(oldRecord, path, size);
        }
    }

    public final void onMove(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            FileEvent file = (FileEvent) payloadEvent.getPayload();

            BackupFile oldRecord = file.getNode();
            String path = file.getPath();
            long size = file.getSize();

            BackupSetJob2.getFileMonitor(backupSetJob).handleMove(oldRecord, path, size);
        }
    }

    public final void onCopy(PayloadEvent payloadEvent)
    {
        if(BackupSetJob2.getFileMonitor(backupSetJob) != null)
        {
            FileEvent file = (FileEvent) payloadEvent.getPayload();

            BackupFile oldRecord = file.getNode();
            String path = file.getPath();
            long size = file.getSize();

            BackupSetJob2.getFileMonitor(backupSetJob).handleCopy(oldRecord, path, size);
        }
    }
}
