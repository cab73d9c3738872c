/*
 * Performs one copy operation as a direct local copy rather than a queued request. It announces
 * the copy with a ProcessInfo local copy event, calls the uploader's copyFile for the backup set's
 * source and target paths, then reports one file and a fixed byte count as local progress. Any
 * failure withdraws the file from the pending counts and logs an error naming both paths with the
 * stack trace.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.ProcessInfo;
import com.ixdaria.afc.event.ProcessProgress;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.backup.BackupFileList;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;

/**
 * <p>Copies a backup file locally, reporting the progress as local
 * copy events.</p>
 */
public class LocalCopyFileTask extends UploadFileTask
{

    /**
     * Default constructor, saves all essential params of backup request.
     */
    public LocalCopyFileTask(
            FileRequestGenerator generator, 
            BackupFileLocal bfile, 
            BackupOptions2 opt, 
            FileStreamSource source,
            MAPIExMessageBackupManager manager)
    throws FileBackupException
    {
        super(generator, bfile, opt, source, manager);
    }

    public void run()
    {
        String srcPath = backupSet.getSourcePath();
        String outPath = backupSet.getTargetPath();									
        try
        {
            String owner = backupSet.getOwner();
            // default version is always this string
            String version = "Current";						
            String pendingLabel =
                res.getMessage(res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
                res.getMessage("BS_EXTRA_LOCAL_COPY_FILE_PROCESS")));
            String copyText = res.getMessage("COPY");
            copyText =
                res.getMessage("BS_GENERAL_MSG", copyText, res.getMessage("FILE"));
            ProcessInfo uploadEvent =
                new ProcessInfo("cpy", res.getMessage("BLACKET", copyText), 
                        srcPath, outPath, 100);
            format(pendingLabel);
            eventSink.fireLogLocalCopyInfoEvent(uploadEvent);
            eventSink.fireCopyLocalEvent(backupSet);
            // The "Current" version, the storage ID and both servers are passed along with an
            // empty BackupFileList.
            uploader.copyFile(
                owner, srcPath, version, outPath, storageId,
                backupSet.getSourceServer(), backupSet.getTargetServer(), new BackupFileList());
            ProcessProgress proc = new ProcessProgress();
            // Each copy reports 1536 bytes and a count of 1, whatever the file's real size.
            proc.localBytes = 1536;
            proc.count = 1;
            eventSink.fireSetLocalProcessEvent(proc);
        }
        catch (Throwable ex)
        {
            // Passing false to countFile takes the file back out of the pending totals rather than
            // marking it completed.
            statsUpdater.countFile(backupSet, false);
            String stackTrace = BackupFileException.stackTraceText(ex);
            // srcPath is extended in place to "source -> target" only for the error message.
            srcPath += " -> ";
            srcPath += outPath;
            String eventMsg =
                format(res.getMessage("BS_EXTRA_LOCAL_PROCESS_COPY_FILE_ERROR", srcPath, stackTrace));
            eventSink.fireLogErrorEvent(new MessageEvent("cpy", eventMsg));
        }			
    }

}
