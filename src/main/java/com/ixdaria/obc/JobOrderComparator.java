package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Orders backup files by the backup job that wrote them, oldest first.
 */
class JobOrderComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        long job1 = BackupFile.jobOf((BackupFile) o1);
        long job2 = BackupFile.jobOf((BackupFile) o2);
        return job1 < job2 ? -1 : (job1 == job2 ? 0 : 1);
    }
}
