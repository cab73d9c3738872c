/*
 * Extends the file request generator with cached lookups of five classes by name and a block size
 * that depends on platform flags. Each getter loads its class on first call through loadClass and
 * stores it in a static field, so one lookup is shared by every instance for as long as that field
 * stays set.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

public class FileBackupSetBase extends com.ixdaria.obc.core.bset.file.FileRequestGenerator
{
    static Class mTClass;

    static Class npClass;

    static Class lvClass;

    static Class lhClass;

    static Class mFClass;

    public FileBackupSetBase(BackupSetEvent event, BackupSet backupSet, String mode, BackupOptions bOpt, BackupOptions2 preBOpt, AppContext appContext, String postProcessingCmd)
    {
        super(event, backupSet, mode, bOpt, preBOpt, appContext, postProcessingCmd);
    }

    public Class getMTClass()
    {
        return mTClass == null ? (mTClass = loadClass("com.ixdaria.obc.mT")) : mTClass;
    }

    public Class getNPClass()
    {
        return npClass == null ? (npClass = loadClass("com.ixdaria.obc.np")) : npClass;
    }

    public Class getLVClass()
    {
        return lvClass == null ? (lvClass = loadClass("com.ixdaria.obc.lv")) : lvClass;
    }

    public Class getLHClass()
    {
        return lhClass == null ? (lhClass = loadClass("com.ixdaria.obc.lh")) : lhClass;
    }

    public Class getMFClass()
    {
        return mFClass == null ? (mFClass = loadClass("com.ixdaria.obc.mF")) : mFClass;
    }

    /**
     * Returns 512 when any of the three AppConfig small-block flags is set and -1 otherwise; the
     * argument does not affect the result.
     */
    protected int getBlockSize(String s)
    {
        if (AppConfig.SMALL_BLOCK_OS_PRIMARY || AppConfig.SMALL_BLOCK_OS_SECONDARY || AppConfig.SMALL_BLOCK_OS_TERTIARY)
        {
            return 512;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError that carries the original as its
     * cause, so the getters declare no checked exception.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
        }
    }
}
