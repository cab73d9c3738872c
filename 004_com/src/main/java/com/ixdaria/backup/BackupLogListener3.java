/*
 * Routes logging and status callbacks to the ShadowProtectSpoolCommand it was built with, reaching
 * that command's logger, event dispatcher, backup client, session and status listener through
 * static accessors that take spd. Info goes only to the logger. Warnings and errors also become a
 * LogEvent for backup-log listeners plus a server warn or error event. Errors and warning reports
 * then set a status string through reportStatus. The send*Report methods build a server-bound
 * entry from the client's server settings, the session id and the backup set name. File events
 * only set the file-activity flag, and the remaining events go to the status listener when one is
 * set.
 */
package com.ixdaria.backup;

class BackupLogListener3 extends LogEventAdapter
{
    /**
     * Owner whose state every callback reads or updates; assigned once and never replaced.
     */
    private final ShadowProtectSpoolCommand spd;

    BackupLogListener3(ShadowProtectSpoolCommand def)
    {
        spd = def;
    }

    public final void doLogInfo(ValueEvent event)
    {
        ShadowProtectSpoolCommand.getLogger(spd).logInfo(event.toString());
    }

    public final void doLogWarn(ValueEvent event)
    {
        // The local log is written before any event fires, so the text is recorded even if a
        // dispatcher listener throws.
        ShadowProtectSpoolCommand.getLogger(spd).logWarn(event.toString());

        LogEvent logEvent = new LogEvent();
        logEvent.message = event.toString();
        logEvent.detail = "";
        // Warn and error events both use level -1 with an empty detail, so listeners tell them
        // apart only by which method delivered them.
        logEvent.level = -1;

        ShadowProtectSpoolCommand.getEventDispatcher(spd).fireLogBackupEvent(logEvent);
        ShadowProtectSpoolCommand.getEventDispatcher(spd).fireLogServerWarnEvent(event.toString());
    }

    public final void doLogError(ValueEvent event)
    {
        String sErrMsg;
        // For an Exception value only its message is kept, not its class or stack trace;
        // Throwable.getMessage may return null, and then null is what gets logged and dispatched.
        Object Val = event.getValue();
        if (Val instanceof Exception)
            sErrMsg = ((Exception) Val).getMessage();
        else
            sErrMsg = event.toString();

        ShadowProtectSpoolCommand.getLogger(spd).logError(sErrMsg);

        LogEvent logEvent = new LogEvent();
        logEvent.message = sErrMsg;
        logEvent.detail = "";
        logEvent.level = -1;

        ShadowProtectSpoolCommand.getEventDispatcher(spd).fireLogBackupEvent(logEvent);
        ShadowProtectSpoolCommand.getEventDispatcher(spd).fireLogServerErrorEvent(sErrMsg);
        // Status is set to "error" only after both events have fired, so listeners see the message
        // before the status change.
        spd.reportStatus(ShadowProtectSpoolCommand.getStatusContext(spd), "error");
    }

    public final void sendErrorReport(ValueEvent event)
    {
        // Each of the three report senders gathers the same identity: server name and path from
        // the client's settings, the session id and the backup set name, with the event text as
        // the log body.
        ServerSettings Stub = ShadowProtectSpoolCommand.getBackupClient(spd).getServerSettings();
        String sServerName = Stub.getServerName();
        String sServerPath = Stub.getServerPath();
        String sLog = event.toString();
        InfoLogEntry LogEntry = new InfoLogEntry(sServerName, sServerPath,
                                                  ShadowProtectSpoolCommand.getSession(spd).getSessionId(),
                                                  ShadowProtectSpoolCommand.getBackupSetName(spd),
                                                  sLog,ShadowProtectSpoolCommand.getBackupClient(spd));

        // Delivery goes through the command's event dispatcher rather than this listener.
        LogEntry.send(ShadowProtectSpoolCommand.getEventDispatcher(spd));
    }

    public final void sendWarningReport(ValueEvent event)
    {
        ServerSettings Stub = ShadowProtectSpoolCommand.getBackupClient(spd).getServerSettings();
        String sServerName = Stub.getServerName();
        String sServerPath = Stub.getServerPath();
        String sLog = event.toString();
        WarnLog2 LogEntry = new WarnLog2(sServerName, sServerPath,
                                              ShadowProtectSpoolCommand.getSession(spd).getSessionId(),
                                              ShadowProtectSpoolCommand.getBackupSetName(spd),
                                              sLog, ShadowProtectSpoolCommand.getBackupClient(spd));

        LogEntry.send(ShadowProtectSpoolCommand.getEventDispatcher(spd));
        // Of the three report senders, only this one also changes the status, here to "warning".
        spd.reportStatus(ShadowProtectSpoolCommand.getStatusContext(spd), "warning");
    }

    public final void sendInfoReport(ValueEvent event)
    {
        ServerSettings Stub = ShadowProtectSpoolCommand.getBackupClient(spd).getServerSettings();
        String sServerName = Stub.getServerName();
        String sServerPath = Stub.getServerPath();
        String sLog = event.toString();
        ErrorLogFileName LogEntry = new ErrorLogFileName(sServerName, sServerPath,
                                                          ShadowProtectSpoolCommand.getSession(spd).getSessionId(),
                                                          ShadowProtectSpoolCommand.getBackupSetName(spd),
                                                          sLog, ShadowProtectSpoolCommand.getBackupClient(spd));

        LogEntry.send(ShadowProtectSpoolCommand.getEventDispatcher(spd));
    }

    public final void onFileStart(ValueEvent event)
    {
        // Each of the four file callbacks sets the flag to true and none clears it, so it records
        // only that some file event occurred.
        ShadowProtectSpoolCommand.setFileActivity(spd, true);
    }

    public final void onFileEnd(ValueEvent event)
    {
        ShadowProtectSpoolCommand.setFileActivity(spd, true);
    }

    public final void onFileSkipped(ValueEvent event)
    {
        ShadowProtectSpoolCommand.setFileActivity(spd, true);
    }

    public final void onFileError(ValueEvent event)
    {
        ShadowProtectSpoolCommand.setFileActivity(spd, true);
    }

    public final void onWarning(ValueEvent event)
    {
        // Logged at info level only, with no dispatcher events, unlike doLogWarn.
        ShadowProtectSpoolCommand.getLogger(spd).logInfo(event.toString());
    }

    public final void onQuotaFull(ValueEvent event)
    {
        // The status listener is optional; with none registered, this event and the four below are
        // dropped without logging.
        if (ShadowProtectSpoolCommand.getStatusListener(spd) != null)
        {
            String sTmp = event.toString();
            ShadowProtectSpoolCommand.getStatusListener(spd).handleQuotaFull(sTmp);
        }
    }

    public final void onLicense(ValueEvent event)
    {
        if (ShadowProtectSpoolCommand.getStatusListener(spd) != null)
        {
            String sTmp = event.toString();
            ShadowProtectSpoolCommand.getStatusListener(spd).handleLicense(sTmp);
        }
    }

    public final void onMaintenance(ValueEvent event)
    {
        if (ShadowProtectSpoolCommand.getStatusListener(spd) != null)
        {
            String sTmp = event.toString();
            ShadowProtectSpoolCommand.getStatusListener(spd).handleMaintenance(sTmp);
        }
    }

    public final void onArchive(ValueEvent event)
    {
        if (ShadowProtectSpoolCommand.getStatusListener(spd) != null)
        {
            String sTmp = event.toString();
            ShadowProtectSpoolCommand.getStatusListener(spd).handleArchive(sTmp);
        }
    }

    public final void onRestoreSession(ValueEvent event)
    {
        if (ShadowProtectSpoolCommand.getStatusListener(spd) != null)
        {
            String sTmp = event.toString();
            ShadowProtectSpoolCommand.getStatusListener(spd).handleRestoreSession(sTmp);
        }
    }
}
