/*
 * Abstract scheduler that runs each backup as two child processes, one that spools and one that
 * uploads. The constructor starts a spooling thread and an uploading thread. runBackup filters out
 * repeated requests and gives the same BackupJob to both workers. spoolData and uploadData each
 * build a command line naming the task from getSpoolTask or getUploadTask, then launch it with its
 * output sent to a handler. shutdown sets the stopped flag before waking the waiter and stopping
 * both workers.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public abstract class LotusScheduler extends BaseTaskScheduler
{
	/**
	 * Script path relative to the home directory, used only in the shell-script branches of
	 * spoolData and uploadData.
	 */
	private static final String lotusScriptPath = "bin" + File.separator + "RunLotusBackup.sh";

	/**
	 * Compared with backupState.getCurrentTask() in isOtherBackupRunning; it is static, so every
	 * instance shares it.
	 */
	private static String currentTask = "UPLOAD";

	/**
	 * Set by shutdown; the retry loop in uploadData checks it at the top of each pass.
	 */
	private boolean stopped = false;

	/**
	 * When true, spoolData and uploadData return before launching anything.
	 */
	private boolean paused = false;

	private Spooler spooler = null;

	private Uploader uploader = null;

	private Stopper waiter = null;

	/**
	 * Both worker threads start here, each holding this scheduler and named with the backup set
	 * id.
	 */
	public LotusScheduler(BackupFolder task, Options options, BackupSetEventSource2 lem)
	{
		super(task, options, lem);
		spooler = new Spooler(this);
		uploader = new Uploader(this);
		waiter = new Stopper();

		// Launch spooling manager
		new Thread(spooler, "[Spooling][BSET-ID=" + options.getId() + "]").start();

		// Launch uploading manager
		new Thread(uploader, "[Uploading][BSET-ID=" + options.getId() + "]").start();
	}

	public abstract String getSpoolTask();

	public abstract String getUploadTask();

	/**
	 * stopped is set before wakeUp, so a retry loop that resumes after its sleep sees the flag on
	 * its next pass and returns.
	 */
	public final void shutdown()
	{
		stopped = true;
		waiter.wakeUp();
		spooler.stop();
		uploader.stop();
	}

	/**
	 * Filters repeated requests. Without runFlag, a request is dropped if the last accepted one
	 * was under 300000 ms (five minutes) ago; with runFlag, it is dropped if its endTime equals
	 * the last accepted one. Example: with runFlag false and the last run at 10:00:00, a call at
	 * 10:03 returns, and one at 10:05:01 goes ahead. synchronized keeps the check and both updates
	 * together.
	 */
	protected final synchronized void runBackup(ScheduleRequest sr)
	{
		final String sMN = "DBBSetScheduler.runBackup";
		long lCurrTime = System.currentTimeMillis();
		if (!sr.runFlag)
		{
			if (lCurrTime - lastRunTime < 300000l) return;
		}
		else
		{
			if (sr.endTime == lastEndTime) return;
		}
		lastRunTime = lCurrTime;
		lastEndTime = sr.endTime;

		logInfo("Wake Up ...", sMN);
		if ("Initiate Backup".equals(sr.description)) logInfo("Start run initiate Backup", sMN);
		logInfo("This backup job will run to its completion.", sMN);
		// One job, stamped with the current time and the request start, goes to both workers, so
		// the spool and the upload belong to the same run.
		BackupJob ipb = new BackupJob(this, getTimestamp(), sr.startTime);
		spooler.addJob(ipb);
		uploader.addJob(ipb);
	}

	private void spoolData(String sId, String sTimestamp)
	{
		final String sMN = "DBBSetScheduler.spoolData";
		// The handler is removed in the outer finally, so it is detached on every exit, including
		// the early return when paused.
		SpoolOutputHandler omStd = new SpoolOutputHandler(this);
		ProcessResult pr = new ProcessResult();
		pr.addOutputHandler(omStd);
		try
		{
			if (paused) return;

			// Heap sizes are in megabytes; for example a minimum of 128 gives -Xms128m.
			JvmSettings jvm = Settings.getJvmSettings();
			String sIMX = "-Xms" + jvm.getMinHeapSize() + "m";
			String sIMN = "-Xmx" + jvm.getMaxHeapSize() + "m";

			String sNotesBin = "";

			// Only for this backup set type is sNotesBin built, from the notes path and the home
			// bin directory joined by ':'. If an IOException occurs it is logged, sNotesBin stays
			// empty, and the launch still goes ahead.
			if ("Lotus Domino".equals(backupSet.getType()))
				{
				try
				{
					// Prepare Lotus setting for the spooling process.
					sNotesBin = backupSet.getNotesPath() + ":" + Settings.getHomePath() + File.separator + "bin";

				}
				catch (IOException ioe)
				{
					eventLog.error(ioe.getMessage());
				}
			}
			logInfo("Spooling data ...", sMN);
			try
			{
				File dir = homeDir.getAbsoluteFile();
				// With javaExe set, the shell script runs if AppFlags.useShellScript is on and the
				// type matches; otherwise javaExe is resolved under the home directory. With
				// javaExe null, plain java runs, using either a jar classpath or classPath.
				if (javaExe != null)
				{
					if ((AppFlags.useShellScript == true) && ("Lotus Domino".equals(backupSet.getType())))
					{
						String sExe1 = dir.getAbsolutePath() + File.separator + lotusScriptPath;
						// The script form passes no heap or Java options and no home directory
						// argument.
						String[] cmd = {
										sExe1,
										sNotesBin,
										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										getSpoolTask(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
					else
					{
						String sExe = dir.getAbsolutePath() + File.separator + javaExe;
						String[] cmd = {
										sExe,
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,
										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										classPath,
										                getSpoolTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
				}
				else
				{
					if (AppFlags.useJarClasspath)
					{
						// The jar classpath joins three paths under home with File.pathSeparator,
						// for example /opt/app/<mainJar>:/opt/app/<libPath>:/opt/app/<extJar>
						// where the separator is ':'.
						String[] cmd = {
										"java",
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,
										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										                (dir.getAbsolutePath() + File.separator + mainJar + File.pathSeparator + dir.getAbsolutePath() + File.separator + libPath + File.pathSeparator + dir.getAbsolutePath() + File.separator + extJar),
										                getSpoolTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
					else
					{
						ProcessLauncher.launch(new String[] {
										"java",
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,
										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										classPath,
										                getSpoolTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() }, null, dir, pr);
					}
				}
			}
			catch (InterruptedException e)
			{
				// ignore
			}
			catch (Exception e)
			{
				// A launch failure is only logged; the message in finally is logged on success,
				// interruption and failure alike.
				logError("Error spooling data. Reason='" + e.getMessage() + "'", sMN);
			}
			finally
			{
				logInfo("Finsihed spooling data", sMN);
			}
		}
		finally
		{
			pr.removeOutputHandler(omStd);
		}

	}

	/**
	 * Works like spoolData, but first waits as long as another backup holds the upload task,
	 * sleeping 30 seconds (30000 ms) between checks.
	 */
	private void uploadData(String sId, String sTimestamp)
	{
		final String sMN = "DBBSetScheduler.uploadData";
		UploadOutputHandler omStd = new UploadOutputHandler(this);
		ProcessResult pr = new ProcessResult();
		pr.addOutputHandler(omStd);
		try
		{
			if (paused) return;
			int iDelay = 30;
			while (true)
			{
				// Checked before each check for another running backup, so after shutdown the next
				// pass returns without launching.
				if (stopped) return;
				if (isOtherBackupRunning())
				{
					logInfo("Another backup is in progress. Uploading is deferred. Retry in " + Long.toString(iDelay) + " sec", sMN);
					waiter.sleep(1000 * iDelay);
				}
				else
					break;
			}
			// From here on the command building matches spoolData, except that getUploadTask names
			// the task.
			JvmSettings jvm = Settings.getJvmSettings();
			String sIMX = "-Xms" + jvm.getMinHeapSize() + "m";
			String sIMN = "-Xmx" + jvm.getMaxHeapSize() + "m";

			String sNotesBin = "";

			if ("Lotus Domino".equals(backupSet.getType()))
				{
				try
				{
					// Prepare Lotus setting for the uploading process.
					sNotesBin = backupSet.getNotesPath() + ":" + Settings.getHomePath() + File.separator + "bin";
				}
				catch (IOException ioe)
				{
					eventLog.error(ioe.getMessage());
				}
			}

			logInfo("Uploading data ...", sMN);
			try
			{
				File dir = homeDir.getAbsoluteFile();
				if (javaExe != null)
				{
					if ((AppFlags.useShellScript == true) && ("Lotus Domino".equals(backupSet.getType())))
					{
						String sExe1 = dir.getAbsolutePath() + File.separator + lotusScriptPath;
						String[] cmd = {
										sExe1,
										sNotesBin,

										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										getUploadTask(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
					else
					{
						String sExe = dir.getAbsolutePath() + File.separator + javaExe;
						String[] cmd = {
										sExe,
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,
										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										classPath,
										                getUploadTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
				}
				else
				{
					if (AppFlags.useJarClasspath)
					{
						String[] cmd = {
										"java",
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,

										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										                (dir.getAbsolutePath() + File.separator + mainJar + File.pathSeparator + dir.getAbsolutePath() + File.separator + libPath + File.pathSeparator + dir.getAbsolutePath() + File.separator + extJar),
										                getUploadTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() };
						ProcessLauncher.launch(cmd, null, dir, pr);
					}
					else
					{
						ProcessLauncher.launch(new String[] {
										"java",
										sIMX,
										sIMN,
										javaOpt,
										extraJavaOpt,

										"-Dcom.ixdaria.obcs.sch.scheduler=true",
										"-cp",
										classPath,
										                getUploadTask(),
										dir.getAbsolutePath(),
										backupSet.getId(),
										sId,
										sTimestamp,
										configFile.getAbsolutePath() }, null, dir, pr);
					}
				}
			}
			catch (InterruptedException e)
			{
				// ignore
			}
			catch (Exception e)
			{
				logError("[DBBackupSetScheduler.uploadData] Error uploading data. Reason = '" + e.getMessage() + "'.", sMN);
			}
			finally
			{
				logInfo("Finished uploading data", sMN);
			}
		}
		finally
		{
			pr.removeOutputHandler(omStd);
		}
	}

	/**
	 * Formats local time as year-month-day-hour-minute-second, padding every field after the year
	 * to two digits. Calendar.MONTH counts from zero, hence the +1: index 2 becomes 03, and hour 9
	 * becomes 09.
	 */
	protected static final String getTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		int iY = cal.get(Calendar.YEAR);
		int iM = cal.get(Calendar.MONTH) + 1;
		int iD = cal.get(Calendar.DAY_OF_MONTH);
		int iH = cal.get(Calendar.HOUR_OF_DAY);
		int iMI = cal.get(Calendar.MINUTE);
		int iS = cal.get(Calendar.SECOND);
		return Integer.toString(iY) + "-" + (iM < 10 ? "0" : "") + Integer.toString(iM) + "-" + (iD < 10 ? "0" : "") + Integer.toString(iD) + "-" + (iH < 10 ? "0" : "") + Integer.toString(iH) + "-" + (iMI < 10 ? "0" : "") + Integer.toString(iMI) + "-" + (iS < 10 ? "0" : "") + Integer.toString(iS);
	}

	/**
	 * True only when backupState reports running and its current task equals currentTask. An
	 * exception while reading the task is swallowed and counts as no match.
	 */
	protected final boolean isOtherBackupRunning()
	{
		boolean b = false;
		try
		{
			b = currentTask.equals(backupState.getCurrentTask());
		}
		catch (Exception e)
		{
		}
		// isRunning is evaluated outside the try, so exceptions it throws reach the caller.
		return backupState.isRunning() && b;
	}
}
