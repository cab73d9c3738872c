/*
 * Restore-set node that decides writable and hidden from the BackupFile's full path through the
 * inherited backupSetConfig.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

public class RestoreSetNode extends ServerMachineNode
{
	public RestoreSetNode(BackupFile bf, BackupSetConfig fileOps, String pathAppend)
	{
		super(bf, fileOps, pathAppend);
	}

	/**
	 * False when either the config or the BackupFile is missing. Otherwise true when the config
	 * includes the full path.
	 */
	protected boolean isWritable()
	{
		boolean rtn = false;

		BackupFile bf = getBackupFile();
		if (backupSetConfig != null && bf != null)
		{
			rtn = backupSetConfig.isIncludedPath(bf.getFullPath());
		}

		return rtn;
	}

	/**
	 * Under the same guards, true when the config lists the full path as selected.
	 */
	protected boolean isHidden()
	{
		boolean rtn = false;

		BackupFile bf = getBackupFile();
		if (backupSetConfig != null && bf != null)
		{
			rtn = backupSetConfig.isSelectedPath(bf.getFullPath());
		}

		return rtn;
	}
}
