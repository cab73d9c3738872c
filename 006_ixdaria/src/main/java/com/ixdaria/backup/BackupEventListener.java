/*
 * Turns the event callbacks of a running backup into log lines, re-fired log events, file-level
 * report events and status-file entries. It reads and updates the owning BackupJob's fields
 * directly and keeps no copies of them. BackupJob registers one instance on its event source at
 * the start of doBackup and removes it when run ends, so callbacks arrive only while a backup is
 * in progress. Interrupt callbacks mark the job failed. Seed callbacks go to the job's seed log
 * when one exists.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.event.UtilEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

// routes backup events to the job's logs and status file
class BackupEventListener extends UtilEventAdapter
{
	/**
	 * The job's seedLoad, log, seedLog, statusFile and failed are read or written through this
	 * reference each time a callback runs. A later change, such as enableSeeding turning on
	 * seedLoad, therefore affects the next event.
	 */
	private final BackupJob owner;
	
	BackupEventListener(BackupJob owner)
	{
		super();
		
		this.owner = owner;
	}

	/**
	 * The line is the event's text. During a seed load it is wrapped with the BS_GENERAL_MSG
	 * template, with the localized BS_SEED_LOAD label as the first argument and the original text
	 * as the second.
	 */
	public void onInfo(UtilEventObject evt)
	{
		String logLine = evt.toString();
		
		if(owner.seedLoad)
			logLine = owner.resource.getMessage("BS_GENERAL_MSG", owner.resource.getMessage("BS_SEED_LOAD"), logLine);
		
		// The job logger may be null; the log write is then skipped, but the backup log event is
		// still fired.
		if(owner.log != null)
			owner.log.logInfo(logLine);

		LogEvent logEvtObj = new LogEvent();
        logEvtObj.message = evt.toString();
        logEvtObj.detail = "";
        logEvtObj.code = -1;
		owner.event.fireLogBackupEvent(logLine);
	}

	public void onWarning(UtilEventObject evt)
	{
		String logLine = evt.toString();
		
		if(owner.seedLoad)
			logLine = owner.resource.getMessage("BS_GENERAL_MSG", owner.resource.getMessage("BS_SEED_LOAD"), logLine);
		
		if(owner.log != null)
			owner.log.logWarn(evt.toString());

		LogEvent logEvtObj = new LogEvent();
        logEvtObj.message = evt.toString();
        logEvtObj.detail = "";
        logEvtObj.code = -1;
		owner.event.fireLogBackupEvent(logLine);
		owner.event.fireLogServerWarnEvent(logLine);
	}

	/**
	 * When the event carries an Exception as its data, that exception's message is used instead of
	 * the event text; the seed-load prefix is applied afterwards.
	 */
	public void onError(UtilEventObject evt)
	{
		Object obj = evt.getData();
		String logLine = obj instanceof Exception ? ((Exception) obj).getMessage() : evt.toString();
		
		if(owner.seedLoad)
			logLine = owner.resource.getMessage("BS_GENERAL_MSG", owner.resource.getMessage("BS_SEED_LOAD"), logLine);
		
		if(owner.log != null)
			owner.log.logError(logLine);

		LogEvent logEvtObj = new LogEvent();
        logEvtObj.message = logLine;
        logEvtObj.detail = "";
        logEvtObj.code = -1;
		owner.event.fireLogBackupEvent(logEvtObj);
		owner.event.fireLogServerErrorEvent(logLine);

		// Each error appends an "error" entry with the running status: jobId J7 gives
		// "[J7][running]". Nothing here sets failed, so the job carries on.
		owner.appendToFile(owner.statusFile, "error", owner.getRunningStatus());
	}

	/**
	 * Builds a file-level error report from the login name and password in the context's options,
	 * the backup set's session id as instance id, the job id as time id and the event text as the
	 * file name, then fires it through the job's event source. File errors write no status entry.
	 */
	public void onFileError(UtilEventObject evt)
	{
	    BackupSetOptions options = owner.context.getOptions();
	    
	    String loginName = options.getLoginName();
	    String password = options.getPassword();

        String instanceId = owner.backupSet.getSessionId();
        String timeId = owner.jobId;
        String failedFileName = evt.toString();
        
        // report the failed file
        FileBackupErrorEvent event = new FileBackupErrorEvent(loginName, password, instanceId, timeId, failedFileName, owner.context);
        event.fire(owner.event);
	}

	public void onFileWarning(UtilEventObject evt)
	{
	    BackupSetOptions options = owner.context.getOptions();

	    String loginName = options.getLoginName();
	    String password = options.getPassword();

        String instanceId = owner.backupSet.getSessionId();
        String timeId = owner.jobId;
        String warningFileName = evt.toString();

	    // report the file warning
        FileBackupWarningEvent event = new FileBackupWarningEvent(loginName, password, instanceId, timeId, warningFileName, owner.context);
        event.fire(owner.event);

		// Of the three file callbacks, only warnings also leave a "warning" entry in the status
		// file.
		owner.appendToFile(owner.statusFile, "warning", owner.getRunningStatus());
	}

	public void onFileInfo(UtilEventObject evt)
	{
	    BackupSetOptions options = owner.context.getOptions();

	    String loginName = options.getLoginName();
	    String password = options.getPassword();

        String instanceId = owner.backupSet.getSessionId();
        String timeId = owner.jobId;
        String infoFileName = evt.toString();
        
        // report the file info
        FileBackupInfoEvent event = new FileBackupInfoEvent(loginName, password, instanceId, timeId, infoFileName, owner.context);
        event.fire(owner.event);
	}

	/**
	 * Each interrupt kind marks the job failed and appends an "interrupted" entry tagged with its
	 * reason: jobId J7 gives "[J7][system]". The flag is cleared again only when doBackup starts a
	 * new run.
	 */
	public void onSystemInterrupt(UtilEventObject evt)
	{
		owner.failed = true;
		
		owner.appendToFile(owner.statusFile, "interrupted", owner.getStatus("system"));
	}

	public void onUserInterrupt(UtilEventObject evt)
	{
		owner.failed = true;
		
		owner.appendToFile(owner.statusFile, "interrupted", owner.getStatus("user"));
	}

	public void onQuotaInterrupt(UtilEventObject evt)
	{
		owner.failed = true;
		
		owner.appendToFile(owner.statusFile, "interrupted", owner.getStatus("quota"));
	}
	
	public void onSchedulerInterrupt(UtilEventObject evt)
	{
		owner.failed = true;
		
		owner.appendToFile(owner.statusFile, "interrupted", owner.getStatus("scheduler"));
	}
	
	/**
	 * Seed callbacks are dropped unless the job built a seed log, which its constructor does only
	 * when seeding is enabled in the retention settings.
	 */
	public void onSeedEvent(UtilEventObject evt)
	{
		if(owner.seedLog != null)
		{
			String logLine = evt.toString();				
			owner.seedLog.onSeedEvent(logLine);
		}
	}
	
	public void onSeedResult(UtilEventObject evt)
	{
		if(owner.seedLog != null)
		{
			String logLine = evt.toString();				
			owner.seedLog.onSeedResult(logLine);
		}
	}
	
	public void onSeedFailure(UtilEventObject evt)
	{
		if(owner.seedLog != null)
		{
			String logLine = evt.toString();				
			owner.seedLog.onSeedFailure(logLine);
		}
	}
	
	public void onSeedComplete(UtilEventObject evt)
	{
		if(owner.seedLog != null)
		{
			String logLine = evt.toString();				
			owner.seedLog.onSeedComplete(logLine);
		}
	}
	
	public void onSeedSkip(UtilEventObject evt)
	{
		if (owner.seedLog != null)
		{
			String logLine = evt.toString();				
			owner.seedLog.onSeedSkip(logLine);
		}
	}
	
}
