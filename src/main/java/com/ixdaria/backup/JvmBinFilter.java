package com.ixdaria.backup;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks the launcher of the bundled JVM: a name ending in JW.EXE in any case.
 */
class JvmBinFilter implements FilenameFilter
{
    private final BackupSchedulerBase owner;

    JvmBinFilter(BackupSchedulerBase owner)
    {
        this.owner = owner;
    }

    public final boolean accept(File dir, String name)
    {
        return name != null && name.toUpperCase().endsWith("JW.EXE");
    }
}
