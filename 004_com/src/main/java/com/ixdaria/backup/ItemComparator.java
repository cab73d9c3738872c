/*
 * Orders BackupFile objects with directories before files and otherwise by comparing full path
 * strings. A null argument, or a first argument that is not a BackupFile, compares as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

/**
 * <p>Sorts backup files with directories before files, then by path.</p>
 */
class ItemComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null) { return 0; }

        if (o1 instanceof BackupFile)
        {
            BackupFile n1 = (BackupFile)o1;
            // The second argument is cast without a check, so it must be a BackupFile whenever the
            // first one is.
            BackupFile n2 = (BackupFile)o2;

            if (n1.isFile() && n2.isDirectory())
            {
                return 1;
            }

            if (n2.isFile() && n1.isDirectory())
            {
                return -1;
            }

            return n1.getFullPath().compareTo(n2.getFullPath());
        }

        return 0;
    }
}
