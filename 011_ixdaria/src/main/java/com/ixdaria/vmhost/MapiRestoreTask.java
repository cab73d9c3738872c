package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class provide functionality to perform restore of MAPI files
 */
public class MapiRestoreTask extends RestoreFileTask
{
	/**
	 * Created in the constructor from the session; every folder, message and path operation goes
	 * through it.
	 */
	private MAPIExMessageBackupManager manager;

	/** <p>Holds restore folder path of message object</p>*/
	private String restorePath;

	/**
	 * <p>Create instance of {@link MapiRestoreTask}.</p>
	 * @param pTask the {@link BackupSetTask} instance
	 * @param pSourceFile the file to restore
	 * @param pTargetFile the target file
	 * @param pFileName the file name
	 * @param pSession the {@link com.ixdaria.afc.event.SessionBasic} instance
	 * @throws MSExMessageExpt if failed to create MAPI manager.
	 */
	public MapiRestoreTask(BackupSetTask pTask, BackupFile2 pSourceFile, File pTargetFile,
						   String pFileName, com.ixdaria.afc.event.SessionBasic pSession) throws MSExMessageExpt
	{
		super(pTask, pSourceFile, pTargetFile, pFileName);

		// The manager must exist before resolveRestorePath runs, because that method calls it.
		manager = MapiManagerFactory.create(pSession);
		// Computed once; mkdir, the existence checks, the display path and postRestore all use
		// this value.
		restorePath = resolveRestorePath();
	}

	protected void prepareRestore()
	{
		super.prepareRestore();
	}

	/**
	 * <p>Create the folder before restore mail item, if it is not exist.</p>
	 * @param pFile BackupFile of the folder.
	 * @throws IOException
	 */
	@SneakyThrows
	protected void mkdir(BackupFile pFile)
	{
		try
		{
			// The check looks at sourceFile's node type, not pFile's, so every call from
			// createDirectories acts on the same path.
			if(sourceFile.getNodeType().equals("PRIVATE_STORE_TYPE") ||
			   sourceFile.getNodeType().equals("PUBLIC_STORE_TYPE") ||
			   sourceFile.getNodeType().equals("SERVER_TYPE")       ||
			   sourceFile.getNodeType().equals("USER_TYPE"))
			{
				//check all mail item node first. server, private, public and user store not need to create.
				return;
			}

			String lsPath = restorePath;
			manager.mkdirs(lsPath, sourceFile.getNodeType());
		}
		catch(Throwable ex)
		{
			// Any failure, runtime errors included, is rethrown as an IOException carrying the
			// cause; @SneakyThrows lets it pass without a throws clause.
			IOException e = new IOException("[RestoreMapi.mkdir] Unexpected error");
			e.initCause(ex);
			throw e;
		}
	}

	/**
	 * Check whether message is already exist in target.
	 * @return true if Message is already exist in target.
	 * @throws IOException
	 */
	@SneakyThrows
	private boolean isMessageExist()
	{
		try
		{
			// restorePath must contain File.separator; without one lastIndexOf returns -1 and
			// substring throws.
			String lStringPath = restorePath;

			// get parent folder.
			//   for example: get the folder "T" from "T\ProfileIn000000001-1\This is a test email"
			String lsParentFolder = lStringPath.substring(0, lStringPath.lastIndexOf(File.separator));


			// Existence is decided by the item name inside the parent folder only.
			return manager.isMessageExist(lsParentFolder, sourceFile.getItemName());
		}
		catch(MSExMessageExpt ex)
		{
			IOException e = new IOException("[RestoreMAPI.isFileExist] " + ex.getMessage());
			e.initCause(ex);
			throw e;
		}
	}

	/**
	 * Check whether the folder is exist
	 * @param pFile
	 * @return true if folder is exist
	 * @throws IOException
	 */
	@SneakyThrows
	protected boolean isFolderExist(BackupFile pFile)
	{
		try
		{
			return manager.isFolderExist(restorePath);
		}
		catch(MSExMessageExpt ex)
		{
			// User-not-found and server-not-found errors pass through as they are; all other MAPI
			// errors become an IOException.
			if(ex instanceof MSExMessageExpt.UserNotFoundExpt || ex instanceof MSExMessageExpt.ServerNotFoundExpt)
			{
				throw ex;
			}

			IOException e = new IOException("[RestoreMAPI.isFolderExist] " + ex.getMessage());
			e.initCause(ex);
			throw e;
		}
	}

	/**
	 * <p>Returns the display name of the restore target.</p>
	 * @return the display name of the restore target.
	 */
	public String getDisplayName()
	{
		return getDisplayPath();
	}

	/**
	 * Get display path of target folder.
	 * @return the display path of target folder.
	 */
	public String getDisplayPath()
	{
		return toDisplayPath(restorePath);
	}

	/**
	 * Get display path of target folder.
	 * @param pPath the restore path which will be parse to display path
	 * @return the display path of target folder.
	 */
	private String toDisplayPath(String pPath)
	{
		// get the display path from backup file complete path
		String lsReturnVal = "";

		String lsRestoreDir = sourceFile.getRestoreDir();
		// An empty restore dir means the display path is built from the MAPI path; otherwise the
		// restore dir is shown as is.
		if("".equals(lsRestoreDir))
		{
			// The bare root "T" is resolved without the source file's display names.
			if("T".equals(pPath))
			{
				lsReturnVal = MAPINodes.getDisplayPath(pPath);
			}
			else
			{
				lsReturnVal = MAPINodes.getDisplayPath(pPath, sourceFile.getDisplayNames());
			}
		}
		else
		{
			lsReturnVal = lsRestoreDir;

		}
		return lsReturnVal;
	}

	protected void restoreItem() throws JobException, InterruptedException
	{
		// A message already in the target is only logged and reported, never restored over.
		if(isMessageExist())
		{
			String lsMsg = task.res.getMessage("MAIL_SAME_MAIL_MSG", getDisplayName());
			task.reporter.logInfo(lsMsg);

			task.reporter.addEntry(lsMsg, "",  -1);
		}
		else
		{
			executeRestore();
		}
	}

	/**
	 * <p>Post restore operation to delete the items in TOC.</p>
	 * @throws IOException if failed to complete the restore.
	 */
	@SneakyThrows
	protected void postRestore()
	{
		try
		{

			// Cleanup runs as a separate task on the executor, sharing this task's manager and
			// restore path.
			PostRestoreMailTask postTask = new PostRestoreMailTask(task, this, sourceFile, fileName, targetFile, manager, restorePath);

			task.executor.execute(postTask, "[PostRestoreMailTask] " + fileName);
		}
		catch(Throwable ex)
		{
			String lsErrorMsg = "[RestoreMail.postRestore] Unexpected error. " + ex.getMessage();
			IOException e = new IOException(lsErrorMsg);
			e.initCause(ex);
			throw e;
		}
	}
	
	protected void createDirectories() throws JobException
	{
		if (!sourceFile.hasDirectories())
		{
			return;
		}
		
		ArrayList lListDirs = sourceFile.getBackupFiles();
		for (int i = 0; i < lListDirs.size(); i++)
		{
			// Interruption is checked before each folder, so a stop takes effect between folders.
			if (task.interrupted)
			{
				throw new JobException(task.res.getMessage("USER_INTERRUPTED")); // Interrupted by end-user.
			}

			BackupFile lBackupFileDirectory = (BackupFile) lListDirs.get(i);
			// The message is logged only for a missing folder, but mkdir is still called for every
			// entry.
			if (!isFolderExist(lBackupFileDirectory))
			{
				String lsMsg = task.res.getMessage("RESTORE_MGR_CREATE_DIR", getDisplayName());
				task.reporter.logInfo(lsMsg);

				task.reporter.addEntry(lsMsg, "", -1);
			}

			mkdir(lBackupFileDirectory);
		}
	}
	
	/**
	 * <p>Resolve restore path.</p>
	 * @return the restore path of the message object
	 */
	private String resolveRestorePath()
	{
		// An empty restoreTo means restore to the original location.
		if ("".equals(task.restoreTo))
		{
			// set to original path
			return manager.getRestorePath(sourceFile.getPath(), sourceFile.getNodeType());
		}
		else
		{
			String lsDisplayFullPath = toDisplayPath(sourceFile.getPath());

			String[] lsArrayDisplayPath = StringUtil.split(lsDisplayFullPath, "\\");

			String lsNewPath = task.restoreTo; // specific folder path;

			String[] lsArrayNewPath = StringUtil.split(lsNewPath, "\\"); // new specific path

			// Parts of the display path beyond restoreTo's depth are appended. Example: restoreTo
			// "T\profile a" (2 parts) and a 4-part display path "T\x\home\ProfileIn000000001-1"
			// give "T\profile a\home\ProfileIn000000001-1". If restoreTo has at least as many
			// parts, nothing is appended.
			int liBreakPoint = lsArrayNewPath.length; // the break point of the origin path
			for (int i = liBreakPoint; i < lsArrayDisplayPath.length; i++)
			{
				// T\profile a\
				lsNewPath = lsNewPath + "\\";
				// T\profile a\home\ProfileIn000000001-1
				lsNewPath = lsNewPath + lsArrayDisplayPath[i];
			}

			return manager.getRestorePath(lsNewPath, sourceFile.getNodeType());
		}
	}
}
