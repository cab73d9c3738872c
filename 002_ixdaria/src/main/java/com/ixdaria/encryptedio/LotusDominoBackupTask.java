/*
 * Runs a Lotus Domino backup on top of the roll-forward temp-folder flow, adding Domino-specific
 * task factories and server logging. createFileBackupTask builds a RequestGenerator, and
 * createUploadTask hands that same object to DominoUploadTask, so the first must run before the
 * second. sendStartRequest and logEndBackup bracket the run with start and end RPCs; the end RPC
 * also records the last backup time and saves the index. onPrepare stops the run with an exception
 * unless the client is licensed and the Domino module is enabled in settings.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * Lotus Domino backup task.
 */
public class LotusDominoBackupTask extends RollForwardBackupTask {
    private RollForwardData rollForwardData = new RollForwardData();
	/**
	 * Used only by onStart to empty this set's folder under the temp directory.
	 */
	private FileUtilHelper tempFileCleaner = new FileUtilHelper();

	public LotusDominoBackupTask(BackupContext context, String
								   backupSetName, String timestamp, String backupMode, BackupSetEvent event,
								   String currentFs) throws IOException {
		this(context, backupSetName, timestamp, backupMode, event, currentFs, false);
	}

	public LotusDominoBackupTask(BackupContext context, String
								   backupSetName, String timestamp, String backupMode, BackupSetEvent event,
								   String currentFs, boolean isRestore) throws IOException {
		super(context, backupSetName, timestamp, backupMode, event, currentFs);

		// This repeats the parent constructor's parse; when the parse yields null, the current
		// clock time becomes the roll-forward point.
		Date currentDate = DateFormatter.parse(timestamp, "yyyy-MM-dd-HH-mm-ss");
		rollForwardTime = (currentDate == null ? System.currentTimeMillis() : currentDate.getTime());
	}

	protected void onStart() {
		// This is the same folder that runBackupFlow resolves into rollForwardFile, so it is
		// emptied before any files are collected from it.
		String fsPath = new File(backupSet.getTempDirectory(), backupSet.getId()).getAbsolutePath();
		File file = new File(fsPath);
		tempFileCleaner.deleteAll(file, true);
	}

	protected void createFileBackupTask() {
		this.fileBackupTask = new RequestGenerator(
			event, backupSet, sessionName, rateLimiter, this.runInfo, context, backupMode);
	}

	protected void createUploadTask(boolean isSave) {
		// fileBackupTask is set by createFileBackupTask, so that method must run first.
		this.uploadTask = new DominoUploadTask(
			context, backupSet, remoteFileTree, event, backupType, fileBackupTask);
	}

	protected void sendStartRequest() {
		// When the backup is already stopped, just return.
		if (cancelled) {
			return;
		}

		try {
			// Credentials come from context.getCredentials() here, while logEndBackup reads them
			// from the backup set settings.
			ClientCredentials authenticator = context.getCredentials();
			String userName = authenticator.getUserName();
			String encpwd = authenticator.getEncodedPassword();

			com.ixdaria.obc.core.bset.rpc.DominoLogStartRpc request =
				new com.ixdaria.obc.core.bset.rpc.DominoLogStartRpc(
					userName, encpwd, backupSet.getId(), this.sessionName, getRpcMode(),
					this.runInfo.getRunId(), context);

			InputStream inputStream = request.send();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					String buffer = reader.readLine();
					// Only the first reply line is checked; an empty stream gives null, which also
					// fails and is thrown as the exception message.
					if (!"<Reply><OK/></Reply>".equals(buffer)) {
						throw new Exception(buffer);
					}
				}
				finally {
					reader.close();
				}
			}
			finally {
				inputStream.close();
			}
		}
		catch (Exception e) {
			// A failed start is reported as a system interruption event instead of being rethrown
			// to the caller.
			String message = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(message);
		}
	}

	protected void logEndBackup() {
		BackupSetSettings backupSetSettings = context.getSettings();
		String userName = backupSetSettings.getUserName();
		String encpwd = backupSetSettings.getEncodedPassword();
		String backupSetName = this.backupSet.getId();

		try {
			// Carries stopMessageKey, so the server log reflects whatever stop reason
			// setupShadowCopy or other steps stored earlier.
			EndBackup.Domino request =
				new EndBackup.Domino(
					userName, encpwd, backupSetName, this.sessionName, runInfo.getRunId(),
					stopMessageKey, context);
			request.log(event);
			// The last backup time is updated only after the end RPC has been logged without an
			// exception; a failure in saveIndexFile also lands in the catch.
			backupSet.setLastBackupTime(System.currentTimeMillis());

			// Save the index.
			saveIndexFile(this.context);
		}
		catch (Exception e) {
			event.fireLogErrorEvent(e.getMessage());
		}

		// Fires even when the end RPC or index save failed, so the local log always gets an end
		// entry.
		event.fireLogEndLocalEvent(stopMessageKey);
	}

	protected void createSeedLoadTask(boolean isSnapshot) {
		// Reuses localBackupTask and offsiteEnabled from the base task; isSnapshot is passed
		// straight through.
		this.seedLoadTask =
			new DominoSeedLoadTask(
				context, backupSet, localFileTree, event, this.backupType, isSnapshot,
				this.offsiteEnabled, this.localBackupTask);
	}

	/**
	 * SneakyThrows lets the checked Exception below leave onPrepare without a throws clause.
	 */
	@SneakyThrows
	protected void onPrepare() {
		if (!supportsLocalCopy()) {
			throw new Exception(resource.getMessage("BS_LOTUS_DOMINO_MODULE_NOT_ENABLED"));
		}
	}

	protected boolean supportsLocalCopy() {
		// Both conditions are required; an unlicensed client fails even if the module flag is on.
		// This overrides the base value of true, which also feeds createWorker.
		return ((context.isLicensed() && context.getSettings().isDominoModuleEnabled()));
	}
}
