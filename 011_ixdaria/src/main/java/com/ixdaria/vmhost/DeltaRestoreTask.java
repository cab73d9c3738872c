package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * <p>Restores a file through the VMware handler, merging delta files when present.</p> 
 */
public class DeltaRestoreTask extends RestoreFileTask
{
	/**
	 * <p>Name of the file passed to the VMware handler</p>
	 */
	private String backupName;
	
	/**
	 * Size passed to the post restore task
	 */
	private long size;
	
	/**
	 * VMware Handler
	 */
	private VMwareHandler vmwareHandler;
	
	/**
	 * Name of the object to be displayed on the report 
	 */
	private String displayName;
	
	/**
	 * <p>Create instance of {@link DeltaRestoreTask}.</p>
	 * @param pTask the {@link BackupSetTask} instance
	 * @param pSourceFile the file to restore
	 * @param pTargetFile the target file
	 * @param pBackupName the file name
	 * @param pSize the size passed to the post restore task
	 * @param pVMwareHandler the VMware handler
	 */
	public DeltaRestoreTask(BackupSetTask pTask, BackupFile2 pSourceFile, File pTargetFile, String pBackupName, long pSize, VMwareHandler pVMwareHandler)
	{
		super(pTask, pSourceFile, pTargetFile, pBackupName);
		
		backupName = pBackupName;
		vmwareHandler = pVMwareHandler;
		displayName = backupName;
		size = pSize;
	}
	
	/**
	 * <p>Opens the output stream to the file through the VMware handler.</p>
	 * @return an instance of the output stream.
	 */
	public OutputStream openOutputStream()
	throws IOException
	{
		return vmwareHandler.createOutputStream(backupName, sourceFile.getFileAttributes());
	}
	
	
	protected void restoreItem() throws JobException, InterruptedException
	{
		executeRestore();
	}

	protected void executeRestore() throws JobException, InterruptedException
	{
		// Created from the source path only if not already set.
		if (fileInfo == null)
		{
			fileInfo = new RestoreFileInfo(sourceFile.getPath());
		}

		BackupFile lProfileBackup = null;

		ArrayList lFileList = sourceFile.getBackupFiles();

		// The total size is set before validation, so a corrupt list still reports the full size.
		task.reporter.setTotalSize(new Long(sourceFile.getSize()));

		File lofDir = null;
		String lsMsg = task.res.getMessage(task.progressMsgKey, getDisplayPath(), com.ixdaria.afc.util.SizeFormatter.format(sourceFile.getSize()));
		task.reporter.logInfo(lsMsg);

		lsMsg = task.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", task.res.getMessage(task.actionMsgKey));
		task.reporter.addEntry(lsMsg, getDisplayPath(), 0);

		// An invalid delta list is reported as corrupt; nothing is restored and postRestore does
		// not run.
		if (!isDeltaListValid(lFileList))
		{
			lsMsg = task.res.getMessage("DELTA_CORRUPT");

			task.reporter.logError(lsMsg);
			task.reporter.addEntry(lsMsg, getDisplayPath(), -1);

			return;
		}

		for (int i = 0; i < lFileList.size(); i++)
		{
			if (task.interrupted)
			{
				throw new JobException(task.res.getMessage("USER_INTERRUPTED"));
			}

			BackupFile lBackupFileDelta = (BackupFile) lFileList.get(i);

			// Types "D" and "I" are deltas; any other entry is the base file, and if several exist
			// the last one wins together with its job dir.
			if ("D".equals(lBackupFileDelta.getType()) || "I".equals(lBackupFileDelta.getType()))
			{
				deltaFiles.add(lBackupFileDelta);
			}
			else
			{
				lProfileBackup = lBackupFileDelta;
				lofDir = getJobDir(lBackupFileDelta.getBackupJob());
			}
		}

		// Without a base entry there is nothing to restore or merge onto.
		if (lProfileBackup == null)
		{
			lsMsg = task.res.getMessage("DELTA_CORRUPT");

			task.reporter.logError(lsMsg);
			task.reporter.addEntry(lsMsg, getDisplayPath(), -1);

			return;
		}

		// With deltas: restore the base next to targetFile, collect the deltas, then merge them on
		// the executor.
		if (deltaFiles.size() != 0) // perform delta merge
		{
			// create a temp folder to store delta tempDeltaFile
			targetFile.getParentFile().mkdirs();

			// start delta merge
			RestoreFileTask lRDF = new RestoreFileTask(task, sourceFile, targetFile, displayName);

			new FileRestorer(task, lRDF, lProfileBackup, lofDir, null, true).restore();

			ArrayList lDeltaMergeFileList = new DeltaFileCollector(task, lRDF, deltaFiles).collect();

			// wait up to five times for the output to become ready
			for (int i = 0; i < 5; i++)
			{
				if (isOutputReady())
				{
					break;
				}

				Thread.sleep(5000L);
			}

			MergeDeltaTask lMergeDeltaTask = new MergeDeltaTask(
				task, this, lDeltaMergeFileList, lofDir, displayName
			);

			task.executor.execute(lMergeDeltaTask, "[MergeDeltaTask] " + displayName);

			// Here interruption is checked only after the merge has been queued.
			if (task.interrupted)
			{
				throw new JobException(task.res.getMessage("USER_INTERRUPTED"));
			}
		}
		else
		{
			if (task.interrupted)
			{
				throw new JobException(task.res.getMessage("USER_INTERRUPTED"));
			}
			// Without deltas the base file is restored straight to targetFile through this task.
			new FileRestorer(task, this, lProfileBackup, lofDir, targetFile, false).restore();
		}

		// Runs in both branches, after the restore or after the merge has been queued.
		postRestore();
	}
	
    public DecryptTask createDeltaTask(BackupFile pBackupFile, File pFile, File pTargetFile, String pName, boolean pFlag)
    {
    	return new DeltaDecryptTask(task, pBackupFile, this, pFile, pTargetFile, pName, pFlag);
    }
    
    /**
     * Hands the restored file back to the VMware handler.
     */
	@SneakyThrows
	protected void postRestore()
	{
		try
		{
            // The size given at construction is passed on to the handler task.
            PostSetVMwareFileTask postTask = new PostSetVMwareFileTask(backupName, size, vmwareHandler);

            task.executor.execute(postTask, "[PostSetVMwareFileTask] " + displayName);
		}
		catch (Throwable ex)
        {
            String lsErrorMsg = "[DecryptFileSet.postDecrypt] Unexpected error. " + ex.getMessage();

            IOException e = new IOException(lsErrorMsg);
            e.initCause(ex);

            throw e;
        }
	}	

	/**
	 * <p>Returns the display path to show in report.</p>
	 * @return the display path to show in report.
	 */
	public String getDisplayPath()
	{
		return displayName;
	}
}
