package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalCopyFileEvent;
import com.ixdaria.afc.event.ProcessEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.BackupFileList;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;

/**
 * Variant of the move task that applies the move directly through uploader.moveFile instead of
 * queuing a request. It sends local-copy events first, performs the move, and reports a process
 * event with a fixed local size only after moveFile returns. Unlike its parent, it does not check
 * the stopped flag. Any Throwable is counted as processed-but-failed and logged as a "mov"
 * template event.
 */
public class LocalMovedFileProcessTask extends LocalMoveTask {
    public LocalMovedFileProcessTask(FileRequestGenerator sqMgr,
                                     BackupFileLocal backupSet,
                                     BackupOptions2 options,
                                     FileStreamSource fss,
                                     MAPIExMessageBackupManager exManager) throws
            FileBackupException {
        super(sqMgr, backupSet, options, fss, exManager);
    }

    public void run() {
        String oldPath = backupSet.getOldPath();
        String newPath = backupSet.getPath();

        try {
            String op = "Current";
            String localProcessAction =
                    res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                            res.getMessage("BS_EXTRA_LOCAL_MOVED_FILE_PROCESS")));
            String snippet = res.getMessage("BS_GENERAL_MSG", res.getMessage("MOVE"), res.getMessage("FILE"));
            LocalCopyFileEvent uploadFileEvent = new LocalCopyFileEvent("mov",
                    res.getMessage("BLACKET", snippet),
                    oldPath, newPath, 100);
            format(localProcessAction);

            eventSender.fireLogLocalCopyInfoEvent(uploadFileEvent);
            eventSender.fireMoveLocalEvent(backupSet);

            // Both the old and new keys and the extra data come from the entry itself; a new,
            // empty BackupFileList is passed on each call.
            uploader.moveFile(storageId, oldPath,
                    newPath, backupSet.getAttributes(),
                    backupSet.getOldKey(), backupSet.getNewKey(),
                    backupSet.getExtraData(), new BackupFileList());

            // This is reached only when moveFile returns normally, so a failed move never reports
            // local progress.
            ProcessEvent processEvent = new ProcessEvent();
            processEvent.localSize = 1536L;
            processEvent.fileCount = 1;
            eventSender.fireSetLocalProcessEvent(processEvent);
        } catch (Throwable expt) {
            statsUpdater.addProcessed(backupSet, false);
            String stackTrace =
                    BackupFileException.stackTraceText(expt);

            String errMsg = res.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR",
                    oldPath + " -> " + newPath,
                    stackTrace);
            String msg = format(errMsg);

            eventSender.fireLogErrorEvent(new com.ixdaria.afc.event.TemplateEvent("mov", msg));
        }
    }
}
