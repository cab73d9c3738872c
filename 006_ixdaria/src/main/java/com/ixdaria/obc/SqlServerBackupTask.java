/*
 * Builds a SQL Server backup from a SqlServerBackupJob primary and an MSSQLBackup secondary, both
 * created in BackupSetTask's constructor from one source, destination and account. Either factory
 * may report that SQL Server is not installed or its library cannot be loaded, and such an
 * exception propagates out of this constructor. When run, the job goes first and the MSSQLBackup
 * only after it returns normally.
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
 * This class represents a backup task made of a SqlServerBackupJob and an
 * MSSQLBackup.
 */
public class SqlServerBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public SqlServerBackupTask(AppContext context, String source,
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
			throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary {

		return new SqlServerBackupJob(context, source, destination, account,
				listener);

	}

	/**
	 * Reached only if createPrimary returned; its own SQL Server checks can still fail and abort
	 * construction.
	 */
	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, IOException {
		return new MSSQLBackup(context, source, destination, account, listener,
				"FILE");
	}

}
