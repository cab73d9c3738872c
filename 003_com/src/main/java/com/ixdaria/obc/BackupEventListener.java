/*
 * Routes backup log events from a DominoUploadTask run into the task's logger, its eventSupport
 * listeners, its backup report and its status listener. Info, warning and error messages go to the
 * logger. Warnings and errors are also sent out as a BackupLogEvent plus a server log event.
 * Errors and job-resume warnings raise the report status, and the error status is never lowered to
 * the warning one. The four file events stop the task's monitor, record a stop reason and mark the
 * task stopped. Most handlers first check isLogEnabled or a non-null status listener and otherwise
 * do nothing.
 */
package com.ixdaria.obc;

//event listener for backup log
class BackupEventListener extends AbstractLogListener {
    /**
     * The task whose logger, context, eventSupport and report every handler reads; it is fixed for
     * the listener's lifetime.
     */
    private final DominoUploadTask job;

    BackupEventListener(DominoUploadTask job) {
        this.job = job;
    }

    public final void doLogInfo(LogEvent event) {
        if (!DominoUploadTask.isLogEnabled(job)) return;

        DominoUploadTask.getLogger(job).logInfo(event.toString());
    }

    public final void doLogWarn(LogEvent event) {
        if (!DominoUploadTask.isLogEnabled(job)) return;

        DominoUploadTask.getLogger(job).logWarn(event.toString());
        // The BackupLogEvent carries the message as its key, with an empty value and index -1, the
        // same shape that doLogError builds.
        BackupLogEvent e = new BackupLogEvent();
        e.key = event.toString();
        e.value = "";
        e.index = -1;

        job.eventSupport.fireLogBackupEvent(e);
        job.eventSupport.fireLogServerWarnEvent(event.toString());
    }

    public final void doLogError(LogEvent event) {
        if (!DominoUploadTask.isLogEnabled(job)) return;

        Object payload = event.getPayload();
        // An Exception payload contributes only its getMessage text, which can be null. Any other
        // payload falls back to the event's own string.
        String s = payload instanceof Exception ? ((Exception)payload).getMessage(): event.toString();
        DominoUploadTask.getLogger(job).logError(s);
        BackupLogEvent e = new BackupLogEvent();
        e.key = s;
        e.value = "";
        e.index = -1;

        job.eventSupport.fireLogBackupEvent(e);
        job.eventSupport.fireLogServerErrorEvent(s);
        // Set after both events have fired. onJobResume compares against this exact string so that
        // it never replaces it with the warning status.
        DominoUploadTask.getBackupReport(job).status = "BS_STOP_SUCCESS_WITH_ERROR";
    }

    public final void onSkipped(LogEvent event) {
        Object payload = event.getPayload();
        // Picks the message the same way as doLogError, but logs it at error level without the
        // isLogEnabled check, without firing events and without touching the report status.
        String s = payload instanceof Exception ? ((Exception)payload).getMessage(): event.toString();
        DominoUploadTask.getLogger(job).logError(s);
    }

    public final void onJobPause(LogEvent event) {
        if(!DominoUploadTask.isLogEnabled(job)) return;

        // The profile's login name and password are passed to LogInfoFile together with the backup
        // set id and job id. The file object then writes itself through eventSupport.
        BackupDestination destination = job.context.getUserProfile();
        String profileDir = destination.getLoginName();
        String dataArea = destination.getPassword();
        String message = event.toString();
        LogInfoFile lf = new LogInfoFile(profileDir, dataArea, DominoUploadTask.getBackupSet(job).getId(),
                                         DominoUploadTask.getJobId(job), message, job.context);
        lf.writeInfo(job.eventSupport);
    }

    public final void onJobResume(LogEvent event) {
        if(!DominoUploadTask.isLogEnabled(job)) return;

        BackupDestination destination = job.context.getUserProfile();
        String profileDir = destination.getLoginName();
        String dataArea = destination.getPassword();
        String message = event.toString();
        WarnLogFile lf = new WarnLogFile(profileDir, dataArea, DominoUploadTask.getBackupSet(job).getId(),
                                         DominoUploadTask.getJobId(job), message, job.context);
        lf.writeWarning(job.eventSupport);

        // Only raises the status. For example, an error followed by a resume leaves
        // BS_STOP_SUCCESS_WITH_ERROR in place, while a resume alone sets
        // BS_STOP_SUCCESS_WITH_WARNING.
        if(!DominoUploadTask.getBackupReport(job).status.equals("BS_STOP_SUCCESS_WITH_ERROR")) {
            DominoUploadTask.getBackupReport(job).status = "BS_STOP_SUCCESS_WITH_WARNING";
        }
    }

    public final void onJobSkip(LogEvent event) {
        if(!DominoUploadTask.isLogEnabled(job)) return;

        BackupDestination destination = job.context.getUserProfile();
        String profileDir = destination.getLoginName();
        String dataArea = destination.getPassword();
        String message = event.toString();
        // Same inputs as onJobPause, but built as an InfoReport and written through writeReport.
        InfoReport lf = new InfoReport(profileDir, dataArea, DominoUploadTask.getBackupSet(job).getId(),
                                         DominoUploadTask.getJobId(job), message, job.context);
        lf.writeReport(job.eventSupport);
    }

    public final void onFileStart(LogEvent event) {
        // All four file handlers follow the same order: stop the monitor, set a stop reason if a
        // report exists, then mark the task stopped. Here the reason is the
        // BS_STOP_BY_SYSTEM_ERROR resource message filled with the event text, while the other
        // three store a bare key string.
        DominoUploadTask.getMonitor(job).stop();

        if( null != DominoUploadTask.getBackupReport(job) )
        {
            DominoUploadTask.getBackupReport(job).setStopReason(
                job.resources.getMessage("BS_STOP_BY_SYSTEM_ERROR", event.toString()));
        }
        DominoUploadTask.setStopped( job, true );
    }

    public final void onFileEnd(LogEvent event) {
        DominoUploadTask.getMonitor(job).stop();

        if( null != DominoUploadTask.getBackupReport(job) ) {
            DominoUploadTask.getBackupReport(job).setStopReason(
                "BS_STOP_BY_USER" );
        }
        DominoUploadTask.setStopped( job, true );
    }

    public final void onFileSkip(LogEvent event)
    {
        DominoUploadTask.getMonitor(job).stop();

        if( null != DominoUploadTask.getBackupReport(job) )
        {
            DominoUploadTask.getBackupReport(job).setStopReason("BS_STOP_BY_QUOTA_EXCEEDED");
        }
        DominoUploadTask.setStopped( job, true );
    }

    public final void onFileError(LogEvent event)
    {
        DominoUploadTask.getMonitor(job).stop();

        if( null != DominoUploadTask.getBackupReport(job) )
        {
            DominoUploadTask.getBackupReport(job).setStopReason("BS_STOP_BY_SCHEDULER");
        }
        DominoUploadTask.setStopped( job, true );
    }

    public final void onTimeout(LogEvent event)
    {
        // Each status handler below forwards only when a status listener is set; without one, the
        // event is dropped silently.
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            String timeout = event.toString();
            DominoUploadTask.getStatusListener(job).timeout(timeout);
        }
    }

    public final void onProgress(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            String progress = event.toString();
            DominoUploadTask.getStatusListener(job).progress(progress);
        }
    }

    public final void onLimit(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            String limit = event.toString();
            DominoUploadTask.getStatusListener(job).limit(limit);
        }
    }

    public final void onQuota(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            String quota = event.toString();
            DominoUploadTask.getStatusListener(job).quota(quota);
        }
    }

    public final void onSnapshot(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            String snapshot = event.toString();
            DominoUploadTask.getStatusListener(job).snapshot(snapshot);
        }
    }

    public final void onMerge(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            // The payload must be a FileEvent, or the cast throws ClassCastException. Its path is
            // passed as the action argument, and the same pattern repeats for split, rename, move
            // and copy.
            FileEvent fileEvent = (FileEvent) event.getPayload();
            BackupFile node = fileEvent.getNode();
            String action = fileEvent.getPath();
            long size = fileEvent.getSize();
            DominoUploadTask.getStatusListener(job).merge(node, action, size);
        }
    }

    public final void onSplit(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            FileEvent fileEvent = (FileEvent) event.getPayload();
            BackupFile node = fileEvent.getNode();
            String action = fileEvent.getPath();
            long size = fileEvent.getSize();
            DominoUploadTask.getStatusListener(job).split(node, action, size);
        }
    }

    public final void onRename(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            FileEvent fileEvent = (FileEvent) event.getPayload();
            BackupFile node = fileEvent.getNode();
            String action = fileEvent.getPath();
            long size = fileEvent.getSize();
            DominoUploadTask.getStatusListener(job).rename(node, action, size);
        }
    }

    public final void onMove(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            FileEvent fileEvent = (FileEvent) event.getPayload();
            BackupFile node = fileEvent.getNode();
            String action = fileEvent.getPath();
            long size = fileEvent.getSize();
            DominoUploadTask.getStatusListener(job).move(node, action, size);
        }
    }

    public final void onCopy(LogEvent event)
    {
        if(DominoUploadTask.getStatusListener(job) != null)
        {
            FileEvent fileEvent = (FileEvent) event.getPayload();
            BackupFile node = fileEvent.getNode();
            String action = fileEvent.getPath();
            long size = fileEvent.getSize();
            DominoUploadTask.getStatusListener(job).copy(node, action, size);
        }
    }
}
