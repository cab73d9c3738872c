/*
 * Routes the events of one running backup set to that set's logs and stops the set on stop events,
 * keeping all state in the shared SchedulerHost. Coded and plain log events go to the source
 * task's logger. Warnings and errors are also written as a BackupLogEntry and sent to the server
 * log. Server and local events become requests sent through the host's event object, and per-file
 * events go to the remote cache when one exists. Warnings and errors raise stopMessageKey, and
 * each stop handler cancels the vault task and local scan, releases the waiter and sets cancelled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

import java.io.File;

/**
 * Routes the events of a running backup set to the backup, server and local
 * logs and stops the backup on the stop events.
 */
class BackupSetLogListener extends com.ixdaria.afc.event.BackupSetEventAdapter
{
    /**
     * Host whose fields these handlers read and write. RemoteListFetcher works on the same host:
     * it sets vaultTask and started and reads cancelled.
     */
    private final SchedulerHost backupSet;

    BackupSetLogListener(SchedulerHost bs)
    {
        super();
        this.backupSet = bs;
    }

    public synchronized void onLogInfo(UtilEventObject e)
    {
        // A CodedMessage keeps its code all the way to the source task logger. Any other payload
        // is logged as the event's toString text, with no code.
        Object o = e.getObject();
        if (o instanceof com.ixdaria.afc.event.CodedMessage)
        {
            com.ixdaria.afc.event.CodedMessage le = (com.ixdaria.afc.event.CodedMessage) o;
            String message = le.getMessage();

            if (backupSet.seedLoad == true)
            {
                // Under seed load the text is wrapped by BS_GENERAL_MSG, with the BS_SEED_LOAD
                // label and the original message as its two arguments. Every handler that logs
                // event text repeats this wrapping.
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            // Info messages go only to the source task logger; no backup log entry or server copy
            // is made for them.
            backupSet.sourceTask.logInfo(message, le.getCode());
        }
        else
        {
            String message = e.toString();

            if (backupSet.seedLoad == true)
            {
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            backupSet.sourceTask.logInfo(message);
        }
    }

    public synchronized void onLogWarn(UtilEventObject e)
    {
        // Logs the warning the same way as onLogInfo. It then also records the final, possibly
        // seed-load-wrapped, text as a backup log entry and forwards it to the server warning log.
        Object o = e.getObject();
        String code = "";
        String message = "";
        if (o instanceof com.ixdaria.afc.event.CodedMessage)
        {
            com.ixdaria.afc.event.CodedMessage le = (com.ixdaria.afc.event.CodedMessage) o;
            message = le.getMessage();

            if (backupSet.seedLoad == true)
            {
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            backupSet.sourceTask.logWarn(message, le.getCode());
        }
        else
        {
            message = e.toString();

            if (backupSet.seedLoad == true)
            {
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            backupSet.sourceTask.logWarn(message);
        }

        // Entries built here always carry an empty detail and code -1, because the CodedMessage
        // code is passed only to the source task logger.
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        // Only a plain success key is raised to success-with-warning, so a warning never
        // overwrites an error key or a stop key set earlier.
        if (backupSet.stopMessageKey.equals("BS_STOP_SUCCESS"))
        {
            backupSet.stopMessageKey = "BS_STOP_SUCCESS_WITH_WARNING";
        }
        backupSet.event.fireLogServerWarnEvent(message);
    }

    public synchronized void onLogError(UtilEventObject e)
    {
        Object o = e.getObject();
        String code = "";
        String message = "";

        if (o instanceof com.ixdaria.afc.event.CodedMessage)
        {
            com.ixdaria.afc.event.CodedMessage le = (com.ixdaria.afc.event.CodedMessage) o;
            message = le.getMessage();

            if (backupSet.seedLoad == true)
            {
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            backupSet.sourceTask.logError(message, le.getCode());
        }
        else
        {
            // An Exception payload contributes its own getMessage text instead of the event's
            // toString.
            if (o instanceof Exception)
            {
                message = ((Exception) o).getMessage();
            }
            else
            {
                message = e.toString();
            }

            if (backupSet.seedLoad == true)
            {
                message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
            }

            backupSet.sourceTask.logError(message);
        }

        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);

        // Unlike a warning, an error sets the error key whatever key was there before, including
        // one written by a stop handler.
        backupSet.stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";
        backupSet.event.fireLogServerErrorEvent(message);
    }

    public synchronized void onLogServerMessage(UtilEventObject e)
    {
        // Owner and username come from the context options and the set id from the host's
        // BackupSet. The request is sent through the host's event object and is not written to the
        // source task log.
        BackupSetOptions bopt = backupSet.context.getOptions();

        String owner = bopt.getOwner();
        String username = bopt.getUsername();

        String message = e.toString();

        if (backupSet.seedLoad == true)
        {
            message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
        }

        LogServerMessageRequest logServerMessage = new LogServerMessageRequest(owner, username, backupSet.backupSet.getId(), backupSet.destination, message, backupSet.context);

        logServerMessage.send(backupSet.event);
    }

    public synchronized void onLogLocalWarn(UtilEventObject e)
    {
        BackupSetOptions bopt = backupSet.context.getOptions();

        String owner = bopt.getOwner();
        String username = bopt.getUsername();

        String message = e.toString();

        if (backupSet.seedLoad == true)
        {
            message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
        }

        LogLocalWarnRequest logLocalWarn = new LogLocalWarnRequest(owner, username, backupSet.backupSet.getId(), backupSet.destination, message, backupSet.context);
        // A local warning is both sent as a request and fired as a local warn event.
        // onLogLocalError below follows the same two steps for errors.
        logLocalWarn.send(backupSet.event);
        backupSet.event.fireLogLocalWarnEvent(message);
    }

    public synchronized void onLogLocalError(UtilEventObject e)
    {
        BackupSetOptions bopt = backupSet.context.getOptions();

        String owner = bopt.getOwner();
        String username = bopt.getUsername();

        String message = e.toString();

        if (backupSet.seedLoad == true)
        {
            message = backupSet.resource.getMessage("BS_GENERAL_MSG", backupSet.resource.getMessage("BS_SEED_LOAD"), message);
        }

        LogLocalErrorRequest logLocalError = new LogLocalErrorRequest(owner, username, backupSet.backupSet.getId(), backupSet.destination, message, backupSet.context);
        logLocalError.send(backupSet.event);
        backupSet.event.fireLogLocalErrorEvent(message);
    }

    public synchronized void onSystemErrorStop(UtilEventObject e)
    {
        // Cancels whichever of vaultTask and localScan exist and releases the waiter so a thread
        // blocked on it can go on. It then records the stop reason and marks the set cancelled.
        // The user, quota and scheduler stop handlers differ from this one only in the key they
        // store.
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.stopMessageKey = "BS_STOP_BY_SYSTEM_ERROR";
        backupSet.cancelled = true;
    }

    public synchronized void onUserStop(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.stopMessageKey = "BS_STOP_BY_USER";
        backupSet.cancelled = true;
    }

    public synchronized void onQuotaExceededStop(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.stopMessageKey = "BS_STOP_BY_QUOTA_EXCEEDED";
        backupSet.cancelled = true;
    }

    public synchronized void onSchedulerStop(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.stopMessageKey = "BS_STOP_BY_SCHEDULER";
        backupSet.cancelled = true;
    }

    public synchronized void onStillRunning(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        // Here the key is written before the waiter is released, whereas the other stop handlers
        // release the waiter first.
        backupSet.stopMessageKey = "BS_STILL_RUNNING";
        backupSet.waiter.release();
        backupSet.cancelled = true;
    }

    public synchronized void onSnapshotStart(UtilEventObject e)
    {
        // Snapshot, volume and retry events each send one resource message to three places: the
        // info or warn log, a backup log entry with empty detail and code -1, and the matching
        // server log.
        String message = backupSet.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", backupSet.resource.getMessage("SC_SNAPSHOT_START"));
        backupSet.event.fireLogInfoEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerInfoEvent(message);
    }

    public synchronized void onSnapshotCreated(UtilEventObject e)
    {
        String message = backupSet.resource.getMessage("SC_SNAPSHOT_CREATED");
        backupSet.event.fireLogInfoEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerInfoEvent(message);
    }

    public synchronized void onSnapshotDelete(UtilEventObject e)
    {
        String textID = e.toString();
        // The volume looked up from the shadow copy id gets a trailing separator if it lacks one.
        // On Windows, "C:" becomes "C:\" while "C:\" is left unchanged.
        String volume = backupSet.shadowCopy.getIDToVolume(textID);
        if (!volume.endsWith(File.separator))
        {
            volume += File.separator;
        }
        String message = backupSet.resource.getMessage("SC_SNAPSHOT_DELETE", volume);
        backupSet.event.fireLogInfoEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerInfoEvent(message);
    }

    public synchronized void onInvalidVolume(UtilEventObject e)
    {
        String message = backupSet.resource.getMessage("SC_VOL_INVALID", e.toString());
        backupSet.event.fireLogWarnEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerWarnEvent(message);
    }

    public synchronized void onInvalidVolumeRetry(UtilEventObject e)
    {
        String message = backupSet.resource.getMessage("SC_VOL_INVALID", e.toString());
        backupSet.event.fireLogWarnEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerWarnEvent(message);
    }

    public synchronized void onRetry(UtilEventObject e)
    {
        String message = backupSet.resource.getMessage("SC_RETRY_MSG", e.toString());
        backupSet.event.fireLogInfoEvent(message);
        com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
        be.message = message;
        be.detail = "";
        be.code = -1;

        backupSet.event.fireLogBackupEvent(be);
        backupSet.event.fireLogServerInfoEvent(message);
    }

    public synchronized void onFileLogNotice(UtilEventObject e)
    {
        // Skipped entirely in quiet mode. Otherwise the notice reaches the info log and the backup
        // log but not the server log.
        if (!backupSet.context.isQuietMode())
        {
            String message = e.toString();
            backupSet.event.fireLogInfoEvent(message);
            com.ixdaria.afc.event.BackupLogEntry be = new com.ixdaria.afc.event.BackupLogEntry();
            be.message = message;
            be.detail = "";
            be.code = -1;

            backupSet.event.fireLogBackupEvent(be);
        }
    }

    public synchronized void onFileLogDebug(UtilEventObject e)
    {
        // Each remote-cache handler does nothing when the host has no remote cache.
        if (backupSet.remoteCache != null)
        {
            String message = e.toString();
            backupSet.remoteCache.logDebug(message);
        }
    }

    public synchronized void onFileLogWarn(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            String message = e.toString();
            backupSet.remoteCache.logWarn(message);
        }
    }

    public synchronized void onFileLogError(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            String message = e.toString();
            backupSet.remoteCache.logError(message);
        }
    }

    public synchronized void onFileLogInfo(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            String message = e.toString();
            backupSet.remoteCache.logInfo(message);
        }
    }

    public synchronized void onFileLogTrace(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            String message = e.toString();
            backupSet.remoteCache.logTrace(message);
        }
    }

    public synchronized void onFileEntryStart(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            BackupFile current = (BackupFile) e.getObject();

            long size = current.getSize();

            // The tag is "[CD]" for compressed delta files, "[C]" for other compressed files and
            // empty otherwise.
            String code = "";
            if (current.isCompressed())
            {
                if (current.isDelta())
                {
                    code = "[CD]";
                }
                else
                {
                    code = "[C]";
                }
            }
            backupSet.remoteCache.entryStart(current, code, size);
        }
    }

    public synchronized void onFileEntryEnd(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            BackupFile current = (BackupFile) e.getObject();

            long size = current.getSize();

            String code = "";
            if (current.isCompressed())
            {
                if (current.isDelta())
                {
                    code = "[CD]";
                }
                else
                {
                    code = "[C]";
                }
            }
            else
            {
                // At entry end, an uncompressed file that has a label is tagged with that label in
                // brackets, so label "X" gives "[X]".
                if (current.hasLabel())
                {
                    code = "[" + current.getLabel() + "]";
                }
            }
            backupSet.remoteCache.entryEnd(current, code, size);
        }
    }

    public synchronized void onFileEntryCompleted(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            BackupFile current = (BackupFile) e.getObject();

            long size = current.getSize();

            // Completion is always reported with an empty tag.
            String code = "";

            backupSet.remoteCache.entryCompleted(current, code, size);
        }
    }

    /**
     * Passes the file's label itself rather than a bracketed tag. Unlike the other handlers here,
     * this one is not synchronized on the listener.
     */
    public void onFileEntryMeta(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            BackupFile current = (BackupFile) e.getObject();

            long size = current.getSize();

            backupSet.remoteCache.entryMeta(current, (current.getLabel()), size);
        }
    }

    public synchronized void onObjectStart(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            // Objects are cast to BackupFileLocal rather than BackupFile and are always reported
            // with an empty tag.
            BackupFileLocal current = (BackupFileLocal) e.getObject();

            long size = current.getSize();

            backupSet.remoteCache.objectStart(current, "", size);
        }
    }

    public synchronized void onObjectEnd(UtilEventObject e)
    {
        if (backupSet.remoteCache != null)
        {
            BackupFileLocal current = (BackupFileLocal) e.getObject();

            long size = current.getSize();

            backupSet.remoteCache.objectEnd(current, "", size);
        }
    }

    /**
     * Stops like the other stop handlers but leaves stopMessageKey as it is, and reports the event
     * itself through the error log.
     */
    public synchronized void onErrorStop(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.cancelled = true;
        backupSet.event.fireLogErrorEvent(e);
    }

    public synchronized void onUserLockedStop(UtilEventObject e)
    {
        if (backupSet.vaultTask != null)
        {
            backupSet.vaultTask.cancel();
        }

        if (backupSet.localScan != null)
        {
            backupSet.localScan.cancel();
        }

        backupSet.waiter.release();
        backupSet.cancelled = true;
        // Reports the fixed text "USER_LOCKED" as the error.
        backupSet.event.fireLogErrorEvent("USER_LOCKED");
    }
}
