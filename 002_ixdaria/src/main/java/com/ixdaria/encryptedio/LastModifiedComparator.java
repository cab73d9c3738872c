/*
 * Sorts FileEntry objects by last-modified text in descending, case-insensitive order, so the
 * greater string comes first. An entry with null text sorts after one with text, two null texts
 * are equal, and a null entry makes the pair compare equal.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

class LastModifiedComparator implements Comparator
{
    public int compare( Object o1, Object o2 )
    {
        if ((o1 != null) && (o2 != null))
        {
            FileEntry f1 = (FileEntry)o1;
            FileEntry f2 = (FileEntry)o2;
            String s1 = f1.getLastModified();
            String s2 = f2.getLastModified();
            if ((s1 == null) || (s2 == null))
            {
                return (s1 == null) ? ((s2 == null) ? 0 : 1) : -1;
            }
            return s2.compareToIgnoreCase( s1 );
        }
        return 0;
    }
}
