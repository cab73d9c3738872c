/*
 * Runs one backup of a backup set as a task. The constructor resolves the set, turns the timestamp
 * into milliseconds, and prepares the loggers, an optional Exchange job and an IPC thread. run()
 * starts the loggers, attaches a log listener to the shared event source and calls runBackup. Its
 * finally block detaches listeners and stops the loggers whatever happens. runBackup logs version
 * info, checks the destination and the selection, and guards against a still-running backup. It
 * then starts the IPC thread, sends the start request, and runs the pre-commands, the
 * working-directory step and the post-commands. The interrupted flag, set through the static
 * setInterrupted accessor, makes sendStartLog and handleWorkingDir return early.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

public class BackupJob extends BackupTask {

	/**
	 * Adapter bound to this job; it is registered on the event source only for the duration of
	 * run().
	 */
	private EventListener eventListener = new LogListenerAdapter(this);

	    /**
	     * Scheduler mode is on when the system property
	     * "com.ixdaria.obcs.sch.scheduler" is "true" or when running as the
	     * system account. In this mode the check for a still-running backup is
	     * skipped.
	     */
	    public static final boolean schedulerMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler")) || LicenseFlags.isSystemAccount();



	/**
	 * Supplies a new sequence value for each server message this job sends: the start request and
	 * the still-running end message.
	 */
	private SequenceCounter progressTracker = new SequenceCounter();
	private BackupSet backupSet;
	private String backupTimestamp;
	private String backupType;
	private JobLogger pipeHelper;
	/**
	 * Epoch milliseconds of the backup timestamp, or the construction time if parsing gave null.
	 * Used for the system-state file suffix and passed to the Exchange job.
	 */
	private long backupTimeMillis;

	private ExchangeBackupJob exchangeBackup = null;

	private File workingDir;

	private File logDir;

	/**
	 * Reset to false at the start of runBackup; once set true through setInterrupted, sendStartLog
	 * and handleWorkingDir do nothing.
	 */
	private boolean interrupted = false;
	private IpcThread ipcThread;

	/**
	 * NIA
	 */
	private boolean niaEnabled = false;
	private BackupToLocalLogger nia = null;



	public BackupJob(BackupContext backupContext, String backupSetPrefix, String backupTimestamp, String backupType, BackupSetEvent event) throws MSExchangeExpt {
		super(backupContext, event);
		BackupSet backupSet = backupContext.getDestination().findBackupSet(backupSetPrefix);
		this.backupSet = backupSet;
		this.backupType = backupType;
		this.backupTimestamp = backupTimestamp;

		Date backupDate = DateUtil.parseDate(backupTimestamp, "yyyy-MM-dd-HH-mm-ss");
		// If parseDate returns null for the timestamp, the current clock time stands in for the
		// backup time.
		backupTimeMillis = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();
		this.workingDir = new File(backupSet.getFolder(), backupSet.getBackupSetId());
		this.pipeHelper = new JobLogger(backupSet.getBackupSetId(), backupTimestamp, backupContext);

		this.niaEnabled = backupSet.getOptions().isNiaEnabled();
		if (this.niaEnabled) {
			this.nia = new BackupToLocalLogger(backupSet, backupTimestamp, backupContext);
		}

		// Only the first selected path starting with the Exchange prefix creates the Exchange job,
		// and break stops the scan there. Null entries are skipped; with no matching path,
		// exchangeBackup stays null.
		for (Iterator itr = backupSet.getSelectedFiles().iterator(); itr.hasNext();) {
			String path = (String) itr.next();
			if (path != null) {
				if (path.startsWith("Microsoft Exchange Server")) {
					this.exchangeBackup = new ExchangeBackupJob(workingDir.getAbsolutePath(), backupTimeMillis, backupSet, event, backupContext);
					break;
				}
			}
		}

		this.logDir = getLogDirectory(backupContext, backupSet, backupTimestamp);

		// The thread is created here but only started in runBackup, after the still-running check
		// has passed.
		ipcThread = new IpcThread(backupSet.getServerAddress(), event, schedulerMode, "[Thread][BackupIpcThread]");

	}

	/**
	 * Any exception from runBackup is reported to both the server error log and the local error
	 * log instead of being thrown.
	 */
	public final void run() {
		startLocalBackup();
		event.addListener(eventListener);
		try {
			runBackup();
		} catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());
			event.fireLogLocalErrorEvent(e.getMessage());
		} finally {
			if (exchangeBackup != null) {
				exchangeBackup.removeEventListener();
			}
			event.removeListener(eventListener);
			endLocalBackup();
		}
	}

	private final void runBackup() throws MSExchangeExpt.ExchangeNotInstalled, IOException, InterruptedException {
		interrupted = false;
		enableBackupPrivilege2(backupSet);
		// The whole backup runs at the lowest thread priority.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// When windowsUtil exists, announces the start on a message pipe whose path ends with the
		// name of the user's home directory.
		if (windowsUtil != null) {
			String path = new StringBuffer().append(windowsUtil.getMessagePipeSlotPath()).append(File.separator).append(context.getUserHome().getCanonicalFile().getName()).toString();
			windowsUtil.sendPipe(path, messages.getMessage("BS_START_BACKUP", backupSet.getDisplayName()));
		}

		try {
			String osDescription = new StringBuffer().append(LicenseFlags.OS_DESCRIPTION).append(" (").append(LicenseFlags.getOsVersion()).append(")").toString();

			String messageKey = BackupContext.getInstance().getMessageKey();
			String displayName = messages.getMessage(messageKey, osDescription, "5.5.7.4");
			event.fireLogInfoEvent(displayName);

			displayName = new StringBuffer().append(ExchangeBackupJob.getDisplayName()).append(" (").append(ExchangeBackupJob.getFullVersion()).append(")").toString();
			event.fireLogInfoEvent(displayName);

			event.fireStartBackupEvent("");
			event.fireLogStartLocalEvent("");

			// These early returns skip the backup entirely. The outer finally still calls
			// requestStop on an IPC thread that was never started.
			if (!context.getDestination().isRunnable() && LicenseFlags.IS_HEADLESS) {
				return;
			}

			if (!context.getDestination().isAllowed()) {
				return;
			}

			// Nothing to back up means no files, no directories and no all-files option. The
			// warning goes to both the server and local logs, and the job stops.
			if (backupSet.getSelectedFiles().isEmpty() && backupSet.getSelectedDirs().isEmpty() && !backupSet.isAllFiles()) {
				displayName = messages.getMessage("NO_FILE_SELECTED_BACKUP");
				event.fireLogWarnEvent(displayName);
				event.fireLogLocalWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
				return;
			}

			// Outside scheduler mode, a held running marker is deleted. If the marker exists again
			// after waiting 10 * 1000 ms, another backup is taken to be active, so the job reports
			// still-running and ends.
			if (!schedulerMode && ipcThread.isRunningHeld()) {
				File runningFile = ipcThread.getRunningFile();
				runningFile.delete();
				new Sleeper().await(10 * 1000);
				if (runningFile.exists()) {
					event.fireInterruptedByRunning("");
					handleStillRunning();
					return;
				}
			}
			// The IPC thread must be started before the start request is sent; the 500 ms sleep
			// separates the two steps.
			ipcThread.start();
			Thread.sleep(500);

			sendStartLog();

			runPreCommands(backupSet.getPreCommands());

			try {
				handleWorkingDir();
			} finally {
				runPostCommands(backupSet.getPostCommands());
			}

		} finally {
			// Runs on every return path above, including the early returns.
			ipcThread.requestStop();
		}
	}

	/**
	 * Logs the working directory to the general, backup, server and local logs, then chooses the
	 * work. When isExchange2010 is false for the set's product version, DATABASE runs the
	 * system-state backup and then the Exchange database backup, and LOG runs only the Exchange
	 * log backup. Otherwise the type is handed to the Exchange job, which runs its database
	 * backup.
	 */
	private final void handleWorkingDir() {
		if (interrupted) {
			return;
		}

		String msgKey = messages.getMessage("BS_USING_WORKING_DIR");
		event.fireLogInfoEvent(messages.getMessage("BS_GENERAL_MSG", msgKey, workingDir.getAbsolutePath()));

		BackupLogEvent innerEvent = new BackupLogEvent();
		innerEvent.key = msgKey;
		innerEvent.value = workingDir.getAbsolutePath();
		innerEvent.index = -1;

		event.fireLogBackupEvent(innerEvent);

		event.fireLogServerInfoEvent(messages.getMessage("BS_GENERAL_MSG", msgKey, workingDir.getAbsolutePath()));
		event.fireLogLocalInfoEvent(messages.getMessage("BS_GENERAL_MSG", msgKey, workingDir.getAbsolutePath()));

		if (!ExchangeBackupJob.isExchange2010(backupSet.getProductVersion())) {
			if ("DATABASE".equals(backupType)) {

				// Falls back to localhost when the host name cannot be resolved. The upper-cased
				// name becomes a subfolder: working dir W and host pc1 give W/PC1/SystemState.bkf,
				// plus a suffix derived from backupTimeMillis for the temporary file.
				String name = "localhost";
				String suffix;

				try {
					name = InetAddress.getLocalHost().getHostName().toUpperCase();
				} catch (UnknownHostException e) {

				}

				String filename = new StringBuffer().append(workingDir.getAbsolutePath()).append(File.separator).append(name).append(File.separator).append("SystemState.bkf").toString();
				DirectoryCleaner dc = new DirectoryCleaner();
				suffix = dc.getAddSuffix(backupTimeMillis);
				File tmpFileName = new File(new StringBuffer().append(filename).append(suffix).toString());

				// On 64-bit Windows, file-system redirection is switched off around the NT backup
				// call. It is switched back on only if the disabling call returned true.
				boolean isx64 = windowsUtil.is64bitWindows();
				boolean rv = false;
				if (isx64) {
					rv = windowsUtil.win64FsRedirection(false);
				}

				runNtBackupSystemState(backupSet, filename, tmpFileName.getAbsolutePath(), context);

				if (isx64 && rv) {
					windowsUtil.win64FsRedirection(true);
				}

				if (exchangeBackup != null) {
					exchangeBackup.runDatabaseBackup();
				}

			} else if ("LOG".equals(backupType)) {

				if (exchangeBackup != null) {
					exchangeBackup.runLogBackup();
				}
			}
		} else {
			exchangeBackup.setBackupType(backupType);
			exchangeBackup.runDatabaseBackup();
		}
	}

	/**
	 * Sends the start request to the host and the getProtocol value of the context's backup set,
	 * with this job's set id and timestamp. A first reply line that is not exactly the OK reply,
	 * or any exception, is reported as an interruption by the system rather than thrown.
	 */
	private final void sendStartLog() {
		if (interrupted) {
			return;
		}

		try {
			BackupSet backupSet = context.getBackupSet();
			String host = backupSet.getHost();
			String port = backupSet.getProtocol();

			BackupRequest message = new BackupRequest(host, port, this.backupSet.getBackupSetId(), backupTimestamp, progressTracker.nextValue(), context);

			InputStream in = message.send();
			try {
				String xml = new BufferedReader(new InputStreamReader(in)).readLine();
				if (!"<Reply><OK/></Reply>".equals(xml)) {
					throw new Exception(xml);
				}
			} finally {
				// The reply stream is closed whether or not the reply matched.
				in.close();
			}
		} catch (Exception e) {
			String msg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(msg);
		}
	}

	private final void startLocalBackup() {
		if (pipeHelper != null) {
			pipeHelper.startLoggerThread();
		}
		if (nia != null) {
			nia.startLoggerThread();
		}
	}

	private final void endLocalBackup() {
		if (pipeHelper != null) {
			pipeHelper.stop();
		}

		if (nia != null) {
			nia.stop();
		}
	}

	/**
	 * Tells the server the backup ended with key BS_STILL_RUNNING, records the current time as the
	 * set's last run time and reinitialises the set file. A failure in these steps is only logged,
	 * so the local cleanup below still runs.
	 */
	private final void handleStillRunning() {
		ServerInfo serverInfo = context.getDestination();
		String host = serverInfo.getHost();
		String port = serverInfo.getPort();
		String msgKey = "BS_STILL_RUNNING";
		String backupSetId = backupSet.getBackupSetId();

		try {
			new EndBackupMessage(host, port, backupSetId, backupTimestamp, progressTracker.nextValue(), msgKey, context).sendMessage(event);
			backupSet.setLastRunTime(System.currentTimeMillis());
			initBackupSetFile(context);
		} catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());

		}

		event.fireLogEndLocalEvent(msgKey);
		logWarning(messages.getMessage(msgKey));

		// Marker files that tell the kind of log; remove the log directory if one is present
		File errorFile = new File(logDir, "error");
		File warnFile = new File(logDir, "warning");

		// Either marker file, warning or error, causes the whole log directory to be deleted after
		// the marker itself is removed.
		if (warnFile.exists()) {
			warnFile.delete();
			if (logDir.exists()) {
				FileUtil.deleteDirectory(logDir);
			}
		}

		if (errorFile.exists()) {
			errorFile.delete();
			if (logDir.exists()) {
				FileUtil.deleteDirectory(logDir);
			}
		}

		// Completion is always tagged as a warning for a still-running backup.
		event.fireCompletedEvent("[warn]");
	}

	/**
	 * Writes the message to the warn log and also as a backup log entry whose key is the message
	 * text, with an empty value and index 100.
	 */
	private final void logWarning(String msg) {
		event.fireLogWarnEvent(msg);

		BackupLogEvent innerEvent = new BackupLogEvent();
		innerEvent.key = msg;
		innerEvent.value = "";
		innerEvent.index = 100;

		event.fireLogBackupEvent(innerEvent);
	}

	/**
	 * Package-level static accessors that give other classes in this package access to the job's
	 * private fields.
	 */
	static final JobLogger getPipeHelper(BackupJob backupJob) {
		return backupJob.pipeHelper;
	}

	static final File getLogDir(BackupJob backupJob) {
		return backupJob.logDir;
	}

	static final BackupSet getBackupSet(BackupJob backupJob) {
		return backupJob.backupSet;
	}

	static final String getBackupTimestamp(BackupJob backupJob) {
		return backupJob.backupTimestamp;
	}

	/**
	 * Stores the flag on the job and returns it unchanged, so callers can use the call inside an
	 * expression.
	 */
	static final boolean setInterrupted(BackupJob backupJob, boolean busy) {
		backupJob.interrupted = busy;
		return busy;
	}

	static final BackupToLocalLogger getNia(BackupJob backupJob) {
		return backupJob.nia;
	}

}
