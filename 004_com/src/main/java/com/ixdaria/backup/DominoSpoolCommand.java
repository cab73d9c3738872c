/*
 * Runs one spooled Lotus Domino backup for a single backup set. The constructor resolves the set,
 * derives the start time from the date string, builds the Domino backup manager and registers a
 * log listener. run() opens the job log files, then doBackup checks for a concurrent run, login
 * and permission, and prepares IPC files. It then starts the watch thread, sends the start request
 * to the server and runs the pre-commands, the Lotus backup and the post-commands in that order.
 * The interrupted flag, the completed flag and the timer are shared with the watch thread and the
 * listener through the static accessors at the end.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

/**
 * <b>
 * <p>
 * Implementation of the spool Lotus Domino backup operation: <i>DominoSpoolCommand</i>
 * </p>
 * </b>
 */
public class DominoSpoolCommand extends BackupTask
{
	/**
	 * Started only in doBackup, after the running-file, login and permission checks pass; it
	 * receives this command and reads its state through the static accessors.
	 */
	private Thread worker = new BackupWatchThread( this);
	private EventListener listener = new BackupLogListener( this);
	/**
	 * True when the system property equals "true" in any letter case, or when the platform reports
	 * a scheduler process.
	 */
	public final static boolean schedulerMode = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerProcess();
	/**
	 * File permissions are adjusted with /bin/chmod only on platforms other than Windows, NetWare
	 * and macOS.
	 */
	private static boolean chmodRequired = !PlatformFlags.isWindows && !PlatformFlags.isNetWare && !PlatformFlags.isMacOs;
	private ObcRes res = ObcConfig.getRes();
	/**
	 * Volatile because other threads read these flags through the accessors; completed is set only
	 * when a run finishes normally or is handled as still running.
	 */
	private volatile boolean completed = false, interrupted = false;
	/**
	 * Released in doBackup's outer finally, so it is released on every exit path of the backup,
	 * including early returns.
	 */
	private PauseGate timer = new PauseGate();
	private CommandHelper commandHelper = new CommandHelper();
	private BackupSet backupSet;
	private BackupSetEvent backupEvent;
	private String backupDate, backupType;
	private BackupJobLogger startTask;
	private long startTime;
	private AbstractBackupManager lotusBackup;
	private ObcConfig context;
	private File logDir;
	/**
	 * Read once from the backup settings in the constructor and decides whether prepareTasks
	 * creates the second logger.
	 */
	private boolean needsEndTask = false;
	private BackupLogger endTask = null;

	protected static WindowsUtil windowsUtil = null; // Windows specific pipe messaging interface object
	
	static
	{
		// Prepare the Windows pipe helper when it is supported
		if ( PlatformFlags.windowsPipeSupported)
		{
			// Otherwise stays null, and doBackup then skips the running-pipe message.
			windowsUtil = new WindowsUtil();
		}
	}

	/**
	 * <p>
	 * Creates a Lotus Domino backup job instance
	 * </p>
	 * 
	 * @param context The backup context or configuration
	 * @param sessionId The id of the backup set to run
	 * @param backupDate The backup date timestamp
	 * @param backupType Type of backup
	 * @param event The backup task event to report progress or status to
	 * @throws LotusExpt Lotus Domino backup SDK error
	 * @throws IOException I/O error while resolving paths
	 */
	public DominoSpoolCommand( ObcConfig context, String sessionId, String backupDate, String backupType, BackupSetEvent event)
			throws LotusExpt, IOException
	{
		super( event);

		this.context = context;
		backupSet = context.getSessionInfo().getBackupSet( sessionId);
		backupEvent = event;
		this.backupType = backupType;
		this.backupDate = backupDate;
		// The date is expected as year-month-day-hour-minute-second separated by hyphens; when
		// parsing yields null, the current time is used as the start time instead.
		Date date = DateUtil.parseDate( backupDate, "yyyy-MM-dd-HH-mm-ss");
		startTime = (date == null ? System.currentTimeMillis() : date.getTime());
		File file = new File( backupSet.getBackupDestination(), backupSet.getSessionId());
		String dataPath = backupSet.getDataPath();
		lotusBackup = new DominoBackupManager( file.getAbsolutePath(), startTime, dataPath, backupSet, event, context
				.getCanonicalDir().getCanonicalPath());

		// Removed again in run's finally block once the backup ends.
		backupEvent.addListener( listener);
		logDir = getIpcBackupSetDir( context, backupSet, backupDate);
		needsEndTask = backupSet.getBackupSetting().needsEndTask();
	}

	public final void run()
	{
		// Called before the try, so the log files exist and logging has started before any backup
		// event is fired.
		prepareTasks();
		try
		{
			doBackup();
		}
		catch (Exception e)
		{
			// Any exception escaping doBackup is reported to both the remote log and the local log
			// instead of propagating to the thread.
			backupEvent.fireLogErrorEvent( e.getMessage());
			backupEvent.fireLogLocalErrorEvent( e.getMessage());
		}
		finally
		{
			backupEvent.removeListener( listener);
			releaseTasks();
		}
	}

	private final void doBackup() throws IOException, InterruptedException
	{
		// Cleared at the start so the flag reflects only this run.
		interrupted = false;

		enableBackupPrivilege2( backupSet);

		Thread.currentThread().setPriority( Thread.MIN_PRIORITY);

		// flag window interface about back-up is running
		// pipe send 'BackupSet is running message name '
		if (windowsUtil != null)
		{
			// The pipe path is the message slot path, a separator, and the folder name of the
			// canonical config directory.
			String pipePath = new StringBuffer().append( windowsUtil.getMessagePipeSlotPath()).append( File.separator).append(
					context.getCanonicalDir().getCanonicalFile().getName()).toString();
			windowsUtil.sendPipe( pipePath, res.formatMessage( "BS_START_BACKUP", backupSet.getName()));
		}

		try
		{
			String version = new StringBuffer().append( PlatformFlags.productName).append( " (").append( PlatformFlags.getProductDetail()).append(
					")").toString();
			String message = res.formatVersionMessage( ObcConfig.getPlatform().getDescription(), version, "5.5.3.3");
			backupEvent.fireLogInfoEvent( message);
			LogEvent logEvent = new LogEvent();
			logEvent.message = message;
			logEvent.detail = "";
			logEvent.level = -1;
			backupEvent.fireLogBackupEvent( logEvent);
			backupEvent.fireLogServerInfoEvent( message);
			backupEvent.fireStartBackupEvent( "");
			backupEvent.fireLogStartLocalEvent( "");

			File runningFile = backupSet.getRunningFile();
			// Only a running file touched within the last 300000 ms (five minutes) is checked;
			// older files are ignored.
			if (!schedulerMode && runningFile.exists()
					&& runningFile.lastModified() > (System.currentTimeMillis() - 300000L))
			{
				BufferedReader reader = new BufferedReader( new FileReader( runningFile));
				try
				{
					// The file is deleted and the code waits 10 seconds; if it exists again
					// afterwards, the backup is treated as still running and this run stops.
					runningFile.delete();
					new PauseGate().await( 10000L);
					if (runningFile.exists())
					{
						if (schedulerMode)
						{
							System.out.println( "Backup is still running. Scheduled backup skipped.");
						}
						handleStillRunning();
						backupEvent.fireInterruptedByRunning( "");
						return;
					}
				}
				finally
				{
					reader.close();
				}
			}

			// Returns without any message when login is required and the session is not logged in.
			if (!context.getSessionInfo().isLoggedIn() && PlatformFlags.requireLogin)
			{
				return;
			}

			if (!context.getSessionInfo().isBackupAllowed()) return;

			// Failures while creating or changing permissions of the IPC files are swallowed, so
			// the backup continues.
			if (chmodRequired) // make all ipc files writable for all
			{
				try
				{
					File ipcDirectory = backupSet.getIpcDirectory();
					File ipcRunningFile = backupSet.getRunningFile();
					if (!ipcDirectory.exists()) FileUtil.makeDirectoriesRecursive( ipcDirectory, true);
					String[] chmodIpcArgs =
					{ "/bin/chmod", "-R", "777", ipcDirectory.getAbsolutePath()};
					runChmod( chmodIpcArgs);

					if (!ipcRunningFile.exists()) ipcRunningFile.createNewFile();
					String[] chmodRunningArgs =
					{ "/bin/chmod", "-R", "666", ipcRunningFile.getAbsolutePath()};
					runChmod( chmodRunningArgs);
				}
				catch (Exception e)
				{}
			}

			worker.start();
			// Gives the watch thread half a second to start before the backup proceeds.
			Thread.sleep( 500);

			// With neither selected paths nor source filters there is nothing to back up; the run
			// ends with a warning and completed stays false.
			if (backupSet.getSelectedPaths().isEmpty() && backupSet.getSourceFilters().isEmpty())
			{
				backupEvent.fireLogWarnEvent( res.getMessage( "NO_FILE_SELECTED_BACKUP"));
				backupEvent.fireLogLocalWarnEvent( res.getMessage( "NO_FILE_SELECTED_BACKUP"));
				return;
			}

			// Does not throw; a rejected or failed start request fires an interrupted-by-system
			// event instead.
			sendStartCommand();

			runPreCommands( backupSet.getPreCommands());

			try
			{
				runLotusBackup();
			}
			finally
			{
				// Post-commands run even when the Lotus backup throws.
				runPostCommands( backupSet.getPostCommands());
			}

			// Reached only when every step above returned normally.
			completed = true;
		}
		finally
		{
			timer.release();
		}
	}

	private final void runLotusBackup()
	{
		// Skips the backup if the flag was set in the meantime, for example by the watch thread
		// through setInterrupted.
		if (interrupted) return;

		try
		{
			// Only the exact, case-sensitive value "DATABASE" selects a database backup; any other
			// type passes false.
			boolean backupDatabase = "DATABASE".equals( backupType);
			lotusBackup.backup( backupDatabase);
		}
		catch (LotusExpt le)
		{
			// The Lotus error is logged and swallowed, so doBackup still runs the post-commands
			// and marks the run completed.
			backupEvent.fireLogErrorEvent( le.getMessage());
			backupEvent.fireLogLocalErrorEvent( le.getMessage());
		}
	}

	private final void sendStartCommand()
	{
		if (interrupted) return;

		try
		{
			ConfigurationFile configFile = context.getConfigStore();
			String id = configFile.getId();
			String password = configFile.getPassword();
			InputStream stream = new StartBackupRequest( id, password, backupSet.getSessionId(), backupDate, commandHelper.getCommandInfo(),
					context).send();

			BufferedReader br = new BufferedReader( new InputStreamReader( stream));
			try
			{
				String line = br.readLine();
				// Only an exact first line of "<Reply><OK/></Reply>" is accepted; any other line,
				// or null from an empty reply, becomes an exception carrying that line as its
				// message.
				if (!"<Reply><OK/></Reply>".equals( line)) throw new Exception( line);
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
			String mesg = res.formatMessage( "BS_LOG_START_ERROR", e.getMessage());
			backupEvent.fireInterruptedBySystemEvent( mesg);
		}
	}

	private static void runChmod( String[] args) throws IOException, InterruptedException
	{
		// Waits for chmod to exit without checking its exit code, and closes all three process
		// streams even if the wait is interrupted.
		Process process = Runtime.getRuntime().exec( args);
		try
		{
			process.waitFor();
		}
		finally
		{
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
		}
	}

	private final void prepareTasks()
	{
		// Created before any permission change so its log file path can be resolved.
		startTask = new BackupJobLogger( backupSet.getSessionId(), backupDate, context);
		if (chmodRequired)
		{
			try
			{
				File parentFile = startTask.getLogFile().getParentFile();
				if (!parentFile.exists()) FileUtil.makeDirectoriesRecursive( parentFile, true);
				String[] chmodParentArgs =
				{ "/bin/chmod", "-R", "777", parentFile.getAbsolutePath()};
				runChmod( chmodParentArgs);

				File file = startTask.getLogFile();
				if (!file.exists()) file.createNewFile();
				String[] chmodFileArgs =
				{ "/bin/chmod", "-R", "666", file.getAbsolutePath()};
				runChmod( chmodFileArgs);

				// Pauses three seconds after the permission changes, before logging starts.
				Thread.sleep( 3000);
			}
			catch (Exception e)
			{}
		}
		startTask.startLogging();

		// The second logger is created only when the backup settings ask for it; otherwise endTask
		// stays null.
		if (needsEndTask)
		{
			endTask = new BackupLogger( backupSet.getSessionId(), backupDate, context);
			if (chmodRequired)
			{
				try
				{
					File parentFile = endTask.getLogFile().getParentFile();
					if (!parentFile.exists()) FileUtil.makeDirectoriesRecursive( parentFile, true);
					String[] chmodParentArgs =
					{ "/bin/chmod", "-R", "777", parentFile.getAbsolutePath()};
					runChmod( chmodParentArgs);

					File file = endTask.getLogFile();
					if (!file.exists()) file.createNewFile();
					String[] chmodFileArgs =
					{ "/bin/chmod", "-R", "666", file.getAbsolutePath()};
					runChmod( chmodFileArgs);

					Thread.sleep( 3000);
				}
				catch (Exception e)
				{}
			}
			endTask.beginLogging();
		}
	}

	private final void releaseTasks()
	{
		// endTask is null when needsEndTask was false, hence the separate null checks.
		if (startTask != null) startTask.stopLogging();
		if (endTask != null) endTask.stopLogging();
	}

	private final void handleStillRunning()
	{
		// Reports the skipped run to the server as an end request with the still-running message,
		// then records the current time as the last backup time.
		ServerSettings serverSettings = context.getSessionInfo();
		String serverUrl = serverSettings.getServerUrl();
		String serverKey = serverSettings.getServerKey();
		String messageKey = "BS_STILL_RUNNING";
		String sessionId = backupSet.getSessionId();
		try
		{
			new EndBackupRequest( serverUrl, serverKey, sessionId, backupDate, commandHelper.getCommandInfo(),
					messageKey, context).send( backupEvent);
			backupSet.setLastBackupTime( System.currentTimeMillis());
			prepareOutputFile( context);
		}
		catch (Exception e)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append( "[SpoolLotusDominoCmd.doEndBackup]: Error logging end to server. ");
			buffer.append( "Exception = '").append( e.getMessage()).append( "'");
			// Only the exception message is logged; the run still proceeds to mark itself
			// completed.
			backupEvent.fireLogErrorEvent( e.getMessage());
		}

		backupEvent.fireLogEndLocalEvent( messageKey);
		fireWarningEvent( res.getMessage( messageKey));
		// A skipped run counts as completed, so the watch thread and listener see it as finished.
		completed = true;

		// Existing warning or error marker files are deleted together with the whole log directory
		// of this run.
		File errorFile = new File( logDir, "error");
		File warningFile = new File( logDir, "warning");
		if (warningFile.exists())
		{
			warningFile.delete();
			if (logDir.exists()) FileUtil.deleteTree( logDir);
		}
		if (errorFile.exists())
		{
			errorFile.delete();
			if (logDir.exists()) FileUtil.deleteTree( logDir);
		}
		// Completion is always reported with the warning tag on this path.
		backupEvent.fireCompletedEvent( "[warn]");
	}

	private final void fireWarningEvent( String message)
	{
		backupEvent.fireLogWarnEvent( message);
		LogEvent logEvent = new LogEvent();
		logEvent.message = message;
		logEvent.detail = "";
		// Uses level 100, while the version message in doBackup uses level -1.
		logEvent.level = 100;
		backupEvent.fireLogBackupEvent( logEvent);
	}

	// Accessors used by the watch thread and the log listener

	static final BackupSet getBackupSet( DominoSpoolCommand command)
	{
		return command.backupSet;
	}

	static final BackupSetEvent getBackupEvent( DominoSpoolCommand command)
	{
		return command.backupEvent;
	}

	static final boolean isInterrupted( DominoSpoolCommand command)
	{
		return command.interrupted;
	}

	static final PauseGate getTimer( DominoSpoolCommand command)
	{
		return command.timer;
	}

	static final boolean isCompleted( DominoSpoolCommand command)
	{
		return command.completed;
	}

	static final BackupJobLogger getStartTask( DominoSpoolCommand command)
	{
		return command.startTask;
	}

	static final File getLogDir( DominoSpoolCommand command)
	{
		return command.logDir;
	}

	static final ObcConfig getContext( DominoSpoolCommand command)
	{
		return command.context;
	}

	static final String getBackupDate( DominoSpoolCommand command)
	{
		return command.backupDate;
	}

	/**
	 * Returns the value it stores, so callers can set the flag and test it in one expression.
	 */
	static final boolean setInterrupted( DominoSpoolCommand command, boolean interrupted)
	{
		command.interrupted = interrupted;
		return interrupted;
	}

	static final BackupLogger getEndTask( DominoSpoolCommand command)
	{
		return command.endTask;
	}
}
