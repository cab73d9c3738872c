/*
 * Orders BackupFile objects so that those reporting isNotCurrent come after the rest; every other
 * pair compares equal, so a stable sort keeps their relative order.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class PriorityComparator implements Comparator
{
    private final BackupOwner backupOwner;

    PriorityComparator(BackupOwner backupOwner)
    {
        this.backupOwner = backupOwner;
    }

    public final int compare(Object firstObject, Object secondObject)
    {
        // Null on either side compares equal, and any non-BackupFile argument fails the cast.
        if(firstObject == null || secondObject == null)
        {
            return 0;
        }

        BackupFile backupFile1 = (BackupFile) firstObject;
        BackupFile backupFile2 = (BackupFile) secondObject;
        // Here is where priority comparison happens
        if(backupFile1.isNotCurrent())
        {
            if(!backupFile2.isNotCurrent())
            {
                // Example: a first record that is not current and a second that is gives 1, which
                // places the first after the second.
                return 1;
            }
        }
        else if(backupFile2.isNotCurrent())
        {
            return -1;
        }

        return 0;
    }
}
