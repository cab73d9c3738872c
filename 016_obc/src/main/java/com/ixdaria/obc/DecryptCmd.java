/*
 * Runs a decrypt-and-restore job for the selected paths of a backup set and reports progress and
 * outcome through the TaskOptions output. run registers the event listener and calls doDecrypt;
 * whatever happens, it then closes the logger and fires the completed event. doDecrypt checks that
 * the destination can be written, loads the file list with FileListLoader, hands it to a
 * FileRestoreTask and maps that task's status key to a log level. A static stop flag, shared by
 * every instance, is checked before and after the file list download.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventListener;

public class DecryptCmd
	extends AbstractBackupTask
{
	private static ObcRes res = AppContext.getObcRes();
	private TaskOptions output;
	private SessionProvider source;
	private final String onlineSkipMsg = res.getMessage("ONLINE_RESTORE_CMD_SKIP_MSG");
	private final String fileListMsg = res.getMessage("DECRYPT_CMD_DOWNLOADING_FILELIST_MSG");
	protected final String noFileMsg = res.getMessage("NO_FILE_FOUND_CMD");
	private String sourcePath;
	private String destDir;
	private String destPath;
	private AppContext context;
	private FileRestoreTask decryptor;
	/**
	 * Static, so shared by all instances; syncFlags copies it into RestoreConfig.startTime.
	 */
	private static long startTime = 0L;
	/**
	 * Read through isStopRequested and set through setStopRequested. doDecrypt clears it before
	 * each job, so a stop left over from an earlier job doesn't cancel the next one.
	 */
	private static boolean stopRequested = false;
	private String logTitle;
	private DecryptLogger logger;
	/**
	 * Level tag sent with the completed event in cleanup. reportResult changes it to [erro] or
	 * [warn]; otherwise it stays [info].
	 */
	private String logPrefix = "[info]";
	private InputDialog options;
	private ConfirmDialog callback;
	private boolean allowOverwrite = false;
	private SearchCriteria filter = null;

	private Comparator sortComparator = new DecryptFileComparator(this);
	private EventListener listener = new DecryptEventListener(this);

	/**
	 * The sourcePath field takes the session's backup set id, while the sourcePath argument only
	 * becomes the log title. The logger is opened here, before run, and closed in cleanup.
	 */
	public DecryptCmd(AppContext context, SessionProvider source, String sourcePath, String destPath, String destDir, TaskOptions output, InputDialog options, ConfirmDialog callback, boolean shouldPreserveStructure, SearchCriteria aSearchPara)
	{
		this.context = context;
		this.source = source;
		this.output = output;
		this.destDir = destDir;
		this.destPath = destPath;
		this.sourcePath = source.getBackupSetId();
		this.logTitle = sourcePath;
		initLogger();
		this.options = options;
		this.callback = callback;
		this.allowOverwrite = shouldPreserveStructure;
		filter = aSearchPara;
	}

	public final void run()
	{
		try
		{
			output.addListener(listener);
			doDecrypt();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			output.logError(ex.getMessage());
		}
		finally
		{
			cleanup();
			output.removeListener(listener);
		}
	}

	public final static boolean isStopRequested()
	{
		return stopRequested;
	}

	public final void doDecrypt()
		throws CancelException, IOException, InterruptedException
	{
		DecryptLogger.prepare(this.sourcePath, this.context);
		stopRequested = false;
		enablePrivileges();
		syncFlags();
		String fileName = "";
		File destDirFile = new File(this.destDir);
		String currentPlatform = new StringBuffer().append(Platform.OS_DESCRIPTION).append(" (").append(Platform.getOsArch()).append(")").toString();
		String logTitle = res.getMessage(AppContext.getConfig().getLogTitleFormat(), currentPlatform, "5.5.5.0");

		output.logHeader(logTitle);
		output.logInfo(logTitle);
		this.output.logProgress(logTitle, "", -1);
		ArrayList list = source.getSelectedPaths();

		// The restore task gets a file name only when exactly one path is selected; with none or
		// several selected, fileName stays empty.
		if (list.size() == 1)
		{
			fileName = (String) list.get(0);
		}

		JobConfig jobConfig = this.source.getJobConfig();

		decryptor = new FileRestoreTask(fileName, destDirFile, this.destPath, this.output, this.options, this.callback, this.source.getRestoreOptions(), false, this.allowOverwrite, jobConfig, this.source, context);
		BackupJob3 backupJob;
		// An unwritable destination ends the job with a warning before the file list is loaded.
		// This return skips reportResult, though run still cleans up.
		if (!isWritable(destDirFile))
		{
			String msg = res.getMessage("UNWRITABLE_DIR", destDirFile.getAbsolutePath());
			this.output.logWarning(msg);
			return;
		}
		this.output.logInfo(this.fileListMsg);
		this.output.logProgress(this.fileListMsg, "", -1);
		if (stopRequested)
		{
			throw new CancelException(this.onlineSkipMsg);
		}
		backupJob = FileListLoader.load(this.source, this.filter, this.output);
		if (stopRequested)
		{
			throw new CancelException(this.onlineSkipMsg);
		}
		try
		{
			// An empty job returns after the warning, but the finally block still closes both
			// objects and reports the restore task's status.
			if (backupJob.isEmpty())
			{
				this.output.logWarning(this.noFileMsg);
				return;
			}

			try
			{
				if ("Microsoft Exchange Mail (MAPI)".equals(backupJob.getBackupSetType()))
				{
					File tempbackupRoot = new File(this.context.getWorkDir(), new StringBuffer().append("ipc").append(File.separator).append("DecryptSet").toString());
				}
				decryptor.restore(backupJob);
				decryptor.overwriteChoice = -1;
				output.setCompleteMessage("");
			}
			catch (CancelException ce)
			{
			}
			catch (Exception ex)
			{
				this.output.logError(ex.getMessage());
				this.output.setCompleteMessage(ex.getMessage());
			}
		}
		finally
		{
			this.decryptor.close();
			backupJob.close();
			reportResult(res.getMessage(decryptor.getStatusKey()));
		}
	}

	/**
	 * Creates the directory if needed, then writes one byte to Test.tmp inside it and deletes that
	 * file. Any IOException along the way means the directory counts as not writable.
	 */
	protected final boolean isWritable(File dir)
	{
		File testfile = new File(dir, "Test.tmp");
		try
		{
			dir.mkdirs();
			OutputStream os = new FileOutputStream(testfile);
			try
			{
				os.write(1);
			}
			finally
			{
				os.close();
				testfile.delete();
			}
			return true;
		}
		catch (IOException ex)
		{
		}
		return false;
	}

	private final void cleanup()
	{
		if (this.logger != null)
		{
			this.logger.close();
		}
		this.output.fireCompletedEvent(this.logPrefix);
	}

	private final void initLogger()
	{
		this.logger = new DecryptLogger(this.sourcePath, this.logTitle, this.context);
		this.logger.open();
	}

	public final void syncFlags()
	{
		RestoreConfig.startTime = startTime;
	}

	/**
	 * Compares the localized result with three localized messages. The error message sets [erro];
	 * the warning and stop-by-user messages set [warn]; anything else is logged as info. Progress
	 * is reported as 100 in every case.
	 */
	private final void reportResult(String result)
	{
		String errorKey = res.getMessage("DECRYPT_STOP_SUCCESS_WITH_ERROR");
		String skippedKey = res.getMessage("DECRYPT_STOP_SUCCESS_WITH_WARNING");
		String exitKey = res.getMessage("DECRYPT_STOP_BY_USER");

		if (errorKey.equals(result))
		{
			this.logPrefix = "[erro]";
			this.logger.logError(result);
		}
		else if (skippedKey.equals(result) || exitKey.equals(result))
		{
			this.logPrefix = "[warn]";
			this.logger.logWarn(result);
		}
		else
		{
			this.logger.logInfo(result);
		}

		this.output.logProgress(result, "", 100);
	}

	/**
	 * Turns on the backup and restore privileges only on the Windows NT family; on other platforms
	 * it does nothing.
	 */
	protected final void enablePrivileges()
	{
		if (Platform.IS_WINDOWS_NON9X)
		{
			WindowsUtil u = new WindowsUtil();
			u.enableRestorePrivilege();
			u.enableBackupPrivilege();
		}
	}

	/**
	 * Static accessors give other classes of the package the private logger, restore task and
	 * output of a given instance.
	 */
	static final DecryptLogger getLogger(DecryptCmd driver)
	{
		return driver.logger;
	}

	static final FileRestoreTask getDecryptor(DecryptCmd driver)
	{
		return driver.decryptor;
	}

	static final TaskOptions getOutput(DecryptCmd driver)
	{
		return driver.output;
	}

	static final boolean setStopRequested(boolean b)
	{
		return stopRequested = b;
	}

	final static ObcRes getObcRes()
	{
		return res;
	}
}
