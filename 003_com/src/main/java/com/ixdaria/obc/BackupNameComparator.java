/*
 * Sorts BackupFile objects in ascending time order by parsing each job name with the pattern
 * yyyy-MM-dd-HH-mm-ss, and matches the name "Current" without regard to case.
 */
package com.ixdaria.obc;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders backup files by their backup job name, read as a timestamp.
 * "Current" sorts after every other job.
 */
class BackupNameComparator implements Comparator
{
    private final RestoreDeltaTask owner;

    BackupNameComparator(RestoreDeltaTask owner)
    {
        this.owner = owner;
    }


    public final int compare(Object d1, Object d2)
    {
        int ret = 0;
        // If either argument is null the result is 0, so it is treated as equal to anything.
        if (d1 == null || d2 == null)
        {
            return ret;
        }
        BackupFile bf1 = (BackupFile) d1;
        BackupFile bf2 = (BackupFile) d2;
        String name1 = bf1.getBackupJob();
        String name2 = bf2.getBackupJob();
        // Example: "CURRENT" compared with "2008-01-28-01-42-00" gives 1, which places the current
        // job after the dated one.
        if ("Current".toLowerCase().equals(name1.toLowerCase()) && !"Current".toLowerCase().equals(name2.toLowerCase()))
        {
            ret = 1;
        }
        else if (!"Current".toLowerCase().equals(name1.toLowerCase()) && "Current".toLowerCase().equals(name2.toLowerCase()))
        {
            ret = -1;
        }
        else
        {
            // Reached when neither name is Current, or both are; "2008-01-27-..." compared with
            // "2008-01-28-..." gives -1.
            Date date1 = DateUtil.parseDate(name1, "yyyy-MM-dd-HH-mm-ss");
            Date date2 = DateUtil.parseDate(name2, "yyyy-MM-dd-HH-mm-ss");
            // Equal timestamps give 0.
            ret = date2.getTime() < date1.getTime() ? 1 : (date1.getTime() < date2.getTime() ? -1 : 0);
        }
        return ret;
    }
}
