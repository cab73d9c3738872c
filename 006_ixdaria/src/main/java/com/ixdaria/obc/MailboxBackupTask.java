/*
 * Puts a plain backup task in the primary slot and a MySQL backup set in the secondary slot, both
 * built during BackupSetTask's constructor from the same source, destination and account. runAll
 * labels both and runs them in that order on the calling thread.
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
 * This class represents a backup task made of a PlainBackupTask and a
 * MySqlBackupSet.
 */
public class MailboxBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public MailboxBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * Declares no checked exceptions, so primary creation cannot abort construction with one; the
	 * secondary's IOException is the only declared failure path.
	 */
	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener) {

		return new PlainBackupTask(context, source, destination, account,
				listener);

	}

	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws IOException {
		// The literal "FILE" is the last constructor argument, as in the other primary and
		// secondary pairs.
		return new MySqlBackupSet(context, source, destination, account,
				listener, "FILE");
	}

}
