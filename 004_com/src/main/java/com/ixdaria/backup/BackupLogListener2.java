/*
 * Receives log and lifecycle callbacks and relays them into the state of its DominoUploadCommand,
 * reached only through that class's static accessors. The log methods write to the owner's logger
 * and, for warnings and errors, also fire backup and server log events; the report methods post
 * entries built from the connection's session details. Errors and warnings raise the backup stop
 * code, and this class never replaces the error code with the warning code. Four callbacks halt
 * both workers, stop the backup status with a distinct reason and mark the owner stopped, while
 * the rest forward to the progress listener when one is set.
 */
package com.ixdaria.backup;

/**
 * <b><i>BackupLogListener2</i></b>
 * <ol>
 * <li>listens log events of the backup job
 * </ol>
 *
 */
class BackupLogListener2 extends LogEventAdapter
{
    private final DominoUploadCommand owner;

    BackupLogListener2(final DominoUploadCommand owner)
    {
        this.owner = owner;
    }

    public final void doLogInfo(ValueEvent value_event)
    {
        // When the owner's logging is off, this method and the other methods guarded the same way
        // do nothing, not even change the stop code.
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        DominoUploadCommand.getLogger(this.owner).logInfo(value_event.toString());
    }

    public final void doLogWarn(ValueEvent value_event)
    {
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        DominoUploadCommand.getLogger(this.owner).logWarn(value_event.toString());

        // forward warning message
        LogEvent event = new LogEvent();
        // Every log event forwarded by this class carries level -1 and an empty detail.
        event.message = value_event.toString();
        event.detail  = "";
        event.level   = -1;
        // The warning goes out twice: once as a backup log event and once as a server warning
        // event with the same text.
        DominoUploadCommand.getEventDispatcher(this.owner).fireLogBackupEvent(event);
        DominoUploadCommand.getEventDispatcher(this.owner).fireLogServerWarnEvent(value_event.toString());
    }

    public final void doLogError(ValueEvent value_event)
    {
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        String message = null;
        Object obj = value_event.getValue();
        // For an Exception payload only its message is used, which may be null; any other payload
        // is logged as the event's text.
        if (obj instanceof Exception)
        {
            message = ((Exception)obj).getMessage();
        }
        else
        {
            message = value_event.toString();
        }

        DominoUploadCommand.getLogger(this.owner).logError(message);

        // forward error message
        LogEvent event = new LogEvent();
        event.message = message;
        event.detail  = "";
        event.level   = -1;
        DominoUploadCommand.getEventDispatcher(this.owner).fireLogBackupEvent(event);
        DominoUploadCommand.getEventDispatcher(this.owner).fireLogServerErrorEvent(message);

        // Set unconditionally, so an error replaces any earlier warning code.
        DominoUploadCommand.getBackupStatus(this.owner).stopCode = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    public final void onCheckStart(ValueEvent value_event)
    {
        // Logs at error level with the same message choice as doLogError, but without the logging
        // check, events or stop code change.
        String message = null;
        Object obj = value_event.getValue();
        if (obj instanceof Exception)
        {
            message = ((Exception)obj).getMessage();
        }
        else
        {
            message = value_event.toString();
        }

        DominoUploadCommand.getLogger(this.owner).logError(message);
    }

    public final void sendErrorReport(ValueEvent value_event)
    {
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        // Server host and user name come from the live connection's session info and the backup
        // user from the owner's account, so a connection has to exist before any report is sent.
        ServerSettings si = DominoUploadCommand.getConnection(this.owner).getSessionInfo();
        String server      = si.getServerHost();
        String username    = si.getUserName();
        String backup_user = DominoUploadCommand.getAccount(this.owner).getBackupUser();
        String computer    = DominoUploadCommand.getComputerName(this.owner);
        String message     = value_event.toString();

        // The connection is also handed to the entry, which posts itself through the owner's event
        // dispatcher.
        ErrorLogEntry pe = new ErrorLogEntry(server, username, backup_user, computer, message, DominoUploadCommand.getConnection(this.owner));
        pe.postError(DominoUploadCommand.getEventDispatcher(this.owner));
    }

    public final void sendWarningReport(ValueEvent value_event)
    {
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        ServerSettings si = DominoUploadCommand.getConnection(this.owner).getSessionInfo();
        String server      = si.getServerHost();
        String username    = si.getUserName();
        String backup_user = DominoUploadCommand.getAccount(this.owner).getBackupUser();
        String computer    = DominoUploadCommand.getComputerName(this.owner);
        String message     = value_event.toString();

        WarnLogEntry we = new WarnLogEntry(server, username, backup_user, computer, message, DominoUploadCommand.getConnection(this.owner));
        we.postWarning(DominoUploadCommand.getEventDispatcher(this.owner));

        // Upgrades to the warning code only when no error code is recorded; stopCode has to be
        // non-null here for equals to be called.
        if (!DominoUploadCommand.getBackupStatus(this.owner).stopCode.equals("BS_STOP_SUCCESS_WITH_ERROR"))
        {
            DominoUploadCommand.getBackupStatus(this.owner).stopCode = "BS_STOP_SUCCESS_WITH_WARNING";
        }
    }

    public final void sendInfoReport(ValueEvent value_event)
    {
        if (!DominoUploadCommand.isLogging(this.owner))
        {
            return;
        }

        ServerSettings si = DominoUploadCommand.getConnection(this.owner).getSessionInfo();
        String server      = si.getServerHost();
        String username    = si.getUserName();
        String backup_user = DominoUploadCommand.getAccount(this.owner).getBackupUser();
        String computer    = DominoUploadCommand.getComputerName(this.owner);
        String message     = value_event.toString();

        InfoLogEntry iie = new InfoLogEntry(server, username, backup_user, computer, message, DominoUploadCommand.getConnection(this.owner));
        iie.postInfo(DominoUploadCommand.getEventDispatcher(this.owner));
    }

    public final void onFileStart(ValueEvent value_event)
    {
        // Both workers are halted before the status stops, and the owner is marked stopped even
        // when there is no backup status.
        DominoUploadCommand.getFileWorker(this.owner).halt();
        DominoUploadCommand.getDataWorker(this.owner).halt();

        if (DominoUploadCommand.getBackupStatus(this.owner) != null)
        {
            // Stops with a localized message built from the BS_STOP_BY_SYSTEM_ERROR key and the
            // event text, whereas the next three handlers pass a fixed stop key.
            DominoUploadCommand.getBackupStatus(this.owner).stop(DominoUploadCommand.getResource(this.owner).getMessage("BS_STOP_BY_SYSTEM_ERROR", value_event.toString()));
        }

        DominoUploadCommand.setStopped(this.owner, true);
    }

    public final void onFileEnd(ValueEvent value_event)
    {
        DominoUploadCommand.getFileWorker(this.owner).halt();
        DominoUploadCommand.getDataWorker(this.owner).halt();

        if (DominoUploadCommand.getBackupStatus(this.owner) != null)
        {
            DominoUploadCommand.getBackupStatus(this.owner).stop("BS_STOP_BY_USER");
        }

        DominoUploadCommand.setStopped(this.owner, true);
    }

    public final void onFileSkipped(ValueEvent value_event)
    {
        DominoUploadCommand.getFileWorker(this.owner).halt();
        DominoUploadCommand.getDataWorker(this.owner).halt();

        if (DominoUploadCommand.getBackupStatus(this.owner) != null)
        {
            DominoUploadCommand.getBackupStatus(this.owner).stop("BS_STOP_BY_QUOTA_EXCEEDED");
        }

        DominoUploadCommand.setStopped(this.owner, true);
    }

    public final void onFileError(ValueEvent value_event)
    {
        DominoUploadCommand.getFileWorker(this.owner).halt();
        DominoUploadCommand.getDataWorker(this.owner).halt();

        if (DominoUploadCommand.getBackupStatus(this.owner) != null)
        {
            DominoUploadCommand.getBackupStatus(this.owner).stop("BS_STOP_BY_SCHEDULER");
        }

        DominoUploadCommand.setStopped(this.owner, true);
    }

    public final void onQuotaFull(ValueEvent value_event)
    {
        // Progress notifications are dropped silently when no listener is registered.
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            String message = value_event.toString();
            DominoUploadCommand.getProgressListener(this.owner).notifyQuotaFull(message);
        }
    }

    public final void onLicense(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            String message = value_event.toString();
            DominoUploadCommand.getProgressListener(this.owner).notifyLicense(message);
        }
    }

    public final void onMaintenance(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            String message = value_event.toString();
            DominoUploadCommand.getProgressListener(this.owner).notifyMaintenance(message);
        }
    }

    public final void onArchive(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            String message = value_event.toString();
            DominoUploadCommand.getProgressListener(this.owner).notifyArchive(message);
        }
    }

    public final void onRestoreSession(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            String message = value_event.toString();
            DominoUploadCommand.getProgressListener(this.owner).notifyRestoreSession(message);
        }
    }

    public final void onBackupSetChanged(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            // The payload has to be a LabeledRef or the cast throws ClassCastException; its owner,
            // name and length become the source, target name and target size.
            LabeledRef ref           = (LabeledRef)value_event.getValue();
            FileEntry3 source  = ref.getOwner();
            String       target_name = ref.getName();
            long         target_size = ref.getLength();
            DominoUploadCommand.getProgressListener(this.owner).notifyBackupSetChanged(source, target_name, target_size);
        }
    }

    public final void onEncrypt(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            // This handler and the ones after it unpack the LabeledRef the same way and differ
            // only in the listener method they call.
            LabeledRef ref           = (LabeledRef)value_event.getValue();
            FileEntry3 source  = ref.getOwner();
            String       target_name = ref.getName();
            long         target_size = ref.getLength();
            DominoUploadCommand.getProgressListener(this.owner).notifyEncrypt(source, target_name, target_size);
        }
    }

    public final void onDecrypt(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            LabeledRef ref           = (LabeledRef)value_event.getValue();
            FileEntry3 source  = ref.getOwner();
            String       target_name = ref.getName();
            long         target_size = ref.getLength();
            DominoUploadCommand.getProgressListener(this.owner).notifyDecrypt(source, target_name, target_size);
        }
    }

    public final void onCompress(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            LabeledRef ref           = (LabeledRef)value_event.getValue();
            FileEntry3 source  = ref.getOwner();
            String       target_name = ref.getName();
            long         target_size = ref.getLength();
            DominoUploadCommand.getProgressListener(this.owner).notifyCompress(source, target_name, target_size);
        }
    }

    public final void onDecompress(ValueEvent value_event)
    {
        if (DominoUploadCommand.getProgressListener(this.owner) != null)
        {
            LabeledRef ref           = (LabeledRef)value_event.getValue();
            FileEntry3 source  = ref.getOwner();
            String       target_name = ref.getName();
            long         target_size = ref.getLength();
            DominoUploadCommand.getProgressListener(this.owner).notifyDecompress(source, target_name, target_size);
        }
    }
}
