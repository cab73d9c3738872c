/*
 * Routes log, report, stop and operation events from a backup run into the owning
 * SystemStateUploadCommand, reaching its state only through that class's static accessors. The log
 * methods write to the owner's progress listener. The warn and error paths also fire a LogEvent
 * and a server-level event on the owner's event dispatcher. The report methods build a server
 * request from the owner's server settings, account password and backup set id, and send it
 * through that dispatcher. Four handlers end the run by halting both updaters, stopping the backup
 * status with a reason key and marking the owner stopped; the rest hand event details to an
 * optional operation listener.
 */
package com.ixdaria.backup;

class BackupLogListener4 extends LogEventAdapter {
    /**
     * Command whose accessors supply every listener, dispatcher, status object and setting used
     * here; every state change this class makes lands on it.
     */
    private final SystemStateUploadCommand owner;
    BackupLogListener4(SystemStateUploadCommand owner) {
        this.owner = owner;
    }


    //-----the following methods present a complete interface of log updates of backup/restore/other operation----
    public final void doLogInfo(ValueEvent evt) {//log info event
                // Nothing is logged while the owner has logging turned off; otherwise only the
                // progress listener gets the text, and no event is dispatched, unlike the warn and
                // error paths.
                if(!SystemStateUploadCommand.isLogEnabled(owner))return;
        SystemStateUploadCommand.getProgressListener(owner).logInfo(evt.toString());
    }

    public final void doLogWarn(ValueEvent evt) {//log warn event
            if(!SystemStateUploadCommand.isLogEnabled(owner))return;
        SystemStateUploadCommand.getProgressListener(owner).logWarn(evt.toString());
        // The dispatched LogEvent carries the same text with an empty detail and level -1, the
        // same values doLogError uses.
        LogEvent le = new LogEvent();
        le.message = evt.toString();
        le.detail = "";
        le.level = -1;
        SystemStateUploadCommand.getEventDispatcher(owner).fireLogBackupEvent(le);
        // The backup log event is fired before the server warn event, so dispatcher listeners see
        // them in that order.
        SystemStateUploadCommand.getEventDispatcher(owner).fireLogServerWarnEvent(evt.toString());
    }

    public final void doLogError(ValueEvent evt) {//log error event
                if(!SystemStateUploadCommand.isLogEnabled(owner))return;
        Object value=evt.getValue();
        String mesg;
        // An Exception value contributes only its getMessage() text, which Java allows to be null;
        // any other value falls back to the event's toString().
        if(value instanceof Exception)mesg=((Exception)value).getMessage();
        else mesg=evt.toString();
        SystemStateUploadCommand.getProgressListener(owner).logError(mesg);
        LogEvent le = new LogEvent();
        le.message = mesg;
        le.detail = "";
        le.level = -1;
        SystemStateUploadCommand.getEventDispatcher(owner).fireLogBackupEvent(le);
        SystemStateUploadCommand.getEventDispatcher(owner).fireLogServerErrorEvent(mesg);
        // Records an error outcome for the run; sendWarningReport checks for this exact string so
        // a later warning cannot replace it.
        SystemStateUploadCommand.getBackupStatus(owner).stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    public final void sendErrorReport(ValueEvent evt)
        {
                if(!SystemStateUploadCommand.isLogEnabled(owner))return;
                                // The report targets the host and port in the owner's server
                                // settings, carries the account password, backup set id and event
                                // text, and the ServerErrorEvent sends itself through the owner's
                                // dispatcher.
                                ServerSettings settings = SystemStateUploadCommand.getConfig(owner).getServerSettings();
        String serverIP=settings.getHost();
        String serverPort=settings.getPort();

        String logMsg=evt.toString();
        ServerErrorEvent ee = new ServerErrorEvent(serverIP,serverPort, SystemStateUploadCommand.getAccount(owner).getPassword(),SystemStateUploadCommand.getBackupSetId(owner),logMsg, SystemStateUploadCommand.getConfig(owner));
                ee.sendReport(SystemStateUploadCommand.getEventDispatcher(owner));
        }

        public final void sendWarningReport(ValueEvent evt)     {
                if(!SystemStateUploadCommand.isLogEnabled(owner))return;
                ServerSettings settings=SystemStateUploadCommand.getConfig(owner).getServerSettings();
        String serverIP=settings.getHost();
        String serverPort=settings.getPort();

        String logMsg=evt.toString();
        new WarnLog(serverIP,serverPort, SystemStateUploadCommand.getAccount(owner).getPassword(), SystemStateUploadCommand.getBackupSetId(owner),logMsg, SystemStateUploadCommand.getConfig(owner)).sendWarning(SystemStateUploadCommand.getEventDispatcher(owner));
            // Error outranks warning. After an error followed by a warning, the status stays
            // BS_STOP_SUCCESS_WITH_ERROR. After a warning followed by an error, it also ends as
            // error, because doLogError overwrites unconditionally.
            if (!SystemStateUploadCommand.getBackupStatus(owner).stopStatus.equals("BS_STOP_SUCCESS_WITH_ERROR"))
          SystemStateUploadCommand.getBackupStatus(owner).stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
        }

        public final void sendInfoReport(ValueEvent evt)
        {//log info event
                if(!SystemStateUploadCommand.isLogEnabled(owner))return;
                ServerSettings settings=SystemStateUploadCommand.getConfig(owner).getServerSettings();
        String serverIP=settings.getHost();
        String serverPort=settings.getPort();
        String logMsg=evt.toString();

        // Same request arguments as the other two reports, sent through LogErrorNode; unlike the
        // warning path, it leaves the stop status unchanged.
        new LogErrorNode(serverIP,serverPort, SystemStateUploadCommand.getAccount(owner).getPassword(), SystemStateUploadCommand.getBackupSetId(owner),logMsg, SystemStateUploadCommand.getConfig(owner)).sendLog(SystemStateUploadCommand.getEventDispatcher(owner));
}
    public final void onFileStart(ValueEvent evt) {
        // Both updaters are halted before the status is stopped. Only this handler formats its
        // reason key, BS_STOP_BY_SYSTEM_ERROR, with the event text through the owner's messages;
        // the other three stop handlers pass fixed key strings.
        SystemStateUploadCommand.getStatusUpdater(owner).halt();
        SystemStateUploadCommand.getProgressUpdater(owner).halt();
        if (SystemStateUploadCommand.getBackupStatus(owner) != null)
          SystemStateUploadCommand.getBackupStatus(owner).stop(SystemStateUploadCommand.getMessages(owner).format("BS_STOP_BY_SYSTEM_ERROR", evt.
            toString()));
        // The owner is marked stopped even when it has no backup status to stop.
        SystemStateUploadCommand.setStopped(owner, true);
    }

    public final void onFileEnd(ValueEvent evt) {
        SystemStateUploadCommand.getStatusUpdater(owner).halt();
        SystemStateUploadCommand.getProgressUpdater(owner).halt();
        if (SystemStateUploadCommand.getBackupStatus(owner) != null)
          SystemStateUploadCommand.getBackupStatus(owner).stop("BS_STOP_BY_USER");
        SystemStateUploadCommand.setStopped(owner, true);
    }

    public final void onFileSkipped(ValueEvent evt) {
        SystemStateUploadCommand.getStatusUpdater(owner).halt();
        SystemStateUploadCommand.getProgressUpdater(owner).halt();
        if (SystemStateUploadCommand.getBackupStatus(owner) != null)
          SystemStateUploadCommand.getBackupStatus(owner).stop("BS_STOP_BY_QUOTA_EXCEEDED");
        SystemStateUploadCommand.setStopped(owner, true);
}

    public final void onFileError(ValueEvent evt) {
        SystemStateUploadCommand.getStatusUpdater(owner).halt();
        SystemStateUploadCommand.getProgressUpdater(owner).halt();
        if (SystemStateUploadCommand.getBackupStatus(owner) != null)
          SystemStateUploadCommand.getBackupStatus(owner).stop("BS_STOP_BY_SCHEDULER");
                SystemStateUploadCommand.setStopped(owner, true);
    }

    /**
     * Each notify handler drops the event when the owner has no operation listener; otherwise it
     * passes the event's text on.
     */
    public final void onQuotaFull(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            String logMsg = evt.toString();
            SystemStateUploadCommand.getOperationListener(owner).notifyQuotaFull(logMsg);
        }
    }

    public final void onLicense(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner)!= null) {
            String logMsg = evt.toString();
            SystemStateUploadCommand.getOperationListener(owner).notifyLicense(logMsg);
        }
    }

    public final void onMaintenance(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            String logMsg = evt.toString();
            SystemStateUploadCommand.getOperationListener(owner).notifyMaintenance(logMsg);
        }
    }

    public final void onArchive(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            String logMsg = evt.toString();
            SystemStateUploadCommand.getOperationListener(owner).notifyArchive(logMsg);
        }
    }

    public final void onRestoreSession(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            String logMsg = evt.toString();
            SystemStateUploadCommand.getOperationListener(owner).notifyRestoreSession(logMsg);
        }
    }

    public final void onBackupSetChanged(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            // The event value must be a LabeledRef, or the cast throws ClassCastException; its
            // owner entry, name and length are forwarded as they are.
            LabeledRef logValue = (LabeledRef) evt.getValue();
            FileEntry3 entry = logValue.getOwner();
            String fName = logValue.getName();
            long size = logValue.getLength();
            SystemStateUploadCommand.getOperationListener(owner).notifyBackupSetChanged(entry,fName, size);
        }
    }

    public final void onEncrypt(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            // Same LabeledRef unpacking as onBackupSetChanged; the same holds for the decrypt,
            // compress and decompress handlers below.
            LabeledRef logValue = (LabeledRef) evt.getValue();
            FileEntry3 entry = logValue.getOwner();
            String fName = logValue.getName();
            long size = logValue.getLength();
            SystemStateUploadCommand.getOperationListener(owner).notifyEncrypt(entry,fName, size);
        }
    }

    public final void onDecrypt(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            LabeledRef logValue = (LabeledRef) evt.getValue();
            FileEntry3 entry = logValue.getOwner();
            String fName = logValue.getName();
            long size = logValue.getLength();
            SystemStateUploadCommand.getOperationListener(owner).notifyDecrypt(entry,fName, size);
        }
    }

    public final void onCompress(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            LabeledRef logValue = (LabeledRef) evt.getValue();
            FileEntry3 entry = logValue.getOwner();
            String fName = logValue.getName();
            long size = logValue.getLength();
            SystemStateUploadCommand.getOperationListener(owner).notifyCompress(entry,fName, size);
        }
    }

        public final void onDecompress(ValueEvent evt) {
        if (SystemStateUploadCommand.getOperationListener(owner) != null) {
            LabeledRef logValue = (LabeledRef) evt.getValue();
            FileEntry3 entry = logValue.getOwner();
            String fName = logValue.getName();
            long size = logValue.getLength();
            SystemStateUploadCommand.getOperationListener(owner).notifyDecompress(entry,fName, size);
        }
    }

}
