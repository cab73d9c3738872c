/*
 * Runs one local backup of a backup set. The constructor resolves the set, the working image and
 * the data path, opens the log writers and loads server settings into a BackupReporter session. It
 * undoes the log and listener setup if any of these steps fails. run then calls runBackup, which
 * runs the pre-commands, the ShadowProtect image backup and the post-commands, then collects
 * files, reads extra files, writes the report and sets the result from status marker files. Most
 * steps return early once the stopped flag is set through setStopped. The finally blocks finish
 * the session, delete the status folder, log the result, close the logs and detach the listener.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * Runs a local backup of a backup set.
 */
public class LocalBackupTask extends BackupTask
{
	private BackupSet backupSet;

	private LocalBackupTree readerTask;
	private BaremetalFileBackup collector;

	/**
	 * Set from outside through setStopped. It is checked only when a step starts, so a running
	 * step is not interrupted.
	 */
	private boolean stopped = false;

	private BackupSetEvent backupEvent;
	private ObcConfig context;

	/**
	 * Starts as the constructor key, but initLogs replaces it with currentTimestamp(), so the
	 * status folder, log name and session use the new value.
	 */
	private String backupDate;
	/**
	 * Parsed from the key as yyyy-MM-dd-HH-mm-ss; if parsing returns null, the time of
	 * construction is used instead.
	 */
	private long backupTime;
	private String computerName;
	private long startTime;
	
	private String dataDir;
	private ShadowProtectImage workingDir;
	
	private File sourceDir;		
	private File statusDir;
	
	private ReportWriter reporter;

	private LogCleaner logWriter;

	private boolean completed = false;

	private EventListener logListener = new LocalBackupListener(this);

	/**
	 * Set only on Windows and null elsewhere; prepareWorkingDir calls it directly.
	 */
	protected static WindowsUtil windowsUtil;
	
	static
	{
		windowsUtil = null;
		if(PlatformFlags.IS_WINDOWS)
		{
			windowsUtil = new WindowsUtil();
		}
	}

	private ObcRes res;

	private BackupReporter session;

	/**
	 * Resource key holding the result; finishStatus can change it to a warning or error key.
	 */
	private String resultKey = "BS_STOP_SUCCESS";

	private BackupLogger dbLog = null;

	private PauseGate lock = new PauseGate();
	
	/**
	 * Passed to fireCompletedEvent in cleanup; logResult changes it from [info] to [erro] or
	 * [warn].
	 */
	private String logLevel = "[info]";

	public LocalBackupTask(ObcConfig context, String name, String key, String computerName, String logPath, BackupSetEvent backupEvent)
			throws ConfigException, ShadowProtectException
	{
		super(backupEvent);

		res = ObcConfig.getRes();
		
		this.context = context;
		this.backupSet = context.getSessionInfo().getBackupSet(name);
		this.backupEvent = backupEvent;
		this.backupDate = key;

		this.computerName = computerName;

		Date sessionDate = DateUtil.parseDate(key, "yyyy-MM-dd-HH-mm-ss");
		
		this.backupTime = (sessionDate == null)?System.currentTimeMillis():sessionDate.getTime();

		this.workingDir = new ShadowProtectImage(backupSet.getBackupDestination(), backupTime, backupSet);

		// Removed in run's finally block, or below if construction fails.
		backupEvent.addListener(logListener);

		// Stays false if any step below throws. The finally block then closes whichever logs were
		// opened and removes the listener before the exception propagates.
		boolean constructed = false;
		try
		{
			dataDir = buildDataPath(context, logPath);

			// Needs dataDir, set just above, because the db log folder is built under it.
			this.initLogs();

			// Uses backupDate as already replaced by initLogs.
			this.statusDir = getIpcBackupSetDir(context, backupSet, this.backupDate);

			this.reporter = new ReportWriter(backupSet, backupEvent, true, false);

			this.sourceDir = this.backupSet.getDeltaDirectory();
			
			// falls back to the IPC folder
			if(!this.backupSet.isWritableDirectory(this.sourceDir))
			{
				this.sourceDir = this.backupSet.getIpcDirectory();
			}	

			ConfigurationFile configFile = context.getConfigStore();
			String id = configFile.getId();
			String cipher = configFile.getPassword();

			// The server settings decide whether the session copies permissions and moved files.
			GetServerConfigTask configTask = new GetServerConfigTask(id, cipher, context);
			configTask.loadConfig();

			this.session = new BackupReporter(context, this.backupSet, this.backupDate, this.dataDir, backupEvent, configTask.isCopyPermission(), configTask
					.isCopyMovedFiles(), "F", false);
			constructed = true;
		}
		finally
		{
			if(!constructed)
			{
				if(this.logWriter != null)
				{
					this.logWriter.close();
				}
				if(this.dbLog != null)
				{
					this.dbLog.close();
				}
				backupEvent.removeListener(logListener);
			}
		}
	}

	public final void run()
	{
		try
		{
			runBackup();
		}
		catch(Throwable e)
		{
			// Any failure, errors included, is only logged here; the finally block still reports
			// whatever result the session holds.
			backupEvent.fireLogErrorEvent(e.getMessage());
		}
		finally
		{
			String backupResult = session.getResult();

			// logResult receives the localized text, while logEndLocal receives the raw key.
			logResult(res.getString(backupResult));
			logEndLocal(backupResult);

			// Runs after logResult so the completed event carries the level that logResult chose.
			cleanup();

			backupEvent.removeListener(logListener);
		}
	}

	private final void runBackup() throws IOException
	{
		enableBackupPrivilege(backupSet);

		// Lowers this thread's priority for the rest of its run; the priority is not restored
		// here.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try
		{
			String platform = context.getPlatform().getPlatformName();
			String msg = res.formatMessage(platform, PlatformFlags.PRODUCT_NAME, "5.5.3.3");
			
			backupEvent.fireLogInfoEvent(msg);
			backupEvent.fireLogLocalInfoEvent(msg);
			
			LogEvent le = new LogEvent();
			
			le.message = msg;
			le.detail = "";
			le.level = -1;
			
			backupEvent.fireLogBackupEvent(le);
			
			backupEvent.fireStartBackupEvent("");

			logStartLocal();
			
			runPreCommands(backupSet.getPreCommands());
			// Post-commands run even if the image backup throws.
			try
			{
				prepareWorkingDir();
			}
			finally
			{
				if(collector!=null)
				{
					collector.closeStore();
				}
				runPostCommands(backupSet.getPostCommands());			
			}
			
			// A SpoolFailed marker in the IPC folder for this date ends the run after the image
			// step. The marker is deleted, the remaining steps are skipped and the result is left
			// as the session holds it.
			File indicator = new File(new File(backupSet.getIpcDirectory(), backupDate), "SpoolFailed");

			if(indicator.exists())
			{
				indicator.delete();
				return;
			}
			
			try
			{
				Thread.sleep(400);
			}
			catch (Exception e){}
			
			// The start time is set one second ahead: a clock of 10:00:00.000 gives 10:00:01.000.
			startTime = System.currentTimeMillis() + 1000;
			
			applyStartTime();
			
			// The order matters: finishReport writes both trees built by the two steps before it,
			// and finishStatus submits that report and then closes it.
			collectFiles();

			readExtraFiles();

			finishReport();

			finishStatus();

			// The session folder under dataDir is created if missing before the set is marked
			// completed.
			File file = BackupFileSystem.getBackupFile(this.dataDir, backupSet.getSessionId(), backupDate);
			
			if(!FileUtil.exists(file))
			{
				FileUtil.makeDirectoriesRecursive(file, true);
			}
			BackupMarker.markCompleted(backupSet, dataDir);

			completed = true;
		}
		finally
		{
			if(this.session != null)
			{
				this.session.finish();
			}

			// The status folder is removed on every exit from the try, so its marker files do not
			// carry over to the next run.
			if(statusDir.exists())
			{
				FileUtil.deleteTree(statusDir);
			}
		}
	}

	private final void applyStartTime()
	{
		if(stopped)
		{
			return;
		}
		
		if(this.workingDir!=null)
		{
			this.workingDir.setStartTime(this.startTime);
		}
	}


	private final void prepareWorkingDir()
	{
		if(stopped)
		{
			return;
		}
		
		String msg = null;
		// On 64-bit Windows, file system redirection is turned off for the image backup. The
		// finally block turns it back on only when the turn-off call returned true.
		boolean is64bit = windowsUtil.is64bitWindows();
		boolean aclSettings = false;
		if(is64bit)
		{
			aclSettings = windowsUtil.win64FsRedirection(false);
		}
		
		msg = res.getString("BS_USING_WORKING_DIR");		
		File file = new File(this.workingDir.getWorkingPath());
		
		backupEvent.fireLogInfoEvent(res.formatMessage("BS_GENERAL_MSG", msg, file.getAbsolutePath()));
		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = file.getAbsolutePath();
		le.level = -1;
		backupEvent.fireLogBackupEvent(le);
		
		backupEvent.fireLogLocalInfoEvent(res.formatMessage("BS_GENERAL_MSG", msg, file.getAbsolutePath()));

		try
		{
			if (this.workingDir!=null)
			{
				File deltaIpc = new File(workingDir.getDeltaIpcPath());
				ShadowProtectRunner.runShadowProtectBackup(this.backupSet, this.workingDir.getWorkingPath(), deltaIpc.getAbsolutePath(), this.workingDir.getImagePath(), this.context, this.computerName, this.backupDate, this.res, this.backupEvent);
			}
		}
		finally
		{
			if(is64bit && aclSettings) windowsUtil.win64FsRedirection(true);
		}
	}

	private final void collectFiles() throws IOException
	{
		this.runFileCollection();
	}

	private final void runFileCollection() throws IOException
	{
		if(stopped) {return;}

		// The local variable context shadows the field; the field is still passed as the second
		// argument below.
		SftIndexFile context = LocalFileTree.createRootTree(this.sourceDir);

		collector = new BaremetalFileBackup(context, this.context, backupSet, this.backupEvent);

		collector.flush();

		String msg = res.getString("BS_LOCAL_START_COLLECT_FILES");
		backupEvent.fireLogInfoEvent(msg);
		backupEvent.fireLogLocalInfoEvent(msg);
		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = "";
		le.level = -1;
		backupEvent.fireLogBackupEvent(le);
		// backupBaremetal returns the collector to keep, which replaces the one built above;
		// finishReport later writes it and closes it.
		collector = collector.backupBaremetal(backupSet, backupTime, workingDir);

		msg = res.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, res.getString("BS_COMPLETE"));
		backupEvent.fireLogInfoEvent(msg);
		backupEvent.fireLogLocalInfoEvent(msg);
		// The same LogEvent object is reused and refilled after it has been fired.
		le.message = msg;
		le.detail = "";
		le.level = -1;
		backupEvent.fireLogBackupEvent(le);
	}

	/**
	 * Sets the result key from the status folder and passes the reporter to the session.
	 * 
	 * @throws IOException
	 */
	private final void finishStatus() throws IOException
	{
		if(stopped) { return; }

		try
		{

			// Marker files named warning and error set the result. Error is checked last, so it
			// wins when both files exist: both present gives BS_STOP_SUCCESS_WITH_ERROR.
			File errorLog = new File(statusDir, "error");
			File warningLog = new File(statusDir, "warning");
			if(warningLog.exists())
			{
				resultKey = "BS_STOP_SUCCESS_WITH_WARNING";
			}
			if(errorLog.exists())
			{
				resultKey = "BS_STOP_SUCCESS_WITH_ERROR";
			}

			this.session.setResult(resultKey);
			this.session.submitReport(this.reporter, true);
		}
		finally
		{
			// The reporter is closed even if setting the result or submitting the report throws.
			this.reporter.close();
		}
	}

	private final void initLogs()
	{
		// Replaces the constructor key with a fresh timestamp, which becomes the log file name and
		// the session date.
		this.backupDate = this.currentTimestamp();

		this.logWriter = new LogCleaner(this.backupSet.getSessionId(), this.backupDate, context);
		this.logWriter.start();

		// The log goes to dataDir/db/BackupSet/<session id>/<backupDate>.log; missing folders are
		// created first.
		File backupLogDir = new File(dataDir, "db");
		File backupSetLog = new File(backupLogDir, "BackupSet");
		File file = new File(backupSetLog, backupSet.getSessionId());

		String logFileName = backupDate + ".log";

		if(!FileUtil.exists(file))
		{
			FileUtil.makeDirectoriesRecursive(file, true);
		}

		this.dbLog = new BackupLogger(new File(file, logFileName), backupSet.getSessionId(), backupDate);

		this.dbLog.open();
	}

	/**
	 * Closes the log writers and fires the completed event.
	 */
	private final void cleanup()
	{
		if(this.logWriter != null)
		{
			this.logWriter.close();
		}
		if(this.dbLog != null)
		{
			this.dbLog.close();
		}

		this.backupEvent.fireCompletedEvent(logLevel);
	}

	private final void logResult(String backupResult)
	{
		// Compares localized text, not keys. Error text gives [erro] and an error event, success
		// text keeps [info], and anything else, the warning result included, gives [warn].
		if(res.getString("BS_STOP_SUCCESS_WITH_ERROR").equals(backupResult))
		{
			logLevel = "[erro]";
			backupEvent.fireLogErrorEvent(backupResult);
		}
		else if(res.getString("BS_STOP_SUCCESS").equals(backupResult))
		{
			backupEvent.fireLogInfoEvent(backupResult);
		}
		else
		{
			logLevel = "[warn]";
			backupEvent.fireLogWarnEvent(backupResult);
		}

		LogEvent le = new LogEvent();
		le.message = backupResult;
		le.detail = "";
		// The result event uses level 100, while the step messages use -1.
		le.level = 100;
		backupEvent.fireLogBackupEvent(le);
	}

	/**
	 * Returns the destination path for backup files and data
	 */
	public final String buildDataPath(ObcConfig context, String logPath)
	{
		ConfigurationFile configFile = context.getConfigStore();
		String host = configFile.getHost();

		// Drops a port suffix. Example: host backup.example:8080, id 12 and logPath /logs give
		// /logs/backup.example/12 with a / separator.
		int index = host.indexOf(":");
		if(index != -1)
		{
			host = host.substring(0, index);
		}

		String path = logPath + File.separator + host + File.separator + configFile.getId();

		return path;
	}

	private final void logStartLocal()
	{
		if(stopped) { return; }

		backupEvent.fireLogStartLocalEvent("");
	}

	private final void logEndLocal(String backupResult)
	{
		backupEvent.fireLogEndLocalEvent(backupResult);
	}

	private final void readExtraFiles() throws IOException
	{
		if(stopped) { return; }

		SftIndexFile context = LocalBackupTree.createRootTree(this.sourceDir);

		readerTask = new LocalBackupTree(context, this.backupEvent);

		readerTask.flush();

		String msg = res.getString("BS_EXTRA_LOCAL_START_READING_FILES");

		backupEvent.fireLogInfoEvent(msg);
		backupEvent.fireLogLocalInfoEvent(msg);

		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = "";
		le.level = -1;
		backupEvent.fireLogBackupEvent(le);

		// readTree returns the tree to keep; the cast requires that tree to be a LocalBackupTree.
		readerTask = (LocalBackupTree) readerTask.readTree(backupSet, dataDir);

		msg = res.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, res.getString("BS_COMPLETE"));

		backupEvent.fireLogInfoEvent(msg);
		backupEvent.fireLogLocalInfoEvent(msg);

		le.message = msg;
		le.detail = "";
		le.level = -1;
		backupEvent.fireLogBackupEvent(le);
	}

	private final void finishReport() throws IOException
	{
		if(stopped) { return; }

		try
		{
			reporter.open();
			// Report failures are printed but not thrown, so closing continues. Both collector and
			// readerTask must already be set by the two previous steps.
			reporter.writeReport(this.readerTask, this.collector);
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		
		this.collector.close();
		this.readerTask.close();

		// Requests garbage collection and finalization after the trees are closed; the JVM treats
		// these calls as hints.
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}

	static final LogCleaner getLogWriter(LocalBackupTask task)
	{
		return task.logWriter;
	}

	static final BackupSetEvent getBackupEvent(LocalBackupTask task)
	{
		return task.backupEvent;
	}

	static final BackupReporter getSession(LocalBackupTask task)
	{
		return task.session;
	}

	/**
	 * Stores the flag and returns the value passed in.
	 */
	static final boolean setStopped(LocalBackupTask task, boolean stopped)
	{
		task.stopped = stopped;
		return stopped;
	}

	static final BackupLogger getDbLog(LocalBackupTask task)
	{
		return task.dbLog;
	}
}
