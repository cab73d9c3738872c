package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * A node of the tree of a local copy to decrypt (a BackupSet2). Its entries are listed from the
 * copy's index through DecryptListCmd, as of the backup time the set shows, or every version when
 * the set has no backup job.
 */
public class BackupTreeNode extends BackupItemNode
{
	public BackupTreeNode()
	{
		super();
	}

	public BackupTreeNode(FileEntry fileEntry)
	{
		super(fileEntry);
	}

	public BackupTreeNode(FileEntry fileEntry, BackupSet2 backupSet, String parentPath)
	{
		super(fileEntry, backupSet, parentPath);
	}

	public BackupTreeNode(FileEntry fileEntry, BackupSet2 backupSet, Icon icon, String label, boolean checked, boolean visible,
		boolean expandable)
	{
		super(fileEntry, backupSet, icon, label, checked, visible, expandable);
	}

	public BackupTreeNode(FileEntry fileEntry, BackupSet2 backupSet, Icon icon, String label, boolean checked, boolean visible,
		boolean expandable, boolean childrenLoaded)
	{
		super(fileEntry, backupSet, icon, label, checked, visible, expandable, childrenLoaded);
	}

	protected BackupItemNode createChildNode(FileEntry data)
	{
		String parentPath = "";
		if (userObject instanceof FileEntry)
		{
			parentPath = ((FileEntry) userObject).getFullPath();
		}
		return new BackupTreeNode(data, jobHandler instanceof BackupSet2 ? (BackupSet2) jobHandler : null, parentPath);
	}

	public Collection listChildrenOf(FileEntry fileEntry)
	{
		return listChildren(jobHandler, fileEntry);
	}

	/**
	 * The entries of the folder for the file table, a page at a time; a listing failure gives 0.
	 */
	protected int loadChildrenFromNode(RestoreFileSet fileSet, List list, FileEntry entry, int page, int limit, DecryptOptions options)
	{
		if (entry == null || !entry.isDir() || !(fileSet instanceof BackupSet2))
		{
			return 0;
		}
		try
		{
			return collectFiles((BackupSet2) fileSet, list, entry.getFullPath(), page, limit, "ALL", options);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * The entries of the folder at path in the local copy (its top folders when path is ""); null
	 * when the set is not a local copy or its index can't be read.
	 */
	public static Collection listBackupFiles(RestoreFileSet fileSet, String path, String target, String dstPath, String type)
	{
		if (!(fileSet instanceof BackupSet2) || path == null)
		{
			return null;
		}
		try
		{
			ArrayList list = new ArrayList();
			collectFiles((BackupSet2) fileSet, list, path, 1, -1, "".equals(target) ? "DIR" : target, null);
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static Collection listChildren(RestoreFileSet fileSet, FileEntry parentDir)
	{
		if (parentDir == null || !parentDir.isDir())
		{
			return null;
		}
		return listBackupFiles(fileSet, parentDir.getFullPath(), "ALL", "", "");
	}

	/**
	 * As of the set's backup job the files of that time are listed ("Current" and the jobs after
	 * it); with no job, every version.
	 */
	private static int collectFiles(BackupSet2 backupSet, List list, String path, int page, int limit, String target,
		DecryptOptions options) throws Exception
	{
		String backupJob = backupSet.getBackupJob() == null ? "" : backupSet.getBackupJob();
		return DecryptListCmd.collectFiles(backupSet, list, path, backupJob, page, limit, target, options, "",
			"".equals(backupJob) ? "ALL" : "", "");
	}
}
