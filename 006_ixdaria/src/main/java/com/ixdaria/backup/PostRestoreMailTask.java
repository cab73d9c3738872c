package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.obc.core.AppLog;

import java.io.File;

/**
 * Restores one mail message from a temporary file into its mailbox folder. The parent is built
 * with skipRestore true and no sync filter, so it applies no permissions and makes no deletions.
 */
public class PostRestoreMailTask
		extends PostRestoreFileTask
{
	private final RestoreTask job;
	private BackupInfo node2;
	private File file2;
	private String filePath;
	private Throwable error2;
	private MAPIExMessageBackupManager mailManager;

	public PostRestoreMailTask(RestoreTask job, RestoreFileSet parentTask, BackupInfo node, String rootPath, File oFile, MAPIExMessageBackupManager mailManager)
	{
		super(job,parentTask,node,rootPath,oFile,true,null);
		this.job = job;
		this.node2 = node;
		this.filePath = rootPath;
		this.file2 = oFile;
		this.mailManager = mailManager;
	}

	/**
	 * Matches only a restore task whose path equals this task's root path.
	 */
	public boolean isUnder(com.ixdaria.afc.util.DependentTask parent)
	{
		if (!(parent instanceof RestoreFileTask))
			return false;
		String otherPath = ((RestoreFileTask)parent).getPath();
		return filePath.equals(otherPath);
	}

	public void run()
	{
		String dir = "";
		if (node2.getContent() != null || !"".equals(node2.getContent()))
		{
			// The folder is the node path up to the last separator, e.g. "/Inbox/msg1" gives
			// "/Inbox".
			dir = node2.getPath().substring(0, node2.getPath().lastIndexOf(File.separator));
			try
			{
				try
				{
					AppLog.log("RestoreFileBackupSet output", file2.getAbsolutePath());
					mailManager.restoreMessage(dir, file2.getAbsolutePath());
				}
				finally
				{
					// The temporary file is removed whether or not the restore succeeds.
					file2.delete();
				}
			}
			catch (Throwable t)
			{
				// The failure is logged with the display path and kept in error2; it is not
				// rethrown.
				String msg = new StringBuffer().append("[PostRestoreMailTask.run] Path=").append(getDisplayPath()).append(" Throwable= ").append(t.getMessage()).toString();
				job.listener.error(msg);
				error2 = t;
			}
		}
	}

	private String getDisplayPath()
	{
		// "T" nodes are shown by path alone; other nodes add their display name.
		if ("T".equals(node2.getNodeType()))
			return MAPINodes.getDisplayPath(node2.getPath());
		return MAPINodes.getDisplayPath(node2.getPath(), node2.getDisplayName());
	}
}
