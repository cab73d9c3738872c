/*
 * Runs one backup of a backup set as a fixed sequence of hook methods for subclasses to fill in.
 * In the base class, prepareBackup, startJob, runBackup, finishBackup and checkExchangeInstalled
 * do nothing, and shouldRun and isAllowed return true. The constructor resolves the backup set and
 * derives the start time, working directory, logger, optional seed log, status file and IPC
 * thread. run opens the logs and calls doBackup; on every exit it unregisters the event listener
 * and closes the logs, and it reports exceptions as error events instead of rethrowing them.
 * doBackup announces the start, passes several gates that can end the run early, then brackets the
 * backup with pre and post commands while the IPC thread runs.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class BackupJob extends BaseBackupTask
{
	/**
	 * Evaluated once at class load. It is true when the system property
	 * "com.ixdaria.obcs.sch.scheduler" parses as true (Boolean.valueOf ignores case) or when the
	 * platform reports scheduler mode. It decides whether shouldStart is consulted and whether
	 * getBackupType reports SCHEDULE.
	 */
	public final static boolean scheduled = (Boolean.valueOf(System.getProperty("com.ixdaria.obcs.sch.scheduler")).booleanValue() || Platform
			.isSchedulerMode());

	/**
	 * Set by the listener on any interrupt and by doBackup when the working directory cannot be
	 * created; reset at the start of each doBackup.
	 */
	protected boolean failed = false;

	protected BackupOptions2 options = new BackupOptions2();

	protected BackupSet backupSet;

	protected String jobId;

	protected String userName;

	protected BackupJobLogger log = null;

	protected long startTime;

	protected File statusFile;

	protected boolean seeding = false;

	protected RemoteCacheTask seedLog = null;

	protected File workingDir;
	
	protected boolean enabled = true;
	
	protected boolean ready = true;
	
	protected boolean seedLoad = false;

	/**
	 * Storage path built from the seed destination and handed to the seed log; enableSeeding
	 * rebuilds it from a new retention value.
	 */
	protected String key;

	/**
	 * Added to the event source at the start of doBackup and removed in run's finally block. When
	 * run returns early because enabled is false, it is never registered.
	 */
	private EventListener listener = new BackupEventListener(this);

	private BackupIpcThread ipcThread;

	/**
	 * Called from the constructor to key the IPC thread. An override therefore runs before the
	 * subclass's own fields are initialized and must not depend on them.
	 */
	protected String getJobKey()
	{
		return "";
	}

	public BackupJob(AppContext ac, String backupSetId, String jobId, String userName, BackupSetEvent event)
	{
		super(ac, event);

		backupSet = ac.getOptions().getBackupSet(backupSetId);
		
		this.userName = userName;
		this.jobId = jobId;
		// The job id doubles as the start timestamp in yyyy-MM-dd-HH-mm-ss form. When it does not
		// parse, the current time is used.
		Date startDate = DateFormatter.parse(jobId, "yyyy-MM-dd-HH-mm-ss");
		startTime = (startDate == null ? System.currentTimeMillis() : startDate.getTime());
		
		String outputDir = backupSet.getOutputDir();
		// Canonicalizes the output directory. If that throws, the raw path from the backup set is
		// kept, and the working directory becomes that path joined with the session id.
		try
		{
			outputDir = new File(backupSet.getOutputDir()).getCanonicalPath();
		}
		catch (Exception e)
		{
			// ignore, use output dir from backup set
		}
		workingDir = new File(outputDir, backupSet.getSessionId());
		
		seeding = backupSet.getRetention().isSeedingEnabled();

		key = BackupSet.buildStoragePath(ac, backupSet.getRetention().getSeedDestination());

		log = new BackupJobLogger(backupSet.getSessionId(), jobId, ac);
		if (seeding)
		{
			seedLog = new RemoteCacheTask(backupSet.getSessionId(), jobId, key);
		}
		
		statusFile = getDestinationFile(ac, backupSet, jobId);

		seeding = backupSet.getRetention().isSeedingEnabled();

		// Only constructed here; doBackup starts it after all early-return gates have passed.
		ipcThread = new BackupIpcThread("[Thread][BackupIpcThread]", backupSet.getIpcDir(), getJobKey(), event);
	}

	/**
	 * When enabled is false, nothing runs: no logs are opened and no events are fired.
	 */
	public void run()
	{	
		if(!enabled)
			return;
		
		startLogs();
		try
		{
			doBackup();
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			event.removeListener(listener);
			stopLogs();
		}
	}

	private void doBackup() throws MSExchangeExpt.ExchangeNotInstalled, IOException, InterruptedException
	{
		// Registered before any event is fired, so the start messages below already reach the job
		// log and the status file.
		event.addListener(listener);
		this.failed = false;
		
		enableBackupPrivilegeIfNeeded(backupSet);

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		if (windowsUtil != null)
		{
			StringBuffer ipcPath = new StringBuffer();
			ipcPath.append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getHomeDir().getCanonicalFile().getName());
				
			windowsUtil.sendPipe(ipcPath.toString(), resource.getMessage("BS_START_BACKUP", backupSet.getLabel()));
		}

		String msg = Platform.productName + " (" + Platform.getVersion() + ")";
		String backupMsg = resource.getMessage(AppContext.getInstance().getMessageKey(), msg, "6.3.0.0");
		event.fireLogInfoEvent(backupMsg);
		LogEvent logEvent = new LogEvent();
		logEvent.message = backupMsg;
		logEvent.detail = "";
		logEvent.code = -1;
		event.fireLogBackupEvent(logEvent);
		event.fireLogServerInfoEvent(backupMsg);
		
		checkExchangeInstalled();
			
		event.fireLogStartLocalEvent("");
		event.fireStartBackupEvent("");

		// Interactive runs ask shouldStart first. When it returns true, the run is reported as
		// interrupted by a running job and ends before any backup work. With the base isAllowed,
		// the outcome rests on deleteTempFolder.
		if (!scheduled)
		{
			ScheduleTypeItem callback = new ScheduleTypeItem();
			if (shouldStart(callback))
			{
				interruptByRunning(callback.getReason());
				return;
			}
		}
		
		// In server mode without verification enabled, the run ends silently here.
		if(!context.getOptions().isVerifyEnabled() && Platform.serverMode)
		{
			return;
		}
		
		if (!shouldRun())
		{
			return;
		}
		
		// Ends with a warning only when the backup set has neither included paths nor selection
		// filters.
		if (noFilesSelected())
		{
			event.fireLogWarnEvent(resource.getMessage("NO_FILE_SELECTED_BACKUP"));
			event.fireLogLocalWarnEvent(resource.getMessage("NO_FILE_SELECTED_BACKUP"));
			
			return;
		}
		
		prepareBackup();

		ipcThread.start();
		// If sleeping, startJob or the pre commands throw, the flag stays false and the IPC thread
		// is shut down immediately. Otherwise it keeps running until after the post commands.
		boolean preCommandsDone = false;
		try
		{
			Thread.sleep(500);

			startJob();

			runPreCommands(backupSet.getDataFilters());
			preCommandsDone = true;
		}
		finally
		{
			if (!preCommandsDone)
			{
				ipcThread.shutdown();
			}
		}

		// set temp directory path permission before issueing backup command for temp directory
		String tempDirPath = normalizeUncPath(backupSet.getOutputDir());
		// Only UNC paths, which begin with two backslashes, are authenticated before use.
		if (tempDirPath.startsWith("\\\\"))
		{
			authenticateTempDir(tempDirPath);
		}

		try
		{
			// create the working directory if it is missing
			if (!FileOps.exists(workingDir))
			{
				FileOps.mkdirs(workingDir);
				// Existence is checked again after mkdirs. If the directory is still missing, the
				// error is logged and fired, a "stop" entry such as "[J7][stop]" is appended, and
				// failed is set. The finally block still runs the post commands and stops the IPC
				// thread.
				if (!FileOps.exists(workingDir))
				{
					String errorMsg = "Working Directory does not exist. path =" + workingDir.getAbsolutePath();
					log.logError(errorMsg);

					LogEvent logEvtObj = new LogEvent();
					logEvtObj.message = errorMsg;
					logEvtObj.detail = "";
					logEvtObj.code = -1;
					event.fireLogBackupEvent(logEvtObj);
					event.fireLogServerErrorEvent(errorMsg);

					// stop the backup job
					appendToFile(statusFile, "error", getStopStatus());
					this.failed = true;
					return;
				}
			}

			runBackup();
			finishBackup();
		}
		finally
		{
			// Runs whether runBackup and finishBackup succeed, throw, or the working directory
			// check returns early.
			runPostCommands(backupSet.getMetadataFilters());
			ipcThread.shutdown();
		}
	}

	protected void onInterrupted(String dataFilters)
	{
	}

	protected void prepareBackup()
	{
	}

	protected void runBackup()
	{
	}

	protected void startJob()
	{
	}

	protected void startLogs()
	{
		if (log != null)
			log.startLogging();
		
		if(seedLog != null)
			seedLog.start();
	}

	private void stopLogs()
	{
		if (log != null)
			log.stopLogging();
		
		if(seedLog != null)
			seedLog.stop();
	}

	protected boolean shouldRun()
	{
		return true;
	}

	protected boolean noFilesSelected()
	{
		return backupSet.getIncludedPaths().isEmpty() && backupSet.getSelectionFilters().isEmpty();
	}

	/**
	 * All three status builders share the "[jobId][word]" format; jobId J7 gives "[J7][running]",
	 * "[J7][stop]" or, through getStatus("user"), "[J7][user]".
	 */
	protected String getRunningStatus()
	{
		StringBuffer status = new StringBuffer();
		status.append("[").append(jobId).append("][").append("running").append("]");
		return status.toString();
	}

	protected String getStopStatus()
	{
		StringBuffer status = new StringBuffer();
		status.append("[").append(jobId).append("][").append("stop").append("]");
		return status.toString();
	}

	protected String getStatus(String reason)
	{
		StringBuffer status = new StringBuffer();
		status.append("[").append(jobId).append("][").append(reason).append("]");
		return status.toString();
	}
	
	/**
	 * Both conditions must hold; deleteTempFolder runs first, and isAllowed sees the reason it
	 * stored in the callback.
	 */
	protected boolean shouldStart(ScheduleTypeItem callback)
	{
		if(deleteTempFolder(ipcThread, callback) && isAllowed(callback.getReason()))
		{
			return true;
		}

		return false;
	}
	
	// check if it is allowed to start the job
	protected boolean isAllowed(String reason)
	{
		return true;
	}
	
	protected void interruptByRunning(String reason)
	{
		event.fireInterruptedByRunning("");
		onInterrupted(reason);
	}
	
	/**
	 * Switches the job into seed-load mode, so later listener messages get the seed-load prefix.
	 * It does not create a seed log, so seed callbacks stay dropped if seeding was off at
	 * construction.
	 */
	protected void enableSeeding(String retention)
	{
		this.seeding = true;
		this.ready = false;
		this.seedLoad = true;
		key = BackupSet.buildStoragePath(context, retention);
	}
	
	protected void authenticateTempDir(String tempDir)
	{
		if (windowsUtil != null)
		{
			String login = backupSet.getLoginPassword();
			
			// only use net use if the login is set
			if (login != null && !"".equals(login))
			{
				try
				{
					// Without a login name, the password alone is passed. Otherwise the name, a
					// file separator and the password are joined; for example, name u and password
					// p on Windows give "u\p".
					login = ("".equals(backupSet.getLoginName()) || backupSet.getLoginName() == null ? login : (backupSet.getLoginName() + File.separator + backupSet.getLoginPassword()));
					String logindom = backupSet.getLoginDomain();
					windowsUtil.netUse(login, logindom, tempDir);
				}
				catch (IOException ioe)
				{
					StringBuffer sb = new StringBuffer();
					// A net use failure does not stop the backup; it is reported as an info event
					// with the password shown as "???".
					sb.append("[SpoolDataBaseCmd.authenticateTempDirectory] NetUse Login:").append(backupSet.getLoginName()).append(" Password:").append("???").append(" Path:")
							.append(tempDir).append(" Error: ").append(ioe.getMessage());
					String line = sb.toString();
					event.fireInfoEvent(line);
				}
			}
		}
	}
	
	protected void finishBackup()
	{
	}
	
	protected void checkExchangeInstalled() throws MSExchangeExpt.ExchangeNotInstalled
	{
	}
	
	/**
	 * A server-initiated set takes precedence over scheduler mode; anything else counts as manual.
	 */
	protected BackupJobMode getBackupType()
	{
		if(backupSet.isServerInitiated())
		{
			return BackupJobMode.SERVERINIT;
		}
		else if(scheduled)
		{
			return BackupJobMode.SCHEDULE;
		}
		
		return BackupJobMode.MANUAL;
	}
}
