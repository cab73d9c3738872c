package com.ixdaria.encryptedio;

import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.obc.core.BackupContext;

/**
 * The spooling of a Lotus set's host files into the job's working directory, as LotusBackupJob
 * (Lotus Domino) and DominoBackupJob (Lotus Notes) drive it.
 */
public abstract class LotusHandler
{
	public abstract void setWorkingDirectory(String path);

	public abstract void backup(boolean b) throws LotusExpt;

	public abstract void finishBackup(long timestampMillis);

	/**
	 * The set's selection and its notes.ini in the form the Lotus backups of com.ixdaria.backup
	 * read them (the notes.ini path as the settings' encoding name). Filters of the set are not
	 * carried over: those backups match only their own rule type.
	 */
	protected static com.ixdaria.obc.BackupSet toSettings(BackupContext context, BackupSet backupSet)
	{
		com.ixdaria.obc.BackupSet settings = new com.ixdaria.obc.BackupSet(context);
		settings.setIncludedPaths(backupSet.getSelectedSources());
		settings.setExcludedPaths(backupSet.getDeselectedSources());
		settings.setEncodingName(backupSet.getNotesIni());
		return settings;
	}
}
