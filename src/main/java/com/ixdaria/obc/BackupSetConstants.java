package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

/**
 * What the backup set index classes share: the backup file type codes (a BackupFile keeps the
 * index of its type here), the separator of the hashed folder names and the debug switches, read
 * once when the interface is loaded.
 */
public interface BackupSetConstants
{
    public static final String[] types = { "T", "C", "F", "CD", "D", "I" };

    /**
     * Between the four hex groups of a hashed folder name (see IndexFileLocator.formatHexId), so
     * that each group is one folder level.
     */
    public static final String HEX_SEPARATOR = File.separator;

    public static final Comparator BACKUP_FILE_COMPARATOR = new BackupFileComparator();

    public static final boolean GLOBAL_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));

    public static final boolean DEBUG = GLOBAL_DEBUG || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.BackupSet.debug"));

    public static final boolean DEBUG_REPLICATION = DEBUG || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.replication.debug"));

    public static final boolean LOG_DUPLICATE_CLEANUP = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.duplicate.cleanup.log"));
}
