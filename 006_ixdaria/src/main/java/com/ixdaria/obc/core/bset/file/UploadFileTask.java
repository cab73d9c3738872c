/*
 * Turns a copy operation into a CopyRequest that is added to the backup request and sent, together
 * with an info message, a copy upload event and a progress entry of one file and 1536 bytes. A
 * stopped task does nothing. On success the file is counted as completed after sendBlock; on any
 * other failure it is withdrawn from the pending counts and an error with the stack trace is
 * logged, while a FileInterruptedException is swallowed without changing any count.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessProgress;
import com.ixdaria.afc.event.UploadProcessInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.CopyRequest;
import com.ixdaria.backup.InfoMessage;
import com.ixdaria.backup.RequestHeader;

/**
 * Task that adds a copy request for a backup file to the backup request.
 */
public class UploadFileTask extends BackupRequestTask
{

    /**
     * Standard constructor, creates the request for the generator and
     * passes it to the superclass.
     */
    public UploadFileTask(
            FileRequestGenerator generator, 
            BackupFileLocal bfile,
            BackupOptions2 options, 
            FileStreamSource srcStream,
            MAPIExMessageBackupManager manager)
    throws FileBackupException
    {
        // createRequest is evaluated before the superclass exists, so it must be static; it
        // receives the generator and its getKV() value.
        super(generator, bfile, createRequest(generator, generator.getKV()), options, srcStream, manager);
    }

	public void run()
	{				
		if (stopped)
			 return;
		int sixMins = 5;
		int taskIndex = 0;
		long totalTimeLeft = totalTime - backupRequest.getTime();
		String srcPath = backupSet.getSourcePath();
		String outPath = backupSet.getTargetPath();			   
		String srcServer = backupSet.getSourceServer();
		String outServer = backupSet.getTargetServer();
		String user = backupSet.getOwner();
		// default version is always this string
		String version = "Current";
		// The label comes from the event name for stateSkipped, then gets wrapped by
		// BS_GENERAL_MSG_WITH_SYMBOL; the error path below uses stateSkipped+1 instead.
		String pendingLabel =
		res.getMessage(getEventName(stateSkipped));
		pendingLabel = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", pendingLabel);
		try
		{
			// lets the interrupted exception be caught below
			if (false)
				throw new FileInterruptedException();			
			// The request takes a snapshot of the current progress from statsUpdater: completed
			// count, pending count, bytes with false passed to getTotalBytes, and total size.
			CopyRequest backupReqBlock =
			new CopyRequest(storageId, user, srcPath, version, outPath, srcServer, outServer, "400", 
			statsUpdater.getTotalCount(), statsUpdater.getPendingCount(), 
			statsUpdater.getTotalBytes(false),
			statsUpdater.getTotalSize());			
			String localizedMsg = res.getMessage("BS_GENERAL_MSG", pendingLabel, srcPath +" -> "+ outPath);
			InfoMessage msgBlock = new InfoMessage("info", localizedMsg, "cpy", false);
			RequestHeader fileHdr = new RequestHeader();
			fileHdr.addMessage(msgBlock);			
			String copyText = res.getMessage("COPY");
			copyText =
			res.getMessage("BS_GENERAL_MSG", copyText, res.getMessage("FILE"));
			UploadProcessInfo uploadEvent = 
				new UploadProcessInfo("cpy", res.getMessage("BLACKET", copyText), 
						  srcPath, outPath, 100);
			fileHdr.addUpload(uploadEvent);
		    ProcessProgress proc = new ProcessProgress();
		    // 1536 bytes
		    proc.bytes = 1536;
		    proc.count = 1;
		    fileHdr.addProgress(proc);
			backupRequest.addRequest(backupReqBlock);
			eventSink.fireLogInfoEvent(localizedMsg);
			eventSink.fireLogUploadEvent(uploadEvent);
			sendBlock();
			// Counted as completed only after sendBlock returns; an exception from sendBlock skips
			// this and goes to the failure path.
			statsUpdater.countCompleted(backupSet);
		}
		catch (FileInterruptedException fx)
		{
		}
		catch (Throwable ex)
		{
			statsUpdater.countFile(backupSet, false);
			String stackTrace = BackupFileException.stackTraceText(ex);
			String tempMsg = srcPath + " -> " + outPath;
			String eventMsg =
			res.getMessage(getEventName(stateSkipped+1), tempMsg, stackTrace);		  
			eventSink.fireLogErrorEvent(eventMsg);
		}
	}


}
