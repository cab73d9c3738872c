/*
 * Supplies the backup-set context for MySQL dump files by naming the MySQL nested variants of the
 * new, updated, deleted, copied and moved file classes. Each class is loaded by name on its first
 * request and cached in a static field of this class. The cache is shared by all instances and
 * kept apart from the Hyper-V factory's caches. Construction only forwards arguments to the
 * parent.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.bset.file.BackupSetContext;

public class MySqlFileFactory
    extends BackupSetContext
{

    /**
     * Cache for the loaded class, null until the first getter call and then reused by every
     * instance.
     */
    static Class newFileClass = null;
    static Class updatedFileClass = null;
    static Class deletedFileClass = null;
    static Class copyFileClass = null;
    static Class movedFileClass = null;

    public MySqlFileFactory(BackupSetEvent event,
                               QuotaItem item,
                               String encoding,
                               BackupOptions optParam,
                               ObcModule obc,
                               String metaDataDir)
    {
        super (event, item, encoding, optParam, obc, metaDataDir);
    }


    public Class getNewFileClass ()
    {
        // Loaded once and then reused, as in the other getters. A missing class throws
        // NoClassDefFoundError, which callers need not declare.
        return (newFileClass == null) ?
               (newFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.NewFile$MySQL")) :
               newFileClass;
    }


    public Class getUpdatedFileClass ()
    {
        return (updatedFileClass == null) ?
               (updatedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MySQL")) :
               updatedFileClass;
    }


    public Class getDeletedFileClass ()
    {
        return (deletedFileClass == null) ?
               (deletedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.DeletedFile$MySQL")) :
               deletedFileClass;
    }


    public Class getCopyFileClass ()
    {
        return (copyFileClass == null) ?
               (copyFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.CopyFile$MySQL")) :
               copyFileClass;
    }


    public Class getMovedFileClass ()
    {
        return (movedFileClass == null) ?
               (movedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.MovedFile$MySQL")) :
               movedFileClass;
    }



    /**
     * Convenience method.
     * Allows class to be loaded dynamically.
     */
    static Class loadClass (String className)
    {
        try
        {
            // ClassNotFoundException becomes an unchecked NoClassDefFoundError that keeps the
            // original exception as its cause.
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause (ex);
        }
    }


}
