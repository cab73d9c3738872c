/*
 * Static entry points that save the current project settings and then start backup, restore or
 * decrypt jobs on their own threads, plus helpers for message dialogs and Windows account checks.
 * Each start method first requires a non-null ServerMode.getProjectInfo(), takes a timestamp from
 * BackupTask.currentTimestamp(), builds a task from the arguments and returns that timestamp as
 * soon as the thread has been started, without waiting for it. The backup and restore starters
 * call saveSettings before building any task, while startDecrypt2 does not. startSpooledBackup
 * pairs a spool task with an upload task and runs them through a ChainedRunnable with a
 * CompletionListener registered on the event.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JFrame;

public class SettingsStore
{
	/**
	 * Saves the current project settings.
	 */
	public static final void saveSettings() throws IOException
	{
		// Save off profile settings if there is any entry in it
		ProfileHandler.saveCurrentProfile();

		// Save off the project settings
		BackupContext taskInfo = ServerMode.getProjectInfo();
		// By this point the current profile has already been saved, so a missing project info or
		// configuration file still leaves that profile written before the NullPointerException is
		// thrown.
		if (taskInfo == null)
		{
			throw new NullPointerException("[UI][ActionHandler][saveSettings] ProjectInfo = null");
		}

		BackupSet configFile = taskInfo.getConfigurationFile();
		if (configFile == null)
		{
			throw new NullPointerException("[UI][ActionHandler][saveSettings] ConfigurationFile = null");
		}

		// Store the current user profile before saving the project
		configFile.setUserProfile(UserProfileStore.getCurrentProfile());

		// The user profile is attached just before this call so the file written holds the profile
		// that is current at save time.
		configFile.save();
	}

	/**
	 * Picks the owner of the MessageDialog from the container: a Dialog or Frame owns it directly,
	 * and anything else, null included since instanceof is false for null, gets a temporary JFrame
	 * that is disposed after setVisible(true) returns.
	 */
	public static final void showDialog(Container newDestination, String sMsg, int iMessageType)
	{
		Dialog dialog = null;

		if (newDestination instanceof Dialog)
		{
			dialog = new MessageDialog((Dialog) newDestination, sMsg, iMessageType);
			dialog.setVisible(true);
		}
		else if (newDestination instanceof Frame)
		{
			dialog = new MessageDialog((Frame) newDestination, sMsg, iMessageType);
			dialog.setVisible(true);
		}
		else
		{
			JFrame f = new JFrame();
			dialog = new MessageDialog(f, sMsg, iMessageType);
			dialog.setVisible(true);
			f.dispose();
		}
	}

	/**
	 * Passes message type 0; showWarningDialog below passes 1, and MessageDialog interprets the
	 * value.
	 */
	public static final void showInfoDialog(Container c, String sMsg)
	{
		showDialog(c, sMsg, 0);
	}

	public static final void showWarningDialog(Container c, String sMsg)
	{
		showDialog(c, sMsg, 1);
	}

	/**
	 * Checks the account only on Windows other than 9x; on any other platform it returns without
	 * validating. A successful validateUser returns at once, an account restriction becomes an
	 * Exception carrying the localized ERROR_ACCOUNT_RESTRICTION_MSG text, and every Throwable,
	 * including the one raised for a null WindowsUtil, is rethrown unchanged through rethrow, so
	 * callers can receive checked exceptions this method does not declare.
	 */
	public static final void validateWindowsUser(String sUsername, String sDomain, String sPassword)
	{
		try
		{
			if (LicenseFlags.IS_WINDOWS && !LicenseFlags.IS_WINDOWS_9X)
			{
				WindowsUtil wu = null;

				if ( (wu = AppInfo.getWindowsUtil()) == null)
				{
					throw new Exception("windowsUtil == null");
				}

				try
				{
					wu.validateUser(sUsername, sDomain, sPassword);
					return;
				}
				catch (UtilException.AccountRestrictionException e)
				{
					throw new Exception(UIRes.res.getMessage("ERROR_ACCOUNT_RESTRICTION_MSG"));
				}
			}
		}
		catch (Throwable t)
		{
			// rethrow never returns normally; the leading throw only marks this path as ending
			// here.
			throw rethrow(t);
		}
	}

	/**
	 * Chooses the task class by exact match of the set's type string; any other type, null
	 * included, falls to BackupSetThread, which is not given backupOption. set is dereferenced
	 * without a check, so it must be non-null.
	 */
	public static final String startBackupThread(BackupSet set, BackupSetEvent event, String backupOption, String targetId)
			throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, Windows2008Exception, IOException,
			SQLException
	{
		BackupTask task;

		BackupContext taskInfo = ServerMode.getProjectInfo();

		if (taskInfo == null)
		{
			throw new NullPointerException(
					"[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
		}

		// Settings are saved before the task is built, so an IOException from the save stops the
		// backup before any thread starts.
		saveSettings();

		String sBackupSet = set.getName();
		// One timestamp is shared by the task and the return value, letting the caller identify
		// this run.
		String timeStamp = BackupTask.currentTimestamp();

		String type = set.getType();

		if ("Lotus Domino".equals(type))
		{
			task = new BackupSetTask3(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Lotus Notes".equals(type))
		{
			task = new BackupSetRunner4(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(type))
		{
			task = new MailBackupTask(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			task = new BackupSetTask2(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			task = new LocalBackupSetTask2(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("MySQL".equals(type))
		{
			task = new BackupSetJob(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Oracle Database Server".equals(type))
		{
			task = new BackupSetJob3(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("System State".equals(type))
		{
			task = new BackupSetJob2(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("ShadowProtect Bare Metal".equals(type))
		{
			task = new BackupSetRunner3(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			task = new BackupSetRunner2(taskInfo, sBackupSet, timeStamp, backupOption, targetId, event);
		}
		else
		{
			task = new BackupSetThread(taskInfo, sBackupSet, timeStamp, targetId, event);
		}

		// The task runs on a new thread and this method returns immediately.
		Thread thread = new Thread(task);
		thread.start();

		return timeStamp;
	}

	/**
	 * Same dispatch on type as startBackupThread, but most types get a spool task and an upload
	 * task that are started together through startSpoolAndUpload; MAPI and unrecognised types
	 * start only an upload task. set and event are checked for null before anything is saved.
	 */
	public static final String startSpooledBackup(BackupSet set, BackupSetEvent event, String backupOption, String targetId)
			throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, Windows2008Exception,
			ShadowProtectException, IOException, SQLException
	{
		if (set == null)
		{
			throw new NullPointerException(
					"[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSet = null");
		}
		else if (event == null)
		{
			throw new NullPointerException(
					"[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSetEvent = null");
		}

		BackupContext taskInfo = ServerMode.getProjectInfo();

		if (taskInfo == null)
		{
			throw new NullPointerException(
					"[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
		}

		saveSettings();

		String sBackupSet = set.getName();
		String timeStamp = BackupTask.currentTimestamp();

		// The listener is added to the event before any thread starts and is handed to
		// ChainedRunnable with each spool and upload pair.
		CompletionListener completionListener = new CompletionListener();
		event.addListener(completionListener);

		String type = set.getType();

		if ("Lotus Domino".equals(type))
		{
			BackupTask spool = new BackupThread2(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new DominoUploadTask(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("Lotus Notes".equals(type))
		{
			BackupTask spool = new LotusBackupJob(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new LotusNotesBackupTask(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(type))
		{
			BackupTask upload = new MapiUploadTask(taskInfo, sBackupSet, timeStamp, event);
			startUploadCommand(upload);

		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			BackupTask spool = new BackupJob(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new MSExchangeUploadCmd(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			BackupTask spool = new BackupThread(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new UploadMssqlCmd(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("MySQL".equals(type))
		{
			BackupTask spool = new BackupTask3(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new MySqlBackupCmd(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("Oracle Database Server".equals(type))
		{
			BackupTask spool = new BackupSetThread2(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new OracleBackupJob(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("System State".equals(type))
		{
			BackupTask spool = new BackupRunner(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new SystemStateBackupCmd(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("ShadowProtect Bare Metal".equals(type))
		{
			// The ShadowProtect install path is checked for its executable before any task is
			// created; if it is missing, a ShadowProtectException with the localized
			// INVALID_SHADOW_PROTECT_PATH message is thrown and no thread starts, though settings
			// were already saved above.
			String shadowProtectPath = set.getShadowProtectPath(); // Obtain the install path of ShadowProtect

			if (!BareMetalPaths.hasSbrunExe(shadowProtectPath)) { // Check to see whether ShadowProtect exists on the specified path
				String msg = UIRes.res.getMessage("INVALID_SHADOW_PROTECT_PATH", shadowProtectPath);
				throw new ShadowProtectException(msg);
			}

			BackupTask spool = new BackupTask2(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new ShadowProtectBackup(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			BackupTask spool = new SystemBackupSpoolTask(taskInfo, sBackupSet, timeStamp, backupOption, event);
			BackupTask upload = new SystemBackupUploadTask(taskInfo, sBackupSet, timeStamp, backupOption, event, targetId);

			startSpoolAndUpload(spool, upload, completionListener);
		}
		else
		{
			BackupSetCommand upload = new BackupSetCommand(taskInfo, sBackupSet, timeStamp, event, targetId);

			startUploadCommand(upload);
		}

		return timeStamp;
	}

	/**
	 * Starts a lone upload task on its own thread, rejecting null with a NullPointerException.
	 */
	private static final void startUploadCommand(BackupTask uploadCommand)
	{
		if (uploadCommand == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command)] uploadCommand = null");
		}

		new Thread(uploadCommand).start();
	}

	/**
	 * Both tasks must be non-null; one thread runs a ChainedRunnable built from the spool task,
	 * the listener and the upload task in that argument order.
	 */
	private static final void startSpoolAndUpload(BackupTask spoolCommand, BackupTask uploadCommand, CompletionListener completionListener)
	{
		if (spoolCommand == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command, Command)] spoolCommand = null");
		}

		if (uploadCommand == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command, Command)] uploadCommand = null");
		}

		new Thread(new ChainedRunnable(spoolCommand, completionListener, uploadCommand)).start();
	}

	/**
	 * Only restoreSet, event and the project info are checked for null; the remaining arguments go
	 * straight to RestoreJob, which runs on a new thread after settings are saved.
	 */
	public static final String startRestore2(CopyConfig restoreSet, String destination, RestoreConfig event, EncryptionKeyDialog dialog, MessageDialog2 dlgFileReplaceConfirm, boolean bUseReadableUnicodeCharFlag, BackupSetDescriptorEntry descriptorEntry) throws IOException
	{
		String inputPath     = null;
		String inputFilename = null;
		String backupToDest = "";

		if (restoreSet == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreSet = null");
		}

		if (event == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreEvent = null");
		}

		BackupContext taskInfo = ServerMode.getProjectInfo();
		if (taskInfo == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
		}

		saveSettings();

		String timeStamp = BackupTask.currentTimestamp();
		RestoreJob job = new RestoreJob(taskInfo, restoreSet, timeStamp, destination, event, dialog, dlgFileReplaceConfirm, bUseReadableUnicodeCharFlag, descriptorEntry);
		new Thread(job).start();

		return timeStamp;
	}

	/**
	 * Unlike the backup and restore starters, this saves no settings and checks only the project
	 * info before starting a DecryptTask thread.
	 */
	public static final String startDecrypt2(DecryptSetOptions options, String encryptedFile, String decryptedFile, ProgressSource progressSource, EncryptionKeyDialog keyDialog, MessageDialog2 dlgFileReplaceConf, boolean bUseReadableUnicodeCharFlag, BackupSetDescriptorEntry descriptorEntry)
	{
		String strPrevDecryptedTimestamp = null;
		String strDecryptedFileName      = null;
		String strDecryptedFileDescPath  = "";

		BackupContext taskInfo = ServerMode.getProjectInfo();
		if (taskInfo == null)
		{
			throw new NullPointerException("[UI][ActionHandler][startDecrypt(DecryptSet, String, String, DecryptEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
		}

		String timeStamp = BackupTask.currentTimestamp();
		DecryptTask job = new DecryptTask(taskInfo, options, timeStamp, encryptedFile, decryptedFile, progressSource, keyDialog, dlgFileReplaceConf, bUseReadableUnicodeCharFlag, descriptorEntry);
		new Thread(job).start();

		return timeStamp;
	}

	/**
	 * Does nothing when there is no current project info.
	 */
	public static final void notifyProjectChanged()
	{
		BackupContext taskInfo = ServerMode.getProjectInfo();

		if (taskInfo != null)
		{
			ProfileLoader.addHomeEntry(taskInfo);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original Throwable is thrown unchanged
		// whether or not it is a checked exception; at the call site T is inferred as an unchecked
		// type, so no throws clause is needed.
		throw (T) thrown;
	}
}
