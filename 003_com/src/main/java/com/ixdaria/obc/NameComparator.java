/*
 * Orders BackupFile objects by their backup jobs in descending order, since the second job is
 * compared to the first; null arguments compare equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class NameComparator implements Comparator {
    public final int compare(final Object o1, final Object o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        final BackupFile bf1 = (BackupFile) o1;
        return ((BackupFile) o2).getBackupJob().compareTo(bf1.getBackupJob());
    }
}
