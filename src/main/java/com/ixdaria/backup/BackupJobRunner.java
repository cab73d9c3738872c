package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.EventListener;

/**
 * The spool step of a MySQL backup set (SpoolMySQLData, RunBackupSet): mysqldump of the selected
 * databases (MySqlDumpBackup) into the set's working folder <destination>/<sessionId>, between
 * the set's pre- and post-commands, logged to the job's log. The upload step sends the folder.
 */
public class BackupJobRunner extends BackupTask
{
	private ObcRes resources = ObcConfig.getRes();

	private ObcConfig context;

	private BackupSet backupSet;

	private BackupSetEvent event;

	private String timestamp;

	/** The job start, from the timestamp; the dump names its files by it. */
	private long startTime;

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

	public BackupJobRunner(ObcConfig context, String backupSetId, String timestamp, String backupType, BackupSetEvent event)
	{
		super(event);
		this.context = context;
		this.backupSet = context.getSessionInfo().getBackupSet(backupSetId);
		this.event = event;
		this.timestamp = timestamp;
		// A timestamp that does not parse as yyyy-MM-dd-HH-mm-ss falls back to the current time.
		Date date = DateUtil.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
		this.startTime = (date == null) ? System.currentTimeMillis() : date.getTime();
	}

	public final void run()
	{
		jobLog = new BackupJobLogger(backupSet.getSessionId(), timestamp, context);
		jobLog.startLogging();
		event.addListener(logListener);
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

		if (!notifyServerStart())
			return;

		runPreCommands(backupSet.getPreCommands());
		// Post-commands run even when the dump fails.
		try
		{
			String workingDir = new File(new File(backupSet.getBackupDestination()), backupSet.getSessionId()).getAbsolutePath();
			// As BackupSet lists a MySQL set's databases: the set's host name value goes in as the port.
			MySqlDumpBackup dump = new MySqlDumpBackup(backupSet.getHostName(), backupSet.getUserName(), backupSet.getPassword(),
				workingDir, startTime, backupSet, event);
			dump.backupAll();
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		}
		finally
		{
			runPostCommands(backupSet.getPostCommands());
		}
	}

	/**
	 * Logs the job's start to the server; false (the job interrupted) unless it replies OK.
	 */
	private final boolean notifyServerStart()
	{
		try
		{
			ConfigurationFile configFile = context.getConfigStore();
			StartBackupLog2 request = new StartBackupLog2(configFile.getId(), configFile.getPassword(), backupSet.getSessionId(),
				timestamp, 0, context);
			InputStream in = request.openStream();
			try
			{
				String reply = new BufferedReader(new InputStreamReader(in)).readLine();
				if (!"<Reply><OK/></Reply>".equals(reply))
					throw new Exception(reply);
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch (Exception e)
		{
			event.fireInterruptedBySystemEvent(resources.formatMessage("BS_LOG_START_ERROR", e.getMessage()));
			return false;
		}
	}
}
