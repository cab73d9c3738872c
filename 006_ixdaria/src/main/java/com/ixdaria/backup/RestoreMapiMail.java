/*
 * Restores a mail item or mail folder through a MAPI backup manager taken from
 * ExchangeVersionDetector. Folder creation and existence checks act only on folders of class
 * "IPF.Note". restoreExisting skips a message already present in its containing folder; otherwise
 * it moves restoreFile into the job's restore directory before restoreDelta runs. postRestore
 * hands the remaining work to a PostRestoreMailTask on the job's worker pool. Checked errors are
 * wrapped in an IOException and thrown unchecked, so these overrides keep signatures without
 * throws clauses.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.File;
import java.io.IOException;

/**
 * This class represents a restore task for restoring mail through MAPI.
 */
public class RestoreMapiMail extends RestoreFileSet
{
	/**
	 * Each instance asks ExchangeVersionDetector for its manager while it is constructed, before
	 * the constructor body runs.
	 */
	private MAPIExMessageBackupManager mapiManager = ExchangeVersionDetector.getBackupManager();
	
	public RestoreMapiMail(RestoreTask job, BackupInfo backupInfo, File restoreDir, String filter) throws MSExMessageExpt
	{
		super(job, backupInfo, restoreDir, filter);
	}
	
	protected void preRestore()
	{
		super.preRestore();
	}
	
	/**
	 * Create the mail folder that the restored mail will be put in.
	 */
	protected void createDirectory(BackupFile mailFolder)
	{
		try {
			String folderType = mailFolder.getFolderClass();
			
			// For this folder class a status message is logged and shown before mkdirs creates the
			// full path.
			if (folderType.equals("IPF.Note"))
			{
				String message = restoreJob.res.getMessage("RESTORE_MGR_CREATE_DIR", getSetDisplayName());
				restoreJob.listener.info(message);
				restoreJob.listener.showStatus(message, "", -1);
				
				mapiManager.mkdirs(mailFolder.getFullPath());
			}
		} 
		catch (Throwable t) {
			IOException ioe = new IOException("[RestoreMapi.mkdir] Unexpected error");
			ioe.initCause(t);
			throw rethrowUnchecked(ioe);
		}
	}

	private boolean mailExists()
	{
		try {
			// Check whether the mail already exists in its folder
			String containingMailFolder = backupInfo.getPath().substring(0, backupInfo.getPath().lastIndexOf(File.separator));
			String name = backupInfo.getName();
			
			// The containing folder is the path up to its last separator; for example,
			// "Inbox\Sub\msg" on Windows gives "Inbox\Sub", and the message is looked up there by
			// backupInfo's name.
			return mapiManager.isMessageExist(containingMailFolder, name);
		} 
		catch (MSExMessageExpt mme)
		{
			IOException ioe = new IOException("[RestoreMAPI.isFileExist] Unexpected MSExMessageExpt");
			ioe.initCause(mme);
			throw rethrowUnchecked(ioe);
		}
	}
	
	/**
	 * Check if the directory to put mail in exists.
	 */
	protected boolean directoryExists(BackupFile mailFolder)
	{
		try {
			String mailFolderType = mailFolder.getFolderClass();
			
			if (mailFolderType.equals("IPF.Note"))
			{
				String mailFolderName = mailFolder.getFullPath();
				return mapiManager.isFolderExist(mailFolderName);
			}
			
			// Folders of any other class are reported as not existing.
			return false;
		} 
		catch (MSExMessageExpt mme)
		{
			IOException ioe = new IOException("[RestoreMAPI.isFolderExist] Unexpected MSExMessageExpt");
			ioe.initCause(mme);
			throw rethrowUnchecked(ioe);
		}
	}
	
	protected String getSetDisplayName()
	{
		return getFilePath();
	}

	protected String getFilePath()
	{
		String path = null;
		
		// Entries of type "T" are shown by their path alone, and all other entries combine the
		// path with the stored display name.
		if ("T".equals(backupInfo.getType()))
		{
			path = MAPINodes.getDisplayPath(backupInfo.getPath());
		}
		else
		{
			path = MAPINodes.getDisplayPath(backupInfo.getPath(), backupInfo.getDisplayName());
		}
		
		return path;
	}
	
	protected void restoreExisting()
		throws BackupSetException2
	{
		// If the mail is already there, skip restoring it
		if (mailExists())
		{
			String message = restoreJob.res.getMessage("MAIL_SAME_MAIL_MSG", getSetDisplayName());
			restoreJob.listener.info(message);
			restoreJob.listener.showStatus(message, "", -1);
		}
		else
		{
			String tmpName = restoreFile.getName();
			// Only the file name is kept, so the file lands directly in the job's restore
			// directory rather than under its original subfolders.
			restoreFile = new File(restoreJob.restoreDir, tmpName);
			
			restoreDelta();
		}
	}

	protected void postRestore()
	{
		try {
			PostRestoreMailTask task = new PostRestoreMailTask(restoreJob, this, backupInfo, setName, restoreFile, mapiManager);
			// The follow-up work goes to the job's WorkerPool under a name prefixed with
			// "[PostRestoreMailTask] ".
			restoreJob.logger.execute(task, "[PostRestoreMailTask] " + setName);
		} 
		catch (Throwable t) {
			String message = "[RestoreMail.postRestore] Unexpected error. " + t.getMessage();
			IOException ioe = new IOException(message);
			
			ioe.initCause(t);
			throw rethrowUnchecked(ioe);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so a checked exception passes the
		// compiler. The RuntimeException return type only lets callers write throw to end the
		// branch.
		throw (T) thrown;
	}
}
