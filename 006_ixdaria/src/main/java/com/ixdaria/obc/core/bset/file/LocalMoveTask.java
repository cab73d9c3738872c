/*
 * Task that records a move of one entry from its old path to its new path. It queues a
 * MoveFileRequest on the shared backupRequest, sends the log and upload events, and calls
 * sendBlock. On success the entry is counted as completed; a FileInterruptedException ends the
 * task with no further action; any other failure is counted as processed-but-failed and logged
 * with its stack trace. checkAbort lets the scheduler cancel the move when a folder backup task
 * covers its target path.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProcessEvent;
import com.ixdaria.afc.event.UploadFileEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.Task;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;
import com.ixdaria.backup.EventBatch;
import com.ixdaria.backup.LogMessage;
import com.ixdaria.backup.MoveFileRequest;

public class LocalMoveTask extends BackupRequestTask
{
    /**
     *
     * @param sqMgr FileRequestGenerator
     * @param backupSet BackupFileLocal
     * @param options BackupOptions2
     * @throws FileBackupException
     */
    public LocalMoveTask(FileRequestGenerator sqMgr,
                         BackupFileLocal backupSet, BackupOptions2 options
    ) throws FileBackupException {
        this(sqMgr, backupSet, options, null, null);
    }

    public LocalMoveTask(FileRequestGenerator sqMgr,
                         BackupFileLocal backupSet, BackupOptions2 options,
                         FileStreamSource fss, MAPIExMessageBackupManager exManager) throws FileBackupException {
        // The request object is produced by the static createRequest before the superclass
        // constructor runs, using the generator's getMt() value.
        super(sqMgr, backupSet, LocalMoveTask.createRequest(sqMgr, sqMgr.getMt()), options, fss, exManager);
    }


    /**
     * The move is aborted when another task backs up a folder that is this move's new path or
     * contains it.
     */
    public boolean checkAbort(Task task) {
        if (task instanceof FileBackupTask) {
            FileBackupTask uploadtask = (FileBackupTask) task;
            String newPath = this.backupSet.getPath();
            String oldPath = uploadtask.backupSet.getPath();
            // Example: if the other folder is "/a/b", then a target of "/a/b/c" aborts because the
            // character after the prefix is '/', while "/a/bc" does not; charAt cannot overrun
            // because startsWith ensures the target is at least as long, and equal lengths
            // short-circuit first.
            if (uploadtask.backupSet.isDirectory() &&
                    newPath.startsWith(oldPath) && (newPath.length() == oldPath.length()
                    || oldPath.endsWith("/") || oldPath.endsWith("\\")
                    || newPath.charAt(oldPath.length()) == '/'
                    || newPath.charAt(oldPath.length()) == '\\')) { // the other task's folder contains this path
                return true;
            }
        }
        return false;
    }

    public void run() {
        // A stopped task returns before queuing any request or sending any event.
        if (stopped) {
            return;
        }

        int failCount = 0;
        int retryCount = 5;

        long downloadTime = totalTime - backupRequest.getElapsedTime();

        String oldPath = this.backupSet.getOldPath();
        String newPath = this.backupSet.getPath();
        String oldKey = this.backupSet.getOldKey();
        String newKey = this.backupSet.getNewKey();
        String fileName = this.backupSet.getFileName();

        String moveStatusCode = "400";

        // The action label comes from the queued-state message key; the error path below uses the
        // next state key.
        String action = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                res.getMessage(getStateKey(stateQueued)));
        String op = "Current";
        // The request stores a snapshot of the processed count, the sizes and the start time taken
        // at this moment, not at the time of sending.
        MoveFileRequest backupFileRequest = new MoveFileRequest(storageId, fileName, oldPath, op, newPath, oldKey, newKey, moveStatusCode,
                statsUpdater.getProcessedCount(), statsUpdater.getProcessedSize(),
                statsUpdater.getTotalSize(false), statsUpdater.getStartTime());

        String msg = res.getMessage("BS_GENERAL_MSG", action, oldPath + " -> " + newPath);
        EventBatch batch = new EventBatch();
        batch.addMessage(new LogMessage("info", msg, "mov", false));
        String snippet = res.getMessage("BS_GENERAL_MSG", res.getMessage("MOVE"), res.getMessage("FILE"));
        UploadFileEvent uploadFileEvent = new UploadFileEvent("mov", res.getMessage("BLACKET", snippet),
                oldPath, newPath, 100);
        batch.addUploadEvent(uploadFileEvent);
        ProcessEvent processEvent =
                new ProcessEvent();
        // The reported size is a fixed value, not derived from the entry being moved.
        processEvent.uploadSize = 1536L;
        processEvent.fileCount = 1;
        batch.addProcessEvent(processEvent);

        // The request is added to backupRequest before sendBlock is called.
        backupRequest.addRequest(backupFileRequest);

        eventSender.fireLogInfoEvent(msg);
        eventSender.fireLogUploadEvent(uploadFileEvent);

        // A FileInterruptedException must stay caught before Throwable; otherwise the interrupt
        // would be logged as an error and counted as failed.
        try {
            sendBlock();
            statsUpdater.addCompleted(backupSet);
        } catch (FileInterruptedException expt) {
        } catch (Throwable expt) {
            statsUpdater.addProcessed(backupSet, false);
            String stackTrace =
                    BackupFileException.stackTraceText(expt);

            msg = res.getMessage(getStateKey(stateQueued + 1),
                    oldPath + " -> " + newPath,
                    stackTrace);

            eventSender.fireLogErrorEvent(msg);
        }
    }
}
