/*
 * Supplies the ShadowProtect variants of the new, updated, deleted, copied and moved file request
 * classes to the RequestGenerator base, reusing its constructor unchanged. Each getter loads its
 * class by name on the first call and caches it in a static field. After one successful load,
 * every instance of this class shares that Class object. Load failures surface as
 * NoClassDefFoundError and leave the cache null, so a later call retries. The rolling unit is -1
 * for every file name.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

public class ShadowProtectRpcClasses extends RequestGenerator
{
    /**
     * Lazily filled static caches, one per request kind; null until the matching getter succeeds.
     */
    static Class shadowProtectNewFileClass;
    static Class shadowProtectUpdatedFileClass;
    static Class shadowProtectDeletedFileClass;
    static Class shadowProtectCopyFileClass;
    static Class shadowProtectMovedFileClass;

    public ShadowProtectRpcClasses(BackupSetEvent bsEventHandler, BackupSet parent, String sContentID,
        BackupLimiter limiter,
        BackupDestination backupDest, BackupContext backupContext, String jobTimestamp)
    {
        super(bsEventHandler, parent, sContentID, limiter, backupDest, backupContext, jobTimestamp);
    }

    public Class getNewFileClass()
    {
        if (shadowProtectNewFileClass == null)
            shadowProtectNewFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.NewFile$ShadowProtect");
        return shadowProtectNewFileClass;
    }

    public Class getUpdatedFileClass()
    {
        if (shadowProtectUpdatedFileClass == null)
            shadowProtectUpdatedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.UpdatedFile$ShadowProtect");

        return shadowProtectUpdatedFileClass;
    }

    public Class getDeletedFileClass()
    {
        if (shadowProtectDeletedFileClass == null)
            shadowProtectDeletedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.DeletedFile$ShadowProtect");

        return shadowProtectDeletedFileClass;
    }

    public Class getCopyFileClass()
    {
        if (shadowProtectCopyFileClass == null)
            shadowProtectCopyFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.CopyFile$ShadowProtect");

        return shadowProtectCopyFileClass;
    }

    public Class getMovedFileClass()
    {
        if (shadowProtectMovedFileClass == null)
            shadowProtectMovedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.MovedFile$ShadowProtect");

        return shadowProtectMovedFileClass;
    }

    protected int getRollingUnit(String sFileName)
    {
        // A fixed -1 regardless of file name; unlike the Oracle variant, no extension check is
        // made.
        return -1;
    }

    // Loads a class by name, failing with NoClassDefFoundError when it is missing
    static Class loadClass(String className)
    {
        try
        {
            // Uses this class's loader and initializes the loaded class.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The cast is needed because initCause returns Throwable. The checked exception is
            // kept as the cause of the unchecked error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
