package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

class BackupJobComparator implements Comparator
{

    /**
     * Ascending string order of backup job. A null argument compares as equal.
     */
    public int compare(Object obj1, Object obj2)
    {
        if (obj1 == null || obj2 == null)
        {
            return 0;
        }
        BackupFile bf1 = (BackupFile) obj1;
        BackupFile bf2 = (BackupFile) obj2;
        return bf1.getBackupJob().compareTo(bf2.getBackupJob());
    }
}
