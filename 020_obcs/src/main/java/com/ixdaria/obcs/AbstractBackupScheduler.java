/*
 * Schedules backups for one backup set. The constructor passes 60000 ms to TimedWorker and finds
 * the bundled java executables under the home directory, which subclasses use to launch a job in a
 * separate JVM. dispatchDueTask picks one task: a server-initiated one, the set's initial due
 * task, or its regular due task. It then passes that task to the subclass's runBackup. Subclasses
 * register a Stopper for each running job in the shared stoppers map, so stop can end them all
 * after asking the IPC peer to stop. findNextBackup and showNextBackupTime report the earliest
 * task, and the log helpers tag each line with the set's name and id.
 */
package com.ixdaria.obcs;

import com.ixdaria.encryptedio.AppConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public abstract class AbstractBackupScheduler extends TimedWorker {

	/**
	 * Read once at class load. DEBUG is true only when this property equals "true" in any case,
	 * and then IPC stop attempts and stopper map changes are printed to standard output.
	 */
	private static final String	DEBUG_PROPERTY								= System.getProperty("com.ixdaria.obcs.sch.GenericScheduler.debug");

	public static final boolean	DEBUG										= "true".equalsIgnoreCase(DEBUG_PROPERTY);
	public static final String		JAVA_VENDOR								= System.getProperty("java.vendor");
	public static final String		JAVA_VERSION							= System.getProperty("java.version");
	/**
	 * Prefix tests on java.version. IS_JAVA_14 picks the fixed heap arguments in the legacy launch
	 * path of BasicBSetScheduler.
	 */
	public static final boolean	IS_JAVA_13									= JAVA_VERSION.startsWith("1.3");
	public static final boolean	IS_JAVA_14									= JAVA_VERSION.startsWith("1.4");
	/**
	 * When AppConfig.DISABLE_XRS is set, a dummy system property fills this argument slot instead
	 * of -Xrs.
	 */
	public static final String		JVM_XRS_OPTION							= AppConfig.DISABLE_XRS ? "-DdummyXrs=dummyXrs" : "-Xrs";
	public static final String		BIN_DIR										= new StringBuffer().append("bin").append(File.separator).toString();
	/**
	 * Example on Unix: -Djava.library.path=bin:lib. On Windows the separator is a semicolon.
	 */
	public static final String		LIBRARY_PATH_OPTION					= new StringBuffer().append("-Djava.library.path=bin")
																																					.append(File.pathSeparator).append("lib").toString();
	public static final String		OBC_JAR											= new StringBuffer().append(BIN_DIR).append("obc.jar").toString();
	public static final String		OBC_LIB_JAR				= new StringBuffer().append(BIN_DIR).append("obc-lib.jar").toString();
	/**
	 * Child classpath is the bin folder plus both jars, e.g. bin/:bin/obc.jar:bin/obc-lib.jar on
	 * Unix.
	 */
	public static final String		CLASSPATH										= new StringBuffer().append(BIN_DIR).append(File.pathSeparator)
																																					.append(OBC_JAR).append(File.pathSeparator).append(OBC_LIB_JAR).toString();
	public static final String		CONFIG_FILE									= new StringBuffer().append("config").append(File.separator).append("config.sys").toString();

	/**
	 * Paths relative to homeDir, such as jvm/bin/java, set by the constructor. Either stays null
	 * when no candidate exists, which sends BasicBSetScheduler to its other launch paths.
	 */
	protected String							jvmJavaExe;
	protected String							jreJavaExe;
	protected AppPaths						settings;
	protected LogWriter			logger;

	protected File								homeDir;
	protected File								dataDir;
	/**
	 * Start time of the last job launched by runBackup, used for its five-minute guard.
	 */
	protected long								lastRunTime									= 0;
	protected BackupSet						backupSet;
	protected IpcClient							ipc;
	protected String							platform										= AppConfig.getPlatformName();
	/**
	 * True until the first dispatchDueTask call, which asks for the initial due task instead of
	 * the regular one.
	 */
	protected boolean							firstRun											= true;
	/**
	 * Scheduled time of the last launched task, so the same immediate task is not started twice.
	 */
	protected long								lastBackupTime								= 0L;

	/**
   * This is to store the Stopper of each running backup job.
   * We need to keep a map in order to stop the jobs correctly in multiple-backup-job setup.
   */
	protected HashMap							stoppers										= new HashMap();

	/**
	 * Set once an initiated backup is skipped because a job is still running, so that skip is
	 * logged only once until an initiated run goes ahead.
	 */
	protected boolean							skipLogged									= false;

	public static String jvmFolder;
		
	static {
		// Chooses which home-directory folder the constructor searches for jreJavaExe.
		if (AppConfig.USE_JVM32) {
			jvmFolder = "jvm32";
		}
		else {
			jvmFolder = "jre32";
		}		
	}		

	public AbstractBackupScheduler(AppPaths settings, BackupSet backupSet, LogWriter logger) {
		super(60000L);
		this.settings = settings;
		this.backupSet = backupSet;
		this.logger = logger;

		// The IPC client is named after the backup set. isRunning and stop both depend on whether
		// it is active.
		ipc = new IpcClient(backupSet.getIpcName(), true, logger);

		homeDir = settings.getHomeDir();
		dataDir = settings.getDataDir();

		File jvmBin = new File(homeDir, new StringBuffer().append("jvm").append(File.separator).append("bin").toString());
		// Lookup order: first, any file the filter accepts, taking the first one listed. Then
		// java, then javaw.exe, then java.exe. listFiles returns null for a missing folder, which
		// falls through to the exists checks and can leave the field null.
		File files[] = jvmBin.listFiles(new JvmExeFilter(this));
		if (files != null && files.length > 0) {
			jvmJavaExe = new StringBuffer().append("jvm").append(File.separator).append("bin").append(File.separator).append(files[0].getName()).toString();
		} else if (new File(jvmBin, "java").exists()) {
			jvmJavaExe = new StringBuffer().append("jvm").append(File.separator).append("bin").append(File.separator).append("java").toString();
		} else if (new File(jvmBin, "javaw.exe").exists()) {
			jvmJavaExe = new StringBuffer().append("jvm").append(File.separator).append("bin").append(File.separator).append("javaw.exe").toString();
		} else if (new File(jvmBin, "java.exe").exists()) {
			jvmJavaExe = new StringBuffer().append("jvm").append(File.separator).append("bin").append(File.separator).append("java.exe").toString();
		} // end if ... else

		// Same search in the jvm32 or jre32 folder, filling jreJavaExe.
		jvmBin = new File(homeDir, new StringBuffer().append(jvmFolder).append(File.separator).append("bin").toString());
		files = jvmBin.listFiles(new JreExeFilter(this));
		if (files != null && files.length > 0) {
			jreJavaExe = new StringBuffer().append(jvmFolder).append(File.separator).append("bin").append(File.separator).append(files[0].getName()).toString();
		} else if (new File(jvmBin, "java").exists()) {
			jreJavaExe = new StringBuffer().append(jvmFolder).append(File.separator).append("bin").append(File.separator).append("java").toString();
		} else if (new File(jvmBin, "javaw.exe").exists()) {
			jreJavaExe = new StringBuffer().append(jvmFolder).append(File.separator).append("bin").append(File.separator).append("javaw.exe").toString();
		} else if (new File(jvmBin, "java.exe").exists()) {
			jreJavaExe = new StringBuffer().append(jvmFolder).append(File.separator).append("bin").append(File.separator).append("java.exe").toString();
		} // end if ... else
	}

	/*
	 * @see com.ixdaria.obcs.TimedWorker#refresh()
	 */
	public void refresh() {
		showNextBackupTime();
	}

	public void dispatchDueTask() {

		BackupTask backupTask = null;

		// A server-initiated request wins. A task named "Initiate Backup", the name runBackup
		// matches on, is built from the current time. The flag is cleared so later calls do not
		// build it again.
		if (backupSet.isBackupInitiated()) {
			long cTime = System.currentTimeMillis();
			backupTask = new BackupTask(Long.toString(cTime), "Initiate Backup", cTime, -1L, getSetName(), false, false);
			backupSet.setBackupInitiated(false);
		} // end if (backupSet.isBackupInitiated())
		else {
			// A null task from either call means nothing is due and nothing is launched.
			if (firstRun) {
				backupTask = backupSet.getInitialDueTask();
				firstRun = false;
			} // end if
			else {
				backupTask = backupSet.getDueTask();
			}
		} // end if (backupSet.isBackupInitiated()) ... else

		if (backupTask != null) {
			runBackup(backupTask);
		} // end if (backupTask != null)
	}

	public void stop() {
		int counter = 0;
		// Repeats the stop request one second apart while the IPC client is active, for at most 10
		// counted tries. An exception closes the client and is not counted.
		while (ipc.isActive() && counter < 10) {
			try {
				if (DEBUG) {
					System.out.println("bsIpc setStop");
				}
				ipc.setStop("SCHEDULER");
				Thread.sleep(1000);
				++counter;
			} // try
			catch (Exception e) {
				ipc.close();
			} // catch
		} // end while (ipc.isActive() && counter < 10)

		// Then every stopper still registered for a running job is stopped before the base worker
		// stops.
		Iterator itStopper = stoppers.values().iterator();
		while (itStopper.hasNext()) {
			Stopper stopper = (Stopper) itStopper.next();
			stopper.stop();
		}

		super.stop();
	}

	protected String getSetName() {
		// Empty name when no backup set is attached.
		return (backupSet != null ? backupSet.getSetName() : "");
	}

	/**
	 * Launches the job for a task. dispatchDueTask calls it only with a non-null task.
	 */
	protected abstract void runBackup(BackupTask backupTask);

	/**
	 * The new set is used from the next dispatchDueTask call, and the next run time is logged from
	 * it.
	 */
	public void updateBackupSet(BackupSet backupSet) {
		this.backupSet = backupSet;

		showNextBackupTime();
	}

	public BackupSet getBackupSet() {
		return (this.backupSet);
	}

	protected boolean isRunning() {
		return ipc.isActive();
	}

	/**
	 * Prefixes a line from the child's output stream and logs it at info level. A null message or
	 * a null logger logs nothing.
	 */
	protected void echoOutput(String message, LogWriter logger) {
		if (message == null) {
			return;
		} // end if (message == null)
		message = new StringBuffer().append("[OBM.OutputStream] ").append(message).toString();

		if (logger != null) {
			logger.info(message);
		} // end if (logger != null)
	}

	/**
	 * Same as echoOutput for the child's error stream, logged at error level.
	 */
	protected void echoError(String message, LogWriter logger) {
		if (message == null) {
			return;
		} // end if (message == null)

		message = new StringBuffer().append("[OBM.ErrorStream] ").append(message).toString();
		if (logger != null) {
			logger.error(message);
		} // end if (logger != null)
	}

	/**
	 * Returns the task with the earliest time, skipping null entries, or null if there are none.
	 * On a tie, a held DATABASE task is kept, DIFFERENTIAL gives way only to DATABASE, and any
	 * other type is replaced. Example: FILE then DIFFERENTIAL at one time gives DIFFERENTIAL, and
	 * a DATABASE at that time then wins.
	 */
	public static BackupTask findNextBackup(BackupSet bSet) {
		BackupTask nextBackup = null;

		Iterator backupTasks = bSet.getBackupTasks().iterator();
		while (backupTasks.hasNext()) {
			BackupTask bTask = (BackupTask) backupTasks.next();
			if (bTask == null) {
				continue;
			} // end if (bTask == null)

			if (nextBackup == null || nextBackup.time > bTask.time) {
				nextBackup = bTask;
			} // end if (nextBackup == null || nextBackup.time > bTask.time)
			else if (nextBackup.time == bTask.time) {
				if (!"DATABASE".equals(nextBackup.type)) {
					if ("DIFFERENTIAL".equals(nextBackup.type)) {
						if ("DATABASE".equals(bTask.type)) {
							nextBackup = bTask;
						} // end if ("DATABASE".equals(bTask.type))
					} // end if ("DIFFERENTIAL".equals(nextBackup.type))
					else {
						nextBackup = bTask;
					} // end if ("DIFFERENTIAL".equals(nextBackup.type)) ... else
				} // end if (!"DATABASE".equals(nextBackup.type))
			} // end if (nextBackup.time == bTask.time)

		} // end while (backupTasks.hasNext())

		return (nextBackup);
	}

	protected void showNextBackupTime() {

		String fnName = "AbstractBSetScheduler.showNextBackupTime";

		BackupTask nextBackup = AbstractBackupScheduler.findNextBackup(backupSet);
		// A negative task time logs nothing. The delay is split into parts: 5,430,000 ms gives 1
		// hr 30 min 30 sec.
		if (nextBackup != null && nextBackup.time >= 0) {
			long now = System.currentTimeMillis();
			long delay = nextBackup.time - now;
			logInfo(new StringBuffer().append("Next backup will run in ").append(Long.toString(delay / 1000 / 60 / 60)).append(" hr ")
					.append(Long.toString((delay / 1000 / 60) % 60)).append(" min ").append(Long.toString((delay / 1000) % 60)).append(" sec.").toString(), fnName);

		} // end if (nextBackup != null && nextBackup.time >= 0)
	}

	/**
	 * Formats a set as [name (id)], the tag on every line from logInfo and logError.
	 */
	public static String describeBackupSet(BackupSet bSet) {
		return (new StringBuffer().append("[").append(bSet.getName()).append(" (").append(bSet.getId()).append(")]").toString());
	}

	/**
	 * With DebugOptions.enabled, the line also starts with the thread name, its hash code and the
	 * function name. Without a logger nothing is written.
	 */
	protected void logInfo(String message, String functionName) {
		String prefix = "";
		if (DebugOptions.enabled) {
			prefix = new StringBuffer().append(Thread.currentThread().getName()).append("@").append(Thread.currentThread().hashCode()).append(" [")
					.append(functionName).append("] ").toString();
		}

		if (logger != null) {
			logger.info(new StringBuffer().append(prefix).append(describeBackupSet(backupSet)).append(" ").append(message).toString());
		}
	}

	/**
	 * Error-level version of logInfo with the same prefix rules.
	 */
	protected void logError(String message, String fnName) {
		String prefix = "";
		if (DebugOptions.enabled) {
			prefix = new StringBuffer().append(Thread.currentThread().getName()).append("@").append(Thread.currentThread().hashCode()).append(" [").append(fnName)
					.append("] ").toString();
		}

		if (logger != null) {
			logger.error(new StringBuffer().append(prefix).append(describeBackupSet(backupSet)).append(" ").append(message).toString());
		}
	}
}
