package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This class represents a backup task that has no primary task and uses an
 * MSMailBackup as its secondary task.
 */
public class ExchangeMessageTask extends BackupSetTask {
	/**
	 * Constructs a backup task
	 * 
	 * @param context
	 *            an AppContext instance
	 * @param listener
	 *            a BackupSetEvent instance
	 */
	public ExchangeMessageTask(AppContext context, String source,
			String destination, String account, String label,
			BackupSetEvent listener) throws LotusExpt, MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary,
			SystemStateExpt.SystemStateNotAvailable, MSVMExpt,
			WindowsServerBackupException, IOException, SQLException {
		super(context, source, destination, account, label, listener);
	}

	/**
	 * There is no createPrimary override, so the primary stays null and runAll only runs this
	 * MSMailBackup. enableSeeding is never called, and the label reaches only this object. The
	 * account is not passed on.
	 */
	protected UploadBackupTask createSecondary(AppContext context,
			String source, String destination, String account,
			BackupSetEvent listener) throws MSExMessageExpt, IOException {
		return new MSMailBackup(context, source, destination, listener);
	}

}
