package com.ixdaria.obcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import com.ixdaria.backup.PlatformFlags;

/**
 * Runs each backup in two stages on their own threads: a spool process, then an upload process. An
 * instruction is handed through both controller queues.
 */
public abstract class DBBSetScheduler extends BSetScheduler
{
	private final static String lotusScriptPath = "bin" + File.separator + "RunLotusBackup.sh";
	/**
	 * Matched against runStatus.getStage() in canUpload().
	 */
	private static String uploadType = "UPLOAD";

	private boolean stopped;
	private boolean disabled;

	private SpoolController spooler;
	private UploadController uploader;

	/**
	 * stop() releases this so the upload retry wait ends early.
	 */
	private com.ixdaria.obc.Sleeper waiter;

	public DBBSetScheduler(ProjectInfo projectInfo, BackupSetInfo sInfo, SchedulerOptions options)
	{
		super(projectInfo, sInfo, options);
		stopped = false;
		disabled = false;
		// Both worker threads start as soon as the scheduler is built.
		spooler = new SpoolController(this);
		uploader = new UploadController(this);
		waiter = new com.ixdaria.obc.Sleeper();

		(new Thread(spooler, "[Spooling][BSET-ID=" + sInfo.getId() + "]")).start();
		(new Thread(uploader, "[Uploading][BSET-ID=" + sInfo.getId() + "]")).start();
	}

	public abstract String getSpoolClassName();

	public abstract String getUploadClassName();

	public void stop()
	{
		// Set before the releases so a woken upload loop already sees stopped and returns.
		stopped = true;
		waiter.release();
		spooler.stop();
		uploader.stop();
	}

	protected synchronized void runBackup(com.ixdaria.obcs.ScheduleEvent se)
	{
		String loc = "DBBSetScheduler.runBackup";
		long currTime = System.currentTimeMillis();

		// Same throttle as BasicBSetScheduler. Here, though, the run is recorded before the skip
		// checks, so a skipped event still counts as the last run.
		if (!se.priority)
		{ if ((currTime - lastRunTime) < 5 * 60 * 1000) return; }
		else
		{ if (se.scheduleId == lastScheduleId) return; }

		lastRunTime = currTime;
		lastScheduleId = se.scheduleId;

		// Only an exact "<Reply><OK/></Reply>" reply ends the call here. Any other reply or error
		// is logged, and the event falls through to the checks below.
		if (isOtherBackupRunning() && se.skipIfRunning)
		{
			logInfo("Another backup job is still running. Backup skipped.", loc);

			// Once stopped, the skip is not reported and nothing is queued.
			if (stopped)
			{ return; }

			// Log skip backup to server
			try
			{
				UserConfig auth = projectInfo.getUserConfig();
				String loginName = auth.getLoginName();
				String encPswd = auth.getPassword();

				ServerRequest logSkippedReq = new SkipBackupLogRequest(loginName, encPswd, backupSet.getId(), projectInfo);
				InputStream in = new com.ixdaria.backup.TolerantGzipInputStream(logSkippedReq.getResponseStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String res = reader.readLine();
				in.close();

				if (!"<Reply><OK/></Reply>".equals(res))
				{ throw new Exception(res); }

				return;
			}
			catch (Exception e)
			{
				logInfo("Unable to log skip backup to server. Error=" + e.getMessage(), loc);
			}
		}

		// Check if another job is running if the current job is server initiated
		if ("Initiate Backup".equals(se.action))
		{
			// Server-initiated backups are skipped while another backup runs, whatever
			// skipIfRunning says.
			if (isOtherBackupRunning())
			{
				if (!initiatedSkipLogged)
				{
					logInfo("Backup is still running. Initiated backup skipped.", loc);
					initiatedSkipLogged = true;
				}

				return;
			}
			else
			{ initiatedSkipLogged = false; }

			logInfo("Wake Up ...", loc);

			logInfo("Start running server initiated backup.", loc);
		}
		else
		{ logInfo("Wake Up ...", loc); }

		logInfo("This backup job will run to its completion.", loc);

		// Spool and upload both receive this same timestamp.
		String timestamp = getTimestamp();
		SpoolInstruction spoolInstr = new SpoolInstruction(this, se.action, timestamp, se.destination); //action, destination
		// The same instruction goes to both queues. The uploader waits on its completion, so an
		// upload never starts before its spool stage ends.
		spooler.addSpoolInstruction(spoolInstr);
		uploader.addUploadInstruction(spoolInstr);
	}

	/**
	 * Runs on the spool thread. Interruption ends it quietly and other errors are logged. The
	 * listener is removed on every path, including the disabled return.
	 */
	private void spoolData(String timestamp, String agent)
	{
		String loc = "DBBSetScheduler.spoolData";

		DBBSetSpoolListener dbp = new DBBSetSpoolListener(this);
		ProcessMonitor p = new ProcessMonitor();
		p.addListener(dbp);

		try
		{
			if (disabled) return;

			JavaSetting javaSetting = projectInfo.getJavaSetting();
			String xms = ("-Xms" + javaSetting.getMinHeapSize() + "m");
			String xmx = ("-Xmx" + javaSetting.getMaxHeapSize() + "m");

			String libPath = null;
			String script = null;
			String lotusInstallPath = "";

			if ("Lotus Domino".equals(backupSet.getType()))
			{
				try
				{
					// Colon-joined program path and appPath/bin. On IOException the error is logged
					// and the script launch, which needs it, is skipped.
					lotusInstallPath = backupSet.getProgramPath() + ":" + projectInfo.getAppPath() + File.separator + "bin";
				}
				catch (IOException ioex)
				{
					logError(ioex.getMessage(), loc);
					if (scriptName != null && PlatformFlags.isUnix)
						return;
				}
			}

			logInfo("Spooling data ...", loc);

			try
			{
				File appPath = appDir.getAbsoluteFile();

				if (scriptName != null)
				{
					if (PlatformFlags.isUnix && "Lotus Domino".equals(backupSet.getType()))
					{
						script = appPath.getAbsolutePath() + File.separator + lotusScriptPath;

						// The Lotus script gets no heap, class path or appPath arguments, unlike
						// the other branches.
						String[] cmd = new String[] { script, lotusInstallPath, "-Dcom.ixdaria.obcs.sch.scheduler=true", getSpoolClassName(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
						ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
					}
					else
					{
						script = appPath.getAbsolutePath() + File.separator + scriptName;
						String[] cmd = new String[] { script, xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, getSpoolClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
						ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
					}
				}
				else if (PlatformFlags.isNetWare)
				{
					String exe = "java";
					String baseDir = appPath.getAbsolutePath();
					String cp = baseDir + File.separator + coreJar + File.pathSeparator;
					cp += baseDir + File.separator + libJar + File.pathSeparator;
					cp += baseDir + File.separator + extraJar;

					String[] cmd = new String[] { exe, xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", cp, getSpoolClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
					ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
				}
				else
				{
					String[] cmd = new String[] { "java", xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, getSpoolClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
					ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
				}
			}
			catch (InterruptedException irex)
			{
			}
			catch (Exception ex)
			{
				logError("Error spooling data. Reason='" + ex.getMessage() + "'", loc);
			}
			finally
			{
				logInfo("Finished spooling data", loc);
			}
		}
		finally
		{
			p.removeListener(dbp);
		}
	}

	private void uploadData(String timestamp, String agent)
	{
		String loc = "DBBSetScheduler.uploadData";
		DBBSetUploadListener dbp = new DBBSetUploadListener(this);
		ProcessMonitor p = new ProcessMonitor();
		p.addListener(dbp);

		try
		{
			if (disabled)
			{ return; }

			// Retries every 30 seconds until canUpload() holds. stop() releases the waiter so the
			// loop exits without waiting out the 30 seconds.
			while (true)
			{
				if (stopped)
				{ return; }

				if (!canUpload())
				{ break; }

				logInfo("Another backup is in progress. Uploading is deferred. Retry in " + Long.toString(30) + " sec", loc);
				waiter.await(30 * 1000);
			}

			JavaSetting javaSetting = projectInfo.getJavaSetting();
			String xms = ("-Xms" + javaSetting.getMinHeapSize() + "m");
			String xmx = ("-Xmx" + javaSetting.getMaxHeapSize() + "m");

			String libPath = null;
			String script = null;
			String lotusInstallPath = "";

			if ("Lotus Domino".equals(backupSet.getType()))
			{
				try
				{
					lotusInstallPath = backupSet.getProgramPath() + ":" + projectInfo.getAppPath() + File.separator + "bin";
				}
				catch (IOException ioex)
				{
					logError(ioex.getMessage(), loc);
					if (scriptName != null && PlatformFlags.isUnix)
						return;
				}
			}

			logInfo("Uploading data ...", loc);

			try
			{
				File appPath = appDir.getAbsoluteFile();

				if (scriptName != null)
				{
					if (PlatformFlags.isUnix && "Lotus Domino".equals(backupSet.getType()))
					{
						script = appPath.getAbsolutePath() + File.separator + lotusScriptPath;

						String[] cmd = new String[] { script, lotusInstallPath, "-Dcom.ixdaria.obcs.sch.scheduler=true", getUploadClassName(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
						ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
					}
					else
					{
						script = appPath.getAbsolutePath() + File.separator + scriptName;
						String[] cmd = new String[] { script, xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, getUploadClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
						ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
					}
				}
				else if (PlatformFlags.isNetWare)
				{
					String exe = "java";
					String baseDir = appPath.getAbsolutePath();
					String cp = baseDir + File.separator + coreJar + File.pathSeparator;
					cp += baseDir + File.separator + libJar + File.pathSeparator;
					cp += baseDir + File.separator + extraJar;

					String[] cmd = new String[] { exe, xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", cp, getUploadClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
					ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
				}
				else
				{
					String[] cmd = new String[] { "java", xms, xmx, extraVmArg, commonVmArg, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classPath, getUploadClassName(), appPath.getAbsolutePath(), backupSet.getId(), timestamp, agent, settingsFile.getAbsolutePath() };
					ProcessLauncher.runInterruptibly(cmd, null, appPath, p);
				}
			}
			catch (InterruptedException irex)
			{
			}
			catch (Exception ex)
			{
				logError("[DBBackupSetScheduler.uploadData] Error uploading data. Reason = '" + ex.getMessage() + "'.", loc);
			}
			finally
			{
				logInfo("Finished uploading data", loc);
			}
		}
		finally
		{
			p.removeListener(dbp);
		}
	}

	/**
	 * Local time, zero-padded, as year-MM-dd-HH-mm-ss. Calendar months are zero-based, so a MONTH
	 * of 2 is written as "03".
	 */
	protected static String getTimestamp()
	{
		Calendar d = Calendar.getInstance();

		int year = d.get(Calendar.YEAR);
		int month = (d.get(Calendar.MONTH) + 1);
		int day = d.get(Calendar.DAY_OF_MONTH);
		int hour = d.get(Calendar.HOUR_OF_DAY);
		int min = d.get(Calendar.MINUTE);
		int sec = d.get(Calendar.SECOND);

		StringBuffer timestamp = new StringBuffer();
		timestamp.append(Integer.toString(year)).append("-").append((month < 10) ? "0" : "").append(Integer.toString(month)).append("-").append((day < 10) ? "0" : "").append(Integer.toString(day))
				.append("-").append((hour < 10) ? "0" : "").append(Integer.toString(hour)).append("-").append((min < 10) ? "0" : "").append(Integer.toString(min)).append("-").append((sec < 10) ? "0" : "")
				.append(Integer.toString(sec));

		return timestamp.toString();
	}

	/**
	 * True only when the base check holds and the run stage is "UPLOAD". Any exception reading the
	 * stage counts as false.
	 */
	protected boolean canUpload()
	{
		boolean canUp = false;

		try
		{
			canUp = uploadType.equals(runStatus.getStage());
		}
		catch (Exception ex)
		{
		}

		return super.canUpload() && canUp;
	}

	/**
	 * Uses the base check alone, without the stage condition in canUpload().
	 */
	protected boolean isOtherBackupRunning()
	{
		return super.canUpload();
	}

	/**
	 * These static helpers give the controllers access to private state and methods.
	 */
	static boolean isDisabled(DBBSetScheduler sched)
	{
		return sched.disabled;
	}

	static boolean isStopped(DBBSetScheduler sched)
	{
		return sched.stopped;
	}

	static void spoolDataFor(DBBSetScheduler sched, String timestamp, String agent)
	{
		sched.spoolData(timestamp, agent);
	}

	static void uploadDataFor(DBBSetScheduler sched, String timestamp, String agent)
	{
		sched.uploadData(timestamp, agent);
	}
}
