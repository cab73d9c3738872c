package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.backup.BackupException2;
import com.ixdaria.backup.LotusNotesBackup2;
import com.ixdaria.obc.core.BackupContext;

/**
 * The Lotus Notes spooling of DominoBackupJob, done by LotusNotesBackup2.
 */
public class NotesHandler extends LotusHandler
{
	/** The top of the Data tree in a Notes set's paths. */
	public static final String DATA_ROOT_PATH = LotusNotesBackup2.DATA_DIR_PATH;

	private LotusNotesBackup2 notesBackup;

	public NotesHandler(String workingDirectory, long timestampMillis, String ini, BackupSet backupSet,
			BackupSetEvent event, BackupContext context) throws LotusExpt
	{
		notesBackup = new LotusNotesBackup2(workingDirectory, timestampMillis, ini, toSettings(context, backupSet), event, context);
	}

	public void setWorkingDirectory(String path)
	{
		notesBackup.setTaskName(path);
	}

	public void backup(boolean b) throws LotusExpt
	{
		try
		{
			notesBackup.backup(b);
		}
		catch (BackupException2 e)
		{
			throw new LotusExpt(e.getMessage(), e);
		}
	}

	/**
	 * Removes the spooled files older than this backup, as LotusBackupHandler does: deleteTempDir
	 * takes an age, so the backup time is handed on as the age it has now.
	 */
	public void finishBackup(long timestampMillis)
	{
		notesBackup.deleteTempDir(System.currentTimeMillis() - timestampMillis);
	}
}
