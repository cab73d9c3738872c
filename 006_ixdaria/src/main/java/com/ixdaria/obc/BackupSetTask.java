package com.ixdaria.obc;

import com.ixdaria.backup.BaseBackupTask;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a generic backup task. It consists of a primary and a secondary task, which subclasses
 * provide by overriding the protected factory methods in this class.
 */
public class BackupSetTask extends BaseBackupTask
{
	protected String selection, destination, account, label;

	protected BackupJob primaryTask = null;
	protected UploadBackupTask secondaryTask = null;

	/**
	 * Construct a backup task whose primary and secondary tasks are the return values of
	 * createPrimary and createSecondary; either may be null.
	 */
	public BackupSetTask(AppContext context, String selection, String destination, String account, String label, BackupSetEvent listener) throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, MSVMExpt, WindowsServerBackupException, IOException, SQLException
	{
		super(context, listener);

		this.selection = selection;
		this.destination = destination;
		this.account = account;
		this.label = label;

		// Both factories run inside this constructor, so an override is called before any subclass
		// field initialiser has run. The overrides here use only their parameters. Either factory
		// may return null, and the exceptions they throw abort construction.
		primaryTask = createPrimary(appContext, selection, destination, account, listener);
		secondaryTask = createSecondary(appContext, selection, destination, account, listener);
	}

	public void runAll()
	{
		// The label is applied here at run time rather than at construction. Each side is
		// null-checked because a subclass may supply only one part.
		if (primaryTask != null)
			primaryTask.enableSeeding(label);
		if (secondaryTask != null)
			secondaryTask.setLabel(label);

		runPair(primaryTask, secondaryTask);
	}

	/**
	 * Any exception from runAll is logged and passed on to the caller; a failure in the primary
	 * also skips the secondary.
	 */
	public void run()
	{
		try
		{
			runAll();
		}
		catch (RuntimeException e)
		{
			Logger.getLogger(BackupSetTask.class.getName()).log(Level.SEVERE, "Backup set task failed", e);
			throw e;
		}
	}

	/**
	 * Returns null by default, so a subclass that does not override this has no primary part.
	 */
	protected BackupJob createPrimary(AppContext context, String selection, String destination, String account, BackupSetEvent listener) throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
			SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, SQLException
	{
		return null;
	}

	protected UploadBackupTask createSecondary(AppContext context, String selection, String destination, String account, BackupSetEvent listener) throws MSExchangeExpt,
			SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, MSVMExpt, WindowsServerBackupException, IOException, SQLException
	{
		return null;
	}

	/**
	 * Both tasks run one after the other on the calling thread. The secondary starts only after
	 * the primary returns normally.
	 */
	private void runPair(BackupTask pTask, BackupTask sTask)
	{
		if (pTask != null)
			pTask.run();
		if (sTask != null)
			sTask.run();
	}

}
