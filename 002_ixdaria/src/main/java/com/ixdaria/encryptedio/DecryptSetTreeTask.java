/*
 * Decrypt variant of the cluster VM restore. It adds the restore item to the shared restore set,
 * logs through a DecryptLog and builds a DecryptEntryTask for each entry. It loads its manifest
 * through DecryptListCmd instead of the inherited loader. The stop-status messages and the
 * download command's tree name are set to decrypt values.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.msvm.MSVMExpt;

import java.io.File;
import java.io.IOException;

public class DecryptSetTreeTask extends ClusterVmRestore
{

    public DecryptSetTreeTask(com.ixdaria.obc.core.BackupContext backupcontext, BackupSet2 backupset2, String source, String restoreItem, String target, RestoreOptions restoreoptions, EventDispatcher eventdispatcher)
        throws MSClusterExpt, MSVMExpt
    {
        super(backupcontext, backupset2, source, target, restoreoptions, restoreItem, eventdispatcher);
        // Unlike the file-set variant, the item is added without first checking whether it is
        // already present.
        restoreContext.restoreSet.add(restoreItem);
    }

    protected void initLogger()
    {
        // The log is keyed by backup set id and log id, and it is opened right away, so callers
        // get a log that is ready to write.
        jobLogger = new DecryptLog(restoreContext.listener.getBackupSetId(), restoreContext.logId, restoreContext.cacheFileMap);
        jobLogger.open();
    }

    protected FileRestoreTask2 createRestoreTask(BackupEntry backupentry, File file, String path, BackupFileBdb backupfilebdb, BackupFileBdb otherBackupFileBdb)
    {
        return new DecryptEntryTask(restoreContext, backupentry, file, path, backupfilebdb, otherBackupFileBdb);
    }

    protected void beforeRestore()
    {
        restoreContext.stopSuccessMessage = "DECRYPT_STOP_SUCCESS";
        restoreContext.stopErrorMessage = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
        restoreContext.stopWarningMessage = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
        restoreContext.stopByUserMessage = "DECRYPT_STOP_BY_USER";
    }

    protected String getSetTreeName()
    {
        return "DecryptSetTree";
    }

    protected DownloadCommand createDownloadCommand()
    {
        return new SetTreeDownloadCommand(restoreContext, getSetTreeName());
    }

    protected BackupEntry loadManifest(String path)
        throws RestoreException, IOException, InterruptedException
    {
        // Passes the context's working path and the flag "F" along with the requested path; the
        // entry returned is used as the manifest.
        return DecryptListCmd.startDecryptWithPaths(restoreContext.context, path, restoreContext.context.getWorkingPath(), "F", restoreContext.dispatcher);
    }
}
