/*
 * Sends one copy request for a single backup file through the BackupRequestTask base. run() builds
 * a FileBlock from the file's metadata and the tracker's running counts, then logs and fires a
 * progress event and sends the block. Only after all of that does it count the item as done. Quota
 * errors become quota events, and any other failure unregisters the file from the expected totals
 * and logs an error.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.ProcessInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.obc.core.bset.rpc.FileBlock;
import com.ixdaria.obc.core.bset.rpc.MessageInfo;
import com.ixdaria.obc.core.bset.rpc.MessageWrapper;

public class FileCopyTask extends BackupRequestTask
{
    public FileCopyTask(RequestGenerator owner, BackupFile bf, BackupDestination target, VirtualMachineFile manager, MAPIExMessageBackupManager mapiManager)
    throws FileBackupExpt
    {
        // The request object is created from the class the owner returns from getCopyFileClass().
        super(owner, bf, createRequest(owner, owner.getCopyFileClass()), target, manager, mapiManager, null);
    }

    public void run()
    {
        // A stopped task sends nothing and counts nothing.
        if (stopped) return;

        int delay = 5;
        int retryCount = 0;

        long transSize = totalBytes - (long)blockRequest.size();

        String name = currentFile.getName();
        String path = currentFile.getFullPath();
        String posixPermission = currentFile.getFilePermission();
        String ext = currentFile.getExtType();
        String job = currentFile.getBackupJob();
        String category = "Current";
        // getStatusKey turns statusCode8 into a resource key; the error path below uses the key
        // for statusCode8 + 1.
        String statusMessage = resources.getMessage(getStatusKey(statusCode8));
        statusMessage = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", statusMessage);

        try
        {
            try
            {
                // The last four values are the tracker's all-item count, new-item count,
                // uncompressed bytes from getBytes(false) and total expected size, read at this
                // moment.
                FileBlock fileBlock = new FileBlock(backupJobId, job, name,
                                                    category, path, posixPermission,
                                                    ext, "400",
                                                    statUpdater.getAllCount(),
                                                    statUpdater.getNewCount(),
                                                    statUpdater.getBytes(false),
                                                    statUpdater.getTotalSize());

                // The name comes before the path, e.g. "a.txt -> /data/a.txt".
                String fullWinPath = name + " -> " + path;

                String msg = resources.getMessage("BS_GENERAL_MSG", statusMessage, fullWinPath);
                MessageWrapper msgWrapper = new MessageWrapper();
                msgWrapper.add(new MessageInfo("info", msg, "cpy", false));

                String action = resources.getMessage("COPY");
                String fileType = resources.getMessage("FILE");
                String fileTypeAction = resources.getMessage("BS_GENERAL_MSG", action, fileType);
                String progressMsg = resources.getMessage("BLACKET", fileTypeAction);

                ProcessInfo prog = new ProcessInfo("cpy", progressMsg, name, path, 100);
                msgWrapper.add(prog);

                LocalProcessInfo tprog = new LocalProcessInfo();
                tprog.bytes = 1536L;
                tprog.fileCount = 1;
                msgWrapper.add(tprog);

                blockRequest.addFileBlock(fileBlock);

                backupEvents.fireLogInfoEvent(msg);
                backupEvents.fireLogUploadEvent(prog);
                // countItem below runs only if the calls above return without an exception, so a
                // failed send is never counted as done.
                sendBackupBlock();

                statUpdater.countItem(currentFile);
            }
            catch (InterruptedExpt irupt)
            {
            }
            catch (QuotaExceededExpt e)
            {
                // An interruption is swallowed without logging or counting. Each of the three
                // quota exceptions fires a quota-exceeded event with its message and leaves the
                // counts unchanged.
                backupEvents.fireQuotaExceededEvent(e.getMessage());
            }
            catch (GroupQuotaExceededExpt e)
            {
                backupEvents.fireQuotaExceededEvent(e.getMessage());
            }
            catch (GroupTotalQuotaExceededExpt e)
            {
                backupEvents.fireQuotaExceededEvent(e.getMessage());
            }
            catch (Throwable e)
            {
                // Passing false reverses the registration made for this file, taking it out of the
                // expected counts and sizes.
                statUpdater.recordEntry(currentFile, false);

                String fullWinPath = name + " -> " + path;
                String errorMessage = resources.getMessage(getStatusKey(statusCode8 + 1), fullWinPath, FileTaskException.getErrorDetail(e));
                backupEvents.fireLogErrorEvent(errorMessage);
            }
        }
        finally
        {

        }

    }
}
