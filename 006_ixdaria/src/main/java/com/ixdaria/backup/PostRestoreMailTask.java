/*
 * Imports a restored mail item into the mail store after its data has been written to a temporary
 * file. The target folder is the store path up to its last separator. The temporary file is
 * deleted whether or not the import succeeds. The task overrides run and isUnder, and it counts as
 * under a parent only when that parent is a RestoreFileTask2 whose getName2 equals rootPath.
 * Failures are logged with a display path and kept in restoreError.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.encryptedio.BackupEntry;
import com.ixdaria.encryptedio.FileRestoreTask2;
import com.ixdaria.encryptedio.PostRestoreFileTask;
import com.ixdaria.encryptedio.RestoreContext;
import com.ixdaria.encryptedio.RestoreFileTask2;
import com.ixdaria.obc.core.AppLog;

import java.io.File;

public class PostRestoreMailTask
		extends PostRestoreFileTask
{
	private final RestoreContext job;
	private BackupEntry mailNode;
	private File tempFile;
	private String filePath;
	private Throwable restoreError;
	private MAPIExMessageBackupManager mailManager;
	private String storePath;

	public PostRestoreMailTask(RestoreContext job, FileRestoreTask2 parentTask, BackupEntry node, String rootPath, File oFile, MAPIExMessageBackupManager mailManager, String storePath)
	{
		super(job,parentTask,node,rootPath,oFile,true,null);
		this.job = job;
		this.mailNode = node;
		this.filePath = rootPath;
		this.tempFile = oFile;
		this.mailManager = mailManager;
		this.storePath = storePath;
	}

	public boolean isUnder(com.ixdaria.afc.util.DependentTask parent)
	{
		// Only an exact name match counts; unlike path-based checks, deeper paths do not match.
		if (!(parent instanceof RestoreFileTask2))
			return false;
		String otherPath = ((RestoreFileTask2)parent).getName2();
		return filePath.equals(otherPath);
	}

	public void run()
	{
		String dir = "";
		// With no local path on the node, run does nothing and leaves the temporary file in place.
		if (mailNode.getLocalPath() != null && !"".equals(mailNode.getLocalPath()))
		{
			// The folder is the store path up to the last separator, e.g. "/Inbox/msg1" gives
			// "/Inbox".
			dir = storePath.substring(0, storePath.lastIndexOf(File.separator));
			// The inner finally removes the temporary file even when restoreMessage throws.
			try
			{
				try
				{
					AppLog.log("RestoreFileBackupSet output", tempFile.getAbsolutePath());
					mailManager.restoreMessage(dir, tempFile.getAbsolutePath());
				}
				finally
				{
					tempFile.delete();
				}
			}
			catch (Throwable t)
			{
				// The failure is logged with the display path and kept in restoreError; it is not
				// rethrown.
				String msg = new StringBuffer().append("[PostRestoreMailTask.run] Path=").append(getDisplayPath()).append(" Throwable= ").append(t.getMessage()).toString();
				job.ui.logError(msg);
				restoreError = t;
			}
		}
	}

	/**
	 * Nodes of type "T" are shown by path alone; other nodes also show their node name.
	 */
	private String getDisplayPath()
	{
		if ("T".equals(mailNode.getNodeType()))
			return MAPINodes.getDisplayPath(mailNode.getPath());
		return MAPINodes.getDisplayPath(mailNode.getPath(), mailNode.getNodeName());
	}
}
