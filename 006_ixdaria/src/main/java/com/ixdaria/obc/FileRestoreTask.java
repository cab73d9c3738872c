/*
 * Sets up a file restore job as the primary and a Lotus Notes backup as the secondary, sharing the
 * source, destination and account passed to the constructor. Because BackupSetTask treats the
 * primary as a BackupJob, runAll still calls enableSeeding with the label on this restore job
 * before running it, then runs the secondary.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This class represents a task made of a FileRestoreJob and a
 * LotusNotesBackup.
 */
public class FileRestoreTask extends BackupSetTask {
	/**
	 * Constructs a restore task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public FileRestoreTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener)
			throws LotusExpt {
		// A LotusExpt from this constructor aborts construction of the whole task, so no secondary
		// is created.
		return new FileRestoreJob(context, source, destination, account,
				listener);
	}

	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws IOException {
		return new LotusNotesBackup(context, source, destination, account,
				listener, "FILE");
	}

}
