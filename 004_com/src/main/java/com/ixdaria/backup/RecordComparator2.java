package com.ixdaria.backup;

import java.util.Comparator;

/**
 * <b>More advanced Comparator</b>
 * <p>
 * This compares 2 BackupFile objects on their paths in ascending order, then on their versions in descending order.
 * 
 */
class RecordComparator2 implements Comparator
{

    public final int compare(Object o1, Object o2)
    {
        // A null on either side compares as equal.
        if ( o1 == null || o2 == null )
        {
            return 0;
        }

        BackupFile file1 = (BackupFile) o1;
        BackupFile file2 = (BackupFile) o2;

        // Paths sort ascending. Within one path, the order on version is reversed, so the greatest
        // version comes first.
        int toReturn = file1.getPath().compareTo(file2.getPath());

        if ( toReturn != 0 )
        {
            return toReturn;
        }
        else
        {
            // Descending order on the version
            return file2.getVersion().compareTo(file1.getVersion());
        }

    }

}
