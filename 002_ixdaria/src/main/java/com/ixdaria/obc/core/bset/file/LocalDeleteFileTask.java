/*
 * Removes a deleted item from the local destination's file index for this backup job. run picks a
 * log label and display text for a link, a directory, a MAPI mail item or a plain file. It then
 * fires a local-copy info event and calls uploadHandler.updateFileIndex with the raw path and a
 * T/F type. After that it fires the local process and delete events and marks the file done. On
 * failure, the error detail goes to both the local and general error logs.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.LocalCopyFileEvent;
import com.ixdaria.afc.event.ProcessCountEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupFileList2;
import com.ixdaria.encryptedio.BackupDestination;

public class LocalDeleteFileTask extends DeleteFileTask
{
	
    public LocalDeleteFileTask(RequestGenerator gen, BackupFile currentFile, BackupDestination dest,
                               VirtualMachineFile currentVMFile, MAPIExMessageBackupManager mapiExMessageBackupManager) throws FileBackupExpt
	{
        super(gen, currentFile, dest, currentVMFile, mapiExMessageBackupManager);
	}

    public void run()
    {
        // A stopped task leaves the index and the file's result untouched.
        if(stopped)
        {
            return;
        }
			
        try {
            String message;
            String logMessage;
            String item = Messages.getMessage("DELETE");
            String fileType = null;
            String lastBackupJobId = "";
            String sourceFile = currentFile.getFullPath();

            if (currentFile.isDir())
            {
                fileType = "T";
            }
            else
            {
                fileType = "F";
            }

            // Same order as the remote delete: special file-system objects are checked before
            // directories, so their type decides the wording.
            if (-1 != currentFile.getFileSystemObjectType()
                    && currentFile.isFileSystemObject())
            {
                logMessage = Messages.getMessage("BS_EXTRA_LOCAL_DELETE_LINK_FILE_PROCESS");

                // The status key for the object type goes into the brackets as is, without a
                // Messages lookup.
                String linkType = BackupRequestTask.getStatusKey(currentFile.getFileSystemObjectType());
                logMessage = Messages.getMessage("BS_GENERAL_MSG", logMessage, Messages.getMessage("BLACKET", linkType));
                message = Messages.getMessage("BS_GENERAL_MSG", item, Messages.getMessage("LINK"));
            }
            else if (currentFile.isDir())
            {
                logMessage = Messages.getMessage("BS_EXTRA_LOCAL_PROCESS_DELETE_DIR");

                // MAPI directories get a display path built from the path alone, while mail items
                // below also use their subject.
                if("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
                    sourceFile = MAPINodes.getDisplayPath(sourceFile);
                message = Messages.getMessage("BS_GENERAL_MSG", item, Messages.getMessage("DIRECTORY"));
            }
            else if("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
            {
                logMessage = Messages.getMessage("BS_DELETED_MAIL_PROCESS");

                sourceFile = MAPINodes.getDisplayPath(sourceFile, currentFile.getExMailSubject());
                message = Messages.getMessage("BS_GENERAL_MSG", item, Messages.getMessage("MAIL"));
            }
            else
            {
                logMessage = Messages.getMessage("BS_EXTRA_LOCAL_DELETED_FILE_PROCESS");
                message = Messages.getMessage("BS_GENERAL_MSG", item, Messages.getMessage("FILE"));
            }
            logMessage = toDisplayString(logMessage);

            // sourceFile may hold the MAPI display form here, but updateFileIndex below still
            // receives the raw full path.
            LocalCopyFileEvent del = new LocalCopyFileEvent("del", Messages.getMessage("BLACKET", message), sourceFile, "", -1);
            backupEvents.fireLogLocalCopyInfoEvent(del);
            // Uses this task's backupJobId, the T/F type and a new empty BackupFileList2.
            uploadHandler.updateFileIndex(backupJobId, currentFile.getFullPath(),
                                         fileType,
                                         new BackupFileList2(), 
                                         false,
                                         true);
            
            // Unlike the local copy task, fileCount is not set, so a delete adds no file count.
            ProcessCountEvent setProcDel = new ProcessCountEvent();
            setProcDel.localStatType = 1536L;
            backupEvents.fireSetLocalProcessEvent(setProcDel);
            backupEvents.fireDeleteLocalEvent(currentFile); 
            statUpdater.markFileDone(currentFile);		
        }
        catch (Throwable e)
        {
            // Failures here do not mark the file failed. The same detail text is sent to the local
            // error log and, as a "del" message event, to the general error log.
            String detail = FileTaskException.getErrorDetail(e);

            backupEvents.fireLogLocalErrorEvent(detail);
            MessageEvent err = new MessageEvent("del", detail);
            backupEvents.fireLogErrorEvent(err);
        }
    }
}
