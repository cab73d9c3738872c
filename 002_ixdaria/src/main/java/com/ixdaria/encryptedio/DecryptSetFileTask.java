package com.ixdaria.encryptedio;

import com.ixdaria.afc.msvm.MSVMExpt;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class DecryptSetFileTask extends RestoreVMwareCmd
{

    /**
     * The six extra arguments are ignored.
     */
    public DecryptSetFileTask(com.ixdaria.obc.core.BackupContext backupcontext, BackupSet2 backupset2, String source, String restoreItem, String target, RestoreOptions restoreoptions, EventDispatcher eventdispatcher, String extraArg1, 
            String extraArg2, String extraArg3, String extraArg4, String extraArg5, String extraArg6)
    {
        this(backupcontext, backupset2, source, restoreItem, target, restoreoptions, eventdispatcher);
    }

    public DecryptSetFileTask(com.ixdaria.obc.core.BackupContext backupcontext, BackupSet2 backupset2, String source, String restoreItem, String target, RestoreOptions restoreoptions, EventDispatcher eventdispatcher)
    {
        // The superclass takes target before restoreItem, the reverse of this constructor's order.
        super(backupcontext, backupset2, source, target, restoreoptions, restoreItem, eventdispatcher);
        // The check keeps the key list from holding this item twice.
        if(!restoreContext.listeners.contains(restoreItem))
            restoreContext.listeners.add(restoreItem);
    }

    protected void restoreFiles(DownloadCommand downloadcommand, String path, Collection collection)
        throws MSVMExpt, RestoreException, IOException, InterruptedException
    {
        super.restoreFiles(downloadcommand, path, collection);
    }

    protected FileRestoreTask2 createRestoreTask(BackupEntry backupentry, File file, String path, BackupFileBdb backupfilebdb, BackupFileBdb otherBackupFileBdb)
    {
        return new DecryptEntryTask(restoreContext, backupentry, file, path, backupfilebdb, otherBackupFileBdb);
    }

    protected FileRestoreTask2 createRestoreTask(BackupEntry backupentry, File file, String path, long l, VmHost vmhost)
    {
        // VM entries are decrypted by DecryptFileSetTask. Other entries use DecryptEntryTask.
        return new DecryptFileSetTask(restoreContext, backupentry, file, path, l, vmhost);
    }

    protected void beforeRestore()
    {
        restoreContext.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
        restoreContext.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
        restoreContext.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
        restoreContext.stopByUserKey = "DECRYPT_STOP_BY_USER";
    }

    protected String getSetTreeName()
    {
        return "DecryptSetTree";
    }

    protected DownloadCommand createDownloadCommand()
    {
        return new SetTreeDownloadCommand(restoreContext, getSetTreeName());
    }
}
