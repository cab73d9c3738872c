/*
 * Pairs a database log job as primary with an Oracle job as secondary, both built from one source,
 * destination and account during BackupSetTask's constructor. When runAll executes, the log job is
 * seeded with the label and runs to completion before the Oracle job starts, so an unchecked
 * failure in the log job means the Oracle job never runs.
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
 * This class represents a backup task made of a DatabaseLogBackupTask and an
 * OracleBackupJob.
 */
public class DatabaseBackupTask extends BackupSetTask {

	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public DatabaseBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);

	}

	/**
	 * Declares only SQLException, a subset of the base method's throws list, as an override must.
	 */
	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener)
			throws SQLException {

		return new DatabaseLogBackupTask(context, source, destination, account,
				listener);

	}

	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws IOException, SQLException {
		// Created only after the log job's constructor has returned, with the literal "FILE" as
		// its last argument.
		return new OracleBackupJob(context, source, destination, account,
				listener, "FILE");
	}

}
