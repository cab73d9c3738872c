/*
 * Orders backup files by the text of their backup job; a null on either side counts as equal.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

class BackupJobComparator implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null)
        {
            return 0;
        }
        BackupFile bf1 = (BackupFile) o1;
        BackupFile bf2 = (BackupFile) o2;
        return bf1.getBackupJob().compareTo(bf2.getBackupJob());
    }
}
