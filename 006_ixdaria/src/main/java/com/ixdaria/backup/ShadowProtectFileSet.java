/*
 * Request generator for image backups. It resolves five helper classes by name through reflection
 * and reports a fixed 512-byte block size for every file. Each class is loaded on its first
 * request and cached in a static field, so every instance shares it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class ShadowProtectFileSet extends FileRequestGenerator

{
    /**
     * Each field stays null until its getter first runs; after that the getter returns the cached
     * Class.
     */
    static Class backupSetClass;
    static Class settingsClass;
    static Class sourceClass;
    static Class filterClass;
    static Class handlerClass;

    public ShadowProtectFileSet(BackupSetEvent event, BackupSet backupSet, String backupTypeId, BackupOptions backupOptions, AdvancedBackupOptions advancedOptions, AppContext appCtx,
                                     String backUpPath)
    {
        super(event, backupSet, backupTypeId, backupOptions, advancedOptions, appCtx, backUpPath);
    }

    public Class getBackupSetClass()
    {
        if (backupSetClass == null)
        {
            backupSetClass = loadClass("com.ixdaria.obc.mS");
        }
        return backupSetClass;
    }

    public Class getSettingsClass()
    {
        if (settingsClass == null)
        {
            settingsClass = loadClass("com.ixdaria.obc.no");
        }
        return settingsClass;
    }

    public Class getSourceClass()
    {
        if (sourceClass == null)
        {
            sourceClass = loadClass("com.ixdaria.obc.lu");
        }
        return sourceClass;
    }

    public Class getFilterClass()
    {
        if (filterClass == null)
        {
            filterClass = loadClass("com.ixdaria.obc.lg");
        }
        return filterClass;
    }

    public Class getHandlerClass()
    {
        if (handlerClass == null)
        {
            handlerClass = loadClass("com.ixdaria.obc.mE");
        }
        return handlerClass;
    }

    protected int getBlockSize(String fileName)
    {
        return 512;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns a missing class into an unchecked NoClassDefFoundError that keeps the
            // ClassNotFoundException as its cause, so the getters declare no checked exceptions.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
