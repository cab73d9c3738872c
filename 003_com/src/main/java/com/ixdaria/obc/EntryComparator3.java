/*
 * Orders BackupFile objects by decoded path ascending and, for equal paths, by client id
 * descending.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class EntryComparator3 implements Comparator
{
    public final int compare(Object src0, Object value)
    {
        // A null on either side counts as equal.
        if (src0 == null || value == null)
        {
            return 0;
        }
        BackupFile rfn1 = (BackupFile)src0;
        BackupFile rfn2 = (BackupFile)value;

        int compValue;
        compValue =
            rfn1.getDecodedPath().compareTo(rfn2.getDecodedPath());
        if (compValue != 0)
        {
            return compValue;
        }
        // Same path: order by client id, descending
        return rfn2.getClientId().compareTo(rfn1.getClientId());
    }
}
