package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;

/**
 * The spool step of a Microsoft SQL Server backup set (SpoolMSSQLData): a backup file of each
 * selected database of each instance (SqlServerBackup) under the set's working folder
 * <destination>/<sessionId>, of the given type (DATABASE, DIFFERENTIAL or LOG), between the set's
 * pre- and post-commands, logged to the job's log. While it runs, FileInterruptWatcher keeps the
 * set's running file fresh and turns its stop file into an interruption.
 */
public class BackupJob5 extends BackupTask
{
	private ObcRes resources = ObcConfig.getRes();

	private Thread watcher = new FileInterruptWatcher(this);

	private ObcConfig context;

	private BackupSet backupSet;

	private BackupSetEvent event;

	private String timestamp;

	private String backupType;

	/** The job start, from the timestamp; the backup files are named by it. */
	private long startTime;

	private boolean finished = false;

	/** Set when the spool ends on an error. */
	private boolean cancelled = false;

	private PauseGate timer = new PauseGate();

	private BackupJobLogger jobLog = null;

	/** Writes the job's log messages into jobLog (the set event dispatches to BackupListeners). */
	private EventListener logListener = new AbstractLogListener()
	{
		public final void doLogInfo(LogEvent value)
		{
			jobLog.logInfo(value.toString());
		}

		public final void doLogWarn(LogEvent value)
		{
			jobLog.logWarn(value.toString());
		}

		public final void doLogError(LogEvent value)
		{
			jobLog.logError(value.toString());
		}
	};

	public BackupJob5(ObcConfig context, String backupSetId, String timestamp, String backupType, BackupSetEvent event)
	{
		super(event);
		this.context = context;
		this.backupSet = context.getSessionInfo().getBackupSet(backupSetId);
		this.event = event;
		this.timestamp = timestamp;
		this.backupType = backupType;
		// A timestamp that does not parse as yyyy-MM-dd-HH-mm-ss falls back to the current time.
		Date date = DateUtil.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
		this.startTime = (date == null) ? System.currentTimeMillis() : date.getTime();
	}

	public final void run()
	{
		jobLog = new BackupJobLogger(backupSet.getSessionId(), timestamp, context);
		jobLog.startLogging();
		event.addListener(logListener);
		watcher.start();
		try
		{
			doBackup();
		}
		catch (Exception e)
		{
			cancelled = true;
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			finished = true;
			timer.release();
			event.removeListener(logListener);
			jobLog.stopLogging();
		}
	}

	private final void doBackup() throws Exception
	{
		enableBackupPrivilege2(backupSet);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");

		if (!context.getSessionInfo().isActivated() && PlatformFlags.requireActivation)
			return;
		if (!context.getSessionInfo().isBackupAllowed())
			return;

		if (backupSet.getSelectedPaths().isEmpty())
		{
			event.fireLogWarnEvent(resources.getMessage("NO_FILE_SELECTED_BACKUP"));
			event.fireLogLocalWarnEvent(resources.getMessage("NO_FILE_SELECTED_BACKUP"));
			return;
		}

		runPreCommands(backupSet.getPreCommands());
		// Post-commands run even when the backup fails.
		try
		{
			String workingDir = new File(new File(backupSet.getBackupDestination()), backupSet.getSessionId()).getAbsolutePath();
			SqlServerBackup sqlServer = new SqlServerBackup(event);
			ArrayList instances = sqlServer.listInstances(backupSet.getUserName(), backupSet.getPassword());
			for (int i = 0; i < instances.size() && !finished; i++)
			{
				String instanceName = ((SQLServerMgr.SQLInstance) instances.get(i)).getInstanceName();
				ArrayList databases = sqlServer.listDatabases(backupSet.getUserName(), backupSet.getPassword(), instanceName);
				for (int j = 0; j < databases.size(); j++)
				{
					if (!(databases.get(j) instanceof SQLServerMgr.SQLDataBase))
						continue;
					String dbName = ((SQLServerMgr.SQLDataBase) databases.get(j)).getDataBaseName();
					String dbPath = "Microsoft SQL Server" + File.separator + instanceName + File.separator + dbName;
					if (backupSet.isSelected(dbPath))
						sqlServer.backupDatabase(backupSet.getUserName(), backupSet.getPassword(), instanceName, dbName,
							workingDir, backupType, startTime);
				}
			}
		}
		finally
		{
			runPostCommands(backupSet.getPostCommands());
		}
	}

	/**
	 * The set, whose running and stop files the watcher polls.
	 */
	static final BackupSet getStatusFiles(BackupJob5 job)
	{
		return job.backupSet;
	}

	static final BackupSetEvent getEventDispatcher(BackupJob5 job)
	{
		return job.event;
	}

	static final boolean isFinished(BackupJob5 job)
	{
		return job.finished;
	}

	static final PauseGate getTimer(BackupJob5 job)
	{
		return job.timer;
	}

	static final boolean isCancelled(BackupJob5 job)
	{
		return job.cancelled;
	}
}
