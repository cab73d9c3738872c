/*
 * Runs one backup of a Lotus set. The constructor sets up a job logger, a database logger only
 * when the set enables databases, a LotusNotesBackup writer, an error directory and an IPC thread.
 * run() starts the loggers, registers a listener and calls runBackup. runBackup logs the version
 * and fires start events. Unless scheduled, it checks for another run through the IPC running
 * file. It then returns early on license, permission or empty-selection checks. Otherwise it
 * starts the IPC thread, confirms the log start with the server, and runs pre-commands, the writer
 * steps and post-commands. The IPC thread is always asked to stop at the end.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

public class LotusBackupJob extends BackupTask
{
	private IpcThread ipcServer;
	private EventListener listener = new BackupEventListener2Impl(this);
	/**
	 * Fixed at class load: true when the scheduler system property equals "true", ignoring case,
	 * or when running under the system account.
	 */
	public static final boolean scheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || LicenseFlags.isSystemAccount();
	private static boolean unrestricted = !LicenseFlags.IS_MAC && !LicenseFlags.IS_WINDOWS && !LicenseFlags.IS_NETWARE;

	/**
	 * Checked by checkLogStart, startWriter and finishDatabase. It is reset to false at the start
	 * of runBackup and set through setStopped.
	 */
	private boolean stopped = false;
	/**
	 * Supplies the next sequence value to each StartBackupLog2 and EndBackupBlock sent to the
	 * server.
	 */
	private SequenceCounter progress = new SequenceCounter();
	private BackupSet backupSet;
	private String backupDate;		
	private JobLogger localBackup;
	private long backupTime;
	private LotusDatabaseBase backupWriter;
	private File errorDir;
	
	private boolean hasDatabase = false;
	private BackupToLocalLogger dbBackup = null;
	private String backupType;
	
	static final JobLogger getLocalBackup(LotusBackupJob job) {
		return job.localBackup;
	}
	
	static final File getErrorDir(LotusBackupJob job) {
		return job.errorDir;

	}
	
	static final BackupSet getBackupSet(LotusBackupJob job) {
		return job.backupSet;
	}
	
	static final String getBackupDate(LotusBackupJob job) {
		return job.backupDate;
	}
	
	static final boolean setStopped(LotusBackupJob job, boolean stopped) {
		job.stopped = stopped;		
		return stopped;
	}
	
	static final BackupToLocalLogger getDbBackup(LotusBackupJob job) {
		return job.dbBackup;
	}

	public LotusBackupJob(BackupContext context, String setId, String date, String backupType, BackupSetEvent event) throws LotusExpt, IOException
	{
		super(context, event);
		
		this.backupSet = context.getBackupDestination().getBackupSet(setId);
		this.backupDate = date;
		this.backupType = backupType;
		Date backupDate = DateUtil.parse(this.backupDate, "yyyy-MM-dd-HH-mm-ss");
		this.backupTime = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();
		File logFile = new File(this.backupSet.getLogPath(), this.backupSet.getId());
		String dataDir = this.backupSet.getDataDirectory();
		
		// When databases are disabled, dbBackup stays null, and startLogs and stopLogs skip it.
		this.hasDatabase = this.backupSet.getOptions().isDatabaseEnabled();
		this.localBackup = new JobLogger(this.backupSet.getId(), date, context);
		
		if( hasDatabase ) {
			this.dbBackup = new BackupToLocalLogger(backupSet, this.backupDate, context); 
		}
		
		String appPath = context.getAppDirectory().getCanonicalPath();
		this.backupWriter = new LotusNotesBackup(logFile.getAbsolutePath(), backupTime, dataDir, 
				backupSet, event, appPath);
		
		this.errorDir = getIpcFile( context, backupSet, date );
		
		this.ipcServer = new IpcThread(this.backupSet.getTempDirectory(), event, LotusBackupJob.scheduled, "[Thread][BackupIpcThread]");
	}

	public final void run()
	{
		// Logging starts before the listener is registered. The finally undoes both in reverse
		// order.
		this.startLogs();
		this.event.addListener(this.listener);

		try
		{
			this.runBackup();
		}
		catch(Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
			this.event.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			this.event.removeListener(this.listener);
			this.stopLogs();
		}
	}

	private final void runBackup() throws IOException, InterruptedException
	{
		stopped = false;
		enableBackupPrivilege2(backupSet);
		
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// When windowsUtil is present, a start message is sent down a pipe whose path is the
		// message pipe slot path followed by the app directory's name.
		if (windowsUtil != null) {
			String path = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath())
			                                .append(File.separator)
			                                .append(this.context.getAppDirectory().getCanonicalFile().getName())
			                                .toString();
			windowsUtil.sendPipe(path, messages.getMessage("BS_START_BACKUP",this.backupSet.getName()));
		}
		
		try
		{
			String OS_Desc = new StringBuffer().append(LicenseFlags.OS_DESCRIPTION).append(" (")
			                                   .append(LicenseFlags.getOsVersion()).append(")").toString();
			String logLine = messages.getMessage(BackupContext.getProductInfo().getVersionMessageKey(), OS_Desc, "5.5.7.4");
			this.event.fireLogInfoEvent(logLine);

			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.key = logLine;
			logEvent.value = "";
			logEvent.index = -1;
			this.event.fireLogBackupEvent(logEvent);

			this.event.fireLogServerInfoEvent(logLine);

			this.event.fireStartBackupEvent("");
			this.event.fireLogStartLocalEvent("");

			// If an unscheduled job finds the IPC server holding a running state, it deletes the
			// running file and waits. If the file has reappeared, another run is taken to be
			// active, and this run reports that and ends.
			if(!LotusBackupJob.scheduled && this.ipcServer.isRunningHeld())
			{
				File runningFile = this.ipcServer.getRunningFile();
				runningFile.delete();
				
				new Sleeper().await(10000L);
				
				if(runningFile.exists())
				{
					this.handleStillRunning();
					this.event.fireInterruptedByRunning("");
					return;
				}
			}

			// A headless client without a valid license returns without logging anything.
			if ((!this.context.getBackupDestination().hasValidLicense()) && LicenseFlags.IS_HEADLESS)
			{
				return;
			}

			if (!this.context.getBackupDestination().isBackupAllowed())
			{
				return;
			}

			// Only when both files and databases are unselected does the run stop with a warning.
			if (this.backupSet.getSelectedFiles().isEmpty() && this.backupSet.getSelectedDatabases().isEmpty()) {
				this.event.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
				this.event.fireLogLocalWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
				return;
			}
			
			this.ipcServer.start();
			// Waits half a second after starting the IPC thread before contacting the server.
			Thread.sleep(500);
			this.checkLogStart();
			
			runPreCommands(backupSet.getPreCommands());
			try
			{
				this.startWriter();
				this.finishDatabase();
			}
			finally
			{
				runPostCommands(backupSet.getPostCommands());
			}
		}
		finally
		{
			// Runs on every exit path, including the early returns above, even those that come
			// before start() was called.
			this.ipcServer.requestStop();
		}
	}

	private final void startWriter()
	{
		if(this.stopped)
		{
			return;
		}

		try
		{
			this.backupWriter.setLogging(true);
		}
		catch(LotusExpt e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}
	}

	private final void checkLogStart()
	{
		if(this.stopped)
		{
			return;
		}

		try
		{	
			BackupSet bsi = this.context.getAccountInfo();
			String uid = bsi.getUserId();
			String domain = bsi.getDomain();

			StartBackupLog2 startLog2 = new StartBackupLog2(uid, domain, this.backupSet.getId(), this.backupDate, this.progress.nextValue(), this.context);
			InputStream bis = startLog2.openResponse();
			BufferedReader reader = new BufferedReader(new InputStreamReader(bis));			
			
			String responseMsg = reader.readLine();

			// The first response line must match the fixed OK reply exactly. Anything else,
			// including null, becomes an exception that is reported as an interruption.
			if (!"<Reply><OK/></Reply>".equals(responseMsg))
			{
				throw new Exception(responseMsg);				
			}			
		}
		catch(Exception e)
		{
			String errorMsg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
			this.event.fireInterruptedBySystemEvent(errorMsg);
		}
	}

	private final void startLogs()
	{
		if (this.localBackup != null)
		{
			this.localBackup.startLogger();
		}
		
		if (this.dbBackup != null)
		{
			this.dbBackup.startLoggerThread();
		}
	}

	private final void stopLogs()
	{
		if (this.localBackup != null)
		{
			this.localBackup.stopLogger();
		}
		
		if (this.dbBackup != null)
		{
			this.dbBackup.stopLogger();
		}
	}

	private final void handleStillRunning()
	{
		BackupDestination bsm = this.context.getBackupDestination();
		String host = bsm.getHost();
		String port = bsm.getPort();
		String messageKey = "BS_STILL_RUNNING";

		try
		{
			String setId = this.backupSet.getId();
			// Tells the server this run ended as still running, then records the current time as
			// the set's last backup time and rewrites the set file.
			EndBackupBlock endBlock = new EndBackupBlock(host, port, setId, this.backupDate, this.progress.nextValue(), messageKey, this.context);
			endBlock.send(this.event);
			this.backupSet.setLastBackupTime(System.currentTimeMillis());
			
			initBackupSetFile(context);	
		}
		catch(Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
		}
		
		this.event.fireLogEndLocalEvent(messageKey);
		this.reportWarning(messages.getMessage(messageKey));		
		File errFile = new File(this.errorDir, "error");
		File warnFile = new File(this.errorDir, "warning");
		
		// Clean error/warning dir.
		if(warnFile.exists()) {
			warnFile.delete();
			if(this.errorDir.exists()) {
				FileUtil.deleteAll(this.errorDir);
			}
		}
		if(errFile.exists()) {
			errFile.delete();
			if(this.errorDir.exists()){
				FileUtil.deleteAll(this.errorDir);
			}
		}
		
		this.event.fireCompletedEvent("[warn]");
	}
	
	private final void reportWarning(String status)
	{
		this.event.fireLogWarnEvent(status);		
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = status;
		logEvent.value = "";
		// Index 100 marks the final status entry.
		logEvent.index = 100;
		this.event.fireLogBackupEvent(logEvent);		
	}
	
	private final void finishDatabase()
	{	   
		if(this.stopped)
		{
			return;
		}
		
		// The timeout is set only when the backup type is exactly "DATABASE".
		if ( !"DATABASE".equals( this.backupType ) )
		{
			return;
		}

		this.backupWriter.setTimeout(this.backupTime);
	}
}
