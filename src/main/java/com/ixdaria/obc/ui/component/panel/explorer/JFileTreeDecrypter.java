package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.ui.AppContext;

import java.util.Collection;

import javax.swing.Icon;

/**
 * The folder tree of a local copy to decrypt: the restore tree, its set a BackupSet2 whose
 * entries are listed from the copy's index, and whose check boxes choose the files to decrypt
 * or delete.
 */
public class JFileTreeDecrypter extends JFileTreeRestorer
{
	/**
	 * Shows the tree of the local copy found as this entry; the files are chosen from it anew.
	 */
	public void loadBackupSet(BackupSetEntry2 entry)
	{
		restoreFileSet = entry == null ? null : new BackupSet2(AppContext.getContext(), entry, System.getProperty("os.name"), null);
		if (restoreFileSet != null)
		{
			reloadTree();
		}
	}

	public BackupSet2 getSelectedDecryptSet()
	{
		return restoreFileSet instanceof BackupSet2 ? (BackupSet2) restoreFileSet : null;
	}

	/**
	 * The local copy keeps its selection while it is shown as of another backup time.
	 */
	public void setBackupJob(String job)
	{
		if (restoreFileSet == null || job == null)
		{
			return;
		}
		restoreFileSet.setBackupJob(job);
		reloadTree();
	}

	protected Collection fetchServerRecords()
	{
		return BackupTreeNode.listBackupFiles(restoreFileSet, "", "DIR", "", "");
	}

	protected Collection fetchChildRecords(FileEntry entry)
	{
		return BackupTreeNode.listChildren(restoreFileSet, entry);
	}

	protected BackupItemNode createRestorerNode(FileEntry entry, RestoreFileSet fileSet, Icon icon, String label, boolean checked,
		boolean visible, boolean expandable, boolean childrenLoaded)
	{
		return new BackupTreeNode(entry, fileSet instanceof BackupSet2 ? (BackupSet2) fileSet : null, icon, label, checked, visible,
			expandable, childrenLoaded);
	}
}
