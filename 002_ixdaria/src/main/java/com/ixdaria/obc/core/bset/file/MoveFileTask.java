/*
 * Sends the move of an already backed-up file to the server inside the request built for the
 * generator's moved-file class. The constructors pass that class to createRequest, and the short
 * form leaves the virtual machine file and mail manager null. run adds a FileBlock to that request
 * holding the file's backup name, path, permission and the current statistics, logs the move, and
 * then sends the block. getMoveRequest returns the same request, and conflictsWith reports a clash
 * with new-file tasks on enclosing directories.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessCountInfo;
import com.ixdaria.afc.event.UploadProgressInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.MessageInfo;
import com.ixdaria.obc.core.bset.rpc.MessageWrapper;

public class MoveFileTask extends BackupRequestTask
{

	public MoveFileTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination)
		throws FileBackupExpt
	{
		// Delegates with no virtual machine file and no mail manager.
		this(backupRequestGenerator, file, destination, null, null);
	}
	
	public MoveFileTask(RequestGenerator backupRequestGenerator, BackupFile file, BackupDestination destination, VirtualMachineFile vmFile, MAPIExMessageBackupManager mapiExMessageBackupManager)
		throws FileBackupExpt
	{
		super(backupRequestGenerator, file, createRequest(backupRequestGenerator, backupRequestGenerator.getMovedFileClass()), destination, vmFile, mapiExMessageBackupManager, null);
	}
	
	public boolean conflictsWith(ManagedTask task)
	{
		// Only new-file tasks can clash; every other task type, including deletes, returns false.
		if (!(task instanceof NewFileTask))
			return false;
		NewFileTask anotherTask = (NewFileTask)task;
		String pathToMe = currentFile.getFullPath();
		String pathToOther = anotherTask.currentFile.getFullPath();
		
		// This is a plain prefix test: a directory task on /data/a matches /data/a/x.txt and also
		// /data/ab.txt, since no separator is checked after the prefix.
		if (anotherTask.currentFile.isDir() && pathToMe.startsWith(pathToOther))
			return true;
		else
			return false;
	}
	
	public void run()
	{
		// A stopped task does nothing: no block, no log and no statistics.
		if (stopped)
			return;
		
		int retryNumber = 5;
		boolean connectionIsFine = false;
		
		long bytesRemainingInBlock = totalBytes - blockRequest.size();
		String filename = currentFile.getBackupFileName();
		String orgFullPath = currentFile.getFullPath();
		String filePermission = currentFile.getFilePermission();
		String extType = currentFile.getExtType();
		String backupJob = currentFile.getBackupJob();		
		String indexName = "Current";

		String actionMessage = getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                getMessage(getStatusKey(statusCode9)));

		String sourceDisplay = getRelativeDisplayPath(currentFile);
		String targetDisplay = getDisplayFullPath(currentFile);
		// The counts are a snapshot taken when the block is built, before this file is counted.
		FileBlock fileBlock = new FileBlock(backupJobId, backupJob, filename,
                indexName,
                orgFullPath, filePermission, extType, "400", statUpdater.getAllCount(),
                statUpdater.getNewCount(),
                statUpdater.getBytes(false), statUpdater.getTotalSize());
		String message = getMessage("BS_GENERAL_MSG", actionMessage, sourceDisplay + " -> "
                + targetDisplay);
		MessageWrapper wrapper = new MessageWrapper();
		wrapper.add(new MessageInfo("info", message, "mov", false));
		String activity = getMessage("BS_GENERAL_MSG", getMessage("MOVE"), getMessage("FILE"));
		activity = getMessage("BLACKET", activity);
		UploadProgressInfo upgi = new UploadProgressInfo("mov", activity, sourceDisplay,
                targetDisplay, 100);
		wrapper.add(upgi);
		ProcessCountInfo sprc = new ProcessCountInfo();
		sprc.bytes = 1536;
		sprc.count = 1;
		wrapper.add(sprc);
		// Attached before sending, so the request returned by getMoveRequest holds this file's
		// block from here on.
		blockRequest.addFileBlock(fileBlock);
		// Logged before the send, so a failed send shows both the move line and the error line.
		backupEvents.fireLogInfoEvent(message);
		backupEvents.fireLogUploadEvent(upgi);
		try
		{
			sendBackupBlock();
			// The file is counted only when the send did not throw.
			statUpdater.countItem(currentFile);
		}
		catch (InterruptedExpt e1)
		{
		}
		catch (Throwable e)
        {
            // An InterruptedExpt is swallowed above with no log and no statistics; any other
            // Throwable marks the entry as failed and logs under the status key one above
            // statusCode9.
            statUpdater.recordEntry(currentFile, false);
 		    String errorMessage = FileTaskException.getErrorDetail(e);

            message = NewFileTask.getMessage(getStatusKey(statusCode9 + 1),
                    sourceDisplay + " -> " + targetDisplay, errorMessage);
			backupEvents.fireLogErrorEvent(message);
		}
	}

	/**
	 * The request that carries the move.
	 */
	com.ixdaria.obc.core.bset.rpc.BackupBlock getMoveRequest()
	{
		// This is the same request that run adds to, so after run it also holds this file's block.
		return blockRequest;
	}
}
