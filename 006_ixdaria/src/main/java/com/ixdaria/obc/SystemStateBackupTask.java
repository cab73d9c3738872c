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
 * This class represents a backup task that has no primary task and uses a
 * WindowsSystemBackupSet as its secondary task.
 */
public class SystemStateBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public SystemStateBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * There is no createPrimary override, so the primary is null and only this
	 * WindowsSystemBackupSet runs. The label reaches it through setLabel, and seeding is never
	 * enabled.
	 */
	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws WindowsServerBackupException,
			IOException {

		return new WindowsSystemBackupSet(context, source, destination,
				account, listener, "FILE");
	}

}
