/*
 * Runs one backup job for a backup set: the constructor looks up the set, derives the start time
 * from the timestamp, registers an event listener and builds the database runner. run() wraps
 * doBackup() between starting and stopping the log monitors. doBackup() announces the start and
 * checks for a concurrent run, activation, permission and a non-empty selection. It then starts
 * the keep-alive thread, registers the start with the server, and runs the pre-commands, the
 * database or log backup and the post-commands in that order. The keep-alive thread and the
 * listener both receive this job, and the static accessors at the end expose its private state.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

/**
 * <p>
 * Title: BackupSetJob
 * </p>
 */

public class BackupSetJob extends BackupTask {
	/**
	 * Created with the job but started only in doBackup, after every early-return check has
	 * passed, so a skipped backup never starts it.
	 */
	private Thread keepAliveThread = new KeepAliveThread(this);
	private EventListener backupEventListener = new BackupEventListener6(this);
	/**
	 * Evaluated once at class load, either from the system property or from the platform flag.
	 */
	public static final boolean schedulerMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || PlatformFlags.isSchedulerProcess();

	private ObcRes resources = ObcConfig.getRes();

	/**
	 * Reset to false at the start of doBackup; setAborted may set it from outside, and
	 * notifyServerStart does nothing once it is true.
	 */
	private boolean aborted = false;
	private boolean completed = false;
	/**
	 * Released in doBackup's finally block on every exit path, including the early returns;
	 * sleeperOf hands it to other code.
	 */
	private PauseGate sleeper = new PauseGate();
	private CommandBuilder commandBuilder = new CommandBuilder();

	/**
	 * Stays null off Windows, and doBackup skips the pipe message when it is null.
	 */
	protected static WindowsUtil windowsUtil = null;
	static {
		if (PlatformFlags.isWindows) {
			windowsUtil = new WindowsUtil();
		}
	}

	private BackupSet backupSetConfig;
	private BackupSetEvent event2;
	private String timestamp;
	private String backupType;
	private BackupJobLogger progressMonitor;
	private long startTime;
	private ObcConfig clientContext;
	private DatabaseBackupRunner dbBackupRunner;

	private File reportFolder;

	private boolean useLogMonitor = false;
	private BackupLogger logWatcher = null;

	public BackupSetJob(ObcConfig clientContext, String backupSetId,
							String timestamp, String backupType,
							BackupSetEvent event2) throws SQLException {
		super(event2);
		this.clientContext = clientContext;
		this.backupSetConfig = clientContext.getSessionInfo().getBackupSet(backupSetId);
		this.event2 = event2;
		this.backupType = backupType;
		this.timestamp = timestamp;
		Date date = DateUtil.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
		// A timestamp that does not parse with the yyyy-MM-dd-HH-mm-ss pattern makes the start
		// time fall back to the current clock.
		this.startTime = (date == null) ? System.currentTimeMillis() : date.getTime();

		// Removed again only in run's finally block, so a job whose run is never called keeps its
		// listener registered.
		event2.addListener(this.backupEventListener);

		String dbaUsername = this.backupSetConfig.getDbaUsername();
		String passOrWallet = this.backupSetConfig.getDbaPassword();

		String tnsName = this.backupSetConfig.getTnsName();
		String hostname = this.backupSetConfig.getHostname();
		String databaseName = this.backupSetConfig.getDatabaseName();
		// The catalog folder is the absolute path of the session id directory inside the backup
		// destination.
		String catalogFolder = (new File(this.backupSetConfig.getBackupDestination(), this.backupSetConfig.getSessionId())).getAbsolutePath();

		this.dbBackupRunner = new DatabaseBackupRunner(clientContext, tnsName, hostname, databaseName, dbaUsername, passOrWallet, catalogFolder, this.startTime);
		this.reportFolder = getIpcBackupSetDir(clientContext, this.backupSetConfig, timestamp);
		this.useLogMonitor = this.backupSetConfig.getBackupSetting().isLogMonitorEnabled();
	}

	/**
	 * startMonitors runs outside the try block, so the listener is removed and the monitors
	 * stopped only once startMonitors has returned. Any exception from doBackup is reported as
	 * both a server and a local error event and is not rethrown.
	 */
	public final void run() {
		startMonitors();
		try {
			doBackup();
		} catch (Exception e) {
			this.event2.fireLogErrorEvent(e.getMessage());
			this.event2.fireLogLocalErrorEvent(e.getMessage());
		} finally {
			this.event2.removeListener(this.backupEventListener);
			stopMonitors();
		}

	}

	private final void doBackup() throws IOException, InterruptedException {
		this.aborted = false;
		enableBackupPrivilege2(this.backupSetConfig);
		// Drops the job thread to the lowest scheduling priority for the rest of the backup.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		if (windowsUtil != null) {
			// The pipe name is the message pipe slot path followed by the name of the client's
			// canonical directory.
			String pipeName = windowsUtil.getMessagePipeSlotPath() + File.separator + this.clientContext.getCanonicalDir().getCanonicalFile().getName();
			windowsUtil.sendPipe(pipeName, this.resources.formatMessage("BS_START_BACKUP", this.backupSetConfig.getName3()));
		}

		try {

			String version = PlatformFlags.productName + " (" + PlatformFlags.getBuildInfo() + ")";

			String platform = this.clientContext.getPlatform().getDisplayName();

			String msg = this.resources.formatStartMessage(platform, version, "5.5.3.3");
			this.event2.fireLogInfoEvent(msg);

			LogEvent log = new LogEvent();
			log.message = msg;
			log.detail = "";
			// Start messages use level -1, while logWarning uses level 100.
			log.level = -1;
			this.event2.fireLogBackupEvent(log);

			this.event2.fireLogServerInfoEvent(msg);
			this.event2.fireStartBackupEvent("");
			this.event2.fireLogStartLocalEvent("");

			File file = this.backupSetConfig.getRunningFile();
			// A running file is checked only outside scheduler mode, and only if it was modified
			// within the last 300000 ms (5 minutes). The file is deleted, and if it exists again
			// after the wait, another run is taken to be active.
			if (!schedulerMode && file.exists() && file.lastModified() > System.currentTimeMillis() - 300000L) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					reader.close();
					file.delete();
					// A new local gate that nothing else can reach, so releasing the field sleeper
					// cannot shorten this 10000 ms wait.
					PauseGate sleeper = new PauseGate();
					sleeper.await(10000L);
					if (file.exists()) {
						if (schedulerMode) {
							System.out.println("Backup is still running. Scheduled backup skipped.");
						}
						// The skipped run is still reported to the server as ended with a warning,
						// and then the interrupted-by-running event fires.
						handleStillRunning();
						this.event2.fireInterruptedByRunning("");
						return;
					}
				} finally {
					reader.close();
				}
			}

			// These two checks return without firing any event.
			if (!this.clientContext.getSessionInfo().isActivated() && PlatformFlags.requireActivation)
					return;
			if (!this.clientContext.getSessionInfo().isBackupAllowed())
					return;

			if (this.backupSetConfig.getSelectedPaths().isEmpty() && this.backupSetConfig.getSourceFilters().isEmpty()) {
				this.event2.fireLogWarnEvent(this.resources.getMessage("NO_FILE_SELECTED_BACKUP"));
				this.event2.fireLogLocalWarnEvent(this.resources.getMessage("NO_FILE_SELECTED_BACKUP"));
				return;
			}

			this.keepAliveThread.start();
			// Pauses 500 ms after starting the keep-alive thread before contacting the server.
			Thread.sleep(500L);

			notifyServerStart();

			runPreCommands(this.backupSetConfig.getPreCommands());

			// Post-commands run even if the backup step throws, but completed is set only when
			// they return normally.
			try {
				runDatabaseBackup();
			} finally {
				runPostCommands(this.backupSetConfig.getPostCommands());
			}
			this.completed = true;

		} finally {
			this.sleeper.release();
		}
	}

	/**
	 * Failures are reported as error events and never propagate, so doBackup continues with the
	 * post-commands.
	 */
	private final void runDatabaseBackup() {

		int reportLevel = this.backupSetConfig.getReportLevel();

		try {
			try {
				// For DATABASE, names whose path under the Oracle Database Server node is not
				// selected are removed from the runner's collection before backup. LOG backs up
				// logs, and any other type only closes the runner.
				if ("DATABASE".equals(this.backupType)) {
					Collection dbNames = this.dbBackupRunner.getDatabaseNames();
					for (Iterator iterator = dbNames.iterator(); iterator.hasNext();) {
						String databaseName = (String) iterator.next();
						String path = "Oracle Database Server" + File.separator + databaseName;
						// for database selection
						if (!this.backupSetConfig.isSelected(path)) {
							iterator.remove();
						}
					}

					this.dbBackupRunner.backupDatabases(this.event2, dbNames,
							reportLevel);

				} else if ("LOG".equals(this.backupType)) {
					this.dbBackupRunner.backupLogs(this.event2, reportLevel);
				}

			} finally {
				// The runner is closed whether or not the backup succeeded.
				this.dbBackupRunner.close();
			}
		} catch (Exception e) {
			this.event2.fireLogErrorEvent(e.getMessage());
			this.event2.fireLogLocalErrorEvent(e.getMessage());
		}
	}

	/**
	 * Any first line other than exactly the OK reply, including null at end of stream, becomes an
	 * exception. Its message is turned into an interrupted-by-system event instead of being
	 * thrown.
	 */
	private final void notifyServerStart() {
		if (this.aborted) {
			return;
		}
		try {

			ConfigurationFile configFile = this.clientContext.getConfigStore();
			String userId = configFile.getId();
			String password = configFile.getPassword();
			StartBackupLogFile form = new StartBackupLogFile(userId, password,
					this.backupSetConfig.getSessionId(),
					this.timestamp, this.commandBuilder.build(), this.clientContext);

			InputStream in = form.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String output;
			try {
				output = reader.readLine();
			} finally {
				reader.close();
			}
			if (!"<Reply><OK/></Reply>".equals(output)) {
				throw new Exception(output);
			}
		} catch (Exception e) {
			String msg = this.resources.formatMessage("BS_LOG_START_ERROR", e.getMessage());
			this.event2.fireInterruptedBySystemEvent(msg);
		}
	}

	// show progress monitor for backup job
	private final void startMonitors() {
		// Always starts the progress logger, but starts the log watcher only when log monitoring
		// is enabled in the set's settings.
		this.progressMonitor = new BackupJobLogger(this.backupSetConfig.getSessionId(), this.timestamp, this.clientContext);
		this.progressMonitor.startLogging();
		if (this.useLogMonitor) {
			this.logWatcher = new BackupLogger(this.backupSetConfig.getSessionId(), this.timestamp, this.clientContext);
			this.logWatcher.startWatching();
		}
	}

	private final void stopMonitors() {
		if (this.progressMonitor != null) {
			this.progressMonitor.stopLogging();
		}
		// logWatcher stays null when log monitoring is disabled, hence this check.
		if (this.logWatcher != null) {
			this.logWatcher.stopLogging();
		}
	}

	/**
	 * Records the skipped run on the server with the BS_STILL_RUNNING key and stamps the last
	 * backup time. It then logs the warning, marks the job completed, clears the report folder and
	 * fires a completed event tagged [warn].
	 */
	private final void handleStillRunning() {
		ServerSettings serverSettings = this.clientContext.getSessionInfo();
		String userId = serverSettings.getUserId();
		String password = serverSettings.getUserPassword();
		String errorKey = "BS_STILL_RUNNING";
		String sessionId = this.backupSetConfig.getSessionId();
		try {
			EndBackupTask command = new EndBackupTask(userId, password, sessionId, this.timestamp, this.commandBuilder.build(), errorKey, this.clientContext);
			command.execute(this.event2);
			this.backupSetConfig.setLastBackupTime(System.currentTimeMillis());
			prepareOutputFile(this.clientContext);

		} catch (Exception se) {
			String error = "[SpoolOrcaleDBCmd.doEndBackup]: Error logging end to server. Exception = '" + se.getMessage() + "'";
			this.event2.fireLogErrorEvent(se.getMessage());
		}

		this.event2.fireLogEndLocalEvent(errorKey);
		logWarning(this.resources.getMessage(errorKey));
		this.completed = true;
		File errorFlagFile = new File(this.reportFolder, "error");
		File warningFlagFile = new File(this.reportFolder, "warning");
		// If either flag file exists it is deleted along with the whole report folder; once the
		// first branch has removed the folder, the error flag no longer exists.
		if (warningFlagFile.exists()) {
			warningFlagFile.delete();
			if (this.reportFolder.exists()) {
				FileUtil.deleteTree(this.reportFolder);
			}
		}

		if (errorFlagFile.exists()) {
			errorFlagFile.delete();
			if (this.reportFolder.exists()) {
				FileUtil.deleteTree(this.reportFolder);
			}
		}
		this.event2.fireCompletedEvent("[warn]");
	}

	/**
	 * Sends the message as a warn event and as a backup log entry at level 100.
	 */
	private final void logWarning(String message) {
		this.event2.fireLogWarnEvent(message);
		LogEvent log = new LogEvent();
		log.message = message;
		log.detail = "";
		log.level = 100;
		this.event2.fireLogBackupEvent(log);
	}

	static final BackupSet backupSetOf(BackupSetJob job) {
		return job.backupSetConfig;
	}

	static final BackupSetEvent eventOf(BackupSetJob job) {
		return job.event2;
	}

	static final boolean isAborted(BackupSetJob job) {
		return job.aborted;
	}

	static final PauseGate sleeperOf(BackupSetJob job) {
		return job.sleeper;
	}

	static final boolean isCompleted(BackupSetJob job) {
		return job.completed;
	}

	static final BackupJobLogger progressMonitorOf(BackupSetJob job) {
		return job.progressMonitor;
	}

	static final File reportFolderOf(BackupSetJob job) {
		return job.reportFolder;
	}

	static final ObcConfig clientContextOf(BackupSetJob job) {
		return job.clientContext;
	}

	static final String timestampOf(BackupSetJob job) {
		return job.timestamp;
	}

	/**
	 * Returns the value it stored, so a caller can set the flag and test it in one expression.
	 */
	static final boolean setAborted(BackupSetJob job, boolean aborted) {
		job.aborted = aborted;
		return aborted;
	}

	static final BackupLogger logWatcherOf(BackupSetJob job) {
		return job.logWatcher;
	}

}
