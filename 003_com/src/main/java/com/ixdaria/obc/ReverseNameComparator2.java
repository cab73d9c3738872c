/*
 * Orders backup files newest first by comparing their last-time strings in reverse, ignoring case;
 * for example "200" sorts before "100", and a null on either side counts as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ReverseNameComparator2 implements Comparator
{
    private final DecryptTask owner;

    ReverseNameComparator2(DecryptTask paramDecryptTask)
    {
        owner = paramDecryptTask;
    }

    public final int compare(Object object1, Object object2)
    {
        if (object1 == null || object2 == null)
            return 0;

        BackupFile file1 = (BackupFile) object1;
        BackupFile file2 = (BackupFile) object2;

        String time1 = file1.getLastTime();
        String time2 = file2.getLastTime();

        return time2.compareToIgnoreCase(time1);
    }

}
