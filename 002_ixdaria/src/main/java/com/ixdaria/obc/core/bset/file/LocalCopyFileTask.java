/*
 * Copies an entry already held at the local destination from its source path to this file's full
 * path under the current backup job. run logs a copy event, asks uploadHandler to copy, fires a
 * local process count for one file and marks the file done. Any failure marks the file failed and
 * logs an error naming source and destination.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.LocalCopyFileEvent;
import com.ixdaria.afc.event.ProcessCountEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupFileList2;
import com.ixdaria.encryptedio.BackupDestination;

public class LocalCopyFileTask extends FileCopyTask
{
	
    public LocalCopyFileTask(RequestGenerator gen, BackupFile currentFile, BackupDestination dest,
                             VirtualMachineFile currentVMFile, MAPIExMessageBackupManager mapiExMessageBackupManager) throws FileBackupExpt
	{
        super(gen, currentFile, dest, currentVMFile, mapiExMessageBackupManager);
	}
	
    public void run()
    {
        String srcDir = currentFile.getSourcePath();
        String destDir = currentFile.getFullPath();
        String msg;
        try
        {
            String backupJob = currentFile.getBackupJob();
            // The fixed label "Current" is passed as the previous backup job for every copy.
            String previousBackupJob = "Current";
            String displayMsg = Messages.getMessage(Messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", Messages.getMessage("BS_EXTRA_LOCAL_COPY_FILE_PROCESS")));
            String fileType = Messages.getMessage("BS_GENERAL_MSG", Messages.getMessage("COPY"), Messages.getMessage("FILE"));

            LocalCopyFileEvent cpy = new LocalCopyFileEvent("cpy", Messages.getMessage("BLACKET", fileType), srcDir, destDir, 100);

            toDisplayString(displayMsg);
            backupEvents.fireLogLocalCopyInfoEvent(cpy);
            backupEvents.fireCopyLocalEvent(currentFile);
            // Copies from the file's own backup job and source path into this job at destDir,
            // keeping the file's permission and extended type, with a new empty BackupFileList2.
            uploadHandler.copyFile(backupJob, srcDir, previousBackupJob,
                                         destDir, backupJobId, 
                                         currentFile.getFilePermission(), 
                                         currentFile.getExtType(),
                                         new BackupFileList2());
            
            ProcessCountEvent setProcLocal =  new ProcessCountEvent();
            // Each successful copy counts as one local file.
            setProcLocal.localStatType = 1536L;
            setProcLocal.fileCount = 1;
            backupEvents.fireSetLocalProcessEvent(setProcLocal);
            statUpdater.markFileDone(currentFile);
        }
        catch (Throwable e)
        {
            // Marks the file failed before logging, so statistics reflect the failure even if the
            // message lookup later throws.
            statUpdater.markFileResult(currentFile, false);

            String detail = FileTaskException.getErrorDetail(e);
              
            //get message of failed operation
            msg = Messages.getMessage("BS_EXTRA_LOCAL_PROCESS_COPY_FILE_ERROR", srcDir + " -> " + destDir, detail);
            msg = toDisplayString(msg);
            
            MessageEvent err = new MessageEvent("cpy", msg);

            backupEvents.fireLogErrorEvent(err);
        }          
    }
}
