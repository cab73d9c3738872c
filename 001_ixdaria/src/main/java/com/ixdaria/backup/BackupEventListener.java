/*
 * Turns backup-set events into log output and state changes on the owning BackupSetCmd. Info,
 * warning, error and detail messages go into the owner's treeBuilder, and warnings and errors are
 * also fired through the owner's eventHandler as backup and server log events. Backup complete,
 * warning and error events are sent as log RPCs built from the configuration file's user id and
 * password. Stop-type events cancel the owner's remoteFileList and localFileReader when present,
 * wake its sleeper, record a reason key in stopSuccessMessage and set cancelled. Local-copy events
 * are passed to the owner's localCopyHandler only when one is set.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogMessage;
import com.ixdaria.obc.core.bset.rpc.InfoLogRpc;
import com.ixdaria.obc.core.bset.rpc.ErrorLogRpc;
import com.ixdaria.obc.core.bset.rpc.WarnLogRpc;

import java.io.File;

class BackupEventListener extends BackupSetEventAdapter
{

    /**
     * Every handler reads and writes this command's fields directly. The listener keeps no state
     * of its own.
     */
    private final BackupSetCmd owner;

    BackupEventListener(BackupSetCmd owner)
    {
        this.owner = owner;
    }

    /**
     * When the event data is a LogMessage, its message and options are used. Any other data falls
     * back to the event's toString with no options. In seed-load mode the text is wrapped in the
     * BS_GENERAL_MSG template, with the BS_SEED_LOAD text as its first argument. The same wrapping
     * recurs in the other message handlers.
     */
    public synchronized void onInfo(ListenerEvent event)
    {
        Object obj = event.getData();
        String msg = (obj instanceof LogMessage) ? ((LogMessage) obj).getMessage() : event.toString();
        String options = (obj instanceof LogMessage) ? ((LogMessage) obj).getOptions() : null;
        if (owner.seedLoad)
        {
            msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        }
        owner.treeBuilder.addInfo(msg, options);
    }

    public synchronized void onWarning(ListenerEvent event)
    {
        Object obj = event.getData();
        String msg = (obj instanceof LogMessage) ? ((LogMessage) obj).getMessage() : event.toString();
        String options = (obj instanceof LogMessage) ? ((LogMessage) obj).getOptions() : null;
        if (owner.seedLoad)
        {
            msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        }
        owner.treeBuilder.addWarning(msg, options);
        // Warnings also leave a backup log entry, an event with code -1 and empty detail, before
        // the server warning is fired.
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        // Only a plain success is raised to success-with-warning, so an earlier error or stop
        // reason is not replaced by a warning.
        if (owner.stopSuccessMessage.equals("BS_STOP_SUCCESS"))
        {
            owner.stopSuccessMessage = "BS_STOP_SUCCESS_WITH_WARNING";
        }
        owner.eventHandler.fireLogServerWarnEvent(msg);
    }

    /**
     * Unlike info and warning, an Exception payload supplies its own getMessage as the text, which
     * can be null. Options come only from a LogMessage.
     */
    public synchronized void onError(ListenerEvent event)
    {

        Object obj = event.getData();
        String msg = null;
        if (obj instanceof LogMessage)
        {
            msg = ((LogMessage) obj).getMessage();
        }
        else if (obj instanceof Exception)
        {
            msg = ((Exception) obj).getMessage();
        }
        else
        {
            msg = event.toString();
        }

        String options = (obj instanceof LogMessage) ? ((LogMessage) obj).getOptions() : null;
        if (owner.seedLoad)
        {
            msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        }
        owner.treeBuilder.addError(msg, options);
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        // Set unconditionally, so an error replaces any earlier key, whether a success, a warning
        // or a stop reason.
        owner.stopSuccessMessage = "BS_STOP_SUCCESS_WITH_ERROR";
        owner.eventHandler.fireLogServerErrorEvent(msg);

    }

    /**
     * Sends the completion text to the server as an info log RPC, signed with the user id and
     * password from the job's configuration file and tagged with the backup set id and name.
     */
    public synchronized void onBackupComplete(ListenerEvent event)
    {
        ConfigurationFile config = owner.jobContext.getConfigurationFile();
        String userOID = config.getUserId();
        String oidSig = config.getPassword();
        String msg = event.toString();
        if (owner.seedLoad) msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        InfoLogRpc completeRpc = new InfoLogRpc(userOID,
                oidSig,
                owner.backupSet.getID(),
                owner.backupSetName,
                msg,
                owner.jobContext.getBackupContext());
        completeRpc.send(owner.eventHandler);
    }

    public synchronized void onBackupWarning(ListenerEvent event)
    {
        ConfigurationFile config = owner.jobContext.getConfigurationFile();
        String userOID = config.getUserId();
        String oidSig = config.getPassword();

        String msg = event.toString();
        if (owner.seedLoad) msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        WarnLogRpc warnRpc = new WarnLogRpc(userOID,
                oidSig,
                owner.backupSet.getID(),
                owner.backupSetName,
                msg,
                owner.jobContext.getBackupContext());
        warnRpc.send(owner.eventHandler);
        // Besides the server RPC, the warning also goes to the local log. onBackupError below does
        // the same with the error variants.
        owner.eventHandler.fireLogLocalWarnEvent(msg);
    }

    public synchronized void onBackupError(ListenerEvent event)
    {
        ConfigurationFile config = owner.jobContext.getConfigurationFile();
        String userOID = config.getUserId();
        String oidSig = config.getPassword();

        String msg = event.toString();
        if (owner.seedLoad) msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        ErrorLogRpc errorRpc = new ErrorLogRpc(userOID, oidSig, owner.backupSet.getID(), owner.backupSetName, msg, owner.jobContext.getBackupContext());
        errorRpc.send(owner.eventHandler);
        owner.eventHandler.fireLogLocalErrorEvent(msg);
    }

    /**
     * Stop handlers share a pattern: cancel the remote file list and the local file reader if
     * either exists, wake the owner's sleeper, store the stop reason key and set cancelled.
     * FileBackupStarter checks that flag to skip its work or to silence its load errors.
     */
    public synchronized void onStopBySystemError(ListenerEvent event)
    {
        String msg = event.toString();
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.sleeper.wakeUp();
        owner.stopSuccessMessage = "BS_STOP_BY_SYSTEM_ERROR";
        owner.eventHandler.fireLogErrorEvent(msg);
        owner.cancelled = true;
    }

    public synchronized void onStopByUser(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.sleeper.wakeUp();
        owner.stopSuccessMessage = "BS_STOP_BY_USER";
        owner.cancelled = true;
    }

    public synchronized void onStopByQuotaExceeded(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.sleeper.wakeUp();
        // The error is logged only while the key is not yet BS_STOP_BY_QUOTA_EXCEEDED, so a second
        // quota event stops the job again without a second log entry.
        if (!owner.stopSuccessMessage.equals("BS_STOP_BY_QUOTA_EXCEEDED")) owner.eventHandler.fireLogErrorEvent(event.getData().toString());
        owner.stopSuccessMessage = "BS_STOP_BY_QUOTA_EXCEEDED";
        owner.cancelled = true;
    }

    public synchronized void onStopByScheduler(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.sleeper.wakeUp();
        owner.stopSuccessMessage = "BS_STOP_BY_SCHEDULER";
        owner.cancelled = true;
    }

    /**
     * Treated as a stop: the run is cancelled with the BS_STILL_RUNNING key, and the event text is
     * logged as info rather than as an error.
     */
    public synchronized void onStillRunning(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.eventHandler.fireLogInfoEvent(event.toString());
        owner.stopSuccessMessage = "BS_STILL_RUNNING";
        owner.sleeper.wakeUp();
        owner.cancelled = true;
    }

    /** For Snapshot */

    public synchronized void onSnapshotStart(ListenerEvent event)
    {
        // Start, created, deleted and retry messages are each sent three ways: as a backup log
        // event with code -1 and empty detail, as an info event and as a server info event.
        String msg = owner.messageBundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", owner.messageBundle.getMessage("SC_SNAPSHOT_START"));
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        owner.eventHandler.fireLogInfoEvent(msg);
        owner.eventHandler.fireLogServerInfoEvent(msg);
    }

    public synchronized void onSnapshotCreated(ListenerEvent event)
    {
        String msg = owner.messageBundle.getMessage("SC_SNAPSHOT_CREATED");
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        owner.eventHandler.fireLogInfoEvent(msg);
        owner.eventHandler.fireLogServerInfoEvent(msg);
    }

    /**
     * The event text is used as a snapshot id, which the owner's shadowCopy maps back to a volume
     * path for the message.
     */
    public synchronized void onSnapshotDeleted(ListenerEvent event)
    {
        String id = event.toString();
        String path = owner.shadowCopy.getIDToVolume(id);
        // A trailing separator is added when missing. With / as separator, a path of /data is
        // shown as /data/, and /data/ stays unchanged.
        if (!path.endsWith(File.separator))
        {
            path = new StringBuffer().append(path).append(File.separator).toString();
        }
        String msg = owner.messageBundle.getMessage("SC_SNAPSHOT_DELETE", path);
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        owner.eventHandler.fireLogInfoEvent(msg);
        owner.eventHandler.fireLogServerInfoEvent(msg);
    }

    /**
     * Volume problems only produce a local warning. Unlike the other snapshot events, nothing goes
     * to the backup or server log.
     */
    public synchronized void onSnapshotVolumeInvalid(ListenerEvent event)
    {
        String msg = owner.messageBundle.getMessage("SC_VOL_INVALID", event.toString());
        owner.eventHandler.fireLogWarnEvent(msg);
    }

    public synchronized void onVolumeInvalid(ListenerEvent event)
    {
        String msg = owner.messageBundle.getMessage("SC_VOL_INVALID", event.toString());
        owner.eventHandler.fireLogWarnEvent(msg);
    }

    public synchronized void onSnapshotRetry(ListenerEvent event)
    {
        String msg = owner.messageBundle.getMessage("SC_RETRY_MSG", event.toString());
        com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
        e.message = msg;
        e.detail = "";
        e.code = -1;
        owner.eventHandler.fireLogBackupEvent(e);
        owner.eventHandler.fireLogInfoEvent(msg);
        owner.eventHandler.fireLogServerInfoEvent(msg);
    }

    public synchronized void onProgress(ListenerEvent event)
    {
        // Progress is logged only when isLogSuppressed returns false.
        boolean verbose = owner.jobContext.getBackupContext().isLogSuppressed();
        if (!verbose)
        {
            String msg = event.toString();
            com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
            e.message = msg;
            e.detail = "";
            e.code = -1;
            owner.eventHandler.fireLogBackupEvent(e);
            owner.eventHandler.fireLogInfoEvent(msg);
        }
    }

    /**
     * Each local-copy text event passes its toString to the matching localCopyHandler method and
     * is dropped when no handler is set.
     */
    public synchronized void onLocalCopyInfo(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            String msg = event.toString();
            owner.localCopyHandler.logInfo(msg);
        }
    }
    public synchronized void onLocalCopyWarning(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            String msg = event.toString();
            owner.localCopyHandler.logWarning(msg);
        }
    }
    public synchronized void onLocalCopyError(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            String msg = event.toString();
            owner.localCopyHandler.logError(msg);
        }
    }
    public synchronized void onLocalCopyDebug(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            String msg = event.toString();
            owner.localCopyHandler.logDebug(msg);
        }
    }
    public synchronized void onLocalCopySummary(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            String msg = event.toString();
            owner.localCopyHandler.logSummary(msg);
        }
    }

    /**
     * The payload must be a BackupFileEntry. The tag is [CD] for a delta checksum pair file, [C]
     * for any other checksum pair file and empty otherwise, and it is passed in the path argument.
     */
    public synchronized void onLocalCopyNewFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
        BackupFileEntry e = (BackupFileEntry) event.getData();
        long fileSize = e.getFileSize();
        String clientBackupPath = (e.isChecksumPairFile()) ? ((e.isDeltaChecksumFile()) ? "[CD]" : "[C]") : "";
        owner.localCopyHandler.logNewFile(e, clientBackupPath, fileSize);
        }
    }

    public synchronized void onLocalCopyUpdatedFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFileEntry e = (BackupFileEntry) event.getData();
            long fileSize = e.getFileSize();
            // Updated files also tag plain delta files with their type in brackets, so a delta
            // entry whose getType returns X is logged with [X]. Checksum pair files keep the [CD]
            // or [C] tag.
            String fileType = (e.isChecksumPairFile()) ? ((e.isDeltaChecksumFile()) ? "[CD]" : "[C]") : (e.isDeltaFile()) ? new StringBuffer().append("[").append(e.getType()).append("]").toString() : "";
            owner.localCopyHandler.logUpdatedFile(e, fileType, fileSize);
        }
    }

    public synchronized void onLocalCopyDeletedFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFileEntry e = (BackupFileEntry) event.getData();
            long fileSize = e.getFileSize();
            String fileType = "";
            owner.localCopyHandler.logDeletedFile(e, fileType, fileSize);
        }
    }
    /**
     * Here the entry's raw getType is passed as the type tag, with no brackets added.
     */
    public void onLocalCopyChangedFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFileEntry e = (BackupFileEntry) event.getData();
            long fileSize = e.getFileSize();
            owner.localCopyHandler.logChangedFile(e, e.getType(), fileSize);
        }
    }

    /**
     * Backup-file events carry a BackupFile rather than an entry, and each of them logs an empty
     * type tag.
     */
    public synchronized void onLocalCopyAddedBackupFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFile fileInfo = (BackupFile) event.getData();
            long fileSize = fileInfo.getFileSize();
            owner.localCopyHandler.logAddedBackupFile(fileInfo, "", fileSize);
        }
    }

    public synchronized void onLocalCopyUpdatedBackupFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFile fileInfo = (BackupFile) event.getData();
            long fileSize = fileInfo.getFileSize();
            owner.localCopyHandler.logUpdatedBackupFile(fileInfo, "", fileSize);
        }
    }

    /**
     * Unlike the other stop handlers, no stop reason key is stored, so stopSuccessMessage keeps
     * whatever value it had. The event itself is passed to the error log.
     */
    public synchronized void onStopByError(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();

        owner.sleeper.wakeUp();
        owner.cancelled = true;

        owner.eventHandler.fireLogErrorEvent(event);
    }

    /**
     * Stops the run the same way and logs the fixed USER_LOCKED key, also without changing
     * stopSuccessMessage.
     */
    public synchronized void onUserLocked(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();

        owner.sleeper.wakeUp();
        owner.cancelled = true;

        owner.eventHandler.fireLogErrorEvent("USER_LOCKED");
    }

    public synchronized void onLocalCopyRemovedBackupFile(ListenerEvent event)
    {
        if (owner.localCopyHandler != null)
        {
            BackupFile fileInfo = (BackupFile) event.getData();
            long fileSize = fileInfo.getFileSize();
            owner.localCopyHandler.logRemovedBackupFile(fileInfo, "", fileSize);
        }
    }

    /**
     * Works like onInfo but adds the text as a detail node in the tree.
     */
    public void onDetail(ListenerEvent event)
    {
        Object obj = event.getData();
        String msg = (obj instanceof LogMessage) ? ((LogMessage) obj).getMessage() : event.toString();
        String options = (obj instanceof LogMessage) ? ((LogMessage) obj).getOptions() : null;
        if (owner.seedLoad)
        {
            msg = owner.messageBundle.getMessage("BS_GENERAL_MSG", owner.messageBundle.getMessage("BS_SEED_LOAD"), msg);
        }
        owner.treeBuilder.addDetail(msg, options);
    }

    /**
     * A skip is recorded as a stop with the BACKUP_SKIPPED key, and the key is printed to standard
     * output when BackupSetCmd.debug is set.
     */
    public synchronized void onBackupSkipped(ListenerEvent event)
    {
        if (owner.remoteFileList != null) owner.remoteFileList.cancel();
        if (owner.localFileReader != null) owner.localFileReader.cancel();
        owner.eventHandler.fireLogInfoEvent(event.toString());
        owner.stopSuccessMessage = "BACKUP_SKIPPED";
        owner.sleeper.wakeUp();
        owner.cancelled = true;
        if (BackupSetCmd.debug) System.out.println(owner.stopSuccessMessage);
    }

}
