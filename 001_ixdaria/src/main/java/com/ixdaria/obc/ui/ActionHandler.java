/*
 * Static entry points the Swing screens call to persist settings, show message dialogs, check or
 * update Windows account options and launch backup, restore and decrypt jobs. Each start method
 * fetches the shared JobContext from ProductContext and picks a job class by matching the set's
 * type string against fixed literals, with a generic job for anything unmatched. It then starts
 * that job on a new thread, so the caller gets an id back at once. startBackupSync also attaches a
 * SpoolInterruptListener to the event, so a two-step job can skip its upload once the spool step
 * reports an interruption.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.util.AccountOption;
import com.ixdaria.afc.util.TimeUtil;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.BackupSetLoadException;
import com.ixdaria.backup.LotusBackupJob;
import com.ixdaria.backup.ExchangeBackupJob;
import com.ixdaria.backup.MAPIBackupJob;
import com.ixdaria.backup.MSExchangeBackupJob;
import com.ixdaria.backup.SQLServerBackupJob;
import com.ixdaria.backup.NativeBackupJob;
import com.ixdaria.backup.HyperVBackupJob;
import com.ixdaria.backup.FileSystemBackupJob;
import com.ixdaria.backup.DatabaseBackupJob;
import com.ixdaria.backup.BackupSetCmd;
import com.ixdaria.backup.ProfileConnector;
import com.ixdaria.backup.RestoreFilesTask;
import com.ixdaria.backup.RestoreOptions;
import com.ixdaria.backup.TempDirOption;
import com.ixdaria.backup.HyperVRestoreTask;
import com.ixdaria.backup.RestoreContext;
import com.ixdaria.backup.ShadowProtectBackupCommand;
import com.ixdaria.backup.SystemStateBackupCommand;
import com.ixdaria.backup.FileBackupCommand;
import com.ixdaria.backup.VMwareBackupCommand;
import com.ixdaria.backup.BackupTask;
import com.ixdaria.backup.DecryptFilesTask;
import com.ixdaria.backup.HyperVDecryptTask;
import com.ixdaria.backup.VMwareDecryptTask;
import com.ixdaria.backup.LotusPrimaryTask;
import com.ixdaria.backup.ExchangePrimaryTask;
import com.ixdaria.backup.MSExchangePrimaryTask;
import com.ixdaria.backup.SQLServerPrimaryTask;
import com.ixdaria.backup.FileSystemPrimaryTask;
import com.ixdaria.backup.DatabasePrimaryTask;
import com.ixdaria.backup.SystemStatePrimaryTask;
import com.ixdaria.backup.LotusSecondaryTask;
import com.ixdaria.backup.ExchangeSecondaryTask;
import com.ixdaria.backup.MAPISecondaryTask;
import com.ixdaria.backup.MSExchangeSecondaryTask;
import com.ixdaria.backup.SQLServerSecondaryTask;
import com.ixdaria.backup.NativeSecondaryTask;
import com.ixdaria.backup.HyperVSecondaryTask;
import com.ixdaria.backup.FileSystemSecondaryTask;
import com.ixdaria.backup.DatabaseSecondaryTask;
import com.ixdaria.backup.ShadowProtectSecondaryTask;
import com.ixdaria.backup.SystemStateSecondaryTask;
import com.ixdaria.backup.VMwareSecondaryTask;
import com.ixdaria.backup.BackupConfigException;
import com.ixdaria.backup.BackupStorageException;
import com.ixdaria.backup.PathUtil;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.DecryptSet;
import com.ixdaria.backup.FileReplaceConfirmHandler;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.RestoreSet;
import com.ixdaria.backup.EncryptingKeyRequestHandler;
import com.ixdaria.backup.RestoreEvent;
import com.ixdaria.obc.LicenseFlags;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.ui.window.JMessageDialog;
import com.ixdaria.obc.ui.window.JMultiConfirmDialog;
import com.ixdaria.obc.ui.window.JWindowsAuthenticationDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import lombok.SneakyThrows;

/**
 * Holds no fields; every method is static, and those that need the JobContext fetch it from
 * ProductContext on each call rather than caching it.
 */
public class ActionHandler
{
	@SneakyThrows
	public static void saveSettings()
			throws UnsupportedEncodingException
	{
		ProfileHandler.saveProfile();

		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo == null) {
			throw new NullPointerException("[UI][ActionHandler][saveSettings] ProjectInfo = null");
		}

		ConfigurationFile configFile = projectInfo.getConfigurationFile();
		if (configFile == null) {
			throw new NullPointerException("[UI][ActionHandler][saveSettings] ConfigurationFile = null");
		}

		configFile.setLanguage(SecurityHelper.getSettings());
		configFile.save();
	}


	/**
	 * Opens a JWindowsAuthenticationDialog for the set, owned by main when it is a Dialog or a
	 * Frame; any other container, null included, silently opens nothing. A null set is rejected
	 * before any window is created.
	 */
	public static void setupWindowsUser2(Container main, BackupSetInfo backupSet)
	{
		if (backupSet == null) {
			throw new NullPointerException("[UI][ActionHandler][setupWindowsUser(Container, BackupSet)] BackupSet = null");
		}

		if ((main instanceof Dialog))
			new JWindowsAuthenticationDialog((Dialog)main, backupSet).setVisible(true);
		else if ((main instanceof Frame))
			new JWindowsAuthenticationDialog((Frame)main, backupSet).setVisible(true);
	}


	/**
	 * Shared by showInfo, showWarning and showError: the owner must be a Dialog or a Frame,
	 * otherwise, including for null, the message is dropped without notice.
	 */
	public static void showMessage(Container main, String message, int messageType)
	{
		if ((main instanceof Dialog))
			new JMessageDialog((Dialog)main, message, messageType).setVisible(true);
		else if ((main instanceof Frame))
			new JMessageDialog((Frame)main, message, messageType).setVisible(true);
	}


	public static void showInfo(Container main, String message)
	{
		// Message type 1 is info, 2 is warning and 0 is error, JOptionPane's codes, as JMessageDialog reads them.
		showMessage(main, message, 1);
	}


	public static void showWarning(Container main, String message)
	{
		showMessage(main, message, 2);
	}


	public static void showError(Container main, String message)
	{
		showMessage(main, message, 0);
	}


	/**
	 * Checks the Windows account on Windows other than 9x; elsewhere it returns without checking.
	 * An account restriction is reported with the localized message.
	 */
	public static void validateWindowsUser(String username, String domain, String password)
			throws Exception
	{
		// Non-Windows hosts and Windows 9x return before any lookup, so the credentials are
		// accepted there without a check.
		if (!LicenseFlags.IS_WINDOWS || LicenseFlags.IS_WINDOWS_9X) {
			return;
		}

		WindowsUtil windowsUtil = FontDefaults.getWindowsUtil();
		// On hosts that do check, a missing helper is an error rather than a pass, so a null
		// WindowsUtil never lets an account through.
		if (windowsUtil == null) {
			throw new Exception("windowsUtil == null");
		}

		// Only the account-restriction case is replaced by the localized text; any other exception
		// from validateUser propagates unchanged.
		try {
			windowsUtil.validateUser(username, domain, password);
		} catch (UtilException.AccountRestrictionException e) {
			throw new Exception(UIResources.resources.getMessage("ERROR_ACCOUNT_RESTRICTION_MSG"));
		}
	}


	/**
	 * Runs cmd.exe /C with the bare file name, so the name resolves against the process working
	 * directory and opens through the file's registered handler. Any exception from exec, such as
	 * cmd.exe being unavailable, is swallowed, and the command's result is never read.
	 */
	public static void openBackupHowTo()
	{
		String backupHowToFile = "howTo_backup64bitMSExMail.htm";
		try
		{
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/C", backupHowToFile });
		} catch (Throwable e) {}
	}


	/**
	 * Applies the bandwidth limit and the backup and restore thread counts, still as strings,
	 * through AccountOption.update. It returns without applying anything, and without telling the
	 * caller, when account options are disabled, the account is managed, or AppBranding supplies
	 * no AccountOption.
	 */
	public static void applyAccountSettings(String globalBWLimit, String backupThreadCount, String restoreThreadCount)
			throws Exception
	{
		if ((!SystemFlags.accountOptionEnabled) || (SystemFlags.accountManaged)) {
			return;
		}

		AccountOption accountOption = AppBranding.getAccountOption();
		if (accountOption == null) {
			return;
		}

		// As in validateWindowsUser, only an account restriction becomes the localized message;
		// other failures from update propagate.
		try {
			accountOption.update(globalBWLimit, backupThreadCount, restoreThreadCount);
		} catch (UtilException.AccountRestrictionException e) {
			throw new Exception(UIResources.resources.getMessage("ERROR_ACCOUNT_RESTRICTION_MSG"));
		}
	}


	/**
	 * The main window's start of a backup: no options, no run-time parameters and an event of its
	 * own; a Dialog owner, if any, owns the VMware option dialog.
	 */
	public static String startBackup(Container parent, BackupSetInfo backupSet)
		throws BackupConfigException, UnsupportedEncodingException
	{
		return startBackup2((parent instanceof Dialog) ? (Dialog) parent : null, backupSet, new BackupSetEvent(), "", "");
	}


	/**
	 * Starts one backup job on a new thread and returns the set's own id as soon as the thread
	 * starts, before the job has done any work; progress reaches the caller only through
	 * backupSetEvent. Settings are saved before the job is built. Types are compared exactly and
	 * case-sensitively, and any unmatched or null type falls to FileBackupCommand, which is the
	 * one job here built without advancedOptions.
	 */
	public static String startBackup2(Dialog parent, BackupSetInfo backupSet, BackupSetEvent backupSetEvent, String advancedOptions, String encodedRunTimeParameters)
		throws BackupConfigException, UnsupportedEncodingException
	{
		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
		}

		saveSettings();

		// Only the branch that builds MAPIBackupJob uses the group id, passing what
		// AppBranding.resolveGroup returns for it.
		final String backupSetGroupId = backupSet.getGroupId();
		final String backupSetId = backupSet.getId();
		final String backupSetSource = backupSet.getType();
		Runnable commandThread;
		if ("Lotus Domino".equals(backupSetSource)) {
			commandThread = new LotusBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Lotus Notes".equals(backupSetSource)) {
			commandThread = new ExchangeBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Microsoft Exchange Server".equals(backupSetSource)) {
			commandThread = new MSExchangeBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetSource)) {
			commandThread = new MAPIBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent, AppBranding.resolveGroup(backupSetGroupId));
		} else if ("Microsoft SQL Server".equals(backupSetSource)) {
			commandThread = new SQLServerBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Microsoft Windows Virtualization".equals(backupSetSource)) {
			commandThread = new HyperVBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Microsoft Windows System Backup".equals(backupSetSource)) {
			commandThread = new NativeBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("MySQL".equals(backupSetSource)) {
			commandThread = new FileSystemBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("Oracle Database Server".equals(backupSetSource)) {
			commandThread = new DatabaseBackupJob(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("ShadowProtect Bare Metal".equals(backupSetSource)) {
			commandThread = new ShadowProtectBackupCommand(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("System State".equals(backupSetSource)) {
			commandThread = new SystemStateBackupCommand(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent);
		} else if ("VMware Virtualization".equals(backupSetSource)) {
			// The only branch that creates a UI object before the job runs: a JMultiConfirmDialog
			// owned by parent, which may be null when startBackup was called from a Frame.
			JMultiConfirmDialog optionDialog = new JMultiConfirmDialog(parent, true);
			commandThread = new VMwareBackupCommand(projectInfo, backupSet, backupSetId, advancedOptions, encodedRunTimeParameters, backupSetEvent, optionDialog);
		} else {
			commandThread = new FileBackupCommand(projectInfo, backupSet, backupSetId, encodedRunTimeParameters, backupSetEvent);
		}

		// The thread is neither named nor kept, so nothing here can join or interrupt the job
		// later.
		new Thread(commandThread).start();

		return backupSetId;
	}


	/**
	 * Rejects a null set or event and saves settings. It then either runs a primary task followed
	 * by a secondary task on one shared thread, or starts a single task for types without a spool
	 * step. Both tasks of a pair share the same event, and run-time parameters go only to the
	 * second. Returns the set's id once the thread is started, without waiting for the backup.
	 */
	public static String startBackupSync(Dialog parent, BackupSetInfo backupSet, BackupSetEvent backupSetEvent, String advancedOptions, String encodedRunTimeParameters)
			throws LotusExpt, MSExchangeExpt, MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled, SQLServerExpt.UnableToLoadLibrary, BackupSetLoadException, BackupConfigException, BackupStorageException, IOException, SQLException
	{
		if (backupSet == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSet = null");
		}

		if (backupSetEvent == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSetEvent = null");
		}

		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
		}

		saveSettings();

		final String backupSetGroupId = backupSet.getGroupId();
		String backupSetId = backupSet.getId();

		// Registered on the caller's event before any task is built; SpoolThenUploadRunnable reads
		// it after the spool step. This method detaches it again only when the path check below
		// fails.
		SpoolInterruptListener spoolInterruptListener = new SpoolInterruptListener();
		backupSetEvent.addListener(spoolInterruptListener);

		String backupSetSource = backupSet.getType();
		// Branches that pass spoolInterruptListener run through runSpoolAndUpload; the rest start
		// a single task through runCommand.
		if ("Lotus Domino".equals(backupSetSource)) {
			runSpoolAndUpload(new LotusPrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new LotusSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("Lotus Notes".equals(backupSetSource)) {
			runSpoolAndUpload(new ExchangePrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new ExchangeSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetSource)) {
			// A single task for this type, built without advancedOptions and given the group
			// resolved through AppBranding.resolveGroup.
			runCommand(new MAPISecondaryTask(projectInfo, backupSet, backupSetId, backupSetEvent, encodedRunTimeParameters, AppBranding.resolveGroup(backupSetGroupId)));
		} else if ("Microsoft Exchange Server".equals(backupSetSource)) {
			runSpoolAndUpload(new MSExchangePrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new MSExchangeSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("Microsoft SQL Server".equals(backupSetSource)) {
			runSpoolAndUpload(new SQLServerPrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new SQLServerSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("MySQL".equals(backupSetSource)) {
			runSpoolAndUpload(new FileSystemPrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new FileSystemSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("Oracle Database Server".equals(backupSetSource)) {
			runSpoolAndUpload(new DatabasePrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new DatabaseSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("System State".equals(backupSetSource)) {
			runSpoolAndUpload(new SystemStatePrimaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent), new SystemStateSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters), spoolInterruptListener);
		} else if ("ShadowProtect Bare Metal".equals(backupSetSource)) {
			String shadowProtectPath = backupSet.getShadowProtectPath();
			// The path is checked before any thread starts. On failure the listener is removed, so
			// the caller's event keeps no listener from a run that never began, and
			// BackupStorageException carries the localized message naming the path.
			if (!PathUtil.isValidPath(shadowProtectPath))
			{
				backupSetEvent.removeListener(spoolInterruptListener);
				throw new BackupStorageException(UIResources.resources.getMessage("INVALID_SHADOW_PROTECT_PATH", shadowProtectPath));
			}

			runCommand(new ShadowProtectSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters));
		} else if ("Microsoft Windows System Backup".equals(backupSetSource)) {
			runCommand(new NativeSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters));
		} else if ("Microsoft Windows Virtualization".equals(backupSetSource)) {
			runCommand(new HyperVSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters));
		} else if ("VMware Virtualization".equals(backupSetSource)) {
			JMultiConfirmDialog optionDialog = new JMultiConfirmDialog(parent, true);
			runCommand(new VMwareSecondaryTask(projectInfo, backupSet, backupSetId, advancedOptions, backupSetEvent, encodedRunTimeParameters, optionDialog));
		} else {
			// Fallback for any type not matched above, null included; BackupSetCmd takes the set
			// itself with an empty string and no separate id.
			runCommand(new BackupSetCmd(projectInfo, backupSet, "", backupSetEvent, encodedRunTimeParameters));
		}

		return backupSetId;
	}


	/**
	 * Starts the task on a fresh thread and keeps no reference to it; a null task fails before any
	 * thread is created.
	 */
	private static void runCommand(BackupTask uploadCommand)
	{
		if (uploadCommand == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command)] uploadCommand = null");
		}

		Thread uploadThread = new Thread(uploadCommand);
		uploadThread.start();

		return;
	}


	/**
	 * Checks both tasks before starting anything, so a null upload task can never leave the spool
	 * step running alone. The pair then runs in order on one new thread via
	 * SpoolThenUploadRunnable, never in parallel.
	 */
	private static void runSpoolAndUpload(BackupTask spoolCommand, final BackupTask uploadCommand, final SpoolInterruptListener spoolInterruptListener)
	{
		if (spoolCommand == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command, Command)] spoolCommand = null");
		}

		if (uploadCommand == null) {
			throw new NullPointerException("[UI][ActionHandler][startBackup(Command, Command)] uploadCommand = null");
		}

		Thread threadSpoolAndUpload = new Thread(new SpoolThenUploadRunnable(spoolCommand, spoolInterruptListener, uploadCommand));
		threadSpoolAndUpload.start();

		return;
	}


	/**
	 * Rejects a null set or event, saves settings, then starts one restore task on a new thread.
	 * It returns a temporary destination id made from the current time via TimeUtil.formatTime.
	 * The two virtualization types receive fileReplaceConfirmDialog, while the fallback
	 * RestoreFilesTask gets a default RestoreOptions instead.
	 */
	public static String startRestore2(Dialog parent, RestoreSet restoreSet, TempDirOption tempDirOption, RestoreEvent restoreEvent, EncryptingKeyRequestHandler encryptingKeyRequestDialog, FileReplaceConfirmHandler fileReplaceConfirmDialog)
		throws MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled, UnsupportedEncodingException
	{
		Object restoreFilesTask = null;
		Runnable restoreCommandThread = null;
		String tempDestinationId = "";

		if (restoreSet == null) {
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreSet = null");
		}

		if (restoreEvent == null) {
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreEvent = null");
		}

		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo == null) {
			throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
		}

		saveSettings();

		// The id comes only from the clock, not from the set, and is taken after the settings have
		// been saved.
		tempDestinationId = TimeUtil.formatTime(System.currentTimeMillis());

		String restoreSetSource = restoreSet.getType();
		if ("Microsoft Windows Virtualization".equals(restoreSetSource)) {
			restoreCommandThread = new HyperVRestoreTask(projectInfo, restoreSet, tempDestinationId, tempDirOption, fileReplaceConfirmDialog, restoreEvent);
		} else if ("VMware Virtualization".equals(restoreSetSource)) {
			// As for backups, this type gets a JMultiConfirmDialog owned by parent, which may be
			// null.
			JMultiConfirmDialog optionDialog = new JMultiConfirmDialog(parent, true);
			restoreCommandThread = new RestoreContext(projectInfo, restoreSet, tempDestinationId, tempDirOption, fileReplaceConfirmDialog, restoreEvent, optionDialog);
		} else {
			restoreCommandThread = new RestoreFilesTask(projectInfo, restoreSet, tempDestinationId, tempDirOption, new RestoreOptions(), restoreEvent);
		}
		new Thread(restoreCommandThread).start();

		return tempDestinationId;
	}


	/**
	 * Same dispatch as startRestore2, with the caller's destinationId passed next to a fresh
	 * time-based temporary id, which is what is returned. Unlike startRestore2 it saves no
	 * settings and checks only the JobContext for null, so a null decryptSet fails at getType.
	 */
	public static String startDecrypt2(Dialog parent, DecryptSet decryptSet, String destinationId, TempDirOption tempDirOption, RestoreEvent decryptEvent, EncryptingKeyRequestHandler encryptingKeyRequestDialog, FileReplaceConfirmHandler fileReplaceConfirmDialog)
		throws MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled
	{
		Object decryptFilesTask = null;
		Runnable decryptCommandThread = null;
		String tempDestinationId = "";

		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo == null) {
			throw new NullPointerException("[UI][ActionHandler][startDecrypt(DecryptSet, String, String, DecryptEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
		}

		tempDestinationId = TimeUtil.formatTime(System.currentTimeMillis());

		String decryptSetSource = decryptSet.getType();
		if ("Microsoft Windows Virtualization".equals(decryptSetSource)) {
			decryptCommandThread = new HyperVDecryptTask(projectInfo, decryptSet, tempDestinationId, destinationId, tempDirOption, fileReplaceConfirmDialog, decryptEvent);
		} else if ("VMware Virtualization".equals(decryptSetSource)) {
			JMultiConfirmDialog optionDialog = new JMultiConfirmDialog(parent, true);
			decryptCommandThread = new VMwareDecryptTask(projectInfo, decryptSet, tempDestinationId, destinationId, tempDirOption, fileReplaceConfirmDialog, decryptEvent, optionDialog);
		} else {
			// The fallback is the only decrypt task given encryptingKeyRequestDialog, and it
			// receives decryptEvent in two argument positions.
			decryptCommandThread = new DecryptFilesTask(projectInfo, decryptSet, tempDestinationId, destinationId, tempDirOption, decryptEvent, encryptingKeyRequestDialog, fileReplaceConfirmDialog, decryptEvent);
		}
		new Thread(decryptCommandThread).start();

		return tempDestinationId;
	}


	/**
	 * Asks ProfileConnector to reload the current JobContext; with none yet available it does
	 * nothing, unlike the save and start methods, which throw.
	 */
	public static void reloadProjectInfo()
	{
		JobContext projectInfo = ProductContext.getProjectInfo();
		if (projectInfo != null)
			ProfileConnector.reload(projectInfo);
	}
}
