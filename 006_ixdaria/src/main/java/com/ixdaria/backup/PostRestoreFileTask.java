/*
 * After a folder has been restored, reapplies its stored permission and, when a sync filter is
 * given, removes matching files and folders under it after asking the user. Each filter record's
 * key name is resolved under the restored folder. Files are offered for deletion one by one, and
 * folders are walked children first. "Yes to all" and "no to all" replies are stored on the shared
 * job, so they carry over to later paths and tasks. isUnder lets other restore tasks test whether
 * their path lies below this task's rootPath. Failures in run are logged and kept in error, not
 * rethrown.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.encryptedio.FileRecord;
import com.ixdaria.encryptedio.LinkRestoreInfo;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.PathTask;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class PostRestoreFileTask implements PathTask, RestoreSetConstants
{
	private final RestoreTask job;
	private RestoreFileSet parentTask;
	private BackupInfo node;
	private File file;
	private String rootPath;
	private Throwable error;
	private BerkeleyIndexDatabase syncFilter;
	private boolean skipRestore;

	public PostRestoreFileTask(RestoreTask job, RestoreFileSet parentTask, BackupInfo node, String rootPath, File file, boolean skipRestore, BerkeleyIndexDatabase syncFilter)
	{
		this.job = job;
		this.parentTask = parentTask;
		this.node = node;
		this.rootPath = rootPath;
		this.file = file;
		this.skipRestore = skipRestore;
		this.syncFilter = syncFilter;
	}

	/**
	 * True only for a folder that is not deleted and has at least one backup file, in a job that
	 * either deletes for sync or restores deleted files, and only if the first backup file passes
	 * the job's filter.
	 */
	public static boolean isEligibleForSync(RestoreTask job, BackupInfo node)
	{
		if (!node.isFolder())
			return false;

		if (node.isDeleted())
			return false;

		if (!job.deleteForSync && !job.restoreDeletedFiles)
			return false;

		if (node.getBackupFiles().isEmpty())
			return false;

		// Exclude BackupFile that is excluded by BackupSetFilter
		BackupFile backupFile = (BackupFile) node.getBackupFiles().get(0);
		if (!job.filter.isIncluded(backupFile))
			return false;

		return true;
	}

	/**
	 * For a security entry, the other path must equal rootPath exactly. Otherwise the other path's
	 * ancestors are walked upward; for example, with rootPath "/a" and other path "/a/b/c", the
	 * check passes "/a/b" and then matches "/a", while "/x/y" stops at "/x".
	 */
	public boolean isUnder(DependentTask parent)
	{
		if ((parent instanceof RestoreFileTask) ||
			(parent instanceof PostRestoreFileTask))
		{
			String otherParentPath = "";
			String otherPath = ((PathTask) parent).getPath();

			if (node.isSecurityEntry()) // for security purpose
				return rootPath.equals(otherPath);

			// walk up the parent paths of the other task's path, looking for rootPath
			for (otherParentPath = FileOps.getParentPath(otherPath); otherParentPath != null; otherParentPath = FileOps.getParentPath(otherParentPath))
			{
				if (otherParentPath.equals(rootPath))
					return true;

				// Once an ancestor no longer begins with rootPath, no higher ancestor can equal
				// it, so the walk stops.
				if (!otherParentPath.startsWith(rootPath) || otherParentPath.length() < rootPath.length())
					break;
			}
		}
		return false;
	}

	public void onEnd()
	{
	}

	public void run()
	{
		String msg;
		try
		{
			// When skipRestore is set, permissions are not reapplied, but sync deletion below
			// still runs if a filter is present.
			if (!skipRestore)
			{
				// With no stored permission there is nothing to reapply; sync deletion still runs.
				if (node.getPermission() != null && !"".equals(node.getPermission()))
				{
					// A missing folder is reported as an error, and the return also skips sync
					// deletion.
					if (!FileOps.exists(file))
					{
						msg = job.res.getMessage("BS_FILE_DOES_NOT_EXIST", file);
						job.listener.error(msg);
						job.listener.report(msg, file.getPath(), -1);
						return;
					}

					LinkRestoreInfo pinfo = new LinkRestoreInfo(node.getPath(), file.getAbsolutePath(), node.getPermission());

					RestoreFileTask.applyPermissions(job, pinfo, false, node.getAttributes(), false, true);
				}
			}

			if (null != syncFilter)
			{
				// parentDir is the node path plus the target's last name, joined by exactly one
				// separator; for example, "/data" and target "/x/docs" give "/data/docs". It is
				// used for the in-place backup-set lookup.
				File f = new File(node.getTargetPath());
				String parentDir = node.getPath();
				if (!parentDir.endsWith(File.separator))
					parentDir += File.separator;
				parentDir += f.getName();

				// Names that exist as neither a file nor a directory under the restored folder are
				// ignored.
				Iterator it = syncFilter.iterator();
				while(it.hasNext())
				{
					FileRecord fr = (FileRecord) it.next();
					FileKey key = (FileKey) fr.getKey();
					File f2 = new File(file, key.getName());
					if (FileOps.isFile(f2))
						deleteIfSynced(f2, parentDir);
					else if (FileOps.isDirectory(f2))
						deleteDirectoryForSync(f2, parentDir);
				}
			}
		}
		catch(Throwable t)
		{
			msg = new StringBuffer().append("[PostRestoreFileTask.run] Path=").append(file).append(" Throwable= ").append(t.getMessage()).toString();
			job.listener.error(msg);
			error = t;
		}
	}

	/**
	 * An IOException from the delete is reported and swallowed. BackupSetException2 from
	 * confirmDelete propagates to run, which ends the sync pass.
	 */
	private void deleteIfSynced(File f, String parentDir) throws BackupSetException2
	{
		try
		{
			String path = f.getAbsolutePath();
			if (confirmDelete(path, parentDir))
				FileOps.delete(f);
		}
		catch(IOException e)
		{
			String errorMsg = new StringBuffer().append("fail to delete (for sync) ").append(e.getMessage()).toString();
			job.listener.error(errorMsg);
			job.listener.report("fail to delete (for sync)", e.getMessage(), -1);
		}
	}

	/**
	 * Children are handled before the directory itself, which is offered last, so it can be empty
	 * when it is deleted. A symbolic link is not descended into; only the link itself is offered.
	 */
	private void deleteDirectoryForSync(File d, String parentDir) throws BackupSetException2
	{
		if (!FileOps.isSymbolicLink(d))
		{
			String path = d.getAbsolutePath();
			String charset = job.host.getCharset();
			FolderIterator fo = FolderIterator.open(path, charset);
			while  (fo.hasNext())
			{
				String name = (String) fo.next();
				File f2 = new File(d, name);
				if (FileOps.isFile(f2))
					deleteIfSynced(f2, parentDir);
				else if (FileOps.isDirectory(f2))
					deleteDirectoryForSync(f2, parentDir);
			}
		}
		deleteIfSynced(d, parentDir);
	}

	// reply codes: 1 yes, 2 yes to all, 3 no, 4 no to all
	private boolean confirmDelete(String path, String parentDir) throws BackupSetException2
	{
		// For an in-place restore, signalled by an empty restore directory path, only status -1
		// (not in the backup set) marks the path unselected; 0 and any lookup failure count as
		// selected. Restoring to another directory always counts as selected.
		boolean isSelected = false;
		if ("".equals(job.restoreDir.getPath())) //in-place restore
		{
			int status_dirOld = getIndexStatus(parentDir);
			if (status_dirOld == 0)
				isSelected = true;
			else if (status_dirOld == -1)
				isSelected = false;
			else
				isSelected = true;
		}
		else //restore to alternative dir
			isSelected = true;

		boolean doDelete = false;
		if (isSelected)
		{
			// Selected and unselected paths keep separate sticky replies: 4 skips without asking
			// and 2 deletes without asking. Any dialog reply outside 1 to 4 is treated as a user
			// interrupt.
			if (job.deleteReply != 4)
			{
				if(job.deleteReply == 2)
					doDelete = true;
				else
				{
					switch(askDeleteConfirmation(path, true)) // ask permission to delete
					{
						case(4):
							job.deleteReply = 4;
							break;
						case(1):
							doDelete = true;
							break;
						case(2):
							doDelete = true;
							job.deleteReply = 2;
							break;
						case(3):
							break;
						default:
							throw new BackupSetException2(job.res.getMessage("USER_INTERRUPTED"));
					}
				}
			}
		}
		else
		{
			if (job.unselectedDeleteReply != 4)
			{
				if(job.unselectedDeleteReply == 2)
					doDelete = true;
				else
				{
					switch(askDeleteConfirmation(path, false)) // ask permission to delete
					{
						case(4):
							job.unselectedDeleteReply = 4;
							break;
						case(1):
							doDelete = true;
							break;
						case(2):
							doDelete = true;
							job.unselectedDeleteReply = 2;
							break;
						case(3):
							break;
						default:
							throw new BackupSetException2(job.res.getMessage("USER_INTERRUPTED"));
					}
				}
			}
		}

		// The outcome is logged and reported whether or not the path is deleted.
		String msg = "";
		if (doDelete)
			msg = job.res.getMessage("DELETE_FOR_SYNC");
		else
			msg = job.res.getMessage("DELETE_FOR_SYNC_SKIP");

		msg = job.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, new StringBuffer().append("\"").append(path).append("\"").toString());
		job.listener.info(msg);

		job.listener.report(msg, "", -1);

		return doDelete;
	}

	/**
	 * Selected paths are asked with code -1 and no extra text; unselected paths use code 2 and add
	 * the not-selected notice.
	 */
	private int askDeleteConfirmation(String path, boolean isSelected)
	{
		int ecode = -1;
		String addMsg = "";
		if (!isSelected)
		{
			ecode = 2;
			addMsg = job.res.getMessage("DELETE_FOR_SYNC_NOT_SELECTED");
		}

		return job.askConfirm(ecode, job.res.getMessage("CONFIRM_DELETE_DIALOG_TITLE"), addMsg, path, job.res.getMessage("CONFIRM_ASK_DELETE"));
	}

	// 0: path is in the backup set, -1: it is not, below -1: lookup failed
	private int getIndexStatus(String filePath)
	{
		// Each missing link in the chain returns its own negative code, from -9 for no host to -6
		// for no backup set.
		if (job.host == null)
			return -9;

		ProfileData pdata = job.host.getProfile();
		if (pdata == null)
			return -8;

		String setName = job.sessionMgr.getBackupSetName();
		if (setName == null)
			return -7;

		BackupSet bs = pdata.getBackupSet(setName);
		if (bs == null)
			return -6;

		boolean status = bs.contains(filePath);
		if (status)
			return 0;
		else
			return -1;
	}

	/**
	 * Exposes rootPath as this task's path to other tasks' isUnder checks.
	 */
	public String getPath()
	{
		return rootPath;
	}
}
