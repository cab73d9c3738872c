/*
 * Supplies the Oracle database variants of the new, updated, deleted, copied and moved file
 * request classes to the RequestGenerator base, which the constructor otherwise uses unchanged.
 * Each getter loads its class by name on the first call and keeps it in a static field. The five
 * classes are therefore shared by every instance and looked up once per class. A missing class
 * raises NoClassDefFoundError from loadClass and leaves the field null, so the next call tries the
 * lookup again.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

public class OracleRpcClasses extends RequestGenerator
{
    /**
     * Static caches that the matching getters fill lazily; null means not yet loaded or the last
     * load failed.
     */
    static Class oracleNewFileClass;
    static Class oracleUpdatedFileClass;
    static Class oracleDeletedFileClass;
    static Class oracleCopyFileClass;
    static Class oracleMovedFileClass;

    public OracleRpcClasses(BackupSetEvent bsEventHandler, BackupSet parent, String sContentID,
        BackupLimiter limiter,
        BackupDestination backupDest, BackupContext backupContext, String jobTimestamp)
    {
        super(bsEventHandler, parent, sContentID, limiter, backupDest, backupContext, jobTimestamp);
    }

    public Class getNewFileClass()
    {
        if (oracleNewFileClass == null)
            oracleNewFileClass = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$OracleDB");
        return oracleNewFileClass;
    }

    public Class getUpdatedFileClass()
    {
        if (oracleUpdatedFileClass == null)
            oracleUpdatedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.UpdatedFile$OracleDB");

        return oracleUpdatedFileClass;
    }

    public Class getDeletedFileClass()
    {
        if (oracleDeletedFileClass == null)
            oracleDeletedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.DeletedFile$OracleDB");

        return oracleDeletedFileClass;
    }

    public Class getCopyFileClass()
    {
        if (oracleCopyFileClass == null)
            oracleCopyFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.CopyFile$OracleDB");

        return oracleCopyFileClass;
    }

    public Class getMovedFileClass()
    {
        if (oracleMovedFileClass == null)
            oracleMovedFileClass = loadClass(
                "com.ixdaria.obc.core.bset.rpc.MovedFile$OracleDB");

        return oracleMovedFileClass;
    }

    /**
     * Yields -1 for any file name, whatever the extension check answers.
     */
    protected int getRollingUnit(String sFileName)
    {
        String ext = getFileExtension(sFileName);
        if (ClassCheck.matchesExtension(ext))
        {
            return -1;
        }
        else
            return -1;
    }

    // Loads a class by name, failing with NoClassDefFoundError when it is missing
    static Class loadClass(String className)
    {
        try
        {
            // Class.forName resolves the name through this class's loader and initializes the
            // loaded class.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // initCause returns Throwable, hence the cast. Wrapping spares callers the checked
            // ClassNotFoundException and keeps it as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
