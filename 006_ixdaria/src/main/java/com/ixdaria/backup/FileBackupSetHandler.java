/*
 * Supplies a file backup-set handler whose helper classes are resolved by name at run time. Five
 * getters each load one class on first request through loadClass and keep it in a static field.
 * The lookup therefore happens once per loaded handler class, and every instance shares the
 * result. The constructor also registers the custom new-link-file operation type, and the block
 * size is fixed.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.FileBackupSetHandlerBase;

public class FileBackupSetHandler extends FileBackupSetHandlerBase {
    /**
     * These static caches stay null until the matching getter runs, so a null means the class has
     * not been loaded yet.
     */
    static Class cachedBackupHandlerClass;
    static Class cachedRestoreHandlerClass;
    static Class cachedFileListerClass;
    static Class cachedFileComparatorClass;
    static Class cachedSettingsClass;


    public FileBackupSetHandler(BackupSetEvent backupSetEvent, BackupSet backupSet, String s, BackupOptions backupOptions, BackupOptions2 backupOptions2, BackupContext context, String s2) {
        super(backupSetEvent, backupSet, s, backupOptions, backupOptions2, context, s2);
        // Each new handler registers the link-file operation type with bfTable during
        // construction.
        bfTable.register(CustomFileOperationType.NEW_LINK_FILE);
    }

    public Class getBackupHandlerClass() {
        if (cachedBackupHandlerClass == null) {
            cachedBackupHandlerClass = loadClass("com.ixdaria.obc.mU");
        }

        return cachedBackupHandlerClass;
    }

    public Class getRestoreHandlerClass() {
        if (cachedRestoreHandlerClass == null) {
            cachedRestoreHandlerClass = loadClass("com.ixdaria.obc.nq");
        }

        return cachedRestoreHandlerClass;
    }

    public Class getFileListerClass() {
        if (cachedFileListerClass == null) {
            cachedFileListerClass = loadClass("com.ixdaria.obc.lw");
        }

        return cachedFileListerClass;
    }

    public Class getFileComparatorClass() {
        if (cachedFileComparatorClass == null) {
            cachedFileComparatorClass = loadClass("com.ixdaria.obc.li");
        }

        return cachedFileComparatorClass;
    }

    public Class getSettingsClass() {
        if (cachedSettingsClass == null) {
            cachedSettingsClass = loadClass("com.ixdaria.obc.mG");
        }

        return cachedSettingsClass;
    }

    /**
     * The argument is ignored, so every path gets 512.
     */
    protected int getBlockSize(String s) {
        return 512;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as an unchecked NoClassDefFoundError whose cause is the
            // ClassNotFoundException, so callers of the getters need no checked-exception
            // handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
