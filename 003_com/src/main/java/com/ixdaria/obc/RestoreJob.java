/*
 * Runs one restore session: downloads the file list for the chosen backup set, restores it through
 * a RestoreProcessor, then logs a final result. The constructor starts a per-session log writer
 * and registers a RestoreLogListener on the status object. run calls performRestore and always
 * calls cleanUp afterwards, which stops the writer and removes the listener. A static stop flag,
 * cleared when each restore starts and set through setStopRequested, is polled between download
 * steps to abort with a warning.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RestoreJob extends BackupTask
{
	private final String interruptedMessage = messageBundle.getMessage("USER_INTERRUPTED");
	private final String fileListMessage = messageBundle.getMessage("ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG");
	private final String stopSuccessMessage = messageBundle.getMessage("RESTORE_STOP_SUCCESS");
	private final String noFileMessage = messageBundle.getMessage("NO_FILE_FOUND_CMD");

	private String interruptReason = messageBundle.getMessage("USER_INTERRUPTED");
	private String sessionId;

	private RestoreConfig restoreStatus;
	private CopyConfig restoreOption;
	private StatusReporter selection;
	private BackupProgressListener restoreFilter;

	private String targetPath;
	private ServerInfo3 backupSetConfig;
	private DownloadFileSetTree restoreResult;
	private RestoreJobLogger logWriter;
	private String logTag = "[info]";
	/**
	 * Null until performRestore builds it, so the static accessor returns null before then.
	 */
	private RestoreProcessor restoreProcessor = null;

	private static final String BACKUP_SET_DIR = "ipc" + File.separator + "BackupSet";
	/**
	 * Static, so one flag is shared by every RestoreJob, and performRestore resets it to false
	 * each time it starts.
	 */
	private static boolean stopRequested = false;

	private boolean skipExisting = false;
	private BackupSetDescriptorEntry filterOptions = null;

	/**
	 * Added to restoreStatus in the constructor and removed in cleanUp, so the same instance must
	 * be kept for the removal to match.
	 */
	private EventListener eventListener = new RestoreLogListener(this);

	public RestoreJob(BackupContext context, CopyConfig restoreOption, String sessionId, String targetPath, RestoreConfig restoreStatus,
										StatusReporter selection, BackupProgressListener restoreFilter, boolean skipExisting, BackupSetDescriptorEntry filterOptions)
	{
		super(context);
		this.restoreOption = restoreOption;
		this.backupSetConfig = restoreOption.getOptions();
		this.restoreStatus = restoreStatus;
		this.targetPath = targetPath;

		this.sessionId = sessionId;

		// startLogger reads backupSetConfig and sessionId, so both fields must be set before this
		// call.
		startLogger();

		restoreStatus.addListener(eventListener);

		this.selection = selection;
		this.restoreFilter = restoreFilter;

		this.skipExisting = skipExisting;

		this.filterOptions = filterOptions;
		// Reset the total wait time before the restore starts
		BlockRequestSender.resetTotalWaitTime();
	}

	public static final boolean isStopRequested()
	{
		return stopRequested;
	}

	public final void run()
	{
		try
		{
			performRestore();
		}
		catch (Exception e)
		{
			// Any exception that escapes the restore is printed and logged as an error; the return
			// still runs cleanUp in finally.
			e.printStackTrace();
			restoreStatus.fireLogError(e.getMessage());
			return;
		}
		finally
		{
			cleanUp();
		}

	}

	public final void performRestore() throws MSExMessageExpt, IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		RestoreJobLogger.moveLogsToBackupDir(restoreOption.getOwnerId(), context);

		stopRequested = false;

		enablePrivileges();

		restoreStatus.fireStartRestore("");

		String calendar  = currentTimestamp2();
		String backupSetConfigFile = context.getSettings().getConfigPath();
		String rootDir = context.getSettings().getRootPath();

		EncryptionSettings cryptSetting = context.getSettings().getEncryptionSettings(restoreOption.getOwnerId());
		String key = "" ;
		if (cryptSetting != null) key = cryptSetting.getKey();

		String filter = "";

		File targetDir = new File(targetPath);

		String platformDesc = new StringBuffer().append(SystemEnvironment.OS_DESCRIPTION)
																						.append(" (")
																						.append(SystemEnvironment.getOsVersion())
																						.append(")").toString();

		String messageKey;

		if (context.isGenericBranding())
		{
			messageKey = "BS_GEN_START";
		}
		else
		{
			messageKey = BackupContext.getBranding().getStartMessageKey();
		}
		String logMsg = messageBundle.getMessage(messageKey, platformDesc, "5.5.7.4");

		restoreStatus.fireLogInfo(logMsg);
		restoreStatus.fireLogMessage(logMsg, "", -1);

		ArrayList list = restoreOption.getBackupDirs();
		// The filter is used only when exactly one backup directory is listed; with zero or
		// several it stays the empty string set above.
		if (list.size() == 1)
			filter =  (String)list.get(0);

		// The processor is built before the try, so the finally block can always call its cleanup.
		restoreProcessor = new RestoreProcessor(context, backupSetConfigFile, rootDir, backupSetConfig, key, filter, targetDir, restoreStatus, selection, restoreFilter, calendar, restoreOption.isEnabled(), false, skipExisting);

		try
		{

			// A stop takes effect only at the next of these checks, where it becomes an
			// AbortException logged as a warning.
			if (stopRequested)
				throw new AbortException(interruptReason);

			BackupOwner user = new BackupOwner(context, restoreOption);

			restoreStatus.fireLogInfo(fileListMessage);
			restoreStatus.fireLogMessage(fileListMessage, "", -1);

			if (stopRequested)
				throw new AbortException(interruptReason);

			restoreResult = user.downloadFileList(calendar, restoreStatus, filterOptions, targetPath);

			if (stopRequested)
				throw new AbortException(interruptReason);

			// When isLoaded is true the no-file message is logged as an error and the method
			// returns, still passing through the finally block.
			if (restoreResult.isLoaded())
			{
				restoreStatus.fireLogError(noFileMessage);
				restoreStatus.fireLogMessage(noFileMessage, "", -1);
				return;
			}

			// Both mail types stage messages in a RestoreMail folder under the set directory,
			// creating it if missing; neither matches the server type below, so the else branch
			// then also calls restoreAndRemove.
			if ( "Microsoft Exchange Mail".equals(restoreOption.getType()))
			{
				File tmpFolder = new File(restoreOption.getSetDir(), "RestoreMail");

				if (!tmpFolder.exists())
					FileUtil.createDirectory(tmpFolder, true);

				restoreProcessor.setRestoreToDir(tmpFolder);

				restoreProcessor.restoreMailMessages(restoreResult);
			}

			if ( "Microsoft Exchange Mail (MAPI)".equals(restoreOption.getType()))
			{
				File tmpFolder = new File(restoreOption.getSetDir(), "RestoreMail");

				if (!tmpFolder.exists())
					FileUtil.createDirectory(tmpFolder, true);

				restoreProcessor.setRestoreToDir(tmpFolder);

				restoreProcessor.restoreMapiMessages(restoreResult);
			}

			if ("Microsoft Exchange Server".equals(restoreOption.getType()))
			{
				boolean isToDatabase = false;

				// Only when isExchange2010 accepts the label does an empty target path select a
				// restore into the database; for other labels isToDatabase stays false.
				if (ExchangeBackupJob.isExchange2010(restoreOption.getLabel()))
					isToDatabase = "".equals(targetPath);

				if (isToDatabase)
				{
					File tmpFolder = new File(restoreOption.getSetFolder(), "RestoreDatabase");
					restoreProcessor.setRestoreToDir(tmpFolder);
					restoreProcessor.setSelectedDir("");
				}

				restoreProcessor.restoreAndRemove(restoreResult);

				/*
				 * Recover the database when it is restored to its original location.
				*/
				if (isToDatabase)
				{
					try
					{
						// Recovery failures are logged but not rethrown, and the staging folder is
						// deleted whether recovery succeeds or not.
						ExchangeBackupJob exRestore = new ExchangeBackupJob(restoreProcessor.getRestoreToDir().getAbsolutePath(), restoreOption, restoreStatus);
						exRestore.restoreFromShadow(context.getWorkingDir().getAbsolutePath());
					}
					catch (MSExchangeExpt ex)
					{
						restoreStatus.fireLogError(ex.getMessage());
						restoreStatus.fireLogMessage(ex.getMessage(), "", -1);
					}
					finally
					{
						FileUtil.deleteAll(restoreProcessor.getRestoreToDir().getAbsolutePath());
					}
				}
			}
			else
			{
				restoreProcessor.restoreAndRemove(restoreResult);
			}

			((RestoreProcessor)restoreProcessor).overwriteAnswer = -1;
			restoreStatus.fireStopRestore("");
		}

		catch(AbortException e)
		{
			restoreStatus.fireLogWarn(e.getMessage());
			restoreStatus.fireLogMessage(e.getMessage(), "", -1);
			return;
		}

		catch(IOException e)
		{
			// IO failures are logged and swallowed here, so run sees a normal return; the other
			// declared exceptions propagate to run.
			restoreStatus.fireLogError(e.getMessage());
			restoreStatus.fireLogMessage(e.getMessage(), "", -1);
			return;
		}
		finally
		{
			// Runs on every exit from the try, including the early returns, so the file set is
			// unlocked and the processor's stopMessage key decides the final log level.
			restoreProcessor.cleanup();

			if (restoreResult != null)
				restoreResult.unlockFileSet();

			String finishMessage = ((RestoreProcessor)restoreProcessor).stopMessage;

			finishRestore(messageBundle.getMessage(finishMessage));
		}

	}

	/**
	 * logTag stays [info] unless finishRestore changed it to [erro] or [warn].
	 */
	private final void cleanUp()
	{
		if (logWriter != null)
			logWriter.stopLoggerThread();
		restoreStatus.fireLogLocalEvent(logTag);
		restoreStatus.removeListener(eventListener);
	}

	private final void startLogger()
	{
		logWriter = new RestoreJobLogger(backupSetConfig.getUserName(), sessionId, context);
		logWriter.startLoggerThread();
	}

	/**
	 * Formats the current local time as year-month-day-hour-minute-second joined by hyphens,
	 * zero-padding each part below 10; Calendar.MONTH is 0-based, so month index 2 becomes 03.
	 */
	private final String currentTimestamp2()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int date = calendar.get(Calendar.DATE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		return ( new StringBuffer(Integer.toString(year)).append("-")
							.append( month < 10 ? "0" : "" ).append(Integer.toString(month)).append("-")
							.append( date < 10 ? "0" : "" ).append(Integer.toString(date)).append("-")
							.append( hours < 10 ? "0" : "" ).append(Integer.toString(hours)).append("-")
							.append( minutes < 10 ? "0" : "" ).append(Integer.toString(minutes)).append("-")
							.append( seconds < 10 ? "0" : "" ).append(Integer.toString(seconds)).toString() );
	}

	/**
	 * Without windowsUtil this does nothing; any Throwable from enabling privileges is swallowed
	 * and printed only when IdMapping.debugEnabled, so the restore carries on without them.
	 */
	protected final void enablePrivileges()
	{
		if (windowsUtil == null)
			return;

		try
		{
			windowsUtil.enableRestorePrivilege();
			// The restore privilege is always attempted, and the backup privilege is added only
			// when the context asks for it.
			if(context.needsBackupPrivilege())
			{
				windowsUtil.enableBackupPrivilege();
			}
		}
		catch (Throwable t)
		{
			if (IdMapping.debugEnabled)
				t.printStackTrace();
		}
		return;
	}

	/**
	 * Picks the log level by matching the finish text against three resources: the with-error text
	 * gives [erro], the with-warning or stopped-by-user text gives [warn], and anything else stays
	 * [info]; the message is then sent with progress 100.
	 */
	private final void finishRestore(String finishMessage)
	{
		String errorMessage = messageBundle.getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR");
		String warnMessage = messageBundle.getMessage("RESTORE_STOP_SUCCESS_WITH_WARNING");
		String stopByUserMessage = messageBundle.getMessage("RESTORE_STOP_BY_USER");

		if (errorMessage.equals(finishMessage))
		{
			logTag = "[erro]";
			logWriter.writeError(finishMessage);
		}
		else if (warnMessage.equals(finishMessage) || stopByUserMessage.equals(finishMessage))
		{
			logTag = "[warn]";
			logWriter.writeWarning(finishMessage);
		}
		else
		{
			logWriter.writeInfo(finishMessage);
		}

		restoreStatus.fireLogMessage(finishMessage, "", 100);
	}

	static final RestoreJobLogger getLogWriter(RestoreJob job)
	{
		return job.logWriter;
	}

	static final RestoreProcessor getRestoreProcessor(RestoreJob job)
	{
		return job.restoreProcessor;
	}

	static final RestoreConfig getRestoreStatus(RestoreJob job)
	{
		return job.restoreStatus;
	}

	static final boolean setStopRequested(boolean value)
	{
		stopRequested = value;
		return value;
	}
}
