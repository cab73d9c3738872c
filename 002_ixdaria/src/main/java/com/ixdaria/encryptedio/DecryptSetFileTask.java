/*
 * Decrypt variant of the VMware restore command: it keeps the inherited restore flow but supplies
 * decrypt-specific per-entry tasks, stop-status keys and a download command bound to the
 * "DecryptSetTree" tree name. Building the task registers the restore item in the shared restore
 * context.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.msvm.MSVMExpt;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class DecryptSetFileTask extends RestoreVMwareCmd
{

    /**
     * Forwards to the seven-argument constructor, so both entry points register restoreItem the
     * same way; the six trailing strings are not passed on.
     */
    public DecryptSetFileTask(com.ixdaria.obc.core.BackupContext context, BackupSet2 fileSet, String source, String restoreItem, String target, RestoreOptions options, EventDispatcher dispatcher, String extraArg1, 
            String extraArg2, String extraArg3, String extraArg4, String extraArg5, String extraArg6)
    {
        this(context, fileSet, source, restoreItem, target, options, dispatcher);
    }

    public DecryptSetFileTask(com.ixdaria.obc.core.BackupContext context, BackupSet2 fileSet, String source, String restoreItem, String target, RestoreOptions options, EventDispatcher dispatcher)
    {
        // The superclass takes target before options and restoreItem after them, which differs
        // from this constructor's parameter order.
        super(context, fileSet, source, target, options, restoreItem, dispatcher);
        // The check keeps the key list from holding this item twice.
        if(!restoreContext.listeners.contains(restoreItem))
            restoreContext.listeners.add(restoreItem);
    }

    protected void restoreFiles(DownloadCommand command, String path, Collection files)
        throws MSVMExpt, RestoreException, IOException, InterruptedException
    {
        super.restoreFiles(command, path, files);
    }

    /**
     * Entries read from backup file databases become DecryptEntryTask instances; both factory
     * overloads hand over this task's restoreContext.
     */
    protected FileRestoreTask2 createRestoreTask(BackupEntry entry, File file, String path, BackupFileBdb backupFileBdb, BackupFileBdb otherBackupFileBdb)
    {
        return new DecryptEntryTask(restoreContext, entry, file, path, backupFileBdb, otherBackupFileBdb);
    }

    /**
     * Entries that come with a modification date and a VM host become DecryptFileSetTask instances
     * instead.
     */
    protected FileRestoreTask2 createRestoreTask(BackupEntry entry, File file, String path, long modDate, VmHost vmHost)
    {
        return new DecryptFileSetTask(restoreContext, entry, file, path, modDate, vmHost);
    }

    protected void beforeRestore()
    {
        // Points all four stop-status keys on the shared restore context at their decrypt
        // variants.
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
        // The tree name comes from getSetTreeName, so a subclass that overrides the name also
        // changes what the command targets.
        return new SetTreeDownloadCommand(restoreContext, getSetTreeName());
    }
}
