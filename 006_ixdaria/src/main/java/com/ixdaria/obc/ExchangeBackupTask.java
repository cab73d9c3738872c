/*
 * Builds an Exchange backup as a pair: the primary job is created first and runs first, and the
 * secondary receives the same source, destination and account plus the literal "FILE". Both are
 * made inside BackupSetTask's constructor, so an MSExchangeExpt from either factory means no task
 * object exists.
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
 * This class represents a backup task made of an ExchangeBackupJob and an
 * MSExchangeBackup.
 */
public class ExchangeBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public ExchangeBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * May throw only MSExchangeExpt; adding a checked exception outside the base method's throws
	 * list would not compile.
	 */
	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener)
			throws MSExchangeExpt {

		return new ExchangeBackupJob(context, source, destination, account,
				listener);

	}

	/**
	 * Called only after createPrimary has returned, so this constructor never runs if the
	 * primary's throws.
	 */
	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws MSExchangeExpt, IOException {
		return new MSExchangeBackup(context, source, destination, account,
				listener, "FILE");
	}

}
