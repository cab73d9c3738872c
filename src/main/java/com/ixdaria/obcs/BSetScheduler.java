package com.ixdaria.obcs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Scheduler of one backup set: once a minute it runs the schedule that came due since the last
 * check. Subclasses decide how a due run is launched.
 */
public abstract class BSetScheduler extends TimedWorker
{
	protected static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.GenericScheduler.debug"));

	/** Relative to the application folder, e.g. "bin/:bin/obc.jar:bin/obc-lib.jar". */
	protected static final String coreJar = "bin" + File.separator + "obc.jar";
	protected static final String libJar = "bin" + File.separator + "obc-lib.jar";
	protected static final String extraJar = "bin" + File.separator;
	protected static final String classPath = extraJar + File.pathSeparator + coreJar + File.pathSeparator + libJar;
	protected static final String extraVmArg = "-Xrs";
	protected static final String commonVmArg = "-Djava.library.path=bin" + File.pathSeparator + "lib";

	protected ProjectInfo projectInfo;
	protected BackupSetInfo backupSet;
	protected LogWriter logger;
	protected File appDir;
	/** The user's settings folder, passed to the child processes. */
	protected File settingsFile;
	protected String scriptName;
	protected boolean useSmallHeap;
	protected RunStatus runStatus;

	protected long lastRunTime = 0;
	protected long lastScheduleId = 0;
	protected boolean initiatedSkipLogged = false;

	/** The Signal of each job with a deadline, keyed by its listener's toString. */
	protected HashMap hmStopper = new HashMap();

	private long lastCheckTime = System.currentTimeMillis();

	public BSetScheduler(ProjectInfo projectInfo, BackupSetInfo sInfo, SchedulerOptions options)
	{
		super(60000L);
		this.projectInfo = projectInfo;
		this.backupSet = sInfo;
		this.logger = options.getLogger();
		this.scriptName = options.getScriptName();
		this.useSmallHeap = options.isUseSmallHeap();
		appDir = projectInfo.getAppDir();
		settingsFile = projectInfo.getHomeDir();
		runStatus = new RunStatus(new File(settingsFile, "ipc" + File.separator + "BackupSet" + File.separator + sInfo.getId()));
	}

	protected abstract void runBackup(ScheduleEvent se);

	/**
	 * Runs the earliest schedule start that fell between the last check and now.
	 */
	public void dispatchDueTask()
	{
		long now = System.currentTimeMillis();
		ScheduleEvent se = backupSet.getDueEvent(lastCheckTime, now);
		lastCheckTime = now;

		if (se != null)
		{ runBackup(se); }
	}

	public void updateBackupSet(BackupSetInfo sInfo)
	{ backupSet = sInfo; }

	public BackupSetInfo getBackupSet()
	{ return backupSet; }

	/**
	 * Asks a running job of this set to stop and ends the countdowns of the jobs with a deadline.
	 */
	public void stop()
	{
		try
		{
			if (runStatus.isRunning())
			{ runStatus.setStop("SCHEDULER"); }
		}
		catch (IOException e)
		{ logError("Unable to stop backup. Reason='" + e.getMessage() + "'", "BSetScheduler.stop"); }

		synchronized (hmStopper)
		{
			for (Iterator it = hmStopper.values().iterator(); it.hasNext();)
			{ ((com.ixdaria.obc.Sleeper) it.next()).release(); }
		}
	}

	/**
	 * Stops the set's jobs as stop() does (a subclass may override it), then the minute checks.
	 */
	public void terminate()
	{
		stop();
		super.stop();
	}

	/**
	 * True while a job of this set is running.
	 */
	protected boolean canUpload()
	{ return runStatus.isRunning(); }

	void logInfo(String msg, String loc)
	{ logInfo(prefix(loc) + msg, logger); }

	void logError(String msg, String loc)
	{ logError(prefix(loc) + msg, logger); }

	/**
	 * Writes "[name (id)] msg" to l; nothing when l is null.
	 */
	void logInfo(String msg, LogWriter l)
	{
		if (l != null)
		{ l.info("[" + backupSet.getName() + " (" + backupSet.getId() + ")] " + msg); }
	}

	void logError(String msg, LogWriter l)
	{
		if (l != null)
		{ l.error("[" + backupSet.getName() + " (" + backupSet.getId() + ")] " + msg); }
	}

	private String prefix(String loc)
	{
		if (!DebugOptions.enabled)
		{ return ""; }

		return Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode() + " [" + loc + "] ";
	}
}
