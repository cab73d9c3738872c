/*
 * Orders BackupFile entries by full path, ignoring case on Windows. Ties are broken on the backup
 * job in reverse order, so at the same path job B sorts ahead of job A. A job named Current is
 * compared as ALL. If either argument is null, the two count as equal.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

class PathJobComparator implements Comparator {
    private final BackupPathCollector collector;

    PathJobComparator(BackupPathCollector collector) {
        this.collector = collector;
    }

    public int compare(Object o_i, Object o_j) {
        int result = 0;
        if (o_i != null && o_j != null) {
            BackupFile bf_i = (BackupFile)o_i;
            BackupFile bf_j = (BackupFile)o_j;
            String path_i = bf_i.getFullPath();
            String path_j = bf_j.getFullPath();
            String job_i = bf_i.getBackupJob();
            String job_j = bf_j.getBackupJob();
            if (job_i.equals("Current")) {
                job_i = "ALL";
            }

            if (job_j.equals("Current")) {
                job_j = "ALL";
            }

            int compareResult;
            if (AppFlags.IS_WINDOWS) {
                compareResult = path_i.compareToIgnoreCase(path_j);
            } else {
                compareResult = path_i.compareTo(path_j);
            }

            if (compareResult != 0) {
                return compareResult;
            } else {
                if (AppFlags.IS_WINDOWS) {
                    // The arguments are swapped here to get the reverse order.
                    compareResult = job_j.compareToIgnoreCase(job_i);
                } else {
                    compareResult = job_j.compareTo(job_i);
                }

                return compareResult;
            }
        } else {
            return result;
        }
    }
}
