/*
 * Sends a permission update for the current file to the backup server as one file block. run
 * builds a progress message and a FileBlock from the file's permission, type, modification time,
 * extended type and size, plus the stat updater's current counters. It appends the block to
 * blockRequest, calls sendBackupBlock, and marks the file done. Quota and interrupt exceptions
 * leave the file's status untouched, and any other failure marks it failed and logs a status-keyed
 * message.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessEvent;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.MessageInfo;
import com.ixdaria.obc.core.bset.rpc.MessageWrapper;

public class UpdatePermissionTask
	extends BackupRequestTask
{

	public UpdatePermissionTask(RequestGenerator requestGenerator, BackupFile backupFile, BackupDestination backupDestination)
		throws FileBackupExpt
	{
		// The short form passes null for the virtual machine file and the mail backup manager.
		this(requestGenerator, backupFile, backupDestination, null, null);
	}

	public UpdatePermissionTask(RequestGenerator requestGenerator, BackupFile backupFile, BackupDestination backupDestination, VirtualMachineFile virtualMachineFile, MAPIExMessageBackupManager exMessageBackupManager)
		throws FileBackupExpt
	{
		// The request is created from the generator's permission class with default values.
		super(requestGenerator, backupFile, createRequestWithDefaults(requestGenerator, requestGenerator.getPermissionClass()), backupDestination, virtualMachineFile, exMessageBackupManager, null);
	}

	public void run()
	{	
		// A stopped task returns without marking status.
		if (stopped)
		{
			return;
		}
		
		int currentResponseSize = 0;

		String fileName = currentFile.getFullPath();
		String fileType = "";
		try
		{
			try
			{
				long totalBlockSize = totalBytes - blockRequest.size();
				String filePermission = currentFile.getFilePermission();
				// A non-numeric modification time or size throws NumberFormatException, which the
				// Throwable catch turns into a failed status.
				long fileModTimeL = Long.parseLong(currentFile.getLastModified());
				if (currentFile.isDir())
				{
					// "T" marks a directory and "F" marks anything else.
					fileType = "T";
				}
				else
				{
					fileType = "F";
				}
				String extType = currentFile.getExtType();
				long actualOrgFileSizeL = Long.parseLong(currentFile.getActualOrgFileSize());
				String permissionUpdateProcess = resources.getMessage("BS_UPDATED_PERMISSION_PROCESS");
				permissionUpdateProcess = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", permissionUpdateProcess));
				String fileNamePrefix = resources.getMessage("UPDATE");
				String displayPath = getFullDisplayPath(currentFile);
				if (AppConfig.isResourceMode)
				{
					permissionUpdateProcess = resources.getMessage("BS_UPDATED_RESOURCE_PROCESS");
					permissionUpdateProcess = resources.getMessage(resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", permissionUpdateProcess));
					fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("RESOURCE"));
				}
				else
				{
					fileNamePrefix = resources.getMessage("BS_GENERAL_MSG", fileNamePrefix, resources.getMessage("PERMISSION"));
				}

				permissionUpdateProcess = resources.getMessage("BS_GENERAL_MSG", permissionUpdateProcess, displayPath);

				MessageWrapper messageWrapper = new MessageWrapper();
				messageWrapper.addInfo(new MessageInfo("info", permissionUpdateProcess, "upd", false));
				String upload = resources.getMessage("BLACKET", fileNamePrefix);
				UploadProgressEvent je = new UploadProgressEvent("upd", upload, fileName, "", 100);
				messageWrapper.addUploadEvent(je);
				// The counters are taken from statUpdater at this moment, before markDone updates
				// it for this file.
				FileBlock fileBlock = new FileBlock(backupJobId, filePermission, fileType, fileName, fileModTimeL, extType, actualOrgFileSizeL, statUpdater.getFileCount(), statUpdater.getFileSize(), statUpdater.getUploadSize(false), statUpdater.getUploadCount());

				ProcessEvent ke = new ProcessEvent();
				// The wrapper records one file and a fixed 1536-byte upload size for the update.
				ke.fileCount = 1;
				ke.uploadSize = 1536L;
				messageWrapper.addProcessEvent(ke);
				// These events fire before the block is sent, so they appear even if
				// sendBackupBlock throws.
				backupEvents.fireLogInfoEvent(permissionUpdateProcess);
				backupEvents.fireLogUploadEvent(je);

				// The block must be added before sendBackupBlock, and markDone runs only after the
				// send returns.
				blockRequest.addFileBlock(fileBlock);
				sendBackupBlock();
				statUpdater.markDone(currentFile);
			}
			catch (InterruptedExpt ie)
			{}
			catch (QuotaExceededExpt qee)
			{
				// The quota exceptions fire a quota event without marking the file failed.
				backupEvents.fireQuotaExceededEvent(qee.getMessage());
			}
			catch (GroupQuotaExceededExpt qee)
			{
				backupEvents.fireQuotaExceededEvent(qee.getMessage());
			}
			catch (GroupTotalQuotaExceededExpt qee)
			{
				backupEvents.fireQuotaExceededEvent(qee.getMessage());
			}
			catch (Throwable e)
			{
				statUpdater.markStatus(currentFile, false);
				String errorMessage = FileTaskException.getErrorDetail(e);
				// The message key is looked up from statusCode10 plus one. For example, a
				// statusCode10 of 10 selects the key for 11.
				String statusCodeDesc = getStatusKey(statusCode10 + 1);
				String message = resources.getMessage(statusCodeDesc, fileName, errorMessage);
				backupEvents.fireLogErrorEvent(message);
			}
		}
		finally
		{

		}
	}

}
