/*
 * Routes a backup job's log events to its BackupJobRunner owner. Info, warnings and errors go to
 * the job's log file; warnings and errors are also fired as LogEvents with level -1 and as server
 * warning or error events. The three send*Report methods treat the event text as a file name and
 * upload that file through an object built from the server URL, listen port, session id and backup
 * date. File events set the owner's stopped flag, and quota, license, maintenance, archive and
 * restore-session events go to the owner's replicator when one exists.
 */
package com.ixdaria.backup;

class LogEventHandler2 extends LogEventAdapter
{
	private final BackupJobRunner owner;
	
	LogEventHandler2(BackupJobRunner owner)
	{
		this.owner = owner;
	}
	
	public final void doLogInfo(ValueEvent evt)
	{
		BackupJobRunner.getLogFileHandler(owner).logInfo(evt.toString());
	}
	
	public final void doLogWarn(ValueEvent evt)
	{
		BackupJobRunner.getLogFileHandler(owner).logWarn(evt.toString());
		
		LogEvent eo = new LogEvent();
		eo.message = evt.toString();
		eo.detail = "";
		eo.level = -1;
		
		BackupJobRunner.getBackupEvent(owner).fireLogBackupEvent(eo);
		BackupJobRunner.getBackupEvent(owner).fireLogServerWarnEvent(evt.toString());
	}
	
	public final void doLogError(ValueEvent evt)
	{
		String msg;
		
		// The exception's own message replaces the event text, or its description when it has none.
		if (evt.getValue() instanceof Exception)
		{
			Exception e = (Exception) evt.getValue();
			
			msg = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		else
		{
			msg = evt.toString();
		}
		
		// The same message text goes to the log file, the LogEvent and the server error event.
		BackupJobRunner.getLogFileHandler(owner).logError(msg);
		
		LogEvent eo = new LogEvent();
		eo.message = msg;
		eo.detail = "";
		eo.level = -1;
		
		BackupJobRunner.getBackupEvent(owner).fireLogBackupEvent(eo);
		BackupJobRunner.getBackupEvent(owner).fireLogServerErrorEvent(msg);
		
		// Errors end with a waitForFile call on the log directory tagged "error"; for warnings the
		// matching call is in sendWarningReport, not in doLogWarn.
		owner.waitForFile(BackupJobRunner.getLogDir(owner), "error");
	}
        
	public final void sendErrorReport(ValueEvent evt)
	{
		LogInfoFile ef;
		ServerSettings serverSettings = BackupJobRunner.getOwner(owner).getServerSettings();
		
		String serverURL = serverSettings.getServerUrl();
		String listenPort = serverSettings.getListenPort();
		
		String filename = evt.toString();
		
		// Error reports go through LogInfoFile, warning reports through WarnLogFile and info
		// reports through ErrorLogFileNameAlt; each also receives the job owner as its last
		// argument.
		ef = new LogInfoFile(serverURL, listenPort, BackupJobRunner.getBackupSet(owner).getSessionId(), BackupJobRunner.getBackupDate(owner), filename, BackupJobRunner.getOwner(owner));
		
		ef.sendErrorLog(BackupJobRunner.getBackupEvent(owner));
	}
	
	public final void sendWarningReport(ValueEvent evt)
	{
		WarnLogFile wf;
		ServerSettings serverSettings = BackupJobRunner.getOwner(owner).getServerSettings();
		
		String serverURL = serverSettings.getServerUrl();
		String listenPort = serverSettings.getListenPort();
		
		String filename = evt.toString();
		
		wf = new WarnLogFile(serverURL, listenPort, BackupJobRunner.getBackupSet(owner).getSessionId(), BackupJobRunner.getBackupDate(owner), filename, BackupJobRunner.getOwner(owner));
		
		wf.sendWarnLog(BackupJobRunner.getBackupEvent(owner));
		
		// Of the three report methods, only this one calls waitForFile afterwards.
		owner.waitForFile(BackupJobRunner.getLogDir(owner), "warning");
	}
	
	public final void sendInfoReport(ValueEvent evt)
	{
		ErrorLogFileNameAlt af;
		ServerSettings serverSettings = BackupJobRunner.getOwner(owner).getServerSettings();
		
		String serverURL = serverSettings.getServerUrl();
		String listenPort = serverSettings.getListenPort();
		
		String filename = evt.toString();
		
		af = new ErrorLogFileNameAlt(serverURL, listenPort, BackupJobRunner.getBackupSet(owner).getSessionId(), BackupJobRunner.getBackupDate(owner), filename, BackupJobRunner.getOwner(owner));
		
		af.sendInfoLog(BackupJobRunner.getBackupEvent(owner));
	}
	
	/**
	 * Start, end, skip and error of a file all set the same stopped flag to true; none of them
	 * clears it.
	 */
	public final void onFileStart(ValueEvent evt)
	{
		BackupJobRunner.setStopped(owner, true);
	}
	
	public final void onFileEnd(ValueEvent evt)
	{
		BackupJobRunner.setStopped(owner, true);
	}
	
	public final void onFileSkipped(ValueEvent evt)
	{
		BackupJobRunner.setStopped(owner, true);
	}
	
	public final void onFileError(ValueEvent evt)
	{
		BackupJobRunner.setStopped(owner, true);
	}
	
	public final void onQuotaFull(ValueEvent evt)
	{
		String msg;
		
		// Without a replicator the event is dropped; each of the five replicator handlers has this
		// same guard.
		if (BackupJobRunner.getReplicator(owner) == null)
		{
			return;
		}
		
		msg = evt.toString();
		
		BackupJobRunner.getReplicator(owner).reportQuotaFull(msg);
	}
	
	public final void onLicense(ValueEvent evt)
	{
		String msg;
		
		if (BackupJobRunner.getReplicator(owner) == null)
		{
			return;
		}
		
		msg = evt.toString();
		
		BackupJobRunner.getReplicator(owner).reportLicense(msg);
	}
	
	public final void onMaintenance(ValueEvent evt)
	{
		String msg;
		
		if (BackupJobRunner.getReplicator(owner) == null)
		{
			return;
		}
		
		msg = evt.toString();
		
		BackupJobRunner.getReplicator(owner).reportMaintenance(msg);
	}
	
	public final void onArchive(ValueEvent evt)
	{
		String msg;
		
		if (BackupJobRunner.getReplicator(owner) == null)
		{
			return;
		}
		
		msg = evt.toString();
		
		BackupJobRunner.getReplicator(owner).reportArchive(msg);
	}
	
	public final void onRestoreSession(ValueEvent evt)
	{
		String msg;
		
		if (BackupJobRunner.getReplicator(owner) == null)
		{
			return;
		}
		
		msg = evt.toString();
		
		BackupJobRunner.getReplicator(owner).reportRestoreSession(msg);
	}
}
