/*
 * `setupShadowCopy` creates the upload task, logs the spool start, runs the wbadmin IPC thread
 * around a synchronous `SystemStateBackupJob` and turns a leftover "SpoolFailed" marker into an
 * `InterruptedIOException`. A single `BackupSetMatcher`, built from the set's temp path and a
 * start time parsed from `backupMode`, is shared by that job, each `SystemTransport` worker and
 * the temp-file cleanup in `onStart` and `onFinish`. `onPrepare` refuses to run without a license,
 * or with Windows System Backup switched off for that set type. Start and end of the run are
 * reported to the server the same way as other roll-forward tasks.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.WbadminIpcThread;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.StartBackupRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Date;

/**
 * Roll-forward backup of a Windows system image or system state, spooled locally by
 * SystemStateBackupJob while the wbadmin IPC thread runs, then uploaded by BackupSetChangeFile.
 */
public class SystemBackupCmd extends RollForwardBackupTask
{
	/**
	 * Created in the constructor, started and shut down in `setupShadowCopy`, and also passed to
	 * `deleteTempFile` in `shouldSkipRun`.
	 */
	private WbadminIpcThread wbadminIpcThread;
	private BackupSetMatcher backupSetMatcher = null;
	private long startTime;

	/**
	 * Constructor for system backup
	 *
	 * @param context BackupContext
	 * @param backupSetID Backup set ID,
	 * @param backupMode Backup mode
	 * @param backupType Backup type
	 * @param event BackupSetEvent
	 * @param backupMethod Backup method
	 */
	public SystemBackupCmd(BackupContext context, String backupSetID, String backupMode, String backupType,
			BackupSetEvent event, String backupMethod)
																								throws BackupException2, IOException
	{
		super(context, backupSetID, backupMode, backupType, event, backupMethod);

		Date lDate = DateFormatter.parse(backupMode, "yyyy-MM-dd-HH-mm-ss");
		// `backupMode` is read as a `yyyy-MM-dd-HH-mm-ss` stamp; if it does not parse, the current
		// time is used.
		startTime = (lDate == null ? System.currentTimeMillis() : lDate.getTime());

		runInfo = new BackupDestination();
		// Unlike `HyperVBackupCmd`, the temp path is the set's temp directory itself, with no
		// set-ID subfolder.
		tempPath = backupSet.getTempPath();

		backupSetMatcher = new BackupSetMatcher(context, tempPath, startTime, backupSet);
		wbadminIpcThread = new WbadminIpcThread(context, getSchedulerLabel(), event);
	}

	/**
	 * Sets the message telling that the backup set is blocked by another running backup,
	 * then removes the "error" and "warning" files.
	 *
	 * @param tag Text holding the tag of the blocking backup in square brackets.
	 */
	protected void onSkip(final String tag)
	{
		String lTag = null;
		if ("".equals(tag))
		{
			stopMessageKey = "Another backup is still running.";
		}

		// The search for "[" starts at index 1, skipping a leading bracket: "[Set][Job7]" gives
		// start 5, end 10 and tag "Job7", while "[Job7]" finds no second "[" and gives "UNKNOWN".
		final int lStart = tag.indexOf("[", 1);
		final int lEnd = tag.lastIndexOf("]");
		lTag = (lStart == -1 ? "UNKNOWN" :
				(lEnd == -1 ? "UNKNOWN" :
				(lStart >= lEnd ? "UNKNOWN" : tag.substring(lStart + 1, lEnd))));
		// For an empty tag the fixed text set above is kept as the stop message.
		if (!"".equals(tag))
			stopMessageKey = resource.getMessage("BS_BLOCKED_BY_ANOTHER", lTag);

		final File lErrorFile = new File(backupSetDir, "error");
		final File lWarningFile = new File(backupSetDir, "warning");

		if (lWarningFile.exists())
		{
			lWarningFile.delete();

			if (backupSetDir.exists())
			{
				// After each marker file is deleted, the set folder is removed if nothing else is
				// left in it.
				FileOps.deleteIfEmpty(backupSetDir);
			}
		}

		if (lErrorFile.exists())
		{
			lErrorFile.delete();

			if (backupSetDir.exists())
			{
				FileOps.deleteIfEmpty(backupSetDir);
			}
		}
	}

	protected void onStart()
	{
		// Clears temp files left by earlier runs before this one spools new data.
		if (backupSetMatcher != null)
			backupSetMatcher.deleteTempFiles(backupSet, event);
	}

	protected void onFinish()
	{
		// Temp files are removed at the end only when the set asks for it.
		if (backupSet.isRemoveTempFiles() && backupSetMatcher != null)
		{
			final String message = resource.getMessage("BS_DELETE_TEMP_FILE");
			final LogBackupEvent log = new LogBackupEvent();
			log.message = message;
			log.path = tempPath;
			log.code = -1;

			event.fireLogBackupEvent(log);
			event.fireLogLocalInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, backupSet.getTempPath()));
			event.fireLogInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, backupSet.getTempPath()));
			event.fireLogServerInfoEvent(resource.getMessage("BS_GENERAL_MSG", message, backupSet.getTempPath()));
			backupSetMatcher.deleteTempFiles(backupSet, event);
		}
	}

	/**
	 * Creates a RequestGenerator as the file backup task, and assigns it to fileBackupTask.
	 *
	 * @see RequestGenerator
	 */
	protected void createFileBackupTask()
	{
		fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	}

	/**
	 * Creates a BackupSetChangeFile as the upload task, and assigns it to uploadTask.
	 *
	 * @param backupAll Not used by this task
	 *
	 * @see BackupSetChangeFile
	 */
	protected void createUploadTask(boolean backupAll)
	{
		// Requires createFileBackupTask to have run first, since fileBackupTask is handed on.
		uploadTask = new BackupSetChangeFile(context, backupSet, remoteFileTree, event, false, fileBackupTask);
	}

	/**
	 * Log the start of backup to server.
	 */
	protected void sendStartRequest()
	{
		// A cancelled run sends nothing; otherwise the first reply line must equal the OK reply
		// exactly, and any failure becomes an interruption event instead of an exception.
		if (cancelled) return;

		try
		{
			ClientCredentials cc = context.getCredentials();
			String clientID = cc.getLoginName();
			String clientPwd = cc.getPassword();

			StartBackupRequest start = new StartBackupRequest(clientID, clientPwd, backupSet.getID(), sessionName,
					getRpcMode(), runInfo.getDestinationID(), context);
			InputStream in = start.send();

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				try
				{
					String s = reader.readLine();
					if (!"<Reply><OK/></Reply>".equals(s))
					{
						throw new Exception(s);
					}
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			String error = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(error);
		}
	}

	/**
	 * Log the completion of backup to server.
	 */
	protected void logEndBackup()
	{
		BackupSetSettings settings = context.getSettings();
		String clientID = settings.getLoginName();
		String clientPwd = settings.getPassword();
		String setID = backupSet.getID();

		try
		{
			(new EndBackup.MSSvr08(clientID, clientPwd, setID, sessionName, runInfo.getDestinationID(),
					stopMessageKey, context)).log(event);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			// Only reached when the end log call succeeds; the local end event below fires either
			// way.
			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		event.fireLogEndLocalEvent(stopMessageKey);
	}

	/**
	 * Generates the backup image before the backup starts.
	 *
	 * @throws InterruptedIOException if the backup image could not be generated
	 */
	protected void setupShadowCopy()
																	throws InterruptedIOException
	{
		// Unlike the Hyper-V task, the upload task is created here without checking the run type.
		createUploadTask(backupSet.isRemoteBackupAll());
		String message = resource.getMessage("BS_MSWIN_SYSTEM_BACKUP_START_SPOOL");
		LogBackupEvent log = new LogBackupEvent();
		log.message = message;
		log.path = "";
		log.code = -1;

		event.fireLogBackupEvent(log);
		event.fireLogLocalInfoEvent(message);
		event.fireLogInfoEvent(message);
		event.fireLogServerInfoEvent(message);

		// The IPC thread is started before the job runs and shut down in `finally`, even when the
		// job or the spool check throws.
		wbadminIpcThread.start();
		try
		{
			final SystemStateBackupJob backupJob = new SystemStateBackupJob(backupSetMatcher, context,
					backupSet.getID(), sessionName, backupType, event);
			backupJob.run();
			File lFile = new File(backupSetDir, "SpoolFailed");

			// A "SpoolFailed" marker in the set folder means spooling failed; it is deleted before
			// throwing so it is not left for a later check. Set types other than the two named
			// keep the spool-start message as the error text.
			if (lFile.exists())
			{
				lFile.delete();

				if ("Microsoft Windows System Backup".equals(backupSet.getType()))
					message = resource.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED");
				else if ("System State".equals(backupSet.getType()))
					message = resource.getMessage("BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED");

				throw new InterruptedIOException(message);
			}
		}
		finally
		{
			wbadminIpcThread.shutdown();
		}
	}

	protected void createSeedLoadTask(boolean isVerify)
	{
		seedLoadTask = new BackupSetChangeFileLocal(context, backupSet, localFileTree, event,
				offsiteEnabled, isVerify, localBackupTask);
	}

	protected String getSchedulerLabel()
	{
		// Set type "System State" named "Daily" gives "[System State][Daily]", the label given to
		// the IPC thread.
		return "[" + backupSet.getType() + "][" + backupSet.getName() + "]";
	}

	protected void onPrepare()
	{
		try
		{
			if (!supportsLocalCopy())
			{
				throw new Exception(resource.getMessage("BS_MSWIN_SYSTEM_MODULE_NOT_ENABLED"));
			}
		}
		catch (Throwable e)
		{
			// Lets the checked exception escape a method that declares none.
			throw rethrowUnchecked(e);
		}
	}

	protected boolean supportsLocalCopy()
	{
		// Requires a license; the Windows System Backup setting is checked only for that set type,
		// and other types need the license alone.
		return context.isModuleLicensed()
				&& (!"Microsoft Windows System Backup".equals(backupSet.getType())
						|| context.getSettings().isWindowsSystemBackupEnabled());
	}

	protected boolean shouldSkipRun(RunningBackupInfo e)
	{
		// The skip decision is made by `deleteTempFile` with the IPC thread and the running
		// backup's info.
		return deleteTempFile(wbadminIpcThread, e);
	}

	protected BackupFileSource createWorker()
																					throws IOException
	{
		// Every worker shares the same matcher as the spooling job and the temp-file cleanup.
		return new SystemTransport(resource, backupSet, event, rollForwardTime, supportsLocalCopy(), backupSetMatcher);
	}

	protected void logBackupStart()
	{
		// The backup thread runs at minimum priority from here on.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String client = AppConfig.PRODUCT_NAME + " (" + AppConfig.getPlatformName() + ")";
		String message = resource.getMessage(context.getRunType().getStartMessageKey(), client, "6.9.0.0");
		LogBackupEvent log = new LogBackupEvent();
		log.message = message;
		log.path = "";
		log.code = -1;

		event.fireLogBackupEvent(log);
		event.fireLogLocalInfoEvent(message);
		event.fireLogInfoEvent(message);
		event.fireLogServerInfoEvent(message);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");
	}

	private static RuntimeException rethrowUnchecked(Throwable e)
	{
		// T is inferred as `RuntimeException`, so no `throws` clause is needed; the `return` is
		// never reached and only lets callers write `throw rethrowUnchecked(e)`.
		SystemBackupCmd.<RuntimeException>rethrow(e);
		return null;
	}

	/**
	 * An obscure hack to escape from beneath checked-exception handling
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable e)
																																	throws T
	{
		// Erasure makes this cast a no-op at run time, so the original throwable is rethrown as
		// is.
		throw (T)e;
	}

}// SystemBackupCmd
