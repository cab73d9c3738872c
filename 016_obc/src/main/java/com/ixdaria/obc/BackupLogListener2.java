/*
 * Routes the log events of one backup job to that job's logger, its event source, the notification
 * mail senders and an optional server forwarder. All of these are reached through static accessors
 * on BackupJob, using the stored parent job. Warnings and errors are logged, fired as a backup log
 * event and fired as a server warn or error event. An error also sets the errorReported flag and
 * reports "error" status. That flag then stops a later warning mail from reporting "warning"
 * status.
 */
package com.ixdaria.obc;

/**
 * 백업 작업의 로그 이벤트를 로거, 이벤트 소스, 알림 메일, 서버 전달기로 넘겨주는 리스너.
 */
class BackupLogListener2 extends LogAdapter {
    private final BackupJob parentJob;
    /**
     * Written only by doLogError and read only by sendWarningMail; volatile makes the write
     * visible if the two run on different threads. Nothing here resets it, so it stays true for
     * the life of this listener once any error is logged.
     */
    private volatile boolean errorReported;

    BackupLogListener2(BackupJob inParentJob) {
        this.parentJob = inParentJob;
    }

    public final void doLogInfo(LogEvent inLogEvent) {
        // Info events go only to the job's logger; no backup event and no server event is fired
        // for them.
        BackupJob.getLogger(parentJob).logInfo(inLogEvent.toString());
    }

    public final void doLogWarn(LogEvent inLogEvent) {
        BackupJob.getLogger(parentJob).logWarn(inLogEvent.toString());

        // Log backup event
        BackupLogEvent lBackupEvent = new BackupLogEvent();

        lBackupEvent.message = inLogEvent.toString();
        lBackupEvent.detail = "";
        // doLogWarn and doLogError build the backup event the same way: the message text, an empty
        // detail and code -1.
        lBackupEvent.code = -1;

        BackupJob.getEventSource(parentJob).fireLogBackupEvent(lBackupEvent);

        BackupJob.getEventSource(parentJob).fireLogServerWarnEvent(inLogEvent.toString());
    }

    public final void doLogError(LogEvent inLogEvent) {
        Object payloadObject = inLogEvent.getPayload();
        // When the payload is an Exception, its own message replaces the event's string form. That
        // one text is then used for the logger, the backup event and the server error event alike.
        String message = ((payloadObject instanceof Exception) ? ((Exception) payloadObject).getMessage()
                : inLogEvent.toString());
        BackupJob.getLogger(parentJob).logError(message);

        // Log backup event
        BackupLogEvent lBackupEvent = new BackupLogEvent();

        lBackupEvent.message = message;
        lBackupEvent.detail = "";
        lBackupEvent.code = -1;

        BackupJob.getEventSource(parentJob).fireLogBackupEvent(lBackupEvent);

        BackupJob.getEventSource(parentJob).fireLogServerErrorEvent(message);

        errorReported = true;
        // The flag is set before the status report, so a warning mail that comes after any error
        // will not change the reported status to "warning".
        parentJob.reportStatus(BackupJob.getMainFrame(parentJob), "error");
    }

    /**
     * Each of the three mail methods builds its sender the same way: from and to addresses come
     * from the app context's XML codec, the subject is the event's string, and the job's mail
     * config and mail server are passed in. The mail is then sent through the job's event source.
     * Only sendWarningMail also reports a status.
     */
    public final void sendErrorMail(LogEvent inLogEvent) {
        BaseXmlCodec lXmlCodec = BackupJob.getAppContext(parentJob).getXmlCodec();

        String lFromAddress = lXmlCodec.getFromAddress();
        String lToAddress = lXmlCodec.getToAddress();

        String lSubject = inLogEvent.toString();

        ErrorMailSender lErrorMailSender = new ErrorMailSender(lFromAddress, lToAddress,
                BackupJob.getConfig(parentJob).getMailConfig(), BackupJob.getMailServer(parentJob), lSubject,
                BackupJob.getAppContext(parentJob));

        lErrorMailSender.send(BackupJob.getEventSource(parentJob));
    }

    public final void sendWarningMail(LogEvent inLogEvent) {
        BaseXmlCodec lXmlCodec = BackupJob.getAppContext(parentJob).getXmlCodec();

        String lFromAddress = lXmlCodec.getFromAddress();
        String lToAddress = lXmlCodec.getToAddress();

        String lSubject = inLogEvent.toString();

        WarningMailSender lWarningMailSender = new WarningMailSender(lFromAddress, lToAddress,
                BackupJob.getConfig(parentJob).getMailConfig(), BackupJob.getMailServer(parentJob), lSubject,
                BackupJob.getAppContext(parentJob));

        lWarningMailSender.send(BackupJob.getEventSource(parentJob));
        
        if (!errorReported) parentJob.reportStatus(BackupJob.getMainFrame(parentJob), "warning");
    }

    public final void sendInfoMail(LogEvent inLogEvent) {
        BaseXmlCodec lXmlCodec = BackupJob.getAppContext(parentJob).getXmlCodec();

        String lFromAddress = lXmlCodec.getFromAddress();
        String lToAddress = lXmlCodec.getToAddress();

        String lSubject = inLogEvent.toString();

        InfoMailSender lInfoMailSender = new InfoMailSender(lFromAddress, lToAddress,
                BackupJob.getConfig(parentJob).getMailConfig(), BackupJob.getMailServer(parentJob), lSubject,
                BackupJob.getAppContext(parentJob));

        lInfoMailSender.send(BackupJob.getEventSource(parentJob));
    }

    public final void onFinishEvent(LogEvent inLogEvent) {
        // Finish, cancel, pause and resume all mark the job as pending in the same way, and none
        // of them reads the event.
        BackupJob.setPending(parentJob, true);
    }

    public final void onCancelEvent(LogEvent inLogEvent) {
        BackupJob.setPending(parentJob, true);
    }

    public final void onPauseEvent(LogEvent inLogEvent) {
        BackupJob.setPending(parentJob, true);
    }

    public final void onResumeEvent(LogEvent inLogEvent) {
        BackupJob.setPending(parentJob, true);
    }

    public final void forwardServerStatus(LogEvent inLogEvent) {
        // The forwarder is fetched again for the call itself; when the job has none, the message
        // is dropped without error. The four forward methods below follow the same pattern.
        if (BackupJob.getServerForwarder(parentJob) != null) {
            String message = inLogEvent.toString();
            BackupJob.getServerForwarder(parentJob).forwardStatus(message);
        }
    }

    public final void forwardServerProgress(LogEvent inLogEvent) {
        if (BackupJob.getServerForwarder(parentJob) != null) {
            String message = inLogEvent.toString();
            BackupJob.getServerForwarder(parentJob).forwardProgress(message);
        }
    }

    public final void forwardServerDetail(LogEvent inLogEvent) {
        if (BackupJob.getServerForwarder(parentJob) != null) {
            String message = inLogEvent.toString();
            BackupJob.getServerForwarder(parentJob).forwardDetail(message);
        }
    }

    public final void forwardServerSummary(LogEvent inLogEvent) {
        if (BackupJob.getServerForwarder(parentJob) != null) {
            String message = inLogEvent.toString();
            BackupJob.getServerForwarder(parentJob).forwardSummary(message);
        }
    }

    public final void forwardServerResult(LogEvent inLogEvent) {
        if (BackupJob.getServerForwarder(parentJob) != null) {
            String message = inLogEvent.toString();
            BackupJob.getServerForwarder(parentJob).forwardResult(message);
        }
    }
}
