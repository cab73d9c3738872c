/*
 * Forwards job log events to the JobRunner it is built with. Info, warning and error text goes to
 * the runner's logger when one is set. Warnings and errors are also fired as backup-log and server
 * events on the runner's event dispatcher. Timeout, progress, limit, quota and snapshot events go
 * to the runner's monitor when one is set. Job pause, resume and skip events each build a log
 * object from the configured server's host and name, the job id and the user, and let it read the
 * server reply into the dispatcher; file start, end, error and skip events are ignored.
 */
package com.ixdaria.obc;

/**
 * Routes job log events to the JobRunner's logger, event dispatcher and monitor. The logger and
 * monitor may be null and are checked before each use.
 */
class BackupLogListener5 extends AbstractLogListener
{
    private final JobRunner handler;

    BackupLogListener5(JobRunner handler)
    {
        this.handler = handler;
    }

    public final void doLogInfo(LogEvent e)
    {
        if (JobRunner.getLogger(handler) != null)
        {
            JobRunner.getLogger(handler).logInfo(e.toString());
        }
    }

    public final void doLogWarn(LogEvent e)
    {
        if (JobRunner.getLogger(handler) != null)
        {
            JobRunner.getLogger(handler).logWarn(e.toString());
        }
        // Each warning is fired as a backup-log entry whose key is the event text, with an empty
        // value and index -1, and then as a server warning.
        KeyValueEntry kvp = new KeyValueEntry();
        kvp.key   = e.toString();
        kvp.value = "";
        kvp.index = -1;
        handler.eventDispatcher.fireLogBackupEvent(kvp);
        handler.eventDispatcher.fireLogServerWarnEvent(e.toString());
    }

    public final void doLogError(LogEvent e)
    {
        String msg = "";
        // An Exception payload supplies its own getMessage text, which can be null; any other
        // payload falls back to the event's toString.
        Object payload = e.getPayload();
        if (payload instanceof Exception)
        {
            msg = ((Exception)payload).getMessage();
        }
        else
        {
            msg = e.toString();
        }
        if (JobRunner.getLogger(handler) != null)
        {
            JobRunner.getLogger(handler).logError(msg);
        }
        KeyValueEntry kvp = new KeyValueEntry();
        kvp.key   = msg;
        kvp.value = "";
        kvp.index = -1;
        handler.eventDispatcher.fireLogBackupEvent(kvp);
        handler.eventDispatcher.fireLogServerErrorEvent(msg);

        // Runs only after both events are fired, passing the runner's log file and the "error"
        // label to waitForFile.
        handler.waitForFile(JobRunner.getLogFile(handler), "error");
    }

    public final void onJobPause(LogEvent evt)
    {
        ServerInfo serverInfo = handler.config.getServerInfo();
        String host = serverInfo.getHost();
        String port = serverInfo.getName();

        String desc = evt.toString();
        // A pause event is reported through LogInfoFile, which reads the server reply into the
        // runner's dispatcher.
        LogInfoFile logInfoFile = new LogInfoFile(host, port, JobRunner.getJobOptions(handler).getJobId(),
            JobRunner.getUser(handler), desc, handler.config);
        logInfoFile.readServerReply(handler.eventDispatcher);
    }

    public final void onJobResume(LogEvent evt)
    {
        ServerInfo serverInfo = handler.config.getServerInfo();
        String host = serverInfo.getHost();
        String port = serverInfo.getName();

        String desc = evt.toString();
        // A resume event uses WarnLog instead, and afterwards calls waitForFile with the "warning"
        // label.
        WarnLog logInfoFile = new WarnLog(host, port, JobRunner.getJobOptions(handler).getJobId(),
            JobRunner.getUser(handler), desc, handler.config);
        logInfoFile.readServerReply(handler.eventDispatcher);

        handler.waitForFile(JobRunner.getLogFile(handler), "warning");
    }

    public final void onJobSkip(LogEvent evt)
    {
        ServerInfo serverInfo = handler.config.getServerInfo();
        String host = serverInfo.getHost();
        String port = serverInfo.getName();

        String desc = evt.toString();
        // A skip event is reported through LogErrorFile; unlike the resume case, no waitForFile
        // follows.
        LogErrorFile logInfoFile = new LogErrorFile(host, port, JobRunner.getJobOptions(handler).getJobId(),
            JobRunner.getUser(handler), desc, handler.config);
        logInfoFile.readServerReply(handler.eventDispatcher);
    }

    /**
     * File-level events have no effect on this listener.
     */
    public final void onFileStart(LogEvent evt)
    {
    }

    public final void onFileEnd(LogEvent evt)
    {
    }

    public final void onFileError(LogEvent evt)
    {
    }

    public final void onFileSkip(LogEvent evt)
    {
    }

    public final void onRestore(LogEvent evt)
    {
        // The event is dropped when no logger is set.
        if (JobRunner.getLogger(handler) != null)
        {
            JobRunner.getLogger(handler).logInfo(evt.toString());
        }
    }

    public final void onTimeout(LogEvent evt)
    {
        // Monitor events are dropped when the runner has no monitor; only the event text is
        // forwarded.
        if (JobRunner.getMonitor(handler) != null)
        {
            String msg = evt.toString();
            JobRunner.getMonitor(handler).onTimeout(msg);
        }
    }

    public final void onProgress(LogEvent evt)
    {
        if (JobRunner.getMonitor(handler) != null)
        {
            String msg = evt.toString();
            JobRunner.getMonitor(handler).onProgress(msg);
        }
    }

    public final void onLimit(LogEvent evt)
    {
        if (JobRunner.getMonitor(handler) != null)
        {
            String msg = evt.toString();
            JobRunner.getMonitor(handler).onLimit(msg);
        }
    }

    public final void onQuota(LogEvent evt)
    {
        if (JobRunner.getMonitor(handler) != null)
        {
            String msg = evt.toString();
            JobRunner.getMonitor(handler).onQuota(msg);
        }
    }

    public final void onSnapshot(LogEvent evt)
    {
        if (JobRunner.getMonitor(handler) != null)
        {
            String msg = evt.toString();
            JobRunner.getMonitor(handler).onSnapshot(msg);
        }
    }
}
