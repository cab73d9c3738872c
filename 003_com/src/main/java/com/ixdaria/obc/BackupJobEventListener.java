/*
 * Routes a backup job's log and lifecycle events to the job's change store, its broadcaster, the
 * destination server, the dispatcher's status and the offsite copier. Each handler reaches the
 * job's parts through static accessors on BackupSetCommand and fires its output through
 * job.broadcaster. The warning and error handlers also adjust the dispatcher's final status, and
 * errors override warnings. The stop handlers share one order: wake the sleeper, set a stop reason
 * if a dispatcher exists, then mark the job stopped. The offsite handlers forward to the copier
 * only when the job has one and otherwise do nothing.
 */
package com.ixdaria.obc;

import java.io.File;

class BackupJobEventListener extends AbstractLogListener
{
	/**
	 * The job whose stores, broadcaster, dispatcher, sleeper and copier every handler acts on; it
	 * is fixed at construction.
	 */
	private final BackupSetCommand job;

	BackupJobEventListener(BackupSetCommand job)
	{
		this.job = job;
	}

	public final void doLogInfo(LogEvent e)
	{
		BackupSetCommand.getChangeStore(job).logInfo(e.toString());
	}

	/**
	 * Records the warning in the change store, then shows it as a backup log row (empty value,
	 * index -1), as a dialog message and as a server warning.
	 */
	public final void doLogWarn(LogEvent e)
	{
		BackupSetCommand.getChangeStore(job).logWarn(e.toString());
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = e.toString();
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		
        // Only a status of plain success is downgraded to success-with-warning, so an error status
        // set earlier by doLogError is left as it is.
        if (BackupSetCommand.getDispatcher(job) != null && BackupSetCommand.getDispatcher(job).getStatus().equals("BS_STOP_SUCCESS"))
        {
            BackupSetCommand.getDispatcher(job).setStatus("BS_STOP_SUCCESS_WITH_WARNING");
        }
		
		job.broadcaster.fireLogServerWarnEvent(e.toString());
	}

	public final void doLogError(LogEvent e)
	{
		// use the exception message (or the exception text when it has no message) when the payload is an exception
		Object obj = e.getPayload();
		String errMsg = (obj instanceof Exception) ? ((Exception)obj).getMessage() : e.toString();
		// getMessage can return null for an exception built without a message; the payload's
		// toString then still yields text, at least the exception's class name.
		if (errMsg == null) errMsg = obj.toString();
		BackupSetCommand.getChangeStore(job).logError(errMsg);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = errMsg;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		
		// Unlike a warning, any error sets the error status unconditionally, replacing a success
		// or success-with-warning status.
		if (BackupSetCommand.getDispatcher(job) != null)
		{
		    BackupSetCommand.getDispatcher(job).setStatus("BS_STOP_SUCCESS_WITH_ERROR");
		}
		
		job.broadcaster.fireLogServerErrorEvent(errMsg);
	}

	/**
	 * Sends the event text to the destination host and port, tagged with the backup set id and
	 * session id, and lets the reply be read through the broadcaster.
	 */
	public final void onJobPause(LogEvent e)
	{
		BackupDestination dest = job.context.getDestination();
		String sIPAdd = dest.getHost();
		String sPort = dest.getPort();
		String sampleLogMsg = e.toString();

		ServerLogInfoFile serverLogInfo = new ServerLogInfoFile(
			sIPAdd, sPort, BackupSetCommand.getBackupSet(job).getId(), BackupSetCommand.getSessionId(job), sampleLogMsg, job.context);
		serverLogInfo.readReply(job.broadcaster);
	}

	/**
	 * Same server round trip as onJobPause but through LogWarnCommand, and it also fires a local
	 * warning with the event text.
	 */
	public final void onJobResume(LogEvent e)
	{
		BackupDestination dest = job.context.getDestination();
		String sIPAdd = dest.getHost();
		String sPort = dest.getPort();
		String sampleLogMsg = e.toString();

		LogWarnCommand serverLogWarnInfo = new LogWarnCommand(
			sIPAdd, sPort, BackupSetCommand.getBackupSet(job).getId(), BackupSetCommand.getSessionId(job), sampleLogMsg, job.context);
		serverLogWarnInfo.readServerReply(job.broadcaster);

		job.broadcaster.fireLogLocalWarnEvent(e.toString());
	}

	/**
	 * Same server round trip through LogErrorItem, and it also fires a local error with the event
	 * text.
	 */
	public final void onJobSkip(LogEvent e)
	{
		BackupDestination dest = job.context.getDestination();
		String sIPAdd = dest.getHost();
		String sPort = dest.getPort();
		String sampleLogMsg = e.toString();

		LogErrorItem serverLogErrorInfo = new LogErrorItem(
			sIPAdd, sPort, BackupSetCommand.getBackupSet(job).getId(), BackupSetCommand.getSessionId(job), sampleLogMsg, job.context);
		serverLogErrorInfo.readServerReply(job.broadcaster);

		job.broadcaster.fireLogLocalErrorEvent(e.toString());
	}

	/**
	 * Wakes the sleeper before flagging the job stopped; the following stop handlers use the same
	 * order and differ only in the reason they record.
	 */
	public final void onFileStart(LogEvent e)
	{
		BackupSetCommand.getSleeper(job).wakeUp();
		if (BackupSetCommand.getDispatcher(job) != null)
		{
		    // Here the status is a formatted message that embeds the event text, while the other
		    // stop handlers store a bare key such as "BS_STOP_BY_USER".
		    BackupSetCommand.getDispatcher(job).setStatus(job.messages.getMessage(
		            "BS_STOP_BY_SYSTEM_ERROR", e.toString()));
		}
		
		BackupSetCommand.setStopped(job, true);
	}

	public final void onFileEnd(LogEvent e)
	{
		BackupSetCommand.getSleeper(job).wakeUp();
		if (BackupSetCommand.getDispatcher(job) != null)
		{
		    BackupSetCommand.getDispatcher(job).setStatus("BS_STOP_BY_USER");
		}
		BackupSetCommand.setStopped(job, true);
	}

	public final void onFileSkip(LogEvent e)
	{
		BackupSetCommand.getSleeper(job).wakeUp();
		
		if (BackupSetCommand.getDispatcher(job) != null)
            BackupSetCommand.getDispatcher(job).setStatus("BS_STOP_BY_QUOTA_EXCEEDED");        
		BackupSetCommand.setStopped(job, true);
	}

	public final void onFileError(LogEvent e)
	{
        BackupSetCommand.getSleeper(job).wakeUp();
        if (BackupSetCommand.getDispatcher(job) != null)
        {
            BackupSetCommand.getDispatcher(job).setStatus("BS_STOP_BY_SCHEDULER");
        }
        BackupSetCommand.setStopped(job, true);
	}

	/**
	 * Stops the job without touching the dispatcher, so whatever status is already set remains.
	 */
	public final void onRetry(LogEvent e)
	{
	 	BackupSetCommand.getSleeper(job).wakeUp();
	 	BackupSetCommand.setStopped(job, true);
	}

	/**
	 * The event's content is unused; a fixed snapshot-start message wrapped by
	 * BS_GENERAL_MSG_WITH_SYMBOL goes to the info log, a backup log row, the dialog and the server
	 * info log.
	 */
	public final void onUploadStart(LogEvent e)
	{
		String msg = job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
		        job.messages.getMessage("SC_SNAPSHOT_START"));
		job.broadcaster.fireLogInfoEvent(msg);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = msg;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerInfoEvent(msg);
	}

	public final void onUploadEnd(LogEvent e)
	{
		String msg = job.messages.getMessage("SC_SNAPSHOT_CREATED");
		job.broadcaster.fireLogInfoEvent(msg);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = msg;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerInfoEvent(msg);
	}

	public final void onDownloadStart(LogEvent e)
	{
	    // The event text is a shadow copy ID that is mapped to its volume name; a trailing
	    // separator is added if absent, so "C:" becomes "C:\" where the separator is a backslash.
	    String volName = BackupSetCommand.getShadowCopy(job).getIDToVolume(e.toString());
		if(!volName.endsWith(File.separator)) volName += File.separator;
		String msg = job.messages.getMessage("SC_SNAPSHOT_DELETE", volName);
		job.broadcaster.fireLogInfoEvent(msg);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = msg;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerInfoEvent(msg);
	}

	/**
	 * Reports the event text as an invalid volume through the warning log, a backup log row, the
	 * dialog and the server warning log; onQueued does exactly the same.
	 */
	public final void onDownloadEnd(LogEvent e)
	{
		String tVolume = job.messages.getMessage("SC_VOL_INVALID", e.toString());
		job.broadcaster.fireLogWarnEvent(tVolume);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = tVolume;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerWarnEvent(tVolume);		
	}

	public final void onQueued(LogEvent e)
	{
		String tVolume = job.messages.getMessage("SC_VOL_INVALID", e.toString());
		job.broadcaster.fireLogWarnEvent(tVolume);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = tVolume;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerWarnEvent(tVolume);
	}

	public final void onCancelled(LogEvent e)
	{
		String msg = e.toString();
		// The event text is formatted into the SC_RETRY_MSG message, which is logged as info
		// locally, as a backup row, in the dialog and on the server.
		String tVolume = job.messages.getMessage("SC_RETRY_MSG", msg);
		job.broadcaster.fireLogInfoEvent(tVolume);
		
		BackupLogEvent bakLog = new BackupLogEvent();
		bakLog.key = tVolume;
		bakLog.value = "";
		bakLog.index = -1;
		job.broadcaster.fireLogBackupEvent(bakLog);
		
		job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		job.broadcaster.fireLogServerInfoEvent(tVolume);
	}

	public final void onStatus(LogEvent e)
	{
		// In silent mode status text is dropped entirely; otherwise it goes to the info log, a
		// backup row and the dialog, but not to the server.
		if(!job.context.isSilentMode())
		{
			String status = e.toString();
			job.broadcaster.fireLogInfoEvent(status);
			
			BackupLogEvent bakLog = new BackupLogEvent();
			bakLog.key = status;
			bakLog.value = "";
			bakLog.index = -1;
			job.broadcaster.fireLogBackupEvent(bakLog);
			job.broadcaster.fireDialogMessageEvent(new TypeInfo(TypeInfo.defaultType, bakLog.key, 0, 0));
		}
	}

	/**
	 * Like the other copier handlers below, this passes the event text on only when the job has an
	 * offsite copier.
	 */
	public final void onTimeout(LogEvent e)
	{
	    if (BackupSetCommand.getOffsiteCopier(job) != null)
	    {
	        String error = e.toString();
	        BackupSetCommand.getOffsiteCopier(job).handleTimeout(error);
	    }
	}

	public final void onProgress(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            String progress = e.toString();
            BackupSetCommand.getOffsiteCopier(job).handleProgress(progress);
        }
	}

	public final void onLimit(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            String limit = e.toString();
            BackupSetCommand.getOffsiteCopier(job).handleLimit(limit);
        }
	}

	public final void onQuota(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            String quota = e.toString();
            BackupSetCommand.getOffsiteCopier(job).handleQuota(quota);
        }
	}

	public final void onSnapshot(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            String snapshot = e.toString();
            BackupSetCommand.getOffsiteCopier(job).handleSnapshot(snapshot);
        }
	}

	/**
	 * Only when a copier exists is the payload cast to FileEvent; any other payload type then
	 * throws ClassCastException. The node, path and size are passed on unchanged, as in the split,
	 * rename, move and copy handlers.
	 */
	public final void onMerge(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            FileEvent fileEvent = (FileEvent) e.getPayload();
            BackupFile node = fileEvent.getNode();
            String path = fileEvent.getPath();
            long size = fileEvent.getSize();
            BackupSetCommand.getOffsiteCopier(job).handleMerge(node, path, size);
        }
	}

	public final void onSplit(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            FileEvent fileEvent = (FileEvent) e.getPayload();
            BackupFile node = fileEvent.getNode();
            String path = fileEvent.getPath();
            long size = fileEvent.getSize();
            BackupSetCommand.getOffsiteCopier(job).handleSplit(node, path, size);
        }
	}

	public final void onRename(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            FileEvent fileEvent = (FileEvent) e.getPayload();
            BackupFile node = fileEvent.getNode();
            String path = fileEvent.getPath();
            long size = fileEvent.getSize();
            BackupSetCommand.getOffsiteCopier(job).handleRename(node, path, size);
        }
	}

	public final void onMove(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            FileEvent fileEvent = (FileEvent) e.getPayload();
            BackupFile node = fileEvent.getNode();
            String path = fileEvent.getPath();
            long size = fileEvent.getSize();
            BackupSetCommand.getOffsiteCopier(job).handleMove(node, path, size);
        }
	}

	public final void onCopy(LogEvent e)
	{
        if (BackupSetCommand.getOffsiteCopier(job) != null)
        {
            FileEvent fileEvent = (FileEvent) e.getPayload();
            BackupFile node = fileEvent.getNode();
            String path = fileEvent.getPath();
            long size = fileEvent.getSize();
            BackupSetCommand.getOffsiteCopier(job).handleCopy(node, path, size);
        }
	}
}
