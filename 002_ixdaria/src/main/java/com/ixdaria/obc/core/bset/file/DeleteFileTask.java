/*
 * Reports the deletion of a backed-up file, directory or special file-system object to the backup
 * destination. run builds display messages and an upload event for the item, adds a FileBlock for
 * it to the shared blockRequest, fires log events, sends the block and then marks the file done in
 * statUpdater. Quota exceptions raise quota events. An interruption returns quietly. Any other
 * failure marks the file failed and logs an error. conflictsWith lets the task scheduler hold
 * deletes that fall under a directory being deleted, including the targets of moves.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessCountEvent;
import com.ixdaria.afc.event.UploadProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.MessageInfo;
import com.ixdaria.obc.core.bset.rpc.MessageWrapper;

public class DeleteFileTask extends BackupRequestTask
{
    public DeleteFileTask(RequestGenerator gen, BackupFile currentFile, BackupDestination dest) throws FileBackupExpt
    {
        // Delegates with no virtual machine file and no MAPI backup manager.
        this(gen, currentFile, dest, null, null);
    }
    public DeleteFileTask(RequestGenerator gen, BackupFile currentFile, BackupDestination dest,
                          VirtualMachineFile currentVMFile, MAPIExMessageBackupManager mapiExMessageBackupManager) throws FileBackupExpt
    {
        // The request is built from the generator's deleted-file class inside the super call, so
        // createRequest must be static; no instance method can run before super returns.
        super(gen, currentFile, createRequest(gen, gen.getDeletedFileClass()), dest,
              currentVMFile, mapiExMessageBackupManager, null);
    }
    
    /**
     * A conflict arises only when this task deletes a directory and the other path starts with
     * this directory's path. For example, deleting directory /a conflicts with deleting /a/b, but
     * a file delete never conflicts. The check is a plain string prefix, so /ab also matches /a.
     */
    public boolean conflictsWith(ManagedTask anotherTask)
    {
        if (anotherTask instanceof DeleteFileTask)
        {
            DeleteFileTask otherTask = (DeleteFileTask) anotherTask;
            String thisPath = currentFile.getFullPath();
            String otherPath = otherTask.currentFile.getFullPath();
            if (currentFile.isDir() && otherPath.startsWith(thisPath)) 
            {
                return true;
            }               
            return false;
        }
        else if (anotherTask instanceof MoveFileTask)
        {
            MoveFileTask moveTask = (MoveFileTask) anotherTask;
            String thisPath = currentFile.getFullPath();
            // For a move, the path compared is the move request's path, not the moving task's
            // current file.
            String moveDirPath = ((MoveFileTask) anotherTask).getMoveRequest().getPath();
            if (currentFile.isDir() && moveDirPath.startsWith(thisPath)) 
            {
                return true;
            }               
            return false;
        }
        else
        {
            return false;
        }
      
    }

    public void run()
    {
        // A stopped task sends nothing and records no result for the file.
        if(stopped)
        {
            return;
        }
        
        int statusCode = 0;
        long seqNo = totalBytes - blockRequest.size();
        String currentFileName = currentFile.getFullPath();

        // collects the messages and counters that describe this delete request
        MessageWrapper delMsgWrapper = new MessageWrapper();

        // "T" marks a directory and "F" a file in the FileBlock sent below.
        String fileType = currentFile.isDir()? "T": "F";
        String lastBackupJobId = currentFile.getBackupJob();        
        backupEvents.fireSetCurrentFilenameEvent(currentFileName);
        
        String pre = Messages.getMessage("DELETE");
        String type;
        String tid = getFullDisplayPath(currentFile);
        String errMsg = null;
        try
        {
            UploadProgressEvent uploadevent;
            // Special objects are tested first, so an object with a type other than -1 is reported
            // as a link even if it is also a directory.
            if (-1 != currentFile.getFileSystemObjectType()
                && currentFile.isFileSystemObject())
            {
                type = getSpecialFileTypeName(currentFile.getFileSystemObjectType());
                String promptMsg = Messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", Messages.getMessage("BS_GENERAL_MSG", Messages.getMessage(getStatusKey(statusCode7)), Messages.getMessage("BLACKET", type)));
                errMsg = Messages.getMessage("BS_GENERAL_MSG", promptMsg, tid);
                delMsgWrapper.addInfo(new MessageInfo("info", errMsg, "del", false));
                    
                String uploadMsg = Messages.getMessage("BS_GENERAL_MSG", pre, Messages.getMessage("LINK"));
                uploadevent = new UploadProgressEvent
                    ("del", Messages.getMessage("BLACKET", uploadMsg), tid, "", 100);
                delMsgWrapper.addUploadEvent(uploadevent);
            }
            else if (currentFile.isDir())
            {
                type = Messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", Messages.getMessage("BS_DELETED_DIRECTORY_PROCESS"));
                errMsg = Messages.getMessage("BS_GENERAL_MSG", type, tid);

                delMsgWrapper.addInfo(new MessageInfo("info", errMsg, "del", false));
                    
                String uploadMsg = Messages.getMessage("BS_GENERAL_MSG", pre, Messages.getMessage("DIRECTORY"));
                uploadevent = new UploadProgressEvent
                        ("del", Messages.getMessage("BLACKET", uploadMsg), tid, "", 100);
                delMsgWrapper.addUploadEvent(uploadevent);
            }
            else
            {
                type = Messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", Messages.getMessage(getStatusKey(statusCode4)));
                errMsg = Messages.getMessage("BS_GENERAL_MSG", type, tid);
                delMsgWrapper.addInfo(new MessageInfo("info", errMsg, "del", false));
                    
                String uploadMsg = Messages.getMessage("BS_GENERAL_MSG", pre, Messages.getMessage("FILE"));
                // For a MAPI mail backup set, the item is reported as mail and its display path is
                // rebuilt using the mail subject.
                if("Microsoft Exchange Mail (MAPI)".equals(backupSetConfig.getBackupSetType()))
                {
                    uploadMsg = Messages.getMessage("BS_GENERAL_MSG", pre, Messages.getMessage("MAIL"));
                    tid = MAPINodes.getDisplayPath(tid, currentFile.getExMailSubject());    
                }   
                uploadevent = new UploadProgressEvent
                            ("del", Messages.getMessage("BLACKET", uploadMsg), tid, "", 100);
                delMsgWrapper.addUploadEvent(uploadevent);
            }

            // A non-numeric last-modified string throws here, and the Throwable handler below then
            // marks the file failed.
            long lmt = Long.parseLong(currentFile.getLastModified());

            // The block carries the path, this job's id, the modified time, a fixed "400" code,
            // the T/F type, the job that last backed the file up, and statUpdater's current count,
            // size, stats and time.
            FileBlock fb = new FileBlock(currentFileName, backupJobId, lmt,
                                  "400",
                                  fileType, lastBackupJobId, statUpdater.getBackupFileCount(),
                                  statUpdater.getBackupFileSize(),
                                  statUpdater.getBackupStats(false),
                                  statUpdater.getBackupTime());

            ProcessCountEvent processCount =
                    new ProcessCountEvent();
            processCount.statType
                = 1536L;
            // Only files add to fileCount; a directory delete sends the event with fileCount left
            // unset.
            if (!currentFile.isDir()) // file
            {
                processCount.fileCount = 1;
            }
            
            delMsgWrapper.addProcessEvent(processCount);

            blockRequest.addFileBlock(fb);

            // Info and upload logs are fired before the send, so if sendBackupBlock fails, the
            // error is logged after them.
            backupEvents.fireLogInfoEvent(errMsg);
            backupEvents.fireLogUploadEvent(uploadevent);

            sendBackupBlock();
            // The file is marked done only once sendBackupBlock has returned without throwing.
            statUpdater.markFileDone(currentFile);
        }
        catch (InterruptedExpt ex)
        {
            // Exit immediately
            return;
        }
        catch (QuotaExceededExpt qee)
        {
            // Quota failures fire only a quota event; the file is neither marked failed nor logged
            // as an error.
            backupEvents.fireQuotaExceededEvent(qee.getMessage());
        }
        catch (GroupQuotaExceededExpt gqee)
        {
            backupEvents.fireQuotaExceededEvent(gqee.getMessage());
        }
        catch (GroupTotalQuotaExceededExpt gtqee)
        {
            backupEvents.fireQuotaExceededEvent(gtqee.getMessage());
        }        
        catch (Throwable e)
        {
            // Any other failure marks the file failed and logs the message for statusCode4 + 1,
            // filled with the file name and the error detail.
            statUpdater.markFileResult(currentFile, false);
            
            String detail = FileTaskException.getErrorDetail(e);
            
            //get message of failed operation
            errMsg = Messages.getMessage(getStatusKey(statusCode4 + 1),
                                                  currentFileName, detail);
            backupEvents.fireLogErrorEvent(errMsg);
        }
    }
}
