/*
 * Prepares the remote file list for the owning BackupSetCmd as a Runnable. It clears the backup
 * set's leftover output directory under the working dir, logs the start message, loads a RemoteBdb
 * into owner.remoteFileList and then sets owner.pending. A failure is reported through
 * fireInterruptedByErrorEvent, unless loading fails after the job was cancelled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.File;

class FileBackupStarter implements Runnable
{
    private final BackupSetCmd owner;
    private final String logMessage;


    FileBackupStarter(BackupSetCmd owner, String logMessage)
    {
        this.owner = owner;
        this.logMessage = logMessage;
    }

    public void run()
    {

        // A job cancelled before this starts does no cleanup or loading.
        if (owner.cancelled) return ;
        try
        {
            File outDir = new File(owner.jobContext.getBackupContext().getWorkingDir(), owner.backupSet.getID());
            // empty the output dir first if content left behind in the dir
            if (FileOps.exists(outDir)) FileOps.deleteAll(outDir);

            try
            {
                // fire the event to the listeners
                com.ixdaria.afc.event.LogEvent e = new com.ixdaria.afc.event.LogEvent();
                e.message = logMessage;
                e.detail = "";
                e.code = -1;
                owner.eventHandler.fireLogBackupEvent(e);
                owner.eventHandler.fireLogInfoEvent(logMessage);
                // build the remote file list
                owner.remoteFileList = new RemoteBdb(owner.jobContext.getBackupContext(), owner.backupSet, owner.backupSet.getCacheDir().getAbsolutePath(), owner.eventHandler, owner.backupSetName, logMessage);

                owner.remoteFileList.load();
                // pending is set here only after load returns without an exception.
                owner.pending = true; // signal the main thread that we finished
            }
            catch (Exception e)
            {
                // Load errors while cancelled are not reported. Otherwise the partly built list is
                // cleared before the error event fires.
                if (!owner.cancelled)
                {
                    owner.remoteFileList = null;
                    owner.eventHandler.fireInterruptedByErrorEvent(owner.messageBundle.getMessage("GET_REMOTE_LIST_ERROR"));
                }
            }
        }
        catch (Exception e)
        {
            // Reached by failures outside the loading block, such as deleting the old output
            // directory, and reported whatever the cancelled flag holds.
            owner.eventHandler.fireInterruptedByErrorEvent(e.getMessage());
        }
    }
}
