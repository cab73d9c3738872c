package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.backup.BackupException2;
import com.ixdaria.backup.DominoBackupManager;
import com.ixdaria.obc.core.BackupContext;

/**
 * The Lotus Domino spooling of LotusBackupJob, done by DominoBackupManager: a DATABASE job copies
 * the ini and the Data tree and then the transaction logs, any other job only the logs.
 */
public class LotusBackupHandler extends LotusHandler
{
	/** The top of the Data tree in a Domino set's paths. */
	public static final String DATA_ROOT_PATH = DominoBackupManager.DOMINO_DATA_DIR;

	private DominoBackupManager manager;

	public LotusBackupHandler(String workingDirectory, long timestampMillis, String ini, BackupSet backupSet,
			BackupSetEvent event, BackupContext context) throws LotusExpt
	{
		manager = new DominoBackupManager(workingDirectory, timestampMillis, ini, toSettings(context, backupSet), event, context);
	}

	public void setWorkingDirectory(String path)
	{
		manager.setTaskName(path);
	}

	public void backup(boolean b) throws LotusExpt
	{
		try
		{
			manager.runBackup(b);
		}
		catch (BackupException2 e)
		{
			throw new LotusExpt(e.getMessage(), e);
		}
	}

	public void finishBackup(long timestampMillis)
	{
		manager.purgeTempFiles(timestampMillis);
	}
}
