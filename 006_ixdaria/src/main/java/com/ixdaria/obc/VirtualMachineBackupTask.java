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
 * VirtualMachineBackupSet as its secondary task.
 */
public class VirtualMachineBackupTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public VirtualMachineBackupTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * Explicitly returns null, the same as the default, so runAll skips the primary step and never
	 * calls enableSeeding.
	 */
	protected BackupJob createPrimary(AppContext context, String source,
			String destination, String account, BackupSetEvent listener) {

		return null;

	}

	/**
	 * This is the only part of the task that runs. It receives the label through setLabel before
	 * running.
	 */
	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws MSVMExpt, IOException {
		return new VirtualMachineBackupSet(context, source, destination,
				account, listener, "FILE");
	}

}
