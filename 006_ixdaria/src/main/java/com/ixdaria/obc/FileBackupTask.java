/*
 * Combines a file backup job as primary with a Lotus Domino backup as secondary, both created from
 * the same source, destination and account inside BackupSetTask's constructor. At run time the
 * label is applied to each, the primary is seeded with it, and the secondary starts only after the
 * primary returns without an unchecked exception.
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
 * This class represents a backup task made of a FileBackupJob and a
 * LotusDominoBackup.
 */
public class FileBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public FileBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * Narrows the base throws list to LotusExpt; a LotusExpt here escapes the constructor before
	 * createSecondary is ever called.
	 */
	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener)
			throws LotusExpt {
		return new FileBackupJob(context, source, destination, account,
				listener);
	}

	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws IOException {
		return new LotusDominoBackup(context, source, destination, account,
				listener, "FILE");
	}

}
