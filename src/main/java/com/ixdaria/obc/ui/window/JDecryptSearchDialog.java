package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.encryptedio.BackupFileSystem2;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.obc.core.BackupContext;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Searches the files of a local copy by name, as the restore search does the files on the server:
 * each folder is listed from the index of the copy.
 */
public class JDecryptSearchDialog extends JRestoreSearchDialog
{
	public JDecryptSearchDialog(Dialog owner, BackupSet2 backupSet, String searchPath)
	{
		super(owner, backupSet, searchPath);
	}

	/**
	 * The entries of the folder in the backup job the set is decrypted from; null when the copy
	 * cannot be read.
	 */
	protected Collection listFolder(String path)
	{
		BackupSet2 backupSet = (BackupSet2) restoreSet;
		try
		{
			BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(new File(backupSet.getSrcPath()).getParent(),
				backupSet.getId(), "", "r", new EventHandler());
			try
			{
				ArrayList entries = new ArrayList();
				// with every version shown (no job), the copy is searched as it holds the files now
				String job = "".equals(backupSet.getBackupJob()) ? "Current" : backupSet.getBackupJob();
				for (Iterator it = copy.listBackupFiles(job, path); it.hasNext(); )
				{
					entries.add(it.next());
				}
				return entries;
			}
			finally
			{
				BackupContext.fileStoreManager.close(copy);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
