/*
 * Runs one backup of a backup set. The constructor looks up the set, parses the backup date and
 * builds the local log, the optional database logger, the backup worker (`fileBackup`) and the IPC
 * thread. `run` opens the logs, registers `listener` on `event` and calls `startBackup`. It
 * reports any exception as error events, then removes the listener and closes the logs whatever
 * happened. `startBackup` logs start-up details and runs its guards: still running, license,
 * password and empty selection. It then starts the IPC thread, checks the server reply, and runs
 * pre-commands, `backupData` and post-commands in that order. The static accessors at the end
 * expose private state to other classes in the package.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

public class BackupJob extends BackupTask
{
	private IpcThread ipcProcess;
	
	/**
	 * Built with this job, and registered on `event` only while `run` is inside its try block.
	 */
	private EventListener listener = new BackupLogListener11(this);
	
	/**
	 * True when the scheduler system property equals "true" in any case, or when the process runs
	 * under the system account; when true, `startBackup` skips the still-running check.
	 */
	public final static boolean scheduled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || SystemEnvironment.isSystemAccount();

	/**
	 * Reset to false at the start of each `startBackup`; while true, `checkStartReply` skips the
	 * server handshake; changed from outside through `setStopped`.
	 */
	private boolean stopped = false;

	/**
	 * Supplies request sequence numbers; the start handshake and the still-running end request
	 * each take the next value.
	 */
	private SequenceCounter session = new SequenceCounter();
	private BackupSet backupSet;
	private String backupDateText;
	private String backupType;
	private LocalBackupLog logger;

	private long startTime;

	private OracleBackup fileBackup;
	
	private File errorDir;

	private boolean databaseEnabled = false;
	
	private BackupToLocalLogger dbBackup = null;

	public BackupJob(BackupContext context, String backupSetId, String backupDate, String backupType, BackupSetEvent event) throws SQLException
	{
		super(context, event);

		backupSet = context.getServerInfo().getBackupSet(backupSetId);
		this.backupType = backupType;
		backupDateText = backupDate;

		Date d = DateUtil.parseDate(backupDate, "yyyy-MM-dd-HH-mm-ss");
		// If parsing yields null, the current clock time becomes the start time passed to the
		// backup worker.
		startTime = d != null ? d.getTime() : System.currentTimeMillis();

		String username = backupSet.getUsername();
		String password = backupSet.getPassword();
		String hostname = backupSet.getHostname();
		String instance = backupSet.getDbInstance();
		String os = backupSet.getOsName();
		// Each set works in its own subdirectory of the working directory, named by the set id.
		String fileDir = new File(backupSet.getWorkingDir(), backupSet.getId()).getAbsolutePath();

		errorDir = getIpcFile(context, backupSet, backupDate);
		
		databaseEnabled = backupSet.getSettings().isEnabled();		

		logger = new LocalBackupLog(backupSet.getId(), backupDate, context);
		
		// `dbBackup` stays null unless the set's settings are enabled, which is why `beforeBackup`
		// and `afterBackup` null-check it.
		if (databaseEnabled)
		{
			dbBackup = new BackupToLocalLogger(backupSet, backupDate, context);			
		}		

		fileBackup = new OracleBackup(context, hostname, instance, os, username, password, fileDir, startTime);
		
		ipcProcess = new IpcThread(backupSet.getIpcDir(), event, scheduled, "[Thread][BackupIpcThread]");
	}	

	public final void run()
	{
		// Logs are opened before the try, so the finally below can close them however
		// `startBackup` ends.
		beforeBackup();

		event.addListener(listener);		

		try
		{
			startBackup();
		}
		catch (Exception e)
		{
			// The message goes to both the server-side error log and the local log.
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			event.removeListener(listener);

			afterBackup();
		}
	}

	/**
	 * @throws IOException           
	 * @throws InterruptedException  
	 */
	private final void startBackup() throws IOException, InterruptedException
	{
		stopped = false;
		enableBackupPrivilege2(backupSet);

		// Sets the priority to low
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		// With a `windowsUtil` helper present, the start message is sent down a pipe whose path is
		// the slot path plus the name of the canonical home directory.
		if (windowsUtil != null) 
		{
			String pipePath = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getHomeDir().getCanonicalFile().getName()).toString();
			windowsUtil.sendPipe(pipePath, messages.getMessage("BS_START_BACKUP", backupSet.getName()));
		}		

		try
		{	
			String OSDesc = new StringBuffer().append(SystemEnvironment.OS_DESCRIPTION).append(" (").append(SystemEnvironment.getOsVersion()).append(")").toString();
			String version = BackupContext.getProduct().getVersionKey();
						
			String msg = messages.getMessage(version, OSDesc, "5.5.7.4");			
			
			event.fireLogInfoEvent(msg);	

			KeyValueEntry e = new KeyValueEntry();
			e.key = msg;
			e.value = "";
			e.index = -1;
			event.fireLogBackupEvent(e);
			event.fireLogServerInfoEvent(msg);	

			event.fireStartBackupEvent("");
			event.fireLogStartLocalEvent("");

			// check if still running
			if (!scheduled && ipcProcess.isRunningHeld())
			{
				File f = ipcProcess.getRunningFile();
				f.delete();

				// Wait 10 seconds before proceeding
				TimedLatch t = new TimedLatch();
				t.await(10000L);

				// if the file exists again, only mark the backup
				// job as still running
				if (f.exists())
				{
					handleStillRunning();
					event.fireInterruptedByRunning("");
					return;
				}
			}

			// The license check only stops the job in headless mode, and it returns without
			// logging; the outer finally still runs.
			if (!context.getServerInfo().isLicenseValid() && SystemEnvironment.IS_HEADLESS)
			{
				return;
			}

			if (!context.getServerInfo().verifyPassword())
			{
				return;
			}
			
			// With nothing selected, a warning goes to both logs and the job returns before the
			// IPC thread starts.
			if (backupSet.getSelectedFiles().isEmpty() && backupSet.getSelectedPaths().isEmpty()) 
			{
				event.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
				event.fireLogLocalWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));				
				return;
			}

			ipcProcess.start();
			Thread.sleep(500);					

			checkStartReply();

			// Post-commands sit in a finally, so they run even when `backupData` throws.
			runPreCommands(backupSet.getPreCommands());

			try
			{
				backupData();
			}
			finally
			{
				runPostCommands(backupSet.getPostCommands());
			}
		}
		finally
		{
			ipcProcess.requestStop();
		}
	}
	
	private final void backupData()
	{
		int threads = backupSet.getThreadCount();

		try
		{
			try
			{					
				// `backupType` picks the work: "DATABASE" backs up the selected tablespaces, "LOG"
				// backs up logs, and any other value only reaches `cleanup`.
				if ("DATABASE".equals(backupType))
				{
					Collection tablespaces = fileBackup.listTablespaces();
					
					// Exclude tablespaces that are not selected.
					Iterator it = tablespaces.iterator();
					while (it.hasNext())
					{
						String tablespace = (String) it.next();
						// The selection key is a fixed root label, the separator and the
						// tablespace name. Unselected entries are removed through the iterator so
						// the collection can change during the loop.
						String name = new StringBuffer().append("Oracle Database Server").append(File.separator).append(tablespace).toString();
						if (!backupSet.isSelected(name))
						{
							it.remove();
						}
					}		
								
					fileBackup.backupDatabase(event, tablespaces, threads);
				}
				else if ("LOG".equals(backupType))
				{
					fileBackup.backupLogs(event, threads);
				}
			}
			finally
			{
				// Runs after success or failure; exceptions from the backup or from cleanup are
				// caught below and sent to both logs.
				fileBackup.cleanup();
			}
		}
		catch (Exception e)
		{	
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}	
	}

	/**
	 * Only the first reply line is read, and it must equal the exact OK string. Any other line,
	 * including null from an empty reply, is thrown, caught and reported as an interruption. The
	 * method returns normally either way.
	 */
	private final void checkStartReply()
	{
		if (stopped)
		{
			return;
		}

		try
		{
			// Starts backup
			RemoteFileEntry entry = context.getRemoteEntry();

			String ip = entry.getHost();
			String port = entry.getPort();
			String backupSetId = backupSet.getId();
			int sequenceNo = session.nextValue();
			StartBackupLogFile2 up = new StartBackupLogFile2(ip, port, backupSetId, backupDateText, sequenceNo, context);

			InputStream in = up.openReply();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			try
			{
				line = reader.readLine();
			}
			finally
			{
				// Closing the reader also closes the reply stream.
				reader.close();
			}
			if (!"<Reply><OK/></Reply>".equals(line))
			{
				throw new Exception(line);
			}
		}
		catch (Exception e)
		{
			String msg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(msg);
			
			return;
		}
	}	

	private final void beforeBackup()
	{
		// Creates local backup log file
		if (logger != null)
		{
			logger.open();
		}
		
		if (dbBackup != null) 
		{
			dbBackup.begin();
		}
	}

	private final void afterBackup()
	{
		// Closes local backup log file
		if (logger != null)
		{
			logger.close();
		}
		
		if (dbBackup != null) 
		{
			dbBackup.close();
		}
	}	

	/**
	 * Sends an end request with code BS_STILL_RUNNING, records the current time as the last backup
	 * time and rewrites the set file. A failure there is logged, and the local log end, the
	 * on-screen warning, marker cleanup and the "[warn]" completion still follow.
	 */
	private final void handleStillRunning()
	{
		ServerInfo config = context.getServerInfo();

		String ip = config.getServerHost();
		String port = config.getServerPort();
		String code = "BS_STILL_RUNNING";
		String backupSetId = backupSet.getId();

		// End backup
		try
		{
			EndBackupJob up = new EndBackupJob(ip, port, backupSetId, backupDateText, session.nextValue(), code, context);
			up.submit(event);

			// Update backup set file.
			backupSet.setLastBackupTime(System.currentTimeMillis());
			initBackupSetFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		// End backup local logger
		event.fireLogEndLocalEvent(code);

		// Log this job on screen.
		String msg = messages.getMessage(code);
		logMessage(msg);

		// Remove previous error or warning file.
		
		File errorFile = new File(errorDir, "error");
		File warnFile = new File(errorDir, "warning");

		// Clear warning.
		if (warnFile.exists())
		{
			warnFile.delete();
			if (errorDir.exists())
			{
				FileUtil.cleanDir(errorDir);
			}
		}

		// Clear error as well.
		if (errorFile.exists())
		{
			errorFile.delete();
			if (errorDir.exists())
			{
				FileUtil.cleanDir(errorDir);
			}
		}

		// Fires warning completed event.
		event.fireCompletedEvent("[warn]");
	}

	/**
	 * @param msg  
	 */
	private final void logMessage(String msg)
	{
		event.fireLogWarnEvent(msg);

		// Same entry shape as the start-up entry in `startBackup`, but with index 100 instead of
		// -1.
		KeyValueEntry e = new KeyValueEntry();
		e.key = msg;
		e.value = "";
		e.index = 100;
		event.fireLogBackupEvent(e);
	}	

	static final LocalBackupLog getLogger(BackupJob job)
	{
		return job.logger;
	}

	static final File getErrorDir(BackupJob job)
	{
		return job.errorDir;
	}

	static final BackupSet getBackupSet(BackupJob job)
	{
		return job.backupSet;
	}

	static final String getBackupDateText(BackupJob job)
	{
		return job.backupDateText;
	}

	/**
	 * Returns the value just assigned.
	 */
	static final boolean setStopped(BackupJob job, boolean value)
	{
		return job.stopped = value;
	}

	static final BackupToLocalLogger getDbBackup(BackupJob job)
	{
		return job.dbBackup;
	}
}
