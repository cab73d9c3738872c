/*
 * Restores one mail message after its file has been restored. matches accepts only a
 * FileRestoreTask for exactly rootPath. run hands the restored file to the mail manager between
 * init and uninit calls, but only when the job has a non-empty VM path and the restore is not
 * cancelled. Failures are logged with a readable display path.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.Task;
import com.ixdaria.obc.core.DebugLog;

import java.io.File;

public class PostRestoreMailTask extends PostRestoreFileTask
{
	private MAPIExMessageBackupManager mapiManager;
	private String storePath;
	
	public PostRestoreMailTask(RestoreContext context, RestoreJob restoreJob, String rootPath, 
		 File targetFile,MAPIExMessageBackupManager mapiManager, String storePath)
	{
		super(context, restoreJob, rootPath, targetFile, null);
		this.mapiManager = mapiManager;
		this.storePath = storePath;
	}
	
	public boolean matches(Task source)
	{
		if(!(source instanceof FileRestoreTask))
		{
			return false;
		}
		
		String targetPath = ((FileRestoreTask)source).getPath();
		if(rootPath.equals(targetPath))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void run()
	{
		if(restoreJob.getVmPath() != null && !"".equals(restoreJob.getVmPath()))
		{
			if (context.cancelled)
			{
			  return;	
			}
			
			// dir is storePath up to, but not including, its last separator, so "/stores/box.db"
			// gives "/stores".
			String dir = storePath.substring(0, storePath.lastIndexOf(File.separator));
			
			try
			{
				try
				{
					DebugLog.print("RestoreFileBackupSet output", targetFile.getAbsolutePath());
					
			        mapiManager.initMapi(); // Initiate MAPI
					try
				    {
						mapiManager.restoreMessage(dir, targetFile.getAbsolutePath(), restoreJob.getEntryId(), restoreJob.getStoreId(), restoreJob.getInfo());
				    }
				    finally
				    {
				    	// Uninit runs in finally so it pairs with every successful init, even when
				    	// the restore throws.
				    	mapiManager.uninitMapi(); // Un-Initiate MAPI
				    }
				}
				finally
				{
					// The restored file is deleted whether or not the message restore succeeded.
					targetFile.delete();
				}
			}
			catch (Throwable e)
			{
				String errMsg = "[PostRestoreMailTask.run] Path="+getDisplayPath()+" Throwable= "+ e.getMessage();
				context.log.logError(errMsg);
			}
		}
	}
	
	protected String getDisplayPath()
	{
		// Node type "T" builds the display path without a parent id; every other type passes the
		// job's parent id.
		return "T".equals(restoreJob.getNodeType()) ? MAPINodes.getDisplayPath(restoreJob.getSourcePath(), context.os.getMapiSession(), mapiManager) : MAPINodes.getDisplayPath(restoreJob.getSourcePath(), restoreJob.getParentId(), context.os.getMapiSession(), mapiManager);
	}

}
