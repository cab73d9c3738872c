/*
 * Handles a moved file for a local copy destination. It logs the move, fires the local move event
 * and asks the upload handler to move the entry under its backup file name and original path. If
 * that succeeds, one item is added to the statistics and a local process count is reported; any
 * Throwable marks the entry as failed and logs an error that names the source and the target.
 * Unlike the parent run, it builds no request block and does not check the stopped flag first.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalCopyFileEvent;
import com.ixdaria.afc.event.ProcessCountInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupFileList2;

public class LocalMoveFileTask extends MoveFileTask
{

	public LocalMoveFileTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination, VirtualMachineFile vmFile, MAPIExMessageBackupManager mapiExMessageBackupManager)
		throws FileBackupExpt
	{
		super(backupRequestGenerator, file, destination, vmFile, mapiExMessageBackupManager);
	}
	
	public void run()
	{
		// All values are read before the try, so the catch can build its error text from the
		// display paths.
		String filename = currentFile.getBackupFileName();
		String orgFullPath = currentFile.getFullPath();
		String sourceDisplay = getRelativeDisplayPath(currentFile);
		String targetDisplay = getDisplayFullPath(currentFile);
 		String indexName = "Current";

		try
		{
			String activityMessage = getMessage(getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                    getMessage("BS_EXTRA_LOCAL_MOVED_FILE_PROCESS")));
			String activity = getMessage("BS_GENERAL_MSG", getMessage("MOVE"),
                    getMessage("FILE"));
			LocalCopyFileEvent upgi = new LocalCopyFileEvent("mov", getMessage("BLACKET", activity),
                    sourceDisplay, targetDisplay, 100);
			toDisplayString(activityMessage);
			// These events fire before moveFile, so the log shows the move even when the move then
			// fails and an error follows.
			backupEvents.fireLogLocalCopyInfoEvent(upgi);
 			backupEvents.fireMoveLocalEvent(currentFile);
			 // Each call gets a fresh, empty file list, and the original file size is passed as a
			 // string.
			 uploadHandler.moveFile(backupJobId, filename, orgFullPath, currentFile.getType(),
                    currentFile.getFilePermission(), currentFile.getExtType(),
                    currentFile.getActualOrgFileSize(), new BackupFileList2());
			
			ProcessCountInfo sprc = new ProcessCountInfo();
 			sprc.localBytes = 1536;
			sprc.count = 1;
			backupEvents.fireSetLocalProcessEvent(sprc);
			statUpdater.countItem(currentFile);
		}
        catch (Throwable e)
        {
            // Because Throwable is caught, errors and InterruptedExpt are logged here as move
            // failures instead of being swallowed as in MoveFileTask.
            statUpdater.recordEntry(currentFile, false);
			String errorMessage = FileTaskException.getErrorDetail(e);
			String message = NewFileTask.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", sourceDisplay + " -> " + targetDisplay, errorMessage);
			backupEvents.fireLogErrorEvent(new com.ixdaria.afc.event.MessageEvent("mov", toDisplayString(message)));

		}
	}

}
