package com.ixdaria.backup;

import com.ixdaria.afc.util.WindowsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.EventListener;

/**
 * Console restore task that decrypts the backup files and asks the user on the console
 */
public class RestoreTask2 extends EncryptionOptions
{
	private EventListener progressListener = new RestoreEventListener( this );

	private boolean shouldDeleteForSync;
	private boolean shouldDeleteOnSkip;

	/**
	 * The source file of the backup
	 */
	private File sourceFile;

	/**
	 * The restore mode
	 */
	private int restoreMode;

	/**
	 * The ObcConfig instance
	 */
	private ObcConfig backupSource;

	/**
	 * The restore context of the restore task
	 */
	private BackupConfig restoreContext;

	/**
	 * Flag to indicate if this is a Windows platform
	 */
	private static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");

	/**
	 * Copy of the logging flag of PlatformFlags
	 */
	private static final boolean isLoggingEnabled = PlatformFlags.isLoggingEnabled;

	private static final BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Set when the platform flag is on and the OS version is 10.2 or above
	 */
	protected static boolean isWindows10Plus = (PlatformFlags.isMac && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*")));

	/**
	 * The logger that records the restore result
	 */
	private DecryptJobLogger reportWriter;

	/**
	 * The options of the restore task
	 */
	private RestoreOptions restoreOptions;

	// Common message format
	private final String noFileFoundCmd = res.getMessage("NO_FILE_FOUND_CMD");
	private final String decryptStartMsg = res.getMessage("DECRYPT_START");
	private final String decryptFileListMsg = res.getMessage("DECRYPT_CMD_DOWNLOADING_FILELIST_MSG");
	private String timestamp;

	public RestoreTask2(File sourceFile, File destinationFolder, String encryptionKey,
			int restoreMode, DecryptEventDispatcher decryptDispatcher, ObcConfig origin,
			BackupConfig restoreContext, boolean recursive, boolean shouldCreateDestination,
			boolean shouldDeleteForSync, boolean shouldDeleteOnSkip, RestoreOptions restoreOptions)
	{
		// The superclass gets one delete flag, which is on when either the sync delete or the
		// delete-on-skip option is set.
		super(sourceFile.getAbsolutePath(), destinationFolder, encryptionKey, decryptDispatcher,
				recursive, shouldCreateDestination,
				(shouldDeleteForSync || shouldDeleteOnSkip),
				restoreContext.getRestoreSetting(), restoreContext, origin);
		this.sourceFile = sourceFile;
		this.restoreMode = restoreMode;
		this.backupSource = origin;
		this.restoreContext = restoreContext;
		this.restoreOptions = restoreOptions;
		this.shouldDeleteForSync = shouldDeleteForSync;
		this.shouldDeleteOnSkip = shouldDeleteOnSkip;
	}

	/**
	 * Invoke the engine's restore method and initialize the restore context accordingly
	 */
	public final void run() throws IOException, InterruptedException
	{
		// Does nothing off Windows. It runs before any file access so the restore can use the
		// privileges.
		enableBackupRestorePrivileges();
		eventDispatcher.addListener(progressListener);

		initRestoreLog();

		// Check if the restore source exist
		if (!FileUtil.exists(sourceFile))
		{
			eventDispatcher.fireLogError("Source File not found!");
			eventDispatcher.removeListener(progressListener);
			reportWriter.stopLogging();
			return;
		}

		eventDispatcher.fireStart(decryptStartMsg);
		eventDispatcher.fireLogInfo(decryptFileListMsg);
		// The tree is built before the try, so the finally block only covers runs that got a tree.
		RestoreNode restoreNode = RestoreHelper.buildRestoreTree(restoreContext, restoreOptions);
		try
		{
			// An empty tree still goes through the finally block, so completion is reported and
			// the logger is stopped.
			if (restoreNode.getFileCount() == 0)
			{
				eventDispatcher.fireLogWarn(noFileFoundCmd);
				return;
			}

			try
			{
				restoreTree(restoreNode);
			}
			catch (Exception ex)
			{
				// Restore failures are logged and not rethrown. The finally block still reports a
				// result message for them.
				eventDispatcher.fireLogError(ex.getMessage());
			}
		}
		finally
		{
			finishRestore();

			restoreNode.release();

			// display the result, success with error, success or stop by user
			String log = res.getMessage(getResultKey());

			eventDispatcher.fireCompleted(log);

			// record the message in the logger
			reportResult(log);

			// The listener is removed only after fireCompleted, so it still receives the
			// completion event.
			eventDispatcher.removeListener(progressListener);

			// The null check allows for initRestoreLog having failed before the logger was
			// assigned.
			if (reportWriter != null)
			{
				reportWriter.stopLogging();
			}
		}
	}

	/**
	 * Enables the Windows backup and restore privileges.
	 */
	protected final void enableBackupRestorePrivileges()
	{
		if (PlatformFlags.isWindows)
		{
			WindowsUtil winUtil = new WindowsUtil();
			winUtil.enableRestorePrivilege();
			winUtil.enableBackupPrivilege();
		}
	}

	/**
	 * Start the report writer and logger
	 */
	private final void initRestoreLog()
	{
		timestamp = getTimestamp();
		// The same timestamp string is kept in the field and given to the job logger.
		reportWriter = new DecryptJobLogger(restoreContext.getId(), timestamp, backupSource);

		reportWriter.startLogging();
	}

	/**
	 * Enquire user if the local file should be overwritten.
	 *
	 * @param localPath - The local file path to be compared
	 * @param fileSize - The file size
	 * @return True if the file should be overwritten, false otherwise
	 * @throws IOException Reading the console input failed
	 */
	protected final boolean confirmOverwrite(String localPath, long fileSize) throws IOException
	{
		// Directories always count as overwritable and never trigger a prompt.
		if (new File(localPath).isDirectory())
		{
			return true;
		}

		// The mode follows the prompt's numbering: 1 yes, 2 yes to all, 3 no, 4 no to all. Because
		// it is kept in the field, answers 2 and 4 apply to every later file without asking again.
		if (this.restoreMode == 4)
		{
			String msg = res.getMessageWithArg("ONLINE_RESTORE_CMD_SKIP_MSG", localPath);
			eventDispatcher.fireLogInfo(msg);
			return false;
		}

		// support replace all
		if (this.restoreMode == 2)
		{
			return true;
		}

		BufferedReader stdin = stdinReader;

		System.out.print(new StringBuffer().append("Found a file with the same filename \n")
				.append(localPath)
				.append("\nDo you want to overwrite this file with the backup file?")
				.append("\n 1.YES    2.YES TO ALL    3.NO    4.NO TO ALL   >>").toString());
		try
		{
			// If input ends, readLine returns null and parseInt throws. That lands in the catch
			// block, so it becomes mode 0 and an input error.
			this.restoreMode = Integer.parseInt(stdin.readLine());
		}
		catch (NumberFormatException ex)
		{
			// non-numeric or missing input is treated as an input error
			this.restoreMode = 0;
		}
		// Answers 1 and 3 cover only this file, so the next conflict prompts again.
		if (this.restoreMode == 3 || this.restoreMode == 4)
		{
			String msg = res.getMessageWithArg("ONLINE_RESTORE_CMD_SKIP_MSG", localPath);
			eventDispatcher.fireLogInfo(msg);
			return false;
		}
		else if (this.restoreMode == 1)
		{
			return true;
		}
		else if (this.restoreMode == 1 || this.restoreMode == 2 || this.restoreMode == 3
				|| this.restoreMode == 4)
		{
			// fall directly to return true for overwrite
		}
		else
		{
			// Invalid input skips this file, and the mode stays 0, so the next conflict prompts
			// again.
			System.out.println("Input error!!!!!");
			return false;
		}

		return true;
	}

	/**
	 * Prompt the user to type in the encryption key for the file to be restored
	 *
	 * @return key - The entered key, or the skip type if nothing is entered
	 */
	protected final String promptForKey()
	{
		// Check if it is being in skip all mode
		if (skipAll)
		{
			return "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
		}

		ConsoleInput user = new ConsoleKeyPrompt( res.getMessage("INPUT_ENCRYPT_KEY") );

		String key = "";
		try
		{
			key = user.readLine();
		}
		catch (Exception ex)
		{
			return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}

		// empty key
		if (key.equals(""))
		{
			return "EncryptingKeyRequestDialogController.SKIP_TYPE";
		}

		return key;

	}// end of promptForKey

	/**
	 * This function get the current time
	 */
	public final static String getTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1. Each field below 10 gets a leading zero, so
		// month 3 becomes "03". The result has the form yyyy-MM-dd-HH-mm-ss.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		return (new StringBuffer()).append(Integer.toString(year)).append("-")
				.append(month < 10 ? "0" : "").append(Integer.toString(month)).append("-")
				.append(day < 10 ? "0" : "").append(Integer.toString(day)).append("-")
				.append(hour < 10 ? "0" : "").append(Integer.toString(hour)).append("-")
				.append(minute < 10 ? "0" : "").append(Integer.toString(minute)).append("-")
				.append(second < 10 ? "0" : "").append(Integer.toString(second)).toString();
	}

	/**
	 * Report the restore result to the logger
	 *
	 * @param result - The short message of the result
	 */
	private final void reportResult(String result)
	{
		String stopWithError = res.getMessage("DECRYPT_STOP_SUCCESS_WITH_ERROR");
		String stopWithWarning = res.getMessage("DECRYPT_STOP_SUCCESS_WITH_WARNING");
		String stopByUser = res.getMessage("DECRYPT_STOP_BY_USER");

		// This compares against localized message text, so the result must be the exact string
		// from the same resource. Stopped by user is logged as a warning.
		if (stopWithError.equals(result))
		{
			reportWriter.logError(result);
		}
		else if (stopWithWarning.equals(result) || stopByUser.equals(result))
		{
			reportWriter.logWarn(result);
		}
		else
		{
			reportWriter.logInfo(result);
		}
	}// end of reportResult

	/**
	 * Enquire user if local file should be deleted
	 *
	 * @param srcPath - The source file path to be compared
	 * @param localPath - The local file path to be compared
	 * @return True if the file should be removed, false otherwise
	 */
	protected final boolean confirmDeleteForSync(String srcPath, String localPath)
	{
		String msg = null;
		boolean bDeleteForSync = false;
		boolean bDeleteForSyncSelect = true;

		String realBackupSourcePath = restoreTarget.getPath();

		// The backup source is only checked when the target path is empty
		if (realBackupSourcePath.equals(""))
		{
			int codeOfSelectedBackupSource = checkBackupSource(localPath);

			System.out.println(srcPath + "\n" + localPath);
			System.out.println("codeOfSelectedBackupSource : " + codeOfSelectedBackupSource);

			// Only -1 (path not selected in the backup set) switches to the delete-on-skip rule.
			// The -6 to -9 lookup failures count as selected.
			if (codeOfSelectedBackupSource == 0)
			{
				// 	equals to backup set
				bDeleteForSyncSelect = true;
			}
			else if (codeOfSelectedBackupSource == -1)
			{
				// 	not found that local path in backup set
				bDeleteForSyncSelect = false;
			}
			else
			{
				bDeleteForSyncSelect = true;
			}
		}

		// 2 and 4 reuse the yes-to-all and no-to-all codes of the overwrite prompt.
		if (shouldDeleteForSync)
		{
			iDeleteForSync = 2;
		}
		else
		{
			iDeleteForSync = 4;
		}

		System.out.println("shouldDeleteForSync: " + shouldDeleteForSync);
		System.out.println("iDeleteForSync: " + iDeleteForSync);

		if (shouldDeleteOnSkip)
		{
			iDeleteOnSkip = 2;
		}
		else
		{
			iDeleteOnSkip = 4;
		}

		// Both codes are only ever 2 or 4, so msg is always set before it is logged.
		if (bDeleteForSyncSelect)
		{
			if (iDeleteForSync == 4)
			{
				msg = res.getMessage(
						res.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + srcPath + "\""));
				bDeleteForSync = false;
			}
			else if (iDeleteForSync == 2)
			{
				msg = res.getMessage(
						res.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC"), "\"" + srcPath + "\""));
				bDeleteForSync = true;
			}
		}
		else
		{
			if (iDeleteOnSkip == 4)
			{
				msg = res.getMessage(res.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC_SKIP"), "\"" + srcPath + "\""));
				bDeleteForSync = false;
			}
			else if (iDeleteOnSkip == 2)
			{
				msg = res.getMessage(res.getMessageWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", res.getMessage("DELETE_FOR_SYNC"), "\"" + srcPath + "\""));
				bDeleteForSync = true;
			}
		}

		eventDispatcher.fireLogInfo(msg);

		eventDispatcher.fireLogEntry(msg, "", -1);

		return bDeleteForSync;
	}

	/**
	 * Returns 0 if the path is selected and -1 if not. It returns -9, -8, -7 or -6 when the
	 * source, session, set id or backup set is null.
	 */
	private final int checkBackupSource(String localPath)
	{
		if (backupSource == null)
		{
			return -9;
		}

		SessionInfo sessionInfo = backupSource.getSessionInfo();
		if (sessionInfo == null)
		{
			return -8;
		}

		String backupSetId = selection.getBackupSetId();
		if (backupSetId == null)
		{
			return -7;
		}

		BackupSet backupSet = sessionInfo.getBackupSet(backupSetId);

		if (backupSet == null)
		{
			return -6;
		}

		if (backupSet.isSelected(localPath))
		{
			return 0;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Gives package code access to the private logger. It is null until run has called
	 * initRestoreLog.
	 */
	static final DecryptJobLogger getReportWriter(RestoreTask2 task)
	{
		return task.reportWriter;
	}
}
