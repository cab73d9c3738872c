/*
 * Backs up Windows System State into a file in the task's working directory, then registers the
 * run with the server. The constructor creates a SystemStateAvailability helper only on ordinary
 * installs and otherwise disables the task. postBackup logs the working directory, unmounts a
 * dynamically mounted share and runs the NT backup to a location chosen by the helper, then
 * restores the mount. startDataTransfer sends the start RPC and treats any reply other than the OK
 * line as an interruption. shouldBackup requires only a license.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * System State backup task.
 */
public class SystemStateBackupTask2 extends BackupTask {
	private SystemStateAvailability systemStateHelper = null;

	public SystemStateBackupTask2(BackupContext context, String
								 backupSetName, String timestamp, String backupMode, BackupSetEvent event) throws SystemStateExpt.SystemStateNotAvailable {
		super(context, backupSetName, timestamp, backupMode, event);
		// The helper is created only when the install is not a NAS, a storage appliance or an
		// embedded build.
		if (!AppConfig.IS_NAS &&
			!AppConfig.IS_STORAGE_APPLIANCE &&
			!AppConfig.IS_EMBEDDED) {
			this.systemStateHelper = new SystemStateAvailability(this.context,
																 this.workingDirectory.getAbsolutePath(),
																 this.timestampMillis);
		}
		else {
			// systemStateHelper stays null here, so postBackup skips the backup call even if it is
			// reached.
			enabled = false;
		}
	}

	protected void postBackup() {
		if (failed) {
			return;
		}

		// log, and fire the start backup event.
		String title = resource.getMessage("BS_USING_WORKING_DIR");
		String message = resource.getMessage("BS_GENERAL_MSG", title, this.workingDirectory.getAbsolutePath());
		event.fireLogInfoEvent(message);
		LogBackupEvent lbe = new LogBackupEvent();
		lbe.title = title;
		lbe.detail = this.workingDirectory.getAbsolutePath();
		lbe.progress = -1;
		event.fireLogBackupEvent(lbe);
		message = resource.getMessage("BS_GENERAL_MSG", title, this.workingDirectory.getAbsolutePath());
		event.fireLogLocalInfoEvent(message);
		event.fireLogInfoEvent(message);
		event.fireLogServerInfoEvent(message);

		// The share is unmounted only if it is dynamically mounted, and remounted in the finally
		// block only if that unmount succeeded.
		boolean isDynamicMounted = networkShare.isDynamicMounted();
		boolean isSuccessful = false;
		if (isDynamicMounted) {
			isSuccessful = networkShare.setMounted(false);
		}

		String STATE_FILENAME = "SystemState.bkf";
		String computerName = "localhost";

		try {
			// The host name is upper-cased; if the lookup fails, "localhost" stays in lower case.
			// For host "pc1" the file becomes working/PC1/SystemState.bkf.
			computerName = InetAddress.getLocalHost().getHostName().toUpperCase();
		} catch (UnknownHostException unex) {
		}

		String backupFilename = workingDirectory.getAbsolutePath() + File.separator + computerName +
			File.separator + STATE_FILENAME;

		try {
			if (systemStateHelper != null) {
				// The helper turns the intended file name into the actual location; both paths are
				// passed to runNtBackupSystemState.
				File location = new File(systemStateHelper.getBackupLocation(backupFilename));
				runNtBackupSystemState(backupSet, backupFilename, location.getAbsolutePath(), context);
			}
		}
		finally {
			if (isDynamicMounted && isSuccessful) {
				networkShare.setMounted(true);
			}
		}
	}

	protected void startDataTransfer() {
		// If the backup is aborted, just return.
		if (failed) {
			return;
		}
		try {
			ClientCredentials authenticator = context.getCredentials();
			String userName = authenticator.getUserName();
			String encpwd = authenticator.getEncodedPassword();

			com.ixdaria.obc.core.bset.rpc.SystemStateLogStartRpc request = new com.ixdaria.obc.core.bset.rpc.SystemStateLogStartRpc(
				userName, encpwd, backupSet.getId(), this.timestamp, getBackupMode(), backupLog.getLogName(), context);
			InputStream inputStream = request.send();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					String buffer = reader.readLine();
					// Only the first reply line is compared; a null line also fails.
					if (!"<Reply><OK/></Reply>".equals(buffer)) {
						throw new Exception(buffer);
					}
				} finally {
					reader.close();
				}
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			String message = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(message);
		}
	}

	/**
	 * Returns if the selection list is empty. <br>
	 *
	 * @return true if empty; otherwise false.
	 */
	protected boolean isSelectionEmpty() {
		return (!backupSet.hasSelection());
	}

	protected boolean shouldBackup() {
		// Unlike the Oracle task, no module flag is checked, only the license.
		return (context.isLicensed());
	}
}
