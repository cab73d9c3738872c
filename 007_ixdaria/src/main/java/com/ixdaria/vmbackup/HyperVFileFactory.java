/*
 * Supplies the backup-set context for Hyper-V virtual machine files. It names the MSVM nested
 * variants of the new, updated, deleted, copied and moved file classes. Each class is loaded by
 * name on its first request and cached in a static field shared by every instance. Constructing
 * the factory also sets the global default file state to HYPER_V, which affects any code that
 * reads that default afterward. Every directory gets the same sort order, and each backup node is
 * given a default path filter task.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.file.ChildPathFilterTask;
import com.ixdaria.obc.core.bset.file.DefaultPathFilterTask;

/**
 * Backup set context for Microsoft virtual machine files
 */
public class HyperVFileFactory
    extends BackupSetContext
{
    /**
     * Cache for the loaded class, null until the first getter call and then reused by every
     * instance of this factory.
     */
    static Class newFileClass = null;
    static Class updatedFileClass = null;
    static Class deletedFileClass = null;
    static Class copyFileClass = null;
    static Class movedFileClass = null;

    public HyperVFileFactory(BackupSetEvent event,
                             QuotaItem item,
                             String encoding,
                             BackupOptions optParam,
                             ObcModule obc,
                             String metaDataDir)
    {
        super (event, item, encoding, optParam, obc, metaDataDir);

            // Runs after the parent constructor, so anything the parent does with the default file
            // state still sees the earlier value.
            FileStateConfig.setDefault(FileState.HYPER_V);
    }


    public Class getNewFileClass ()
    {
        // Loads the class on the first call and stores it; the later getters follow the same
        // pattern. A missing class surfaces as NoClassDefFoundError from loadClass.
        return (newFileClass == null) ?
               (newFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.NewFile$MSVM")) :
               newFileClass;
    }


    public Class getUpdatedFileClass ()
    {
        return (updatedFileClass == null) ?
               (updatedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MSVM")) :
               updatedFileClass;
    }


    public Class getDeletedFileClass ()
    {
        return (deletedFileClass == null) ?
               (deletedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.DeletedFile$MSVM")) :
               deletedFileClass;
    }


    public Class getCopyFileClass ()
    {
        return (copyFileClass == null) ?
               (copyFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.CopyFile$MSVM")) :
               copyFileClass;
    }


    public Class getMovedFileClass ()
    {
        return (movedFileClass == null) ?
               (movedFileClass = loadClass ("com.ixdaria.obc.core.bset.rpc.MovedFile$MSVM")) :
               movedFileClass;
    }


    protected int getSortOrder (String dir)
    {
        // Returns the same value for every directory, so no directory is ranked ahead of another.
        return -1;
    }



    protected ChildPathFilterTask createRequest (BackupNode node)
    {
        return new DefaultPathFilterTask (this, node);
    }


    /**
     * Convenience method.
     * Allows class to be loaded dynamically.
     */
    static Class loadClass (String className)
    {
        try
        {
            // ClassNotFoundException is wrapped in an unchecked NoClassDefFoundError that keeps
            // the original as its cause, so the getters need no throws clause.
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause (ex);
        }
    }
}
