/*
 * Launches one backup run per schedule event as a separate process. Each runBackup call drops
 * repeated events, may arm a timeout keyed by the listener's toString in hmStopper, then builds a
 * platform-specific command line and hands it to ProcessLauncher with a BasicBSetSchedulerListener
 * attached. The listener's onFinished releases the timeout sleeper when the process ends, and a
 * launch failure releases it in the catch block. isBackupRunning chooses its check by backup set
 * type.
 */
package com.ixdaria.obcs;

import java.io.File;
import com.ixdaria.backup.PlatformFlags;

public class BasicBSetScheduler extends BSetScheduler
{
	/**
	 * Yields "RunBackupSet", the main class each java command runs after the classpath argument.
	 */
	private static final String runBackupSetClass = "runBackupSet".replace('r', 'R');

	public BasicBSetScheduler(ProjectInfo pi, BackupSetInfo si, SchedulerOptions o)
	{
		super(pi, si, o);
	}

	/**
	 * Synchronized so two events cannot both pass the repeat checks before lastRunTime and
	 * lastScheduleId are updated.
	 */
	protected synchronized void runBackup(com.ixdaria.obcs.ScheduleEvent se)
	{
		long currTime = System.currentTimeMillis();

		// A non-priority event within 300000 ms (five minutes) of the last run is dropped; a
		// priority event ignores that window but is dropped if it repeats the last schedule id.
		if (!se.priority)
		{ if ((currTime - lastRunTime) < 5 * 60 * 1000) return; }
		else
		{ if (se.scheduleId == lastScheduleId) return; }

		// Check if another job is running if the current job is server initiated
		if ("Initiate Backup".equals(se.action))
		{
			// While a backup runs, server-initiated events are skipped; initiatedSkipLogged logs
			// the skip once per stretch of skips and is reset when a run goes ahead.
			if (isBackupRunning())
			{
				if (!initiatedSkipLogged)
				{
					logInfo("Backup is still running. Initiated backup skipped.", "BasicBSetScheduler.runBackup");
					initiatedSkipLogged = true;
				}

				return;
			}
			else
			{ initiatedSkipLogged = false; }

			logInfo("Wake Up ...", "BasicBSetScheduler.runBackup");

			logInfo("Start running server initiated backup.", "BasicBSetScheduler.runBackup");
		}
		else
		{ logInfo("Wake Up ...", "BasicBSetScheduler.runBackup"); }

		long hours = 0, mins = 0, secs = 0;
		// Milliseconds left until the event's stop time; zero or less means the stop time has
		// passed.
		long mSecs = se.stopTime - currTime;

		final ProcessMonitor p = new ProcessMonitor();
		BasicBSetSchedulerListener l = new BasicBSetSchedulerListener(this);
		p.addListener(l);

		// No timeout is armed for priority events or a past stop time, so those jobs run until
		// they end.
		if (se.priority || mSecs <= 0)
		{
			logInfo("This backup job will run to its completion.", "BasicBSetScheduler.runBackup");
		}
		else
		{
			final com.ixdaria.obc.Sleeper complete = new com.ixdaria.obc.Sleeper();
			(new BackupTimeoutThread(this, mSecs, complete)).start();
			// Stored under the listener's toString so onFinished, or the catch below, can find and
			// release the same sleeper the timeout thread holds.
			hmStopper.put(l.toString(), complete);

			if (debug)
			{ System.out.println("hmStopper put " + l.toString()); }

			// Example: mSecs = 5430000 gives 5430 s, so 1 hr, 90 % 60 = 30 min, 5430 % 60 = 30
			// sec.
			hours = (mSecs / 1000) / 60 / 60;
			mins = ((mSecs / 1000) / 60) % 60;
			secs = (mSecs / 1000) % 60;

			logInfo("This backup job will be interrupted if it still runs after " + Long.toString(hours) + " hr " + Long.toString(mins) + " min " + Long.toString(secs) + " sec", "BasicBSetScheduler.runBackup");
		}

		// Recorded before launching, so a failed launch still counts for the five-minute window
		// and the repeat check.
		lastRunTime = currTime;
		lastScheduleId = se.scheduleId;

		logInfo("Start running backup", "BasicBSetScheduler.runBackup");

		try
		{
			JavaSetting javaSetting = projectInfo.getJavaSetting();
			String xms = ("-Xms" + javaSetting.getMinHeapSize() + "m");
			String xmx = ("-Xmx" + javaSetting.getMaxHeapSize() + "m");
			// Agent stays "FILE" unless the event names a non-empty destination.
			String agent = "FILE";
			File appPath = appDir.getAbsoluteFile();

			if (se.destination != null && !"".equals(se.destination))
			{ agent = se.destination; }

			if (scriptName != null)
			{
				// Windows MAPI mail sets run a batch file from the bin folder with only the set
				// id, settings path and scheduler flag, and no heap or classpath arguments.
				if (PlatformFlags.isWindows && "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					String[] cmd = new String[] { "RunMailBackup.bat", backupSet.getId(), settingsFile.getAbsolutePath(), "\"-Dcom.ixdaria.obcs.sch.scheduler=true\"" };
					java.io.File batPath = new java.io.File(appPath, "bin");

					ProcessLauncher.run(cmd, null, batPath, p, false);
				}
				else
				{
					String script = (appPath.getAbsolutePath() + File.separator + scriptName);

					String[] cmd = new String[] { script, xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, runBackupSetClass, appPath.getAbsolutePath(), backupSet.getId(), agent, settingsFile.getAbsolutePath() };

					ProcessLauncher.run(cmd, null, appPath, p, false);
				}
			}
			else if (PlatformFlags.isNetWare)
			{
				String exe = "java";
				String baseDir = appPath.getAbsolutePath();
				// Classpath joins the three jars under the app directory with the platform path
				// separator.
				String cp = baseDir + File.separator + coreJar + File.pathSeparator;
				cp += baseDir + File.separator + libJar + File.pathSeparator;
				cp += baseDir + File.separator + extraJar;

				String[] cmd = null;

				// useSmallHeap caps the heap at 384 MB; otherwise 512 MB plus -vm with 268435456
				// (256 * 1024 * 1024).
				if (useSmallHeap)
				{ cmd = new String[] { exe, "-mx384m", commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", cp, runBackupSetClass, appPath.getAbsolutePath(), backupSet.getId(), agent, settingsFile.getAbsolutePath() }; }
				else
				{
					cmd = new String[] { exe, "-mx512m", "-vm" + Long.toString(256 * 1024 * 1024), commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", cp, runBackupSetClass, appPath.getAbsolutePath(), backupSet.getId(), agent, settingsFile.getAbsolutePath() };
				}

				ProcessLauncher.run(cmd, null, appPath, p, false);
			}
			else
			{
				String[] cmd = new String[] { "java", xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, runBackupSetClass, appPath.getAbsolutePath(), backupSet.getId(), agent, settingsFile.getAbsolutePath() };

				ProcessLauncher.run(cmd, null, appPath, p, false);
			}
		}
		catch (Exception e)
		{
			logError("Error running backup set Reason = '" + e.getMessage() + "'.", "BasicBSetScheduler.runBackup");

			// No job runs, so its timeout thread is released as onFinished would.
			com.ixdaria.obc.Sleeper complete = (com.ixdaria.obc.Sleeper) hmStopper.get(l.toString());
			if (complete != null)
			{ complete.release(); }
		}
	}

	protected boolean isBackupRunning()
	{
		boolean ret = false;

		// System backup types ask a SystemBackupChecker; every other type uses the result of
		// canUpload.
		if ("Microsoft Windows System Backup".equals(backupSet.getType())
				|| "System State".equals(backupSet.getType()))
		{ ret = isSystemBackupRunning(); }
		else
		{ ret = canUpload(); }

		return ret;
	}

	private boolean isSystemBackupRunning()
	{
		SystemBackupChecker w = new SystemBackupChecker(projectInfo, "", logger);
		return w.isRunning();
	}
}
